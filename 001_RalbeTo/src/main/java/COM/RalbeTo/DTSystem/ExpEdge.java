/*
 * Pairs a Node with an int mask; KeyEdge extends it.
 */
package COM.RalbeTo.DTSystem;

class ExpEdge
{
    public Node node;
    public int mask;

    public ExpEdge(Node node, int mask)
    {
        this.node = node;
        this.mask = mask;
    }
}
