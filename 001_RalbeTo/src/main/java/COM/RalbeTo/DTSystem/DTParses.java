/*
 * Static helpers that rewrite slots of a ParseStack into expression trees. Each helper reads the
 * edges at given slot positions and copies them into a new Node with an operator name. It then
 * stores that node back into a target slot as an op-4 edge. A shared counter, uniqueNumber,
 * supplies fresh ids for "under" nodes and fresh names for bound values.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;

public class DTParses extends DTParsex
{

    /**
     * Incremented before each use, so the first id or name handed out is 1; under and uniqueName
     * share it, so their values do not repeat one another.
     */
    public static long uniqueNumber = 0L;
    public static final String SELECTLIST = "'";
    protected static final int privTab[] = {
        32768, 12288, 4096, 32768, 12288, 3072, 16384, 768, 0x10000, 0x40000, 0x80000, 0x20000
    };

    public DTParses()
    {
    }

    static void binaryop(ParseStack parsestack, int i, int j, int k)
    {
        binaryop(parsestack, (String)parsestack.at(i).obj, i, j, k);
    }

    /**
     * Both operands are copied before slot i is overwritten, so i may equal j or k.
     */
    static void binaryop(ParseStack parsestack, String name, int i, int j, int k)
    {
        Edge edges[] = {
            parsestack.at(j).copy(), parsestack.at(k).copy()
        };
        parsestack.at(i).op = 4;
        parsestack.at(i).obj = new Node(name, edges);
    }

    static void coalesce(ParseStack parsestack, String name, int i, int j)
    {
        unaryop(parsestack, name, 0, 0);
        // Appends slots i, 2i, ... below j to the unary node in slot 0; for example, i = 2 and j =
        // 6 appends slots 2 and 4.
        for(int k = i; k < j; k += i)
            stuffedge(parsestack, 0, k, 1);

    }

    static void emptyop(ParseStack parsestack, String name, int i)
    {
        parsestack.at(i).op = 4;
        parsestack.at(i).obj = new Node(name, null);
    }

    /**
     * Builds slot i - (slot 0 / j) * j, for example 17 - (17 / 5) * 5 when both hold 17 and j is
     * 5. When under applies, the result is wrapped as operand 1 of the "under" node.
     */
    static void intmod(ParseStack parsestack, int i, int j)
    {
        Node node = under(parsestack, i);
        parsestack.shift(i);
        parsestack.at(i).obj = Edge.copy(parsestack.at(i));
        intop(parsestack, "/", j);
        intop(parsestack, "*", j);
        binaryop(parsestack, "-", 0, i, 0);
        if(node != null)
        {
            node.edge[1] = parsestack.at(0).copy();
            parsestack.at(0).obj = node;
            parsestack.at(0).op = 4;
        }
    }

    static void intop(ParseStack parsestack, String name, int i)
    {
        Edge edges[] = {
            parsestack.at(0).copy(), new Edge(1, new ValueDescr((byte)18, new Long(i)))
        };
        parsestack.at(0).obj = new Node(name, edges);
        parsestack.at(0).op = 4;
    }

    /**
     * A negative value means absent and yields the default: -1 with i = 10 gives 10, while 3 gives
     * 3.
     */
    static int missing(Edge edge, int i)
    {
        int j = ((Value)edge.obj).toLong().intValue();
        return j < 0 ? i : j;
    }

    /**
     * With slot i flagged, slot 1's operands are appended after slot i's own; otherwise slot i is
     * put first in slot 1's node and slot 1 becomes the target. A flagged slot 1 then wraps the
     * result in " distinct".
     */
    static void selectmake(ParseStack parsestack, int i)
    {
        if(parsestack.at(i).flag > 0)
        {
            Node node = (Node)parsestack.at(1).obj;
            Node node1 = (Node)parsestack.at(i).obj;
            Edge edges[] = new Edge[node.edge.length + node1.edge.length];
            for(int j = 0; j < node1.edge.length; j++)
                edges[j] = node1.edge[j];

            for(int i1 = 0; i1 < node.edge.length; i1++)
                edges[node1.edge.length + i1] = node.edge[i1];

            node1.edge = edges;
        } else
        {
            stuffedge(parsestack, 1, i, 2);
            i = 1;
        }
        if(parsestack.at(1).flag > 0)
            unaryop(parsestack, " distinct", i, i);
        parsestack.shift(i);
    }

    static void stuffedge(Node node, Edge edge, int i)
    {
        if(node.edge != null)
        {
            Edge edges[] = new Edge[node.edge.length + 1];
            // A position above 1 puts the new edge at index 0 and shifts the others right; 0 or 1
            // appends it after the existing edges.
            int j = i > 1 ? 1 : 0;
            for(int k = 0; k < node.edge.length; k++)
                edges[j++] = node.edge[k];

            node.edge = edges;
            edges[i > 1 ? 0 : j] = edge;
        } else
        {
            node.edge = new Edge[1];
            node.edge[0] = edge;
        }
    }

    static void stuffedge(ParseStack parsestack, int i, int j, int k)
    {
        stuffedge(parsestack, k > 0 ? (Node)parsestack.at(i).obj : new Node(null, null), i, j, k);
    }

    static void stuffedge(ParseStack parsestack, Node node, int i, int j)
    {
        stuffedge(node, parsestack.at(i).copy(), j);
    }

    static void stuffedge(ParseStack parsestack, Node node, int i, int j, int k)
    {
        stuffedge(parsestack, node, j, k);
        Edge edge = parsestack.at(i);
        edge.op = 4;
        edge.obj = node;
    }

    /**
     * Produces a nameless three-operand node: slot 0, edge, edge1, with a -1 constant for each one
     * that is null. The third operand added by stuffedge only reserves space and is overwritten.
     */
    static void typeop(ParseStack parsestack, Edge edge, Edge edge1)
    {
        binaryop(parsestack, null, 0, 0, 0);
        stuffedge(parsestack, 0, 0, 1);
        Node node = (Node)parsestack.at(0).obj;
        if(edge == null)
            edge = new EdgeParse(1, new ValueDescr((byte)20, new Long(-1L)), 0);
        node.edge[1] = edge;
        if(edge1 == null)
            edge1 = new EdgeParse(1, new ValueDescr((byte)20, new Long(-1L)), 0);
        node.edge[2] = edge1;
    }

    static void unaryop(ParseStack parsestack, int i, int j)
    {
        unaryop(parsestack, (String)parsestack.at(i).obj, i, j);
    }

    static void unaryop(ParseStack parsestack, String name, int i, int j)
    {
        Edge edges[] = {
            parsestack.at(j).copy()
        };
        parsestack.at(i).op = 4;
        parsestack.at(i).obj = new Node(name, edges);
    }

    /**
     * Returns an "under" node holding the original slot, an empty operand 1 that callers fill in,
     * and a fresh id. A copy of that id replaces the slot; slots that are not nodes, or are "qual"
     * nodes, yield null.
     */
    static Node under(ParseStack parsestack, int i)
    {
        Edge edge = parsestack.at(i);
        Node node = null;
        if(edge.op == 4 && !((Node)edge.obj).name.equals("qual"))
        {
            Edge edges[] = new EdgeParse[3];
            edges[0] = edge.copy();
            edges[1] = null;
            edges[2] = new EdgeParse(6, new Long(++uniqueNumber), 0);
            parsestack.set((EdgeParse)edges[2].copy(), i);
            node = new Node("under", edges);
        }
        return node;
    }

    public static String uniqueName()
    {
        return String.valueOf(++uniqueNumber);
    }

    /**
     * Leaves wrapper(where(assign(old slot j, b), comparison(slot i, b))) in slot j, where b is a
     * freshly generated name, then moves slot j.
     */
    static void whereSelect(ParseStack parsestack, int i, String comparison, int j, String wrapper)
    {
        Node node = under(parsestack, i);
        String bound = uniqueName();
        Edge edges[] = {
            parsestack.at(j), new EdgeParse(7, bound, 0)
        };
        parsestack.set(new EdgeParse(7, bound, 0), j);
        binaryop(parsestack, comparison, i, i, j);
        parsestack.set(new EdgeParse(4, new Node("assign", edges), 0), j);
        binaryop(parsestack, "where", j, j, i);
        unaryop(parsestack, wrapper, j, j);
        parsestack.move(j);
        if(node != null)
        {
            node.edge[1] = parsestack.at(0).copy();
            // The "under" node takes the result as edge 1 and replaces it at slot 0.
            parsestack.at(0).obj = node;
            parsestack.at(0).op = 4;
        }
    }

}
