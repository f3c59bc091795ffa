package COM.RalbeTo.DBSystem;

/**
 * Traces the stack contents, top first, leaving the stack unchanged.
 */
public class StackDump implements Interpretable
{
	public void exec(ValueStack stack)
	{
		int size = stack.size();
		stack.tracel(0, 0, "stack(" + size + ")");
		// Walks down from the end of the vector, so entry 0 of the trace is the top.
		for (int i = size; i-- > 0;)
		{
			Value v = (Value)stack.elementAt(i);
			stack.tracel(0, 0, "  " + (size - 1 - i) + ": " + Value.typeName(v.getType())
				+ (v.getMark() != 0 ? "(" + v.getMark() + ")" : " " + v));
		}
	}
}
