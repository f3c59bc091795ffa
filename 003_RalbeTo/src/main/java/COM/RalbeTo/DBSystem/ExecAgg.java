package COM.RalbeTo.DBSystem;

/**
 * Aggregates without grouping: the first fetch clears the accumulators, runs select (the
 * accumulating StackAggs) for every row of the source, then runs output once, which delivers the
 * aggregates into the result relation, and returns that single row if having holds.
 */
public class ExecAgg implements Executable
{
	Executable src;
	Interpretable[] output;
	Interpretable[] having;
	Interpretable[] select;
	ValueBuffer acc;
	Bufferable save;
	boolean done = false;

	public ExecAgg(Executable src, Interpretable[] output, Interpretable[] having,
		Interpretable[] select, ValueBuffer acc, Bufferable save)
	{
		this.src = src;
		this.output = output;
		this.having = having;
		this.select = select;
		this.acc = acc;
		this.save = save;
	}

	/**
	 * Runs a having program over a pushed true (the group flag a combining StackLog may take) and
	 * gives its truth; null holds.
	 */
	static boolean having(ValueStack stack, Interpretable[] having) throws DBException
	{
		if (having == null)
			return true;
		int depth = stack.size();
		stack.pushValue(StackLog.bool(true));
		boolean holds = DBSystem.interpretBool(stack, having).toBoolean();
		stack.setSize(depth);
		return holds;
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		if (action == 0)
		{
			// Clearing done lets a reopened operator aggregate again.
			done = false;
			return src.exec(stack, 0);
		}
		if (done)
			return DBSystem.DBEOF;
		// done is set before the source is read, so a second fetch returns the end even when the
		// first one failed.
		done = true;
		acc.clear();
		int status;
		for (;;)
		{
			// Whatever the source and select push for a row is dropped after it; the running
			// totals live in acc.
			int depth = stack.size();
			if ((status = src.exec(stack, 1)) > 0)
				break;
			if (status == 0 && select != null)
				DBSystem.interpreter(stack, select);
			stack.setSize(depth);
		}
		// A failure status is passed on. A normal end yields the one row even for an empty source.
		if (!ExecProd.isEnd(status))
			return status;
		if (!having(stack, having))
			return DBSystem.DBEOF;
		DBSystem.interpreter(stack, output);
		return 0;
	}
}
