package COM.RalbeTo.DBSystem;

/**
 * CASE: runs the conditions in order and, for the first one that is true, its result program;
 * a null condition (the last) stands for ELSE. The result is converted to the CASE type. Without
 * a matching branch the result is null.
 */
public class StackCase implements Interpretable
{
	Interpretable convert;
	Interpretable[][] conditions;
	Interpretable[][] results;

	public StackCase(Interpretable convert, Interpretable[][] conditions, Interpretable[][] results)
	{
		this.convert = convert;
		this.conditions = conditions;
		this.results = results;
	}

	public void exec(ValueStack stack) throws DBException
	{
		int i;
		// A null condition matches without running anything, so only the last entry may be null;
		// any later branch could never be reached.
		for (i = 0; i < conditions.length; i++)
			if (conditions[i] == null
				|| DBSystem.interpretBool(stack, conditions[i]).toBoolean())
				break;
		if (i < conditions.length)
			DBSystem.interpreter(stack, results[i]);
		else
			stack.pushValue(Value.DBUNKNOWN, Value.AMARK);
		convert.exec(stack);
	}
}
