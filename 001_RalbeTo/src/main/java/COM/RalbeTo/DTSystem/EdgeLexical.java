/*
 * An Edge that also carries a source line and column; copy keeps the position.
 */
package COM.RalbeTo.DTSystem;

public class EdgeLexical extends Edge {

    public int line, col;

    public EdgeLexical(int edgeop, Object edgeobj, int edgeline, int edgecol) {
	super(edgeop, edgeobj);
	line = edgeline;
	col = edgecol;
    }

    public Edge copy() {
	return(new EdgeLexical(op, Edge.copy(this), line, col));
    }

}
