package COM.RalbeTo.DBSystem;

/**
 * Logical operators on booleans already on the stack, in three-valued logic (a marked boolean is
 * unknown). Op NOT (0) and MAYBE (3) take one operand, AND (1) and OR (2) two. MAYBE is true
 * exactly when its operand is unknown. The static helpers are shared with the other instructions
 * that leave booleans.
 */
public class StackLog extends StackOp
{
	public static final byte NOT = 0;
	public static final byte AND = 1;
	public static final byte OR = 2;
	public static final byte MAYBE = 3;

	public static final int FALSE = 0;
	public static final int TRUE = 1;
	public static final int UNKNOWN = -1;

	/**
	 * A new boolean value.
	 */
	public static Value bool(boolean b)
	{
		return new ValueDescr(Value.DBLOG, b ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * A new unknown boolean; mark 0 is raised to AMARK.
	 */
	public static Value unknown(byte mark)
	{
		return new ValueDescr(Value.DBLOG, mark != 0 ? mark : Value.AMARK);
	}

	/**
	 * TRUE, FALSE or UNKNOWN (marked); a present value that is not Boolean.TRUE is false.
	 */
	public static int truth(Value v)
	{
		// The mark is tested first, so a marked value never reaches toBoolean.
		return v.getMark() != 0 ? UNKNOWN : v.toBoolean() ? TRUE : FALSE;
	}

	public static Value value(int truth)
	{
		// Every unknown result carries AMARK, whatever mark its operands had.
		return truth == UNKNOWN ? unknown(Value.AMARK) : bool(truth == TRUE);
	}

	public static int and(int left, int right)
	{
		// False beats unknown: unknown AND false is false, unknown AND true is unknown.
		return left == FALSE || right == FALSE ? FALSE
			: left == UNKNOWN || right == UNKNOWN ? UNKNOWN : TRUE;
	}

	public static int or(int left, int right)
	{
		// True beats unknown: unknown OR true is true, unknown OR false is unknown.
		return left == TRUE || right == TRUE ? TRUE
			: left == UNKNOWN || right == UNKNOWN ? UNKNOWN : FALSE;
	}

	public void exec(ValueStack stack) throws DBException
	{
		// The right operand is on top, so it is popped first; AND and OR then pop the left one
		// below it.
		int right = truth(stack.popValue());
		int result;
		switch (op)
		{
		case NOT:
			result = right == UNKNOWN ? UNKNOWN : right == TRUE ? FALSE : TRUE;
			break;
		case AND:
			result = and(truth(stack.popValue()), right);
			break;
		case OR:
			result = or(truth(stack.popValue()), right);
			break;
		case MAYBE:
			result = right == UNKNOWN ? TRUE : FALSE;
			break;
		default:
			throw new DBException(DBException.DBNOTIMPLEMENTED, "StackLog(" + op + ")");
		}
		stack.pushValue(value(result));
	}

	public String toString()
	{
		return "StackLog(" + op + ")";
	}
}
