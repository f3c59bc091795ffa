package COM.RalbeTo.DBSystem;

/**
 * LIKE: pops the pattern (after the escape string for op ELIKE) and the value, and pushes whether
 * the value matches ('_' any character, '%' any run). A marked operand gives an unknown boolean.
 */
public class StackLike extends StackOp
{
	public static final byte LIKE = 1;	// (value, pattern)
	public static final byte ELIKE = 2;	// (value, pattern, escape)

	/**
	 * Stands for "no escape character".
	 */
	static final char NOESCAPE = '\uffff';

	public void exec(ValueStack stack) throws DBException
	{
		// With ELIKE the escape is on top, so it is popped first.
		Value escape = op == ELIKE ? stack.popValue() : null;
		Value pattern = stack.popValue();
		Value value = stack.popValue();
		byte mark = value.getMark() > pattern.getMark() ? value.getMark() : pattern.getMark();
		if (escape != null && escape.getMark() > mark)
			mark = escape.getMark();
		String s = value.toString();
		String p = pattern.toString();
		// Text that reads as null counts like a mark, and the test comes before the escape check,
		// so a null operand never raises the escape error.
		if (mark != 0 || s == null || p == null)
		{
			stack.pushValue(StackLog.unknown(mark));
			return;
		}
		char e = NOESCAPE;
		if (escape != null)
		{
			String es = escape.toString();
			// The escape must be exactly one character; empty or longer text is a query error.
			if (es == null || es.length() != 1)
				throw new DBException(DBException.DBQUERY, "invalid escape character " + es);
			e = es.charAt(0);
		}
		stack.pushValue(StackLog.bool(DBSystem.like(s, 0, p, 0, e)));
	}

	public String toString()
	{
		return "StackLike(" + op + ")";
	}
}
