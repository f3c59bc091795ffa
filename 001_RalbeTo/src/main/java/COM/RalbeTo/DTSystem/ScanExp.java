package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;

import java.util.Vector;

/**
 * Scaning to detect equalities
 */

class ScanExp extends ScanPredicate { //scanPredicate =>scanning DTSystem engine
    DTTable tab;
    BitMap arrDependency[];
    BitMap dependency = new BitMap();
    Vector arrIndex[];
    int current = 1;
    int next;
    public int count = 0;

    /**
     * Creates an instance of ScanExp with a table and two arrays for an index
     * manage and a dependency.
     */
    public ScanExp(DTTable tab, Vector arrIndex[], BitMap arrDependency[] ) {
	this.tab = tab;
	this.arrIndex = arrIndex;
	this.arrDependency = arrDependency;
    }

    /**
     * Instantiates the ScanExp class and pass it thru the scanNode given table in
     * the DTSystem engine.
     * @param tab table to scan by DTSystem engine.
     * @param arrIndex array of indexes.
     *
     */
    public static int scan(DTSystem system, DTTable tab, Vector arrIndex[], BitMap arrDependency[] ) throws DBException {
		ScanExp scan = new ScanExp(tab, arrIndex, arrDependency);
		// Each pass handles expressions whose dependency count equals current. The pass records
		// the smallest larger count in next, and scanning ends when none is found. Example: counts
		// 1 and 3 take two passes.
		while (scan.current <= arrIndex.length) {
		    scan.next = arrIndex.length+1;
		    system.scanNode(tab.exp, scan, 0);

			scan.current = scan.next;
		}
		// Number of equalities attached over all passes.
		return(scan.count);
    }

    //this routine relies on the arrDependency array
    public Node scan(DTSystem system, Node node, int flag, int criteria ) {
		dependency.reset();
		KeyNode keyNode = null;

		if (system.scanDependency(tab, node, dependency)) {
		    int count = dependency.count();
		    if (count == current) {
			int min = arrIndex.length+1;
			int use = -1; //use will point to the best index if found

			for (int i=0; (i=dependency.scanBit(i))>0; ) { //iterate
			    //through the BitMap, i is the bit#
				KeyNode newKeyNode = (KeyNode)arrIndex[i-1].firstElement();//get the top index node at position i

				if (newKeyNode != null) {
				    //following code verifies that this attribute is not a key
				    for (int j = 0; j < newKeyNode.keys.size(); j++) {
						Vector key = (Vector)newKeyNode.keys.elementAt(j);

						for (int k = 0; k < key.size(); k++) {
						    KeyEdge keyEdge = (KeyEdge)key.elementAt(k);

						    if (keyEdge.node == node && keyEdge.type != 4) {
								// A node that is a key of a candidate index is left unattached.
								return node;
						    }
						}
				    }
				}

				BitMap tmpBitMap = arrDependency[i-1].copy(); //keep a copy of the original dependencies

				count = tmpBitMap.count();
				// Leaves dependency minus arrDependency[i-1]. Example: {1,2,3} and {2} leave
				// {1,3}, count 2.
				tmpBitMap.and(dependency); //now contains the "and" of both Bitmaps
				tmpBitMap.xor(dependency); //now contains the bits that are set
				//in dependency but not in the original tmpBitMap
				count = tmpBitMap.count(); //count those bits

				//
				//find a use equation which minimizes the number of other attributes
				//needed as a dependency - also the primary key has priority over
				// a secondary key.
				//
				if (count == 0) { //consists of attributes for which we have a value
				    use = i-1; //use points to the index being used
				    break;
				}

				//  If the number of dependent variables are equal and one index is primary and the other is secondary keys,
				//  then the primary key takes precedence.  If one has more than the other then the one with fewer objects in
				//  expressions takes precedence.
				if (min >= count && (min != count || (keyNode == null ? newKeyNode == null
								: newKeyNode == null || (newKeyNode.flag & KeyNode.UNIQUE) == 0 || (keyNode.flag & KeyNode.UNIQUE) != 0)
								&& arrIndex[i-1].size() <= arrIndex[use].size())) {
				    use = i-1;
				    min = count;
				    keyNode = null;
				}
			    }

			    if (use >= 0) {
				dependency.putBit(use, false);

				// Saved so arrDependency[use] can be restored when the equality is rejected.
				BitMap nodeDependency = arrDependency[use].copy();
				count = DTIndex.buildDependency(arrDependency, dependency, use);
				if (count > 0) {
				    int i;

				    for (i = 0; i < dependency.size(); i++) {
					if (use == i || dependency.testBit(i)) {
					    continue;
					}
					else {
					    break;
					}
				    }

				    // If every other bit is already set, count becomes -1. The equality is then
				    // not attached and the saved dependency is restored.
				    if (i < dependency.size()) {
						DTIndex.propogateDependency(arrDependency, use);
					}
					else {
						count = -1;
					}
				}
				if (count >= 0 ) {
			    	arrIndex[use]. addElement(new ExpEdge(node, criteria));
			    	this.count++;
			    	return node;
			    }
			    else {
					arrDependency[use] = nodeDependency;
			    }
			}
		    }
		    else if (count > current && count < next) {
				// Keeps the smallest count above current for the next pass.
				next = count;
		    }
		}
		return node;
    }
}
