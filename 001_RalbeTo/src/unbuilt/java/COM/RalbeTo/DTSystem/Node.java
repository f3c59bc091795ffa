package COM.RalbeTo.DTSystem;

import java.io.PrintWriter;
import java.io.Serializable;

//node of the expression tree
public class Node implements Serializable {

    public String name;
    public Edge edge[];

    public Node (String name, Edge edge[] /*may be null*/ ) {
	this.name = name;
	this.edge = edge;
    }

    //copies an existing node
    public Node copy() {
	// Deep copy: each edge is copied, and a null edge array stays null.
	Edge edge[] = this.edge != null ? new Edge[this.edge.length] : null;

	if (this.edge != null) {
	    for (int i = 0; i < this.edge.length; ++i) {
		edge[i] = this.edge[i].copy();
	    }
	}

	return new Node(this.name, edge);
    }

    //tests to see if the nodes have the same name and edges
    public boolean equals(Object obj) {
	boolean eq = obj instanceof Node;

	if (eq) {
	    Node node = (Node)obj;

    // Edges are compared pairwise in order, and the loop stops at the first mismatch.
    eq = name.equals(node.name) && (edge == null || node.edge == null ? edge == node.edge : edge.length == node.edge.length);

    for (int i = 0; eq && edge != null && i < edge.length; ++i)
	eq = edge[i].equals(node.edge[i]);
	}

	return eq;
    }

    //writes node name/neighbors contained in edges to a PrintWriter
    public void publish(PrintWriter out, int level) {
	Edge.fill(out, level);
	// A null edge array prints as zero neighbours. A null entry prints as "null", indented like a
	// real edge.
	int elen = edge != null ? edge.length : 0;
	out.println(name + "(" + elen + ")");

	for (int i = 0; i < elen; ++i) {
	    if (edge[i] == null) {
		Edge.fill(out, level + 2);
		out.println(edge[i]);
	    }
	    else
		edge[i].publish(out, level + 2);
	}
    }
}
