package COM.RalbeTo.DBSystem;

/**
 * Comparison: pops the right and then the left operand and pushes a boolean. The op code is the
 * mask of accepted Value.compare results: 2 equal (the catalog's test), 5 not equal, 1 less,
 * 3 less or equal, 4 greater, 6 greater or equal. When a mark decides the comparison the result
 * is an unknown boolean carrying the higher mark of the operands.
 */
public class StackComp extends StackOp
{
	public static final byte EQ = Value.VALUEEQ;
	public static final byte NE = Value.VALUENE;
	public static final byte LT = Value.VALUELT;
	/**
	 * LE and GE combine flags: LT 1 or EQ 2 is 3, and GT 4 or EQ 2 is 6.
	 */
	public static final byte LE = Value.VALUELT | Value.VALUEEQ;
	public static final byte GT = Value.VALUEGT;
	public static final byte GE = Value.VALUEGT | Value.VALUEEQ;

	public void exec(ValueStack stack) throws DBException
	{
		// The right operand is on top, so it is popped first.
		Value right = stack.popValue();
		Value left = stack.popValue();
		switch (left.compare(right, op))
		{
		case Value.COMPTRUE:
			stack.pushValue(StackLog.bool(true));
			break;
		case Value.COMPFALSE:
			stack.pushValue(StackLog.bool(false));
			break;
		default:
			// Neither true nor false: a mark decided the comparison, and the result carries the
			// higher of the two marks.
			stack.pushValue(StackLog.unknown(left.getMark() > right.getMark()
				? left.getMark() : right.getMark()));
			break;
		}
	}

	public String toString()
	{
		return "StackComp(" + op + ")";
	}
}
