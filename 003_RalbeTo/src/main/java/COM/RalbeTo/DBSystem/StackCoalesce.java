package COM.RalbeTo.DBSystem;

/**
 * COALESCE: runs the alternatives in order until one leaves a value without a mark (the last one
 * is kept whatever it leaves) and converts it to the result type.
 */
public class StackCoalesce implements Interpretable
{
	Interpretable convert;
	Interpretable[][] alternatives;

	public StackCoalesce(Interpretable convert, Interpretable[][] alternatives)
	{
		this.convert = convert;
		this.alternatives = alternatives;
	}

	public void exec(ValueStack stack) throws DBException
	{
		for (int i = 0; i < alternatives.length; i++)
		{
			DBSystem.interpreter(stack, alternatives[i]);
			// With no alternatives nothing is pushed; otherwise exactly one value reaches convert.
			if (stack.peekValue().getMark() == 0 || i + 1 == alternatives.length)
				break;
			// A marked value is dropped before the next alternative runs.
			stack.popValue();
		}
		convert.exec(stack);
	}
}
