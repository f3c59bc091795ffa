package COM.RalbeTo.DTSystem;

import java.io.PrintWriter;

/**
 * A node of the AST, consisting of a name and its edges.
 */
public class Node {
/**
 * Creates a node.
 * @param  aName     node name
 * @param  anEdge    edges of the node
 */
    public Node(String aName,Edge[] anEdge) {
        super();
        name = aName;
        edge = anEdge;
    }
    /**
     * Deep copy: each edge is copied, and a null edge array stays null.
     */
    public Node copy() {
        Edge[] e = edge != null ? new Edge[edge.length] : null;
        if (edge != null)
            for (int i = 0; i < edge.length; ++i)
                e[i] = edge[i].copy();
        return new Node(name,e);
    }
    public boolean equals(Object node) {
        boolean b = node instanceof Node;
        if (b) {
            Node n = (Node)node;
            // A null edge array, which the constructor allows, equals only another null one.
            b = name.equals(n.name) && (edge == null || n.edge == null ? edge == n.edge : edge.length == n.edge.length);
            // The loop stops at the first unequal edge; the index is advanced inside the
            // comparison.
            for (int i = 0; b && edge != null && i < edge.length; b = edge[i].equals(n.edge[i++]));
        }
        return b;
    }
    public void publish(PrintWriter w,int offset) {
        Edge.fill(w,offset);
        int n = edge == null ? 0 :  edge.length;
        w.println(name + "(" + n + ")");
        for (int i = 0; i < n; ++i)
            if (edge[i] == null) {
                Edge.fill(w,offset+2);
                w.println(edge[i]);
            } else
                edge[i].publish(w,offset+2);

    }
    public String             name; // node name
    public Edge[]             edge; // children
}
