/*
 * Represents one typed edge of an expression tree: op tags what obj holds (a literal Value, a
 * Node, a DTTable, a name and so on), and Node children are made of these edges. copy deep-copies
 * only NODE edges. equals compares the referenced values rather than whole expressions. publish
 * writes an indented dump whose format depends on op and recurses into Node and DTTable objects.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Value;

import java.io.PrintWriter;

public class Edge {

/******************************
************ css **************
******************************/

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


/******************************
********** attributes *********
******************************/

    public int op;
    public Object obj;


/******************************
************* ctor ************
******************************/

/***************************************************
********** ctor [...]
***************************************************/

public Edge(int op,Object obj)
    {
    super();
    this.op = op;
    this.obj = obj;
    }

/******************************
*********** object **************
******************************/

/***************************************************
********** copy []
***************************************************/

public Edge copy()
    {
    // Keeps op and takes obj from the static copy.
    return new Edge(op,copy(this));
    }

/***************************************************
********** copy [Edge]
***************************************************/

public static Object copy(Edge edge)
    {
    // Only NODE gets a new object, through Node.copy; every other kind shares obj with the
    // original, so a copied LITERAL edge refers to the same Value.
    Object obj = edge.obj;
    switch (edge.op)
        {
        case NODE:
            obj = ((Node)obj).copy();
            break;

        }

    return obj;
    }

/***************************************************
********** equals [Object]
**
** Edge node comparision.  This is NOT the same as
** an expression comparison, the two edge nodes are
** checked to see whether the two nodes reference
** the same value.
**
***************************************************/

public boolean equals(Object item)
    {
    // Returns false at once for a non-Edge or a different op, without looking at obj.
    boolean eq = item instanceof Edge && op == ((Edge)item).op;
    if (!eq)
        return eq;
    Object obj = ((Edge)item).obj;
    switch (op)
        {
        case LITERAL:
            Value val1 = (Value)this.obj;
            Value val2 = (Value)obj;
            // Two literals match when both Values report the same type code and the compare result
            // has a bit in common with mask 0x22.
            eq = (val1.getType() == val2.getType() && (val1.compare(val2) & 0x22) != 0);
            break;

        default:
            // All other kinds delegate to the held object's equals.
            eq = this.obj.equals(obj);
            break;
        }

    return eq;
    }

/***************************************************
********** fill [PrintWriter int]
***************************************************/

public static void fill(PrintWriter out,int indent)
    {
    // Writes indent spaces; zero or a negative indent writes nothing.
    for (int i = 0; i < indent; i++) out.print(' ');
    }

/***************************************************
********** publish [PrintWriter ...]
***************************************************/

public void publish(PrintWriter out,int level)
    {
    // A null obj is handled before the switch and printed with its op number, so no case ever
    // casts null.
    if (obj == null)
        {
        fill(out,level);
        out.println(">>(" + op + ")" + obj);
        }
    else switch (op)
        {
        case LITERAL:
            fill(out,level);
            // Types whose code, with the low four bits cleared, is 64 (codes 64 to 79) are wrapped
            // in double quotes. For example, type 66 holding abc prints "abc".
            if ((((Value)obj).getType() & ~0xF) == 64)
                out.println('"' + obj.toString() + '"');
            else
                out.println(obj);
            break;

        case STKREF:
            fill(out,level);
            out.println("<" + obj + ">");
            break;

        case NAME:
        case QUOTEDNAME:
            fill(out,level);
            out.println("[" + obj + "]");
            break;

        case METHOD:
            fill(out,level);
            out.println("{" + obj + "}");
            break;

        case COLUMN:
        case TYPE:
            fill(out,level);
            out.println(obj);
            break;

        case TABLE:
            // A DTTable is dumped with publishAll true, so a table edge prints its entire subtree;
            // any other object gets a one-line label.
            if (obj instanceof DTTable)
                ((DTTable)obj).publish(out,level,true);
            else
                {
                fill(out,level);
                out.println("Table>>" + obj);
                }
            break;

        case NODE:
            ((Node)obj).publish(out,level);
            break;

        case MARK:
            fill(out,level);
            out.println("(" + obj + ")");
            break;

        default:
            fill(out,level);
            out.println(">>" + obj);
            break;
        }
    }

}
