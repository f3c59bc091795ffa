package COM.RalbeTo.DBSystem;

/**
 * Nested-loop product of its inputs, outer input first: every inner input is reopened for each
 * row of the inputs before it, so its key programs see their current rows. A combination is
 * delivered when the test (null: none) is true; a false one is skipped here. An unknown test is
 * skipped as well when flag is 0 (a MAYBE context, where unknown counts as false); otherwise the
 * flag (DBSystem.DBMAYBE, -1) is returned for it, "no row this time", so a caller that must tell
 * unknown from false (StackTable) can see it, and every other caller just asks again.
 */
public class ExecProd implements Executable
{
	Executable[] inputs;
	Interpretable[] test;
	int flag;
	/**
	 * Input to advance on the next call: 0 after an open, the last one while rows come.
	 */
	int cur = 0;
	int end = 0;

	public ExecProd(Executable[] inputs, Interpretable[] test, int flag)
	{
		this.inputs = inputs;
		this.test = test;
		this.flag = flag;
	}

	/**
	 * Whether a positive status is the normal end of rows (no record, end, key prefix left) rather
	 * than a failure.
	 */
	public static boolean isEnd(int status)
	{
		// Statuses above DBKEYGREATER, such as duplicate or constraint failures, are failures, not
		// ends.
		return status > 0 && status <= DBSystem.DBKEYGREATER;
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		if (action == 0)
		{
			cur = 0;
			end = 0;
			return inputs[0].exec(stack, 0);
		}
		if (end != 0)
			return end;
		int last = inputs.length - 1;
		// The first fetch after an open starts at input 0; later ones resume at the innermost
		// input.
		int i = cur;
		for (;;)
		{
			int status = inputs[i].exec(stack, action);
			// An ask-again status repeats the same input.
			if (status < 0)
				continue;
			if (status > 0)
			{
				// This input is exhausted: go back to the one before it, or end with the outer one.
				if (i == 0 || !isEnd(status))
				{
					end = status;
					return status;
				}
				i--;
				continue;
			}
			if (i < last)
			{
				// The open status of the next input is not checked; its first fetch reports any
				// problem.
				inputs[++i].exec(stack, 0);
				continue;
			}
			// The next call advances the innermost input first.
			cur = last;
			if (test == null)
				return 0;
			int truth = StackLog.truth(DBSystem.interpretBool(stack, test));
			if (truth == StackLog.TRUE)
				return 0;
			// A false result, or an unknown one with flag 0, loops on to the next combination.
			if (truth == StackLog.UNKNOWN && flag != 0)
				return flag;
		}
	}

	public String toString()
	{
		return "ExecProd(" + inputs.length + "," + flag + ")";
	}
}
