package COM.RalbeTo.DBSystem;

/**
 * Short-circuit logic: pops the left boolean and runs the sub-program for the right operand only
 * when it can change the result, leaving one boolean. Op AND (0) skips the sub-program after a
 * false left operand, OR (1) after a true one; unknown follows three-valued logic.
 */
public class StackLogf extends StackOp
{
	public static final byte AND = 0;
	public static final byte OR = 1;

	Interpretable[] sub;

	/**
	 * Sets the right-operand program and returns this instruction.
	 */
	public StackLogf set(Interpretable[] sub)
	{
		this.sub = sub;
		return this;
	}

	public void exec(ValueStack stack) throws DBException
	{
		// Only the left operand is on the stack; the right one exists only as the sub program.
		int left = StackLog.truth(stack.popValue());
		int result;
		switch (op)
		{
		case AND:
			// A true or unknown left operand runs sub; unknown AND a false right side still gives
			// false.
			result = left == StackLog.FALSE ? StackLog.FALSE
				: StackLog.and(left, StackLog.truth(DBSystem.interpretBool(stack, sub)));
			break;
		case OR:
			// A false or unknown left operand runs sub; unknown OR a true right side still gives
			// true.
			result = left == StackLog.TRUE ? StackLog.TRUE
				: StackLog.or(left, StackLog.truth(DBSystem.interpretBool(stack, sub)));
			break;
		default:
			throw new DBException(DBException.DBNOTIMPLEMENTED, "StackLogf(" + op + ")");
		}
		stack.pushValue(StackLog.value(result));
	}

	public String toString()
	{
		return "StackLogf(" + op + ")";
	}
}
