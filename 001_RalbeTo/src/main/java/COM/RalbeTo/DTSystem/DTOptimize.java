/*
 * Two passes over a tree of DTTable nodes and their Edge expressions: a mesh pass that flattens
 * and inlines tables, then a maybe pass that marks tables and wraps some of them. The mesh pass
 * skips chains of op-8 tables, splices the children of op-2 tables that have no save into their
 * parent, and inlines saved op-2 tables whose referenced columns all resolve to plain attribute
 * edges. saveScan and saveReplace cooperate through a shared Vector of referenced DTAttr objects
 * and through repeated calls. Each scan returns a found table, the caller rewrites references to
 * it, and the next scan, given that table back, clears its save state.
 */
package COM.RalbeTo.DTSystem;

import java.util.Vector;

public class DTOptimize
{

    // Replaces the element at index i of array1 by the elements of array2, using array as the target when sizes differ.
    public static Object[] ArrReplace(Object array[], Object array1[], int i, Object array2[])
    {
        // Callers size array as array1.length - 1 + array2.length, so the lengths match only when
        // array2 has one element; array1 is then overwritten in place and array is left unused.
        if(array.length == array1.length)
        {      
        	System.arraycopy(array2, 0, array1, i, array2.length);
            return array1;
        } else
        {
            System.arraycopy(array1, 0, array, 0, i);
            System.arraycopy(array2, 0, array, i, array2.length);
            // Example: array1 [A,B,C], i 1, array2 [X,Y] gives array length 4 and tail 4 - 3 = 1,
            // so C is copied from index 2 and the result is [A,X,Y,C]; an empty array2 simply
            // drops element i.
            int tail = array.length - (i + array2.length);
            System.arraycopy(array1, array1.length - tail, array, i + array2.length, tail);
            return array;
        } 
    }

    // Skips over pass-through tables (op 8).
    protected static DTTable grant(DTTable table)
    {

        // Each op-8 table on the chain must have a tab with at least one element; a table that is
        // not op 8 is returned unchanged.
        for(; table.op == 8; table = table.tab[0]);
            return table;
    }

    /**
     * Resolves child i past op-8 tables and repoints relTab entries that named the old child;
     * table.tab[i] itself is not updated, so callers store the result.
     */
    protected static DTTable grant(DTTable table, int i)
    {
        DTTable table1 = table.tab[i];
        DTTable table2 = grant(table1);
        if(table.relTab != null)
        {
            for(int j = 0; j < table.relTab.length; j++)
                if(table.relTab[j].table == table1)
                    table.relTab[j].table = table2;

            return table2;
        } else
        {
            return table2;
        } 
    }

    /**
     * Recursively sets flag bit 4 (when flag is true) and wraps op 10 to 12 tables in a new op-2
     * table when their parent, table1, is not an op-2 table without save; returns the table to
     * store in the parent's slot.
     */
    protected static DTTable maybe(DTTable table, DTTable table1, boolean flag)
    {
        int i = 0;
        DTTable table2 = table;
        switch(table.op)
        {
        case 1: // '\001'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
            // i = -1 skips the child loop below, so children of these ops are neither marked nor
            // wrapped.
            i = -1;
            break;

        case 9: // '\t'
            // Children of an op-9 table receive a null parent and are therefore never wrapped.
            table2 = null;
            break;

        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            // The wrapper replaces table for the rest of the method: it receives bit 4, serves as
            // the parent of the children, and is the value returned.
            if(flag && table1 != null && (table1.op != 2 || table1.save != null))
            {
                DTTable table4 = new DTTable(2);
                table4.attach(table);
                table2 = table4;
                table = table4;
            }
            break;

        default:
            break;
        }
        if(flag)
            table.flag |= 4;
        if(i >= 0 && table.tab != null)
        {
            // Each child is visited with table2 as its parent and the possibly wrapped result is
            // stored back in its slot.
            for(; i < table.tab.length; i++)
                table.tab[i] = maybe(table.tab[i], table2, flag);

        }
        if(table.exp != null)
            maybe(table.exp, flag);
        return table;
    }

    protected static void maybe(Edge edge, boolean flag)
    {
        if(edge == null)
            return;
        switch(edge.op)
        {
        case 3: // '\003'
            // A nested table starts with a null parent, so its root is never wrapped.
            edge.obj = maybe((DTTable)edge.obj, null, flag);
            break;

        case 4: // '\004'
            Node node = (Node)edge.obj;
            String s = node.name;
            // flag carries into the node's operands only while the name is not "not" or "maybe";
            // "value" always turns it on, and a null name turns it off. Example: flag true under
            // "not" gives false, and a "value" below that gives true again.
            boolean nested = s != null && (flag && !s.equals("not") && !s.equals("maybe") || s.equals("value"));
            if(node.edge != null)
            {
                for(int i = 0; i < node.edge.length; i++)
                    maybe(node.edge[i], nested);

            }
            break;

        default:
            return;
        }
    }

