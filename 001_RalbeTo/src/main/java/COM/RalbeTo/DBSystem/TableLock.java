package COM.RalbeTo.DBSystem;

/**
 * The row locks of one table, keyed by row tag. The table entry itself is held by the references
 * taken through TableHash and stays in the TableHash while it has rows or references.
 *
 * @see RowLock
 * @see TableHash
 */
class TableLock extends LockHash implements Lockable
{
	Long id;
	TableHash parent;

	/**
	 * Number of references taken through TableHash.
	 */
	public int ref = 0;

	public TableLock(TableHash parent, Long id)
	{
		this.parent = parent;
		this.id = id;
	}

	public boolean equals(Object obj)
	{
		// Equality by class and id agrees with hashCode, which uses the id only.
		return LockHash.equalsLock(this, obj);
	}

	/**
	 * Returns the row lock of the row, created if absent, with a reference taken on it; the
	 * reference is kept by the session that gets the lock and dropped by RowLock.unlock otherwise.
	 */
	public RowLock findAppend(long rowTag)
	{
		return (RowLock) find(new Long(rowTag), true);
	}

	public Long getId()
	{
		return id;
	}

	public int hashCode()
	{
		return id.hashCode();
	}

	/**
	 * Takes a reference; called by TableHash under its lock.
	 */
	public void lock()
	{
		// Not synchronized itself: callers hold the TableHash monitor, as LockHash.find does.
		++ref;
	}

	protected Lockable newLock(Long rowId)
	{
		return new RowLock(this, rowId);
	}

	/**
	 * Drops a row whose last reference is gone; the table entry goes with its last row when no
	 * reference holds it.
	 */
	public void remove(RowLock row)
	{
		release(row);
		// TableHash is entered only after this table's lock is released.
		if (unlocked())
			parent.release(this);
	}

	public String toString()
	{
		return String.valueOf(id);
	}

	/**
	 * Drops the reference taken by TableHash.find or findAppend.
	 *
	 * @return true if no reference is left
	 */
	public boolean unlock()
	{
		// ref is counted under the TableHash lock, as find takes its references there.
		synchronized (parent) {
			// release rechecks unlocked(), so a table still holding row locks stays in TableHash
			// at ref 0.
			boolean rv = --ref == 0;
			if (rv)
				parent.release(this);
			return rv;
		}
	}

	/**
	 * True when neither a reference nor a row lock holds the table entry.
	 */
	public boolean unlocked()
	{
		// isEmpty counts the row entries of this hash.
		return ref == 0 && isEmpty();
	}
}
