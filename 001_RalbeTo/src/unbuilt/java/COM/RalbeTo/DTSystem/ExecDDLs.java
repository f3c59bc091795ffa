/*
 * Carries out DROP of tables, views and indexes against the catalog tables held by DTSystem. Name
 * parts are copied into system.bind slots 0 to 2 (catalog, schema, name). A catalog table is then
 * searched, and a matched row is unpacked from system.stack, while dependent rows are purged in a
 * fixed order. Two stacks are in play: the caller's ValueStack carries name triples between
 * helpers, and system.stack receives search results and the values pushed for the table and index
 * factories. stackOver re-copies a triple before each consuming step, so loops can reuse it;
 * recursion between dropTable and fndxPurge drives cascades through the level counter.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.KeyedAccess;
import COM.RalbeTo.DBSystem.Sortable;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

public class ExecDDLs extends ExecDDLt
{
    /**
     * Returns 1 when tab is null, otherwise the first non-zero build code or 0. ndx.remove runs on
     * both paths.
     */
    protected int buildIndex(DTSystem system, ValueStack stack, Sortable ndx, DBTable tab) throws DBException
    {
        int code = 0;
        if (tab != null) tab.open(1);
        if (tab != null) ndx.start(system, 4, system.ndxi.tab.getTag(), tab.getResource());
        if (tab != null) {
            // Stops at the first non-zero build code or when fetchNext stops returning 0; each
            // row's key is loaded before build is called with the row tag.
            while (code == 0 && tab.fetchNext(false) == 0) {
                ndx.load(stack, tab, ndx.key().length);
                code = ndx.build(stack, tab.getTag());
            }
            // A last build with tag 0 runs only when every row succeeded.
            if (code == 0) code = ndx.build(stack, 0);
            tab.remove();
        } else code = 1;
        ndx.remove();
        return code;
    }

    /**
     * Unqualified names pass, because both getters fall back to the session defaults being
     * compared.
     */
    void checkAuthName(DTSystem system, Edge edge) throws DDException
    {
        // The error -31 is raised when either the schema or the catalog differs from the session.
        if (!getSchemaName(edge).equals(session.userDatabase) ||
            !getCatalogName(edge).equals(session.catalogName))
        {
            throw new DDException(-31, edge);
        }
    }

    /**
     * stnt exists only after getStnt has run, hence the null test.
     */
    protected void close() throws DBException
    {
        if (stnt != null) stnt.remove();
    }

    /**
     * Takes the name triple from the stack, with the table name on top and the catalog deepest. It
     * returns 0 on success, -36 or -37 on a type mismatch, -27 when restrict meets a dependent
     * view, or a code from fndxPurge, dropView or 1 from tdtPurge.
     */
    protected int dropTable(DTSystem system, ValueStack stack, byte Type, boolean restrict, boolean cascade, int level, boolean audit) throws DBException
    {
        int code = 0;
        boolean flush;

        // Works on a copy of the triple so the original stays available for the purge loops below.
        stackOver(stack, 0, 3);

        system.bind.putValue(stack.popValue(), 2 , 0); /*Partial TableName */
        system.bind.putValue(stack.popValue(), 1 , 0); /*SchemaName */
        // The catalog value is kept because eraseTable receives it as its last argument.
        Value catName = stack.popValue();
        system.bind.putValue(catName, 0 , 0); /*CatalogName */

        // A matched row leaves twelve entries on system.stack: the type on top and eleven more.
        // Each failure path therefore drops 11 after the type has been popped.
        if (system.searchDB(system.tdt)) {
            // When no row matches, code stays 0, so the dependent purges further down still run.
            int type = system.stack.popValue().toLong().intValue();
            if (type != Type) {
                system.stackDrop(11);
                // Asking to drop a view (Type 2) but finding another type gives -37; any other
                // mismatch gives -36.
                code = Type == 2 ? -37 : -36;
            } else if (cascade && type == 1) {
                // A cascaded table drop first removes tables reached through foreign indexes, one
                // level deeper so fndxPurge can recognise tables already being dropped.
                code = fndxPurge(system, stack, restrict, level+1);
                if (code != 0) system.stackDrop(11);
            }
            if (cascade && code == 0) {
                do {
                    stackOver(stack, 0, 3);
                    // Each pass finds one dependent view; a false scan ends the cascade.
                    if (!vftScan(system, stack, true)) break;
                    if (restrict) {code = -27;break;}
                    stackCtl(stack, 1, 3);
                    stackCtl(stack, 2, 3);
                    code = dropView(system, stack, restrict, cascade);
                } while (code == 0);
                // After a failed cascade the unread row must be discarded from system.stack.
                if (code != 0) system.stackDrop(11);
            }
            if (code == 0) {
                // Consumes the rest of the twelve-entry row. The cluster path nets zero, because
                // three values are pushed and eraseTable pops three. Then 2 are dropped, IndexId
                // and SwapId are popped, and the final eraseTable pops two row values besides the
                // pushed tabId; the last drop of 2 brings the total to eleven.
                if (Type == 1) {
                    system.stack.popValue(); /*CluType */
                    Value cluId = system.stack.popValue(); /*ClusterId */
                    // Only a cluster id with mark 0 leads to a cluster erase, in mode 5; otherwise
                    // the table id is simply discarded.
                    if (cluId.getMark() == 0) {
                        Value tabId = system.stack.popValue(); /*TableId */
                        system.stack.pushValue(cluId);
                        system.stack.pushValue(cluId);
                        system.stack.pushValue(tabId);
                        eraseTable(system, 5, catName);
                    } else system.stack.popValue(); /*TableId */
                    system.stackDrop(2);
                    Value tabId = system.stack.popValue(); /*IndexId */
                    system.stack.popValue(); /*SwapId*/
                    system.stack.pushValue(tabId);
                    // The table itself is erased in mode 1.
                    eraseTable(system, 1, catName);
                    system.stackDrop(2);
                }
                else system.stackDrop(11);
            }
        }
        // The remaining purges run only when nothing above failed; otherwise the triple is dropped
        // at the else branch.
        if (code == 0) {
        // For tables, every index row found through system.rndx is purged one at a time until the
        // scan comes back empty.
        if (Type == 1) do
        {
            stackOver(stack, 0, 3);
            system.bind.putValue(stack.popValue(), 2 , 0); /*Partial TableName */
            system.bind.putValue(stack.popValue(), 1 , 0); /*SchemaName */
            system.bind.putValue(stack.popValue(), 0 , 0); /*CatalogName */
            if (!ExecDDLx.scanDB(stack, system.rndx, true)) break;
            // Removes the scan result and passes the schema and name from bind slots 1 and 2 to
            // purgeIndex.
            stackDrop(stack, 4);
            stack.pushValue(system.bind.getValue((byte) 66, 1, 0));
            stack.pushValue(system.bind.getValue((byte) 66, 2, 0));
            purgeIndex(system, stack);
        } while (true);

        // Each purge loop gives true on its first call only, because flush becomes the previous
        // result. A loop ends when the purge returns false, which also leaves flush false.
        flush=false; /*Foreign Keys */
        // Copies one extra entry for the foreign-key loops; it is popped again once the pcg and
        // ptg loops finish.
        stackOver(stack, 1, 1); /*that on table*/
        do {
            stackOver(stack, 0, 4);
        } while (flush = pcgPurge(system, stack, !flush));

        flush=false;
        do {
            stackOver(stack, 0, 4);
        } while (flush = ptgPurge(system, stack, !flush));

        stack.popValue();

        flush=false;
        do {
            stackOver(stack, 0, 3);
        } while (flush = adtPurge(system, stack, !flush));

        flush=false;
        do {
            stackOver(stack, 0, 3);
        } while (flush = ddtPurge(system, stack, !flush));

       	// For tables, a successful tdt purge is logged with the row id of the table behind
       	// system.tdtd.
       	if (!tdtPurge(system, stack)) code = 1;
        else if (Type == 1) log(2,system.tdtd.tab.getRowId(),audit);
        } else stackDrop(stack, 3);
        // Any error code set during the cascade is returned here.
        return code;
    }

    /**
     * Expects the object type on top, above the name triple; the two StackCtl calls rearrange the
     * triple before dispatch.
     */
    int dropTableOrView(DTSystem system, ValueStack stack) throws DBException
    {
	    int code;
        byte type = stack.popValue().toLong().byteValue();
 	    new StackCtl(1, 3).exec(stack);
 	    new StackCtl(2, 3).exec(stack);
        // Type 2 drops a view; any other value drops a table of that type, with no restrict or
        // cascade.
        switch (type) {
            case 2:
                code = dropView(system, stack, false, false);
            break;
            default:
                code = dropTable(system, stack, type, false, false, 0, true);
            break;
        }
        return code;
    }

    /**
     * The return code comes from dropTable alone; the view catalog purges below run whatever it
     * returned.
     */
    protected int dropView(DTSystem system, ValueStack stack, boolean restrict, boolean cascade) throws DBException
    {
        int code;
        stackOver(stack, 0, 3);
        code = dropTable(system, stack, (byte)2, restrict, cascade, 0, true);
        // Each loop exits with flush false, so the next loop starts again with true without
        // resetting it.
        boolean flush=false;
        do {
            stackOver(stack, 0, 3);
        } while (flush = vctPurge(system, stack, !flush));
        do {
            stackOver(stack, 0, 3);
        } while (flush = vttPurge(system, stack, !flush));
        // The vdd rows are purged only when session check mode 2 is on.
        if (session.checkMode(2)) {
            do {
                stackOver(stack, 0, 3);
            } while (flush = vddPurge(system, stack, !flush));
        }
        vdtPurge(system, stack);
        return code;
    }

    /**
     * Pops three values from system.stack: the authorisation name, then the cache mode (null means
     * 3), then the name handed to DBSystem.drop. Callers pass the catalog value as tabId.
     */
    protected void eraseTable(DTSystem system, int mode, Value tabId) throws DBException
    {
        String authName = system.stack.popValue().toString();
        Long lonVal = system.stack.popValue().toLong();
        int cacheMode = lonVal != null ? lonVal.intValue() : 3;
        // Session cache modes 1 and 2 override the stored mode with 5.
        switch (system.session.cacheMode) {
            case 1: case 2: 
                cacheMode = 5;
            break;
            default:
            break;
        }
        DBSystem.drop(system, authName, system.stack.popValue().toString(), mode, cacheMode, tabId.toString());
    }

    /**
     * Returns 0 when every dependent table was skipped or dropped, -21 when restrict meets one, or
     * a code from dropTable.
     */
    protected int fndxPurge(DTSystem system, ValueStack stack, boolean restrict, int level) throws DBException
    {
        int code = 0;
        // flush is true again after each drop, so the next scan starts afresh; after a skipped row
        // it is false, so the scan continues.
        boolean flush = true;
        do {
            stackOver(stack, 0, 3);
            system.bind.putValue(stack.popValue(), 2 , 0); /*Partial TableName */
            system.bind.putValue(stack.popValue(), 1 , 0); /*SchemaName */
            system.bind.putValue(stack.popValue(), 0 , 0); /*CatalogName */
            if (!ExecDDLx.scanDB(stack, system.fndx, flush)) break;
            // Drops two scan values and rearranges the rest, so a three-part name lies on top of
            // the ancestor triples pushed by outer calls.
            stackDrop(stack, 2);
            stackCtl(stack, 3, 2);
            stackCtl(stack, 2, 3);
            stackCtl(stack, 2, 3);
            {
                int lv = 1;
                boolean ok = false;
                boolean pair;
                showStack(system, stack, "before for(...depth", 0 );
                // For each level from 1 to level, the triple at depth lv*3 is copied and compared
                // part by part. ok is true only when all three match calls succeed. For example,
                // level 1 checks only the triple of the table that started the cascade.
                for (; !ok && lv <= level; ok = match(stack) && pair, lv++) {
                    stackOver(stack, lv*3, 3);
                    stackCtl(stack, 3, 1);
                    boolean first = match(stack);
                    stackCtl(stack, 3, 1);
                    pair = match(stack) && first;
                    stackCtl(stack, 3, 1);
                }
                // A row naming a table already on the drop path is skipped, to stop endless
                // recursion.
                if (ok) {
                    flush = false;
                    stackDrop(stack, 3);
                } else if (restrict) {
                    code = -21;
                    stackDrop(stack, 3);
                } else {
                    // Recursion carries the same level, which rises again inside dropTable's
                    // cascade call.
                    code = dropTable(system, stack, (byte)1, false, true, level, true);
                    flush = true;
                }
            }
        } while (code == 0);
	    return code;
    }

    /**
     * For an op 4 node the last edge is the name; otherwise edge.obj itself is the name.
     */
    String getAuthName(Edge where) {
        Edge edge;
        return (edge = where).op == 4 ? (String)((Node)edge.obj).
        edge[((Node)edge.obj).edge.length-1].obj : (String)edge.obj;
    }

    /**
     * The first edge is the catalog only when the node has more than two edges. For edges [x, y,
     * z] this gives x, while [y, z] falls back to session.catalogName.
     */
    String getCatalogName(Edge where) {
        Node node;
        Edge edge;
        return (edge = where).op == 4 && (node = (Node)edge.obj).
        edge.length > 2 ? (String)node.edge[0].obj : session.catalogName;
    }

    /**
     * The schema is the second-to-last edge of an op 4 node: y in both [x, y, z] and [y, z].
     */
    String getSchemaName(Edge where) {
        Edge edge;
        return (edge = where).op == 4 ? (String)((Node)edge.obj).
        edge[((Node)edge.obj).edge.length-2].obj : session.userDatabase;
    }

    /**
     * Creates the statement once and reuses it. It is a child of system.stnt, and lockMask has
     * bits 8 to 15 cleared.
     */
    protected DBStnt getStnt(DTSystem system) {
        if (stnt == null) {
            stnt = new DBStnt(null);
            stnt.session = system.session;
            stnt.parent = system.stnt;
            stnt.lockMask &= ~0xFF00;
        }
        return stnt;
    }

    /**
     * Returns null when the search misses, or when the first popped value is not 1; in that case
     * the eleven row values are discarded.
     */
    protected DBTable getTable(DTSystem system, String tabName, String authName, boolean index) throws DBException
    {
        DBTable tab;
        system.stack.pushValue((byte) 66, tabName);
        system.stack.pushValue((byte) 66, authName);
        // A hit leaves twelve entries: a flag, then eleven values popped below in the reverse
        // order of setTable's pushes.
        if (system.tabSearch()) {
            if ( system.stack.popValue().toLong().intValue() == 1 ) {
                Long Type = system.stack.popValue().toLong(); /*Table Type */
                byte tabType = (byte) (Type != null ? Type.intValue() : 0);
                String window = system.stack.popValue().toString(); /*Window Clause*/
                String where  = system.stack.popValue().toString(); /*Where Clause*/
                int defCase= system.stack.popValue().toLong().intValue(); /*defCase */
                int cluType= system.stack.popValue().toLong().intValue();
                String tabId = system.stack.popValue().toString();
                long rowCount= system.stack.popValue().toLong();
                int rowSize= system.stack.popValue().toLong().intValue(); /*rowSize */
                String header= system.stack.popValue().toString(); /*rowId */
                int arity = system.stack.popValue().toLong().intValue(); /*arity */
                int id=  system.stack.popValue().toLong().intValue();
                tab = setTable(system, tabName, authName, 1, id, arity, header, rowSize, rowCount, tabId, defCase, cluType, where, window, index);
            } else {
                system.stackDrop(11);
                tab = null;
            }
        } else {
            tab = null;
        }
        return tab;
    }

    protected DBTable getTable(DTSystem system, String tabName, boolean index) throws DBException {
        return getTable(system, tabName, session.userDatabase, index);
    }

    /**
     * Pushes catalog, schema and name, leaving the name on top, which is the order dropTable pops.
     */
    void loadAuthName(ValueStack stack, Edge node)
    {
        stack.pushValue((byte) 69, getCatalogName(node));
        stack.pushValue((byte) 69, getSchemaName(node));
        stack.pushValue((byte) 69, getAuthName(node));
    }

    public void log(int fnc, long Id, boolean audit) throws DBException {
    }

    /**
     * Pops two values and tests bit 2 of their compare result.
     */
    protected boolean match(ValueStack stack)
    {
        return (stack.popValue().compare(stack.popValue()) & 2) != 0;
    }

    /**
     * Copies the triple to system.stack in the same order, ndxId on top, for xndxSearchEx. Returns
     * 1 only when the final ndx purge fails.
     */
    protected int purgeIndex(DTSystem system, ValueStack stack) throws DBException
    {
        int code = 0;
        stackOver(stack, 0, 3);
        Value ndxId = stack.popValue();
        Value tabId = stack.popValue();
        Value catalog = stack.popValue();
        system.stack.pushValue(catalog);
        system.stack.pushValue(tabId);
        system.stack.pushValue(ndxId);

        if (system.xndxSearchEx()) {
            // From the search result only the table id is kept; seven entries above it and three
            // below are dropped before the mode 2 erase.
            system.stackDrop(7);
            Value tId = system.stack.popValue();
            system.stackDrop(3);
            system.stack.pushValue(tId);
            eraseTable(system, 2, catalog);
            system.stackDrop(2);
        }
        {
            // flush is true for the first ndk purge call only.
            boolean flush = false;
            do {
                stackOver(stack, 0, 3);
            } while (flush = ndkPurge(system, stack, !flush));
        }
        if (!ndxPurge(system, stack)) code = 1;
        return code;
    }

    /**
     * Pushes ten values, cluType first and ndxId last, onto system.stack, then calls newKeyedIndex
     * with the shared statement.
     */
    protected KeyedAccess setIndex(DTSystem system, String tabId, KeyDescr descr[], int cluType, int idxFlags, String where, int size, int Type, long rowCount, Value schemaId, Value tblName, Value ndxId, DBMeta metaDBT) throws DBException {
        system.stack.pushValue((byte) 19, new Long(cluType));
        system.stack.pushValue((byte) 19, new Long(idxFlags));
        system.stack.pushValue((byte) 66,  where);
        system.stack.pushValue((byte) 19, new Long(size));
        system.stack.pushValue((byte) 19, new Long(rowCount));
        system.stack.pushValue( schemaId);
        system.stack.pushValue((byte) 19, new Long(0L));
        system.stack.pushValue((byte) 19, new Long(0L));
        system.stack.pushValue( tblName);
        system.stack.pushValue( ndxId);
        return system.newKeyedIndex(getStnt(system), tabId, descr, descr.length, Type, metaDBT);
    }

    /**
     * Pushes the same ten values as setIndex, but newSortable is not given tabId.
     */
    protected Sortable setSortable(DTSystem system, String tabId, KeyDescr descr[], int cluType, int idxFlags, String where, int size, int Type, long rowCount, Value schemaId, Value tblName, Value ndxId, DBMeta metaDBT) throws DBException {
        system.stack.pushValue((byte) 19, new Long(cluType));
        system.stack.pushValue((byte) 19, new Long(idxFlags));
        system.stack.pushValue((byte) 66,  where);
        system.stack.pushValue((byte) 19, new Long(size));
        system.stack.pushValue((byte) 19, new Long(rowCount));
        system.stack.pushValue( schemaId);
        system.stack.pushValue((byte) 19, new Long(0L));
        system.stack.pushValue((byte) 19, new Long(0L));
        system.stack.pushValue( tblName);
        system.stack.pushValue( ndxId);
        return system.newSortable(getStnt(system), descr, descr.length, Type, metaDBT);
    }

    /**
     * Pushes ten values, id first and window last. Then it creates the table under the shared
     * statement and links it at the front of stnt.head.
     */
    protected DBTable setTable(DTSystem system, String tabName, String authName, int TabType, int id, int arity, String rowId, int rowSize, long rowCount, String tabId, int defCase, int CluType, String where, String window, boolean index) throws DBException
    {
        DBTable tab;
        system.stack.pushValue((byte) 19, new Long(id));
        system.stack.pushValue((byte) 19, new Long(arity));
        system.stack.pushValue((byte) 66, rowId);
        system.stack.pushValue((byte) 19, new Long(rowSize));
        system.stack.pushValue((byte) 19, new Long(rowCount));
        system.stack.pushValue((byte) 66, tabId);
        system.stack.pushValue((byte) 19, new Long(CluType));
        system.stack.pushValue((byte) 19, new Long(defCase));
        // Both clause descriptors use mark 0 when a window clause exists and 2 otherwise; the
        // where clause follows the window test as well.
        system.stack.pushValue(new ValueDescr((byte) 66,
                                      window != null ? (byte) 0 : (byte) 2, where));
        system.stack.pushValue(new ValueDescr((byte) 66,
                                      window != null ? (byte) 0 : (byte) 2, window));
        getStnt(system);
        tab = system.newDBTable(stnt, system.session.catalogName, authName, tabName, TabType);
        // With index set, every index is attached through a DTRel whose compile target is the new
        // table.
        if (index) {
            DTRel dtRel = new DTRel(tabName, authName, system.session.catalogName);
            dtRel.compile = tab;
            system.allIndex(dtRel, (byte)0, null, null);
        }
        tab.link = stnt.head;
        stnt.head = tab;
        tab.stnt = stnt;
        return tab;
    }

    public void stackCtl(ValueStack stack, int Type, int Offset)
    {
        new StackCtl(Type, Offset).exec(stack);
    }

    /**
     * Runs StackCtl(disp + qty - 1, 1) qty times. With disp 0 and qty 3 that is StackCtl(2, 1)
     * three times, which callers use to copy a name triple before popping it.
     */
    public void stackOver(ValueStack stack, int disp, int qty)
    {
        StackCtl ctl = new StackCtl(disp + qty - 1, 1);
        while (qty-- > 0) ctl.exec(stack);
    }

    /**
     * Pops catalog first into slot 0, so it expects the catalog on top. When found, the stack
     * holds just the table id; otherwise it drops three entries.
     */
    protected boolean ttFind(DTSystem system, ValueStack stack) throws DBException
    {
        stackOver(stack, 0, 3);
        system.bind.putValue(stack.popValue(), 0 , 0); /*catalog Name */
        system.bind.putValue(stack.popValue(), 1 , 0); /*schema Name */
        system.bind.putValue(stack.popValue(), 2 , 0); /*Relation Name */
        boolean found = ExecDDLx.scanDB(stack, system.tdt, true);
        if (found) {
            // The id is held while the eleven row values beneath it are dropped, then pushed back.
            Value tblId = stack.popValue();
            stackDrop(stack, 11);
            stack.pushValue(tblId);
        }
        else stackDrop(stack, 3);
        return found;
    }
}
