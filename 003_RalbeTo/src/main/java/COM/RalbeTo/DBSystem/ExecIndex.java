package COM.RalbeTo.DBSystem;

/**
 * Keyed access to a table through one of its indexes. Action 0 runs the key program, which
 * pushes index.lcount values, and keeps them; the first fetch looks them up (getKey), the later
 * ones step through the index while the key prefix still matches. Without a key program the
 * whole index is read in key order. Rows whose test is not true are skipped here, so the caller
 * sees only matching rows or the end (3 when the key prefix is left, 2 at the end of the index).
 */
public class ExecIndex implements Executable
{
	DBTable tab;
	KeyedAccess index;
	Interpretable[] keys;
	Interpretable[] test;
	Value[] key;
	boolean first = true;
	int end = 0;

	public ExecIndex(DBTable tab, KeyedAccess index, Interpretable[] keys, Interpretable[] test)
	{
		this.tab = tab;
		this.index = index;
		this.keys = keys;
		this.test = test;
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		if (action == 0)
		{
			if (keys != null)
			{
				// The key values are taken now, while the rows they may refer to are current.
				DBSystem.interpreter(stack, keys);
				// The key program must push exactly lcount values.
				key = new Value[index.lcount];
				// Popping from the last slot down restores push order, so key[0] is the first
				// value pushed.
				for (int i = key.length; i-- > 0;)
					key[i] = stack.popValue();
			}
			// Reopening forgets the end, so the next fetch does a fresh lookup with the new key
			// values.
			first = true;
			end = 0;
			return 0;
		}
		if (end != 0)
			return end;
		boolean lock = action == 3;
		int status;
		for (;;)
		{
			if (first)
			{
				first = false;
				if (keys != null)
				{
					// The kept values are pushed back in their original order for getKey.
					for (int i = 0; i < key.length; i++)
						stack.pushValue(key[i]);
					status = index.getKey(stack, tab, lock);
				}
				else
					status = index.first(tab, lock);
			}
			else
			{
				status = index.next(tab, lock);
				// Past the last entry with the searched key prefix the scan ends with 3.
				if (status == 0 && keys != null
					&& (index.compare(index.save, index, index.lcount) & ~Value.KEYEQ) != 0)
					status = 3;
			}
			if (status != 0)
			{
				// The end is kept, so later fetches return it without touching the index.
				end = status;
				return status;
			}
			// A false or unknown test loops on to the next entry instead of returning.
			if (test == null || DBSystem.interpretBool(stack, test).toBoolean())
				return 0;
		}
	}

	public String toString()
	{
		return "ExecIndex(" + tab + "," + index + ")";
	}
}
