package COM.RalbeTo.DBSystem;

/**
 * A procedure call: runs the call program (arguments, invocation, possibly dropping the unused
 * return value) once for every action other than 0. A used return value stays on the stack.
 */
public class ExecCall implements Executable
{
	Interpretable[] call;

	public ExecCall(Interpretable[] call)
	{
		this.call = call;
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		if (action != 0)
			DBSystem.interpreter(stack, call);
		// This always returns 0 and never reports an end; every non-zero action runs the call
		// again.
		return 0;
	}
}
