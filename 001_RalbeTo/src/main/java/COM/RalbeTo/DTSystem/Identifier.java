/*
 * Holds a name taken from an Edge and compares it to a string, with case only when the edge op is
 * 11.
 */
package COM.RalbeTo.DTSystem;

public class Identifier
{
    public Identifier(Edge edge)
    {
        caseSensitive = edge.op == 11;
        name = (String)edge.obj;
    }

    public boolean equals(Object obj)
    {
        return caseSensitive ? name.equals(obj) : name.equalsIgnoreCase((String)obj);
    }

    protected boolean caseSensitive;
    protected String name;
}
