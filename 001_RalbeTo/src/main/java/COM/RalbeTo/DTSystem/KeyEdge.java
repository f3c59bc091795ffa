/*
 * Sort-key edge whose level is stored in the inherited mask; arg indexes node.edge, and toString
 * prints that edge.
 */
package COM.RalbeTo.DTSystem;

class KeyEdge extends ExpEdge
{
    public KeyEdge(Node node, int arg, int type, int level, boolean asc)
    {
        super(node, level);
        this.arg = arg;
        this.type = type;
        this.asc = asc;
    }

    public String toString()
    {
        return new StringBuffer("keyEdge:").append(node.edge[arg]).toString();
    }

    public int arg;
    public int type;
    public boolean asc;
}
