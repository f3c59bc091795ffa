package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;

import java.util.Vector;

/**
 * Class implementing index table scan
 */
/*package*/ class ScanIndex extends ScanPredicate {

    Vector keys;
    Vector indexes;
    DTTable tab;
    Edge[] exp = new Edge[1];
    int mask;
    public ScanIndex(DTTable aTab,Vector handlers) {
        super();
        tab = aTab;
        indexes = handlers;
        exp[0] = tab.exp;
        mask = 0;
    }

/**
 * For a column reference, scans the indexes of the column's base relation.
 * Every index not yet registered gets its key values collected with a
 * ScanKey predicate and is added to the index collection as a KeyNode.
 * @param  sys        DT interpreter's access to methods and stacks.
 * @param  n          edge to scan
 * @param  cntFlag    scan flags
 * @param  f          accessed flags
 * @exception DBException
 *                    means that index can't be scanned.
 */
    protected void scan(DTSystem sys, Edge n, int cntFlag, int f) throws DBException {
        DTAttr a;
        DTRel b;

        // Only column references with a resolvable base relation are scanned; everything else
        // returns early.
        if (n.op != NodeDescr.NAME || (b = sys.attrBase(tab,a = (DTAttr)n.obj)) == null)
            return;
        boolean more = true;
        int ti = sys.idFromDTTable(tab,tab.relTab[sys.idFromDTRel(tab,b)].table);
        // These three values stay at the bottom of the working frame for the whole loop and are
        // dropped at the end.
        sys.stack.pushValue((byte)66,b.name);//base
        sys.stack.pushValue((byte)66,b.owner);
        sys.stack.pushValue((byte)66,a.name);//column
        while (true) {
            // Copies the three-value frame so that each pndxScan call consumes its own copy.
            sys.stackOver(0,3);
            if (!sys.pndxScan(more))
                break;
            int fl = sys.stack.popValue().toLong().intValue();
            String iname = sys.stack.peekValue().toString();
            int i;
            // Linear search by index name; each index is registered at most once.
            for (i = 0; i < indexes.size() && !iname.equals(((KeyNode)indexes.elementAt(i)).name); ++i);
            if (i >=indexes.size()) {
                int k = 1;
                boolean nonStrict = false;
                keys = new Vector();
                // Scan key values until an empty key set is met or no key is found
                for (; !nonStrict; ++k) {
                    sys.stackOver(0,1);
                    sys.stackOver(3,1);
                    sys.stack.pushValue((byte)19,new Long(k));
                    if (!sys.kndxSearch())
                        break;
                    sys.scanNode(exp,0,new ScanKey(this,b),0);
                    nonStrict = ((Vector)keys.elementAt(keys.size()-1)).size() == 0;
                    if (nonStrict)
                        keys.removeElementAt(keys.size()-1);
                    // Drops the per-key frame pushed for kndxSearch before the next ordinal.
                    sys.stackDrop(3);
                }
                // The index name left on the stack is popped here.
                indexes.addElement(new KeyNode(sys.stack.popValue().toString(),b,ti,keys,nonStrict ? 1 : 0,fl));
            } else
                sys.stack.popValue(); // the name of an index that is already known
            // After the first call, pndxScan continues the same enumeration.
            more = false;
        }
        sys.stackDrop(3);
    }
/**
 * Scans the edges of the node unless the scan mode is 0 or 5.
 * @param  sys        DT interpreter's access to methods and stacks.
 * @param  n          node to scan
 * @param  cntFlag    scan flags
 * @param  f          accessed flags
 * @return            the scanned node
 * @exception DBException
 *                    means that index can't be scanned.
 */
    public Node scan(DTSystem sys,Node n,int cntFlag,int f) throws DBException {
        // The low three bits of the flags select the scan mode.
        int op = cntFlag & 7;
        if (op != 0 && op != 5 && n.edge != null) {
            for (int i = 0; i < n.edge.length; ++i)
                scan(sys,n.edge[i],cntFlag,f);
            return n;
        } else
            return n;
    }
}
