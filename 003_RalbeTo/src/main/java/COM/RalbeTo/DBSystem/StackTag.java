/*
 * Pushes the table's tag onto the value stack as a Long of type 20.
 */
package COM.RalbeTo.DBSystem;

public class StackTag implements Interpretable
{
    DBTable table;

    public StackTag (DBTable table)
    {
        this.table = table;
    }

    public void exec (ValueStack vs)
    {
        vs.pushValue ((byte)20, new Long (table.getTag ()));
    }
    ;
}
