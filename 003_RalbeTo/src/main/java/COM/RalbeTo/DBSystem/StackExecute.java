package COM.RalbeTo.DBSystem;

/**
 * Runs a nested modification or DDL statement at once, within a batch: result op 2 (one call,
 * insert and DDL) or 3 (one call per changed row, update and delete). A failing status becomes a
 * DBException with that status as its code (4 duplicate, 8 check, 16 constraint).
 */
public class StackExecute implements Interpretable
{
	Executable plan;
	DBStnt stnt;
	byte resultOp;

	public StackExecute(Executable plan, DBStnt stnt, byte resultOp)
	{
		this.plan = plan;
		this.stnt = stnt;
		this.resultOp = resultOp;
	}

	/**
	 * Runs a modification plan: op 2 once, op 3 until the end of its rows. Returns the number of
	 * rows changed by op 3 and 0 for op 2.
	 */
	public static long run(ValueStack stack, Executable plan, int op) throws DBException
	{
		long count = 0;
		// Call 0 starts the plan and call 1 steps it; a negative status goes on, 0 counts a row
		// for op 3, and a positive one stops.
		int status = plan.exec(stack, 0);
		if (status <= 0)
		{
			if (op == 3)
			{
				while ((status = plan.exec(stack, 1)) <= 0)
				{
					if (status == 0)
						count++;
					if (stack.stnt != null)
						stack.stnt.checkBreak();
				}
				// For op 3 the end-of-rows status counts as success.
				if (ExecProd.isEnd(status))
					status = 0;
			}
			else
				while ((status = plan.exec(stack, 1)) < 0) { }
		}
		if (status != 0)
			throw new DBException(status, "");
		return count;
	}

	public void exec(ValueStack stack) throws DBException
	{
		run(stack, plan, resultOp);
	}
}
