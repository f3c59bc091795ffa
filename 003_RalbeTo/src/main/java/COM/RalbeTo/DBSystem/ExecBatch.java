package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DBResult;

/**
 * Drives a statement or a batch of statements. Action 0 goes back to the first element; every
 * later call runs the elements in turn until one of them publishes a result into the statement
 * (StackResult) and returns 0. Elements that publish nothing (a commit, a nested modification
 * run at once) are just run. When the batch is exhausted the empty result is published and the
 * end (2) returned.
 */
public class ExecBatch implements Executable
{
	public Interpretable[] batch;
	DBStnt stnt;
	DBResult empty;
	int pc = 0;

	public ExecBatch(Interpretable[] batch, DBStnt stnt, DBResult empty)
	{
		this.batch = batch;
		this.stnt = stnt;
		this.empty = empty;
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		if (action == 0)
		{
			// Opening only rewinds; nothing runs until the first fetch.
			pc = 0;
			return 0;
		}
		while (pc < batch.length)
		{
			// This is cleared per element, so a result left by an earlier element is not taken as
			// this one's.
			stnt.result = null;
			batch[pc++].exec(stack);
			if (stnt.result != null)
				return 0;
		}
		// pc stays at the end, so every later call publishes empty again and returns the end.
		stnt.result = empty;
		return DBSystem.DBEOF;
	}
}
