package COM.RalbeTo.DTSystem;

import java.util.Vector;

class ScanDelete extends ScanPredicate {
    Vector arrIndex[];

    public ScanDelete(Vector arrIndex[]) {
	this.arrIndex = arrIndex;
    }

    //here we check to make sure that a node to be deleted
    //does not appear in any index
    public Node scan(DTSystem system, Node node, int flag, int criteria) {
	for (int i = 0; i < arrIndex.length; i++) {
	    if (arrIndex[i] != null) {
		Vector index = arrIndex[i];

		//check if node already appears in equalities
		for (int j = 1; j < index.size(); j++) {
		    if (((ExpEdge)index.elementAt(j)).node == node) {
			return null;
		    }
		}

		//now see if node appears as one of the keys
		KeyNode keyNode = (KeyNode)index.firstElement();

		if (keyNode != null) {
		    for (int j = 0; j < keyNode.keys.size(); j++) {
			Vector key = (Vector)keyNode.keys.elementAt(j);
			for (int k = 0; k < key.size(); k++) {
			    KeyEdge keyEdge = (KeyEdge)key.elementAt(k);
			    // Key edges of type 4 do not count as a use.
			    if (keyEdge.node == node && keyEdge.type != 4) {
				return null;
			    }
			}
		    }
		}
	    }
	}
	return node;
    }
}
