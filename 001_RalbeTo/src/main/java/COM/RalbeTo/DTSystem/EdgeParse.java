/*
 * An EdgeLexical with an extra id and flag; the three-argument constructor sets line and column to
 * 0, and copy keeps id, position and flag.
 */
package COM.RalbeTo.DTSystem;

public class EdgeParse extends EdgeLexical {

    public int id, flag;

    public EdgeParse(int edgeop, Object edgeobj, int edgeid) {
	this(edgeop, edgeobj, 0, 0, edgeid);
    }

    public EdgeParse(int edgeop, Object edgeobj, int edgeline, int edgecol, int edgeid) {
	super(edgeop, edgeobj, edgeline, edgecol);
	id = edgeid;
	flag = 0;
   }
    
    public Edge copy() {
	EdgeParse newEdge = new EdgeParse(op, Edge.copy(this), line, col, id);
	newEdge.flag = flag;
	return(newEdge);
    }

}
