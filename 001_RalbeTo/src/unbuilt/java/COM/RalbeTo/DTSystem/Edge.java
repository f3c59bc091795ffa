/*
 * A tagged tree link: op selects one of the listed kinds and obj holds its payload, such as a
 * Node, DTTable or Value depending on the kind. Copying duplicates only NODE payloads, while
 * equality and printing dispatch on op.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Value;

import java.io.PrintWriter;
import java.io.Serializable;

public class Edge implements Serializable {

    public static final int LITERAL = 1;
    public static final int MARK = 2;
    public static final int TABLE = 3;
    public static final int NODE = 4;
    public static final int COLUMN = 5;
    public static final int STKREF = 6;
    public static final int NAME = 7;
    public static final int NULL = 8;
    public static final int KEYWORD = 9;
    public static final int METHOD = 10;
    public static final int QUOTEDNAME = 11;
    public static final int TYPE = 12;

    public int op;
    public Object obj;

    public Edge(int edgeop, Object edgeobj) {
	op = edgeop;
	obj = edgeobj;
    }

    public Edge copy() {
	return(new Edge(op, copy(this)));
    }

    /**
     * Only NODE payloads are duplicated through Node.copy; every other kind shares obj with the
     * source, and subclasses reuse this to build their copies.
     */
    public static Object copy(Edge edge) {
	Object obj = edge.obj;

	switch(edge.op) {

	  case NODE:
	    obj = ((Node)obj).copy();
	    break;

	}

	return(obj);
    }

    public boolean equals(Object o) {

	// Edges of different ops are never equal. LITERAL values need the same type and a compare
	// result with bit 0x02 or 0x20 set; other kinds defer to obj.equals.
	boolean b = o instanceof Edge && op == ((Edge)o).op;

	if (b) {

	    Object o2 = ((Edge)o).obj;

	    switch(op) {

	      case LITERAL:
		Value v = (Value)obj;
		Value v2 = (Value)o2;
		b = v.getType() == v2.getType() && 
		    (v.compare(v2) & 0x22) != 0;
		break;

	      default:
		b = obj.equals(o2);
		break;

	    }

	}
	
	return(b);
    }

    public static void fill(PrintWriter out, int pad) {
	for (int i = 0; i < pad; i++)
	    out.print(' ');
    }

    public void publish(PrintWriter out, int pad) {
	// A null payload prints its op number instead of dispatching, so no case below sees null.
	if (obj == null) {
	    fill(out, pad);
	    out.println(">>(" + op + ")" + obj);
	} else

	    switch(op) {

	    case TABLE: 
	      // A TABLE payload that is not a DTTable is printed as plain text.
	      if (obj instanceof DTTable)
		((DTTable)obj).publish(out, pad, true);
	      else {
		fill(out, pad);
		out.println("Table>>" + obj);
	      }
	      break;

	    case NODE:
	      ((Node)obj).publish(out, pad);
	      break;

	    case COLUMN:
	      fill(out, pad);
	      out.println(obj);
	      break;

	    case LITERAL:
	      fill(out, pad);
	      // Values whose type, with the low four bits cleared, equals 64 are printed inside double
	      // quotes.
	      if ((((Value)obj).getType() & ~0xf) == 64)
		  out.println("\"" + obj + "\"");
	      else
		  out.println(obj);
	      break;

	    case MARK:
	      fill(out, pad);
	      out.println("(" + obj + ")");
	      break;

	    case QUOTEDNAME:
	    case NAME:
	      fill(out, pad);
	      out.println("[" + obj + "]");
	      break;

	    case METHOD:
	      fill(out, pad);
	      out.println("{" + obj + "}");
	      break;

	    case STKREF:
	      fill(out, pad);
	      out.println("<" + obj + ">");
	      break;

	    case TYPE:
	      fill(out, pad);
	      out.println(obj);
	      break;

	    default:
	      fill(out, pad);
	      out.println(">>" + obj);
	      break;
	    }
    }

}
