/*
 * Works out which table privileges the current session user holds on a grant wrapper DTTable and
 * records them on that table. execDB scans the table-privilege catalog through pttScan, turning
 * each matching grant into a DTTable flag bit, and for an update grant it also scans the
 * column-privilege catalog through pctScan. Each scan pops three key values from system.stack into
 * system.bind. On first use it builds an index query and caches it in system.ptt or system.pct,
 * then steps it with system.scanDB. The shared DTSystem stack, bind slots and cached queries are
 * what tie the methods together.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ColDescr;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecExec;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.Invokable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.Value;

import java.util.Vector;

public
class DTPrivilege implements Invokable
{
    /**
     * pttScan compares bind slots 0, 1 and 2 against entries 2, 3 and 4, and returns entries 5, 6,
     * 0 and 1 of each row.
     */
    public static
    final ColDescr[] TABLE_PRIVILEGES_COLUMNS =
    {
        new ColDescr((byte) 69, 128,  1),
        new ColDescr((byte) 69, 128, 11),
        new ColDescr((byte) 69, 128, 21),
        new ColDescr((byte) 69, 128, 31),
        new ColDescr((byte) 69, 128, 41),
        new ColDescr((byte) 69, 128, 51),
        new ColDescr((byte) 17,   2, 61)
    };

    /**
     * pctScan compares entries 2, 3 and 4 and returns entries 5, 6, 7, 0 and 1, so each row yields
     * one more value than a table-privilege row.
     */
    public static
    final ColDescr[] COLUMN_PRIVILEGES_COLUMNS =
    {
        new ColDescr((byte) 69, 128,  1),
        new ColDescr((byte) 69, 128, 11),
        new ColDescr((byte) 69, 128, 21),
        new ColDescr((byte) 69, 128, 31),
        new ColDescr((byte) 69, 128, 41),
        new ColDescr((byte) 69, 128, 51),
        new ColDescr((byte) 69, 128, 61),
        new ColDescr((byte) 17,   2, 71)
    };

    protected
    DTSystem system;

    /**
     * The third arguments match TABLE_PRIVILEGES_COLUMNS entries 2, 3, 4, 0, 5 and 1 in that
     * order, so the leading key parts are the three columns compared against the bind slots.
     */
    protected
    KeyDescr[] pttk =
    {
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 69, 10, 31, true),
        new KeyDescr((byte) 69, 10, 41, true),
        new KeyDescr((byte) 69, 10,  1, true),
        new KeyDescr((byte) 69, 10, 51, true),
        new KeyDescr((byte) 69, 10, 11, true)
    };

    /**
     * Same layout as pttk, following COLUMN_PRIVILEGES_COLUMNS entries 2, 3, 4, 0, 6, 1 and 5.
     */
    protected
    KeyDescr[] pctk =
    {
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 69, 10, 31, true),
        new KeyDescr((byte) 69, 10, 41, true),
        new KeyDescr((byte) 69, 10,  1, true),
        new KeyDescr((byte) 69, 10, 61, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 51, true)
    };

    /**
     * Leaves system null, so init must supply it before execDB or either scan runs.
     */
    public
    DTPrivilege()
    {
    }

    /**
     * The form DTCatalog.grantAttach loads by reflection: attached to the compiler at once.
     */
    public
    DTPrivilege
    (
        DTSystem system
    )
    {
        this.system = system;
    }

    /**
     * The method DTCatalog.grantAttach invokes on the grant wrapper table.
     */
    public
    Object exec
    (
        DTTable base
    )

    throws DBException
    {
        return execDB(new Object[] { base });
    }

    /**
     * This form does no work and returns null; grant processing goes through execDB.
     */
    public
    Object exec
    (
        Object[] param
    )
    {
        return null;
    }

    /**
     * param[0] must be a DTTable. Both scans pop three values per call, so three values are
     * expected on system.stack on entry.
     */
    public
    Object execDB
    (
        Object[] param
    )

    throws DBException
    {
        DTTable base = (DTTable) param[0];

        system
        .session
        .tracel(0, 0, "DTPrivilege(" + base + ")");

        // attrV gathers one Edge per updatable column found, and flag ORs together the privilege
        // bits until both are applied to base at the end.
        Vector attrV = new Vector();
        int flag = 0;

        // test is true only on the first pass, which tells scanDB to start the scan; later passes
        // continue it. The loop ends when pttScan reports no further row.
        for (boolean test = true;; test = false)
        {
            // The scan pops three values every call, so stackOver runs before each pass.
            system.stackOver(0, 3);

            if (pttScan(test) == false)
            {
                break;
            }

            // Pop order is fixed: grantee first, then two values dropped, then the privilege name.
            String grantee = system.stack.popValue().toString();

            system.stackDrop(2);

            String privilege = system.stack.popValue().toString();

            // Rows for other grantees are still popped, so the stack stays balanced, but they add
            // nothing.
            if
            (
                grantee.equals("public")
                ||
                grantee.equals(system.session.currentUser)
            )
            {
                // insert maps to APPEND and any other privilege name adds no bit. For example,
                // public rows for select and update give flag 0x08 | 0x20 = 0x28.
                if (privilege.equals("select"))
                {
                    flag |= DTTable.SELECT;
                }
                else if (privilege.equals("update"))
                {
                    flag |= DTTable.UPDATE;
                }
                else if (privilege.equals("insert"))
                {
                    flag |= DTTable.APPEND;
                }
                else if (privilege.equals("delete"))
                {
                    flag |= DTTable.DELETE;
                }

                // Only an update grant triggers the column scan, which narrows the update down to
                // specific columns.
                if (privilege.equals("update"))
                {
                    for (boolean ctest = true;; ctest = false)
                    {
                        system.stackOver(0, 3);

                        if (pctScan(ctest) == false)
                        {
                            break;
                        }

                        // Reusing grantee and privilege here is harmless because the outer loop
                        // pops fresh values on its next pass.
                        grantee = system.stack.popValue().toString();

                        system.stackDrop(2);

                        privilege = system.stack.popValue().toString();

                        // Column rows carry one more value than table rows, and it is popped last.
                        Value acol = system.stack.popValue();

                        if
                        (
                            grantee.equals("public")
                            ||
                            grantee.equals(system.session.currentUser)
                        )
                        {
                            if (privilege.equals("update"))
                            {
                                // The stack is staged with three stackOver picks and acol before
                                // findDTAttrEx is called; base.relTab must have at least one entry
                                // here.
                                system.stackOver(0, 1);
                                system.stackOver(2, 1);
                                system.stackOver(4, 1);

                                system.stack.pushValue(acol);

                                DTAttr attr =
                                    system.findDTAttrEx(base.relTab[0].rel);

                                // When no attribute is found, that column contributes no edge.
                                if (attr != null)
                                {
                                    attrV.addElement(new Edge(5, attr));
                                }
                            }
                        }
                    }
                }
            }
        }

        // Bits are only added, so any flags already on base are kept.
        base.flag |= flag;

        // base.exp is replaced only when at least one column edge was collected; otherwise it is
        // left as it was.
        if (attrV.size() > 0)
        {
            base.exp =
                new Edge
                (
                    4,
                    new Node
                    (
                        "update",
                        (Edge[]) DTCatalog.VectorToArray(new Edge[attrV.size()], attrV)
                    )
                );
        }

        return base;
    }

    public
    void init
    (
        Object[] param
    )
    {
        system = (DTSystem)param[0];
    }

    /**
     * pctScan rebinds the same system.bind slots that pttScan uses, even while the outer table
     * scan is still open.
     */
    protected
    boolean pctScan
    (
        boolean init
    )

    throws DBException
    {
        // The value popped first goes to slot 2, so the three values were pushed in slot order 0,
        // 1, 2.
        system.bind.putValue(system.stack.popValue(), 2, 0);
        system.bind.putValue(system.stack.popValue(), 1, 0);
        system.bind.putValue(system.stack.popValue(), 0, 0);

        // The query is built once and cached on the shared DTSystem, so later calls, including
        // calls from other DTPrivilege instances on that system, only rebind and rescan.
        if (system.pct == null)
        {
            DBMetaKeyed idxMeta =
                new DBMetaKeyed
                (
                    DBUserCatalog.idx,
                    "",
                    "n4102.ndx",
                    512,
                    79,
                    0,
                    0,
                    null,
                    1,
                    3,
                    pctk,
                    system.session.indexMeta
                );

            DBMetaVariable tabMeta =
                new DBMetaVariable
                (
                    DBUserCatalog.id,
                    "",
                    "t11.tab",
                    512,
                    73,
                    7,
                    73,
                    null,
                    COLUMN_PRIVILEGES_COLUMNS,
                    new DBMeta[] { idxMeta },
                    system.session.catMeta
                );

            DBTable tab = tabMeta.makeTable(system, 0);

            // The opened table is pushed onto the system.head chain through its link field.
            tab.link = system.head;
            system.head = tab;

            tab.open(2);

            // Each comparison set nests the previous one, so ocol carries all three bind-to-column
            // tests and is the filter handed to ExecIndex.
            Interpretable[] gcol =
            {
                new StackBuffer(system.bind, 0, 1),
                new StackBuffer(tab, COLUMN_PRIVILEGES_COLUMNS[2], 1),
                DBUserCatalog.makeComp(2)
            };

            Interpretable[] pcol =
            {
                new StackBuffer(system.bind, 1, 1),
                new StackBuffer(tab, COLUMN_PRIVILEGES_COLUMNS[3], 1),
                DBUserCatalog.makeComp(2),
                ((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0)).set(gcol)
            };

            Interpretable[] ocol =
            {
                new StackBuffer(system.bind, 2, 1),
                new StackBuffer(tab, COLUMN_PRIVILEGES_COLUMNS[4], 1),
                DBUserCatalog.makeComp(2),
                ((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0)).set(pcol)
            };

            // bcol supplies the bound values the index search starts from, in key order.
            Interpretable[] bcol =
            {
                new StackBuffer(system.bind, 0, 1),
                new StackBuffer(system.bind, 1, 1),
                new StackBuffer(system.bind, 2, 1)
            };

            // These are the row values produced on each hit, popped afterwards by execDB.
            Interpretable[] ccol =
            {
                new StackBuffer(tab, COLUMN_PRIVILEGES_COLUMNS[5], 1),
                new StackBuffer(tab, COLUMN_PRIVILEGES_COLUMNS[6], 1),
                new StackBuffer(tab, COLUMN_PRIVILEGES_COLUMNS[7], 1),
                new StackBuffer(tab, COLUMN_PRIVILEGES_COLUMNS[0], 1),
                new StackBuffer(tab, COLUMN_PRIVILEGES_COLUMNS[1], 1)
            };

            system.pct =
                new ExecExec
                (
                    new ExecIndex(tab, tab.head, bcol, ocol),
                    ccol
                );
        }

        // With init true scanDB starts the cached query; with false it advances it. It returns
        // false when no row remains.
        return system.scanDB(system.pct, init);
    }

    /**
     * Same shape as pctScan, but it uses the table-privilege file, pttk and four result columns,
     * and caches the query in system.ptt.
     */
    protected
    boolean pttScan
    (
        boolean init
    )

    throws DBException
    {
        system.bind.putValue(system.stack.popValue(), 2, 0);
        system.bind.putValue(system.stack.popValue(), 1, 0);
        system.bind.putValue(system.stack.popValue(), 0, 0);

        if (system.ptt == null)
        {
            DBMetaKeyed idxMeta =
                new DBMetaKeyed
                (
                    DBUserCatalog.idx,
                    "",
                    "n4100.ndx",
                    512,
                    69,
                    0,
                    0,
                    null,
                    1,
                    3,
                    pttk,
                    system.session.indexMeta
                );

            DBMetaVariable tabMeta =
                new DBMetaVariable
                (
                    DBUserCatalog.id,
                    "",
                    "t10.tab",
                    512,
                    63,
                    6,
                    63,
                    null,
                    TABLE_PRIVILEGES_COLUMNS,
                    new DBMeta[] { idxMeta },
                    system.session.catMeta
                );

            DBTable tab = tabMeta.makeTable(system, 0);

            tab.link = system.head;
            system.head = tab;

            tab.open(2);

            Interpretable[] gcol =
            {
                new StackBuffer(system.bind, 0, 1),
                new StackBuffer(tab, TABLE_PRIVILEGES_COLUMNS[2], 1),
                DBUserCatalog.makeComp(2)
            };

            Interpretable[] pcol =
            {
                new StackBuffer(system.bind, 1, 1),
                new StackBuffer(tab, TABLE_PRIVILEGES_COLUMNS[3], 1),
                DBUserCatalog.makeComp(2),
                ((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0)).set(gcol)
            };

            Interpretable[] ocol =
            {
                new StackBuffer(system.bind, 2, 1),
                new StackBuffer(tab, TABLE_PRIVILEGES_COLUMNS[4], 1),
                DBUserCatalog.makeComp(2),
                ((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0)).set(pcol)
            };

            Interpretable[] bcol =
            {
                new StackBuffer(system.bind, 0, 1),
                new StackBuffer(system.bind, 1, 1),
                new StackBuffer(system.bind, 2, 1)
            };

            Interpretable[] ccol =
            {
                new StackBuffer(tab, TABLE_PRIVILEGES_COLUMNS[5], 1),
                new StackBuffer(tab, TABLE_PRIVILEGES_COLUMNS[6], 1),
                new StackBuffer(tab, TABLE_PRIVILEGES_COLUMNS[0], 1),
                new StackBuffer(tab, TABLE_PRIVILEGES_COLUMNS[1], 1)
            };

            system.ptt =
                new ExecExec
                (
                    new ExecIndex(tab, tab.head, bcol, ocol),
                    ccol
                );
        }

        return system.scanDB(system.ptt, init);
    }
}
