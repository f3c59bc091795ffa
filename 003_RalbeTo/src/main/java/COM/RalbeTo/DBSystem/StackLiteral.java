package COM.RalbeTo.DBSystem;

/**
 * Pushes the same constant value on every exec.
 */
public class StackLiteral implements Interpretable
{
	Value value;

	public StackLiteral(Value value)
	{
		this.value = value;
	}

	public void exec(ValueStack stack)
	{
		// The literal's own Value is handed to pushValue on every exec.
		stack.pushValue(value);
	}

	public String toString()
	{
		return "StackLiteral(" + value + ")";
	}
}