    /**
     * Meshes child i, then splices that child's children into table.tab in its place if the child
     * is an op-2 table without save and has none of the mask bits set. Returns the next index to
     * visit.
     */
    protected static int mesh(DTTable table, int i, boolean flag)
    {
        DTTable table1;
        table.tab[i] = table1 = grant(table, i);
        // The mask is 3712 when flag is true and 128 otherwise; a set bit keeps the child, and i +
        // 1 moves past it.
        if(!mesh(table1, flag, false) || (table1.flag & (flag ? 3712 : 128)) != 0)
            return i + 1;
        // relTab entries that pointed at the removed child are redirected to the table the child's
        // own relTab holds for the same rel.
        for(int j = 0; j < table.relTab.length; j++)
            if(table.relTab[j].table == table1)
            {
                for(int k = 0; k < table1.relTab.length; k++)
                    if(table.relTab[j].rel == table1.relTab[k].rel)
                    {
                        table.relTab[j].table = table1.relTab[k].table;
                        break;
                    }

            }

        // Example: tab [A,B,C], i 1, and B with tab [D,E] gives [A,D,E,C]; the return value is
        // then 3, so the already meshed D and E are skipped.
        table.tab = (DTTable[])ArrReplace(new DTTable[(table.tab.length - 1) + table1.tab.length], table.tab, i, table1.tab);
        // When both tables have expressions, they are combined under one "andf" node; otherwise
        // the child's expression is moved up.
        if(table1.exp != null)
            if(table.exp != null)
            {
                Edge edges[] = {
                    table.exp, table1.exp
                };
                table.exp = new Edge(4, new Node("andf", edges));
            } else
            {
                table.exp = table1.exp;
            }
        i += table1.tab.length;
        return i;
    }

    /**
     * Entry point of the mesh pass: resolves op-8 chains and, when flag is set, seeds the
     * reference list from the root's attributes. It then inlines saved tables until none are left,
     * and finally flattens the tree.
     */
    protected static DTTable mesh(DTTable table, boolean flag)
    {
        DTTable table1 = grant(table);
        Vector vector = new Vector();
        if(flag)
            saveReference(vector, table1.attr);
        DTTable table2;
        // Each non-null result is rewritten into the root and then handed back to saveScan, which
        // clears its save before looking for the next table; the loop ends when a scan finds
        // nothing.
        for(table2 = null; (table2 = saveScan(vector, table1, table2)) != null; saveReplace(table1, table2, table2 != null));
        mesh(table1, false, flag);
        return table1;
    }

    /**
     * Returns true only for an op-2 table without save, which tells mesh(table, i, flag) that the
     * table may be spliced into its parent.
     */
    protected static boolean mesh(DTTable table, boolean flag, boolean flag1)
    {
        boolean flag2 = table.op == 2 && table.save == null;
        if(flag2)
        {
            // mesh(table, i, flag) returns the next index, so spliced-in grandchildren are not
            // meshed twice.
            for(int i = 0; i < table.tab.length; i = mesh(table, i, flag));
        } else
        {
            int j = 0;
            boolean flag3 = false;
            boolean flag4 = false;
            Vector vector = null;
            switch(table.op)
            {
            default:
                // Here table.attr is always collected, because the table is not op 2 or has a
                // save.
                saveReference(vector = new Vector(), table, flag1);
                break;

            case 14: // '\016'
            case 9: // '\t'
            case 5: // '\005'
                // When one of the 0x30 bits is set, only the first child is meshed with flag true;
                // flag is cleared after it.
                if((table.flag & 0x30) != 0)
                {
                    flag3 = true;
                    flag = true;
                }
                saveReference(vector = new Vector(), table, flag1);
                break;

            case 1: // '\001'
            case 17: // '\021'
            case 18: // '\022'
            case 19: // '\023'
            case 20: // '\024'
                j = -1;
                break;
           case 4: // '\004'
                // For op 4 the reference list is rebuilt from each child alone instead of from
                // this table.
                flag4 = true;
                break;
            }
            if(j >= 0 && table.tab != null)
            {
                for(; j < table.tab.length; j++)
                {
                    table.tab[j] = grant(table, j);
                    DTTable table1 = null;
                    if(flag4)
                        saveReference(vector = new Vector(), table.tab[j], flag1);
                    // Passing back the previous result makes saveScan clear that table's save
                    // before it searches for another one.
                    while((table1 = saveScan(vector, table.tab[j], table1)) != null) 
                        saveReplace(table, table1, table1 != null);
                    mesh(table.tab[j], flag, false);
                    if(flag3)
                        flag = false;
                }

            }
        } 

        if(table.exp != null)
            mesh(table.exp);
        return flag2;
    }

