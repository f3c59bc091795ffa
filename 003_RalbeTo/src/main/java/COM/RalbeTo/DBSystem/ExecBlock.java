package COM.RalbeTo.DBSystem;

/**
 * Full scan of a table in record order. Action 0 resets the table to its start, 1 fetches the next
 * record, 3 fetches it locked for update. The end status is kept until the next reset.
 */
public class ExecBlock implements Executable
{
	DBTable tab;
	int end = 0;

	public ExecBlock(DBTable tab)
	{
		this.tab = tab;
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		if (action == 0)
		{
			end = 0;
			return tab.reset();
		}
		// Once an end is seen, the table is not asked again until the next reset.
		if (end != 0)
			return end;
		// Any action other than 3, including 1, fetches without a lock.
		int status = tab.fetchNext(action == 3);
		if (status > 0)
			end = status;
		return status;
	}

	public String toString()
	{
		return "ExecBlock(" + tab + ")";
	}
}
