/*
 * Rewrites the value on top of the stack. A mark-0 string starting with '.' gets prefix and the
 * table's row id in front: prefix "T", row id 7 and ".a" give "T7.a". Any other mark-0 string
 * stays unchanged, and a non-zero mark is pushed in place of the value.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueStack;

public class ExecId implements Interpretable
{
    public ExecId(String prefix, DBTable tab)
    {
        this.tab = tab;
        this.prefix = prefix;
    }

    public void exec(ValueStack stack) throws DBException
    {
        Value value = stack.popValue();
        byte type = value.getMark();
        if (type == 0 ) {
            String id = value.toString();
            stack.pushValue((byte) 69, id.charAt(0) == '.' ? new StringBuffer(String.valueOf(prefix)).append(tab.getRowId()).append(id).toString() : id);
        } else stack.pushValue((byte) 69, type);
    }

    protected String prefix;
    protected DBTable tab;
}
