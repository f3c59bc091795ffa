package COM.RalbeTo.DBSystem;

/**
 * The table locks of the system, keyed by table id (DBTable.getId); DBLock.tableLock holds the
 * one instance.
 *
 * @see TableLock
 */
class TableHash extends LockHash
{
	public TableHash()
	{
	}

	/**
	 * Returns the lock of the table with a reference taken on it, or null if the table has none.
	 */
	public TableLock find(long tableId)
	{
		// Without append no entry is created, and a null result takes no reference.
		return (TableLock) find(new Long(tableId), false);
	}

	/**
	 * Returns the lock of the table, created if absent, with a reference taken on it.
	 */
	public TableLock findAppend(long tableId)
	{
		// Each call takes a reference that unlock must drop.
		return (TableLock) find(new Long(tableId), true);
	}

	protected Lockable newLock(Long tableId)
	{
		return new TableLock(this, tableId);
	}
}
