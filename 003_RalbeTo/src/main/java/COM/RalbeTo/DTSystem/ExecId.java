package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueStack;

/**
 * Class implementing the ID predicate at execution time.
 * The ID predicate replaces the top stack value with an identifier value.
 */
public class ExecId implements Interpretable {
/**
 * If the popped value has no mark, its string is pushed back; a string
 * starting with '.' is prefixed with the prefix and the table tag.
 * Otherwise the mark is pushed.
 * @param  aPrefix  identifier prefix
 * @param  aTable   table supplying the tag
 */
    public ExecId(String aPrefix,DBTable aTable) {
        super();
        prefix = aPrefix;
        tab = aTable;
    }
    /**
     * Pops exactly one value and always pushes exactly one, so the stack depth is unchanged.
     */
    public void exec(ValueStack s) throws DBException {
        Value v = s.popValue();
        byte m = v.getMark();
        if (m == 0) {
            String col = v.toString();
            // An empty string makes charAt(0) throw, so a value with no mark must carry at least
            // one character.
            if (col.charAt(0) == '.')
                col = prefix + tab.getTag() + col;
            s.pushValue((byte)69,col);
        } else
            s.pushValue((byte)69,m);
    }
    protected String prefix;
    protected DBTable tab;
}
