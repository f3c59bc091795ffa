package COM.RalbeTo.DBSystem;

/**
 * The IS tests on the mark of the popped value; the result is always true or false. NULL and
 * MISSING hold for any marked value, A_MARKED for the SQL null the compiler makes (AMARK),
 * I_MARKED for a value not available (IMARK).
 */
public class StackIs extends StackOp
{
	public static final byte NULL = 1;
	public static final byte MISSING = 2;
	public static final byte A_MARKED = 3;
	public static final byte I_MARKED = 4;

	public void exec(ValueStack stack) throws DBException
	{
		// The value is consumed, and the result never carries a mark.
		byte mark = stack.popValue().getMark();
		boolean result;
		switch (op)
		{
		case NULL:
		case MISSING:
			result = mark != Value.VMARK;
			break;
		case A_MARKED:
			// A_MARKED and I_MARKED tell the two kinds of null apart, which NULL and MISSING do
			// not.
			result = mark == Value.AMARK;
			break;
		case I_MARKED:
			result = mark == Value.IMARK;
			break;
		default:
			throw new DBException(DBException.DBNOTIMPLEMENTED, "StackIs(" + op + ")");
		}
		stack.pushValue(StackLog.bool(result));
	}

	public String toString()
	{
		return "StackIs(" + op + ")";
	}
}
