package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DBResult;

/**
 * One statement context: its session, the tables it opened (chained through DBTable.link from
 * head), its bind buffer, its compiled plan and its current result. Row locks go through the
 * session with the lock mode masked by lockMask; clearing the 0xff00 bits keeps the session from
 * logging the change (undo and internal work).
 */
public class DBStnt
{
	public DBSession session = null;
	/**
	 * A null parent leaves session null until set, and checkBreak then uses DBSystem.checkBreak.
	 */
	public DBStnt parent;
	/**
	 * Next statement of the session (DBSession.addStnt).
	 */
	public DBStnt chain = null;
	/**
	 * First table opened for this statement.
	 */
	public DBTable head = null;
	public ValueBuffer bind = null;
	public Executable exec = null;
	public DBResult result = null;
	/**
	 * Parameter descriptors (TypeDescr) set by the compiler.
	 */
	public Object[] using = null;
	/**
	 * Applied to every mode passed to lock.
	 */
	public int lockMask = DBSession.LOCK_MASK;
	/**
	 * Set by cancel, checked and cleared by checkBreak.
	 */
	protected volatile boolean cancelled = false;

	/**
	 * A statement within a parent statement, whose session it shares.
	 */
	public DBStnt(DBStnt parent)
	{
		this.parent = parent;
		if (parent != null)
			session = parent.session;
	}

	/**
	 * Asks for the statement to stop at its next break test.
	 */
	public void cancel()
	{
		cancelled = true;
	}

	/**
	 * Throws when the statement was cancelled or the session or server is to break.
	 */
	public void checkBreak() throws DBException
	{
		if (cancelled)
		{
			// Cleared before the throw, so each cancel is reported once.
			cancelled = false;
			throw new DBException(DBException.DBCANCEL, "Statement cancelled");
		}
		if (session != null)
			session.checkBreak();
		else
			DBSystem.checkBreak();
	}

	/**
	 * Locks a row of the table through the session (which also logs the change).
	 */
	public int lock(DBTable table, int mode) throws DBException
	{
		return session.lock(table, mode & lockMask);
	}

	/**
	 * Opens every table of the statement for reading and writing.
	 */
	public void open() throws DBException
	{
		for (DBTable table = head; table != null; table = table.link)
			table.open(DBFile.READWRITE);
	}

	/**
	 * Closes every table of the statement. The tables are let go, so a second call does nothing.
	 */
	public void remove() throws DBException
	{
		DBException x = null;
		DBTable table = head;
		// head is cleared first. Every table is still removed, and the first exception is thrown
		// at the end.
		head = null;
		for (; table != null; table = table.link)
		{
			try
			{
				table.remove();
			}
			catch (DBException y)
			{
				if (x == null)
					x = y;
			}
		}
		if (x != null)
			throw x;
	}

	public void unlock(DBTable table) throws DBException
	{
		session.unlock(table);
	}
}
