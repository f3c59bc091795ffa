package COM.RalbeTo.DBSystem;

/**
 * ORDER BY: on the first fetch the source rows are loaded into the sort (the key program pushes
 * the sort record of each row, ordering keys first), then the sorted records are read back one
 * per fetch into the save buffer, slot by slot.
 */
public class ExecOrder implements Executable
{
	Sortable sorter;
	Executable src;
	ValueBuffer save;
	Interpretable[] keys;
	/**
	 * 0 to load, 1 reading the first record, 2 reading on, 3 done.
	 */
	int state = 0;
	boolean started = false;

	public ExecOrder(Sortable sorter, Executable src, ValueBuffer save, Interpretable[] keys)
	{
		this.sorter = sorter;
		this.src = src;
		this.save = save;
		this.keys = keys;
	}

	/**
	 * Feeds every row of src to the sort, each through keys; used by ExecGroup too.
	 */
	static int load(ValueStack stack, Executable src, Interpretable[] keys, Sortable sorter)
		throws DBException
	{
		int status;
		// Rows get tags from 1 upward, because tag 0 is kept for the closing build call. Three
		// rows get tags 1, 2 and 3, then build(stack, 0).
		long tag = 0;
		sorter.start(stack.stnt, 0);
		for (;;)
		{
			// The record pushed for a row is dropped after build, so the stack does not grow with
			// the row count.
			int depth = stack.size();
			if ((status = src.exec(stack, 1)) > 0)
				break;
			if (status == 0)
			{
				// A push of true stands below the record for a program that copies a row flag.
				stack.pushValue(StackLog.bool(true));
				DBSystem.interpreter(stack, keys);
				if ((status = sorter.build(stack, ++tag)) != 0)
					throw new DBException(status, sorter.toString());
			}
			stack.setSize(depth);
		}
		// Ask-again statuses loop above; a normal end falls through and any other status is
		// thrown.
		if (!ExecProd.isEnd(status))
			throw new DBException(status, "");
		// The call with tag 0 ends the input of the sort.
		if ((status = sorter.build(stack, 0L)) != 0)
			throw new DBException(status, sorter.toString());
		return 0;
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		if (action == 0)
		{
			// A sort that was never started, or was already stopped at its end, is not stopped
			// again.
			if (started)
			{
				started = false;
				sorter.stop();
			}
			state = 0;
			return src.exec(stack, 0);
		}
		if (state == 0)
		{
			// started is set before load, so a sort left by a failing load is still stopped on
			// reopen.
			started = true;
			load(stack, src, keys, sorter);
			state = 1;
		}
		if (state == 3)
			return DBSystem.DBEOF;
		// nextSort(true) fetches the first record, false each later one.
		if (!sorter.nextSort(state == 1))
		{
			// The sort is stopped as soon as it runs dry; later fetches return the end without it.
			state = 3;
			started = false;
			sorter.stop();
			return DBSystem.DBEOF;
		}
		state = 2;
		sorter.move(save, sorter, sorter.key().length);
		return 0;
	}
}