    /**
     * Meshes the tables inside an expression tree; for a "value" node whose first operand is a
     * table, that table is meshed with its own attributes as references.
     */
    protected static void mesh(Edge edge)
    {
        if(edge == null)
            return;
        switch(edge.op)
        {
        case 3: // '\003'
            edge.obj = mesh((DTTable)edge.obj, false);
            break;

        case 4: // '\004'
            Node node = (Node)edge.obj;
            String s = node.name;
            if(node.edge != null)
                if(s != null && s.equals("value") && node.edge[0].op == 3)
                {
                    node.edge[0].obj = mesh((DTTable)node.edge[0].obj, true);
                } else
                {
                    for(int i = 0; i < node.edge.length; i++)
                        mesh(node.edge[i]);

                }
            break;

        default:
            return;
        }
    }

    /**
     * Op 16 tables are returned untouched; every other op runs mesh and then maybe with flag true,
     * and the result may be a different table than the one passed in.
     */
    public static DTTable optimize(DTTable table)
    {
        switch(table.op)
        {
        case 16: // '\020'
        	break;
        case 1:
        case 8:
        case 2:
        case 4:
        case 5:
        case 3:
        case 7:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        default:
            table = mesh(table, true);
            table = maybe(table, null, true);
            break;
        }
        return table;
    }

    public static void optimize(Edge edge)
    {
        mesh(edge);
        maybe(edge, true);
    }

    /**
     * Finds an entry with the same rel object and the same seq, returning its index or -1.
     */
    protected static int saveFind(Vector vector, DTAttr dtattr)
    {
        for(int i = 0; i < vector.size(); i++)
        {
            DTAttr dtattr1 = (DTAttr)vector.elementAt(i);
            if(dtattr1.rel == dtattr.rel && dtattr1.seq == dtattr.seq)
                return i;
        }

        return -1;
    }

    protected static void saveReference(Vector vector, DTAttr dtattr)
    {
        // Only attributes whose rel has neither owner nor parent are recorded, at most once per
        // rel and seq pair.
        if(dtattr.rel != null && dtattr.rel.owner == null && dtattr.rel.parent == null && saveFind(vector, dtattr) < 0)
            vector.addElement(dtattr);
    }

    protected static void saveReference(Vector vector, DTTable table, boolean flag)
    {
        // An op-2 table without save contributes its attributes only when flag is set; its
        // expression is always scanned.
        if(table.op != 2 || table.save != null || flag)
            saveReference(vector, table.attr);
        if(table.exp != null)
            saveReference(vector, table.exp);
    }

    /**
     * Op-3 edges are not entered, so references inside nested tables are not collected here.
     */
    protected static void saveReference(Vector vector, Edge edge)
    {
        if(edge == null)
            return;
        switch(edge.op)
        {
        case 5: // '\005'
            saveReference(vector, (DTAttr)edge.obj);
            break;

        case 4: // '\004'
            Node node = (Node)edge.obj;
            if(node.edge != null)
                for(int i = 0; i < node.edge.length; i++)
                    saveReference(vector, node.edge[i]);

            break;

        default:
            return;
        }
    }

    protected static void saveReference(Vector vector, DTAttr adtattr[])
    {
        if(adtattr != null)
        {
            for(int i = 0; i < adtattr.length; i++)
                saveReference(vector, adtattr[i]);

        }
    }

    /**
     * Returns the attribute that the saved table's expression lists at position seq - 1 (seq is
     * 1-based) when dtattr refers to that save and the listed edge is an attribute. With flag set,
     * a copy is returned that keeps dtattr's name.
     */
    protected static DTAttr saveReplace(DTAttr dtattr, DTTable table, boolean flag)
    {
        DTAttr dtattr1 = dtattr;
        if(dtattr != null && dtattr.rel == table.save)
        {
            Edge edge = ((Node) (table.exp.obj)).edge[dtattr.seq - 1];
            if(edge.op == 5)
            {
                DTAttr dtattr2 = (DTAttr)edge.obj;
                if(flag)
                {
                    String s = dtattr.name;
                    dtattr1 = (DTAttr)dtattr2.copy();
                    dtattr1.name = s;
                } else
                {
                    dtattr1 = dtattr2;
                } 
            }
        }
        return dtattr1;
    }

