package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;

import java.util.Vector;

/**
 * This class scans through the DTTable given to see if there is an index
 * on it in the DTSystem engine
 */
class ScanIndex extends ScanPredicate {

    DTTable tab; //attribute used to get table stored in the system engine
    Vector keys;
    Vector indexes; //indexes to be added to key container
    Edge exp[] = new Edge[1];
    int mask = 0;

    /**
     * Instantiates this class with a table and a array containing indices in
     * the DTSystem
     */
    public ScanIndex(DTTable t,Vector i) {
	tab = t;
	indexes = i;
	exp[0] = tab.exp;//expression of the table
	mask = 0;
    }

    protected void scan(DTSystem system, Edge expr, int parm1, int parm2)
	throws DBException {
	// Only edges with op 5 are handled; their obj is a DTAttr.
	if (expr.op == 5) {
	    DTAttr attr=(DTAttr)expr.obj;
	    DTRel rel=system.attrBase(tab,attr); //finds the base relation of the attribute
	    if (rel!=null) {
		int tabid=system.idFromDTRel(tab,rel);
		int relid=system.idFromDTTable(tab, tab.relTab[tabid].table);

		boolean singular;

		// These four values stay on the stack for the whole loop and are dropped by stackDrop(4)
		// after pndxScanEx returns false.
		system.stack.pushValue((byte)0x42, rel.name);
		system.stack.pushValue((byte)0x42, rel.owner);
		system.stack.pushValue((byte)0x42, rel.catalog);
		system.stack.pushValue((byte)0x42, attr.name);

		//here we determine the index used to access on attribute
		for (boolean override=true;; override=false) {
		    system.stackOver(0,4);
		    if (!system.pndxScanEx(override)) {
			break;
		    }
			String name;
		    int type=system.stack.popValue().toLong().intValue();
		    name = system.stack.peekValue().toString();

		    int i;
		    for (i=0;i<indexes.size();i++) {
			if (name.equals(((KeyNode)indexes.elementAt(i)).name)) {
			    break;
			}
		    }

		    // Indexes already held in indexes are matched by name and not read again.
		    if (i>=indexes.size()) {
			singular=false;
			keys=new Vector();

			// Key parts are numbered from 1. The loop stops when kndxSearchEx fails or a part
			// yields an empty key vector.
			for (int no=1; !singular; no++) {
			    system.stackOver(0, 1);
			    system.stackOver(3, 2);
			    system.stack.pushValue((byte)0x13, new Long(no));
			    if (!system.kndxSearchEx()) {
				break;
			    }
			    system.scanNode(exp, 0, new ScanKey(this,rel), 0);
			    // The vector for this key part is read as the last element of keys.
			    singular=((Vector)keys.elementAt(keys.size()-1)).size()==0;

			    if (singular) {
		    		// The empty vector is removed, and the KeyNode gets the PARTIAL flag.
		    		keys.removeElementAt(keys.size()-1);
			    }

			    system.stackDrop(3);
			}

			name=system.stack.popValue().toString();
			indexes.addElement(new KeyNode(name, rel, relid, keys, singular ? KeyNode.PARTIAL : 0, type));
		    } else {
			system.stack.popValue();
		    }
		}
		system.stackDrop(4);
		return;
	    }
	}
    }

 /**
 * @param system the engine which schedules database queries
 * @param node the node to scan
 */
    public Node scan(DTSystem system, Node node, int parm1, int parm2)
	throws DBException {
	// Only the low three bits of parm1 select the node type. Types 0 and 5 and leaf nodes are
	// skipped.
	int type=parm1 & 7;

	if (type==0 || type==5 || node.edge==null) {
	    return node;
	}

	for (int i=0; i<node.edge.length; i++) {
	    scan(system, node.edge[i], parm1, parm2);
	}
	return node;
    }
}