    /**
     * With flag set, the relTab entry for table1.save is replaced by all of table1's relTab
     * entries, and children are not visited; otherwise the rewrite descends into every child.
     */
    protected static void saveReplace(DTTable table, DTTable table1, boolean flag)
    {
        if(flag)
        {
            if(table.relTab != null)
            {
                for(int i = 0; i < table.relTab.length; i++)
                    if(table.relTab[i].rel == table1.save)
                    {
                        table.relTab = (DTRelTab[])ArrReplace(new DTRelTab[(table.relTab.length - 1) + table1.relTab.length], table.relTab, i, table1.relTab);
                        break;
                    }

            }
        } else
        if(table.tab != null)
        {
            for(int j = 0; j < table.tab.length; j++)
                saveReplace(table.tab[j], table1, flag);

        }
        // Attributes are always rewritten as copies, so names seen by this table stay as they
        // were.
        if(table1.save != null && table.attr != null)
        {
            for(int k = 0; k < table.attr.length; k++)
                table.attr[k] = saveReplace(table.attr[k], table1, true);

        }
        if(table.exp != null)
            saveReplace(table.exp, table1);
    }

    /**
     * Inside expressions, attribute edges are redirected either to the saved table's listed
     * attribute or, for a table without save, to the matching attribute of its first child.
     */
    protected static void saveReplace(Edge edge, DTTable table)
    {
        if(edge == null)
            return;
        switch(edge.op)
        {
        case 3: // '\003'
            saveReplace((DTTable)edge.obj, table, false);
            break;

        case 4: // '\004'
            Node node = (Node)edge.obj;
            if(node.edge != null)
            {
                for(int i = 0; i < node.edge.length; i++)
                    saveReplace(node.edge[i], table);

            }
            break;

        case 5: // '\005'
            DTAttr dtattr = (DTAttr)edge.obj;
            if(table.save != null)
            {
                edge.obj = saveReplace((DTAttr)edge.obj, table, false);
                break;
            }
            // A match needs DTAttr.equals and an equal name; the replacement comes from the same
            // index j in table.tab[0].attr.
            for(int j = 0; j < table.attr.length; j++)
            {
                if(!table.attr[j].equals(dtattr) || !table.attr[j].name.equals(dtattr.name))
                    continue;
                edge.obj = table.tab[0].attr[j];
                break;
            }

            break;

        default:
            return;
        }
    }

    /**
     * Depth-first search for an op-2 table to inline, returning it or null. table1 is the table
     * returned by the previous call, and it is finalized when it is reached again.
     */
    protected static DTTable saveScan(Vector vector, DTTable table, DTTable table1)
    {
        // Finalizing drops the attributes that were nulled as unreferenced and clears save and
        // exp, so the table is found only once.
        if(table1 == table && table.save != null)
        {
            table1 = null;
            Vector vector1 = new Vector();
            for(int i = 0; i < table.attr.length; i++)
                if(table.attr[i] != null)
                    vector1.addElement(table.attr[i]);

            table.attr = new DTAttr[vector1.size()];
            DTCatalog.VectorToArray(table.attr, vector1);
            table.save = null;
            table.exp = null;
        }
        DTTable table2 = null;
        if(table.op == 2)
        {
            if(table.save != null)
            {
                if(table1 == null)
                {
                    Node node = (Node)table.exp.obj;
                    for(int j = 0; j < vector.size(); j++)
                    {
                        DTAttr dtattr;
                        // If any referenced column of this saved table is not a plain attribute
                        // edge (op 5), the table cannot be inlined and the search stops with null.
                        if((dtattr = (DTAttr)vector.elementAt(j)).rel != table.save || node.edge[dtattr.seq - 1].op == 5)
                            continue;
                        table2 = null;
                        return table2;
                    }

                    // Unreferenced attributes are nulled, to be removed at finalization;
                    // referenced ones, and their Vector entries, become the attribute that the
                    // expression lists for them.
                    for(int k = 0; k < table.attr.length; k++)
                    {
                        int l;
                        if((l = saveFind(vector, table.attr[k])) < 0)
                        {
                            table.attr[k] = null;
                            continue;
                        }
                        vector.setElementAt(table.attr[k] = (DTAttr)node.edge[table.attr[k].seq - 1].obj, l);
                    }

                    table2 = table;
                }
            } else
            if((table.flag & 0x100) != 0)
            {
                // Clearing bit 0x100 makes this table a one-time result of the scan.
                table.flag &= 0xfffffeff;
                table2 = table;
            } else
            {
                // References of a plain op-2 table are added only on a fresh scan (table1 null).
                if(table1 == null)
                    saveReference(vector, table, false);
                if(table.tab != null)
                {
                    // The first child that yields a table stops the loop, and this level's
                    // references are rewritten before the table is returned upward.
                    for(int i1 = 0; (table2 == null) && (i1 < table.tab.length); i1++)
                        if((table2 = saveScan(vector, table.tab[i1], table1)) != null)
                            saveReplace(table, table2, table2 != null);

                }
            } 
        }
        return table2;
    }
}
