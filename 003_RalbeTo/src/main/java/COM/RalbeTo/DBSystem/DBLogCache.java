package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Transaction log of the cache modes (flash, transient): the in-memory twin of DBTableLog. It
 * keeps the records of the running transaction, each with the before image of its row (the
 * column values by ordinal) when the mode asks for one (0x100). A rollback undoes them newest
 * first as DBTableLog.undoLog does; the end of the transaction drops them. Nothing is written, so
 * nothing is left to recover.
 */
public class DBLogCache implements DBLog
{
	protected DBMeta meta;	// the log's own description (DBImplLog)
	protected DBStnt stnt;
	protected DBResource resource = null;
	int modeBase;
	int modeIndex;
	long trans = 0;
	protected Vector records = new Vector();	// of Record, oldest first

	/**
	 * One change: table id, row tag, operation (3 update, 4 delete, 5 insert, 9 insert undone)
	 * and the before image or null.
	 */
	static class Record
	{
		long id, tag;
		int op;
		Value[] image;

		Record(long id, long tag, int op, Value[] image)
		{
			this.id = id;
			this.tag = tag;
			this.op = op;
			this.image = image;
		}
	}

	public DBLogCache(DBMeta meta)
	{
		this.meta = meta;
	}

	/**
	 * Ends the transaction: a rollback of a log in rollback mode (0x2000) undoes its records first.
	 */
	public void endLog(boolean success, long logSequence) throws DBException
	{
		// Only a rollback with 0x2000 in the base or index mode undoes anything; in every other
		// case the records are just dropped.
		if (!success && ((modeBase | modeIndex) & 0x2000) != 0) {
			// Forced rollback is reset in finally, even when the undo throws.
			Object forceRollback = DBLock.setForceRollback(stnt.session.lockSession);
			try {
				undoLog();
			} finally {
				DBLock.resetForceRollback(forceRollback);
			}
		}
		// The records are not reached here if the undo throws, so in that case they are kept.
		records.removeAllElements();
	}

	/**
	 * The records are in memory: there is nothing to write.
	 */
	public void flush(long before, long after) throws DBException
	{
	}

	public DBAccessor getAccessor()
	{
		return this;
	}

	public DBResource getResource()
	{
		return resource;
	}

	/**
	 * Logs a change of the table when the table's mode (base or index) asks for it, as
	 * DBTableLog.log does; the before image is read with the buffer off.
	 */
	public void log(DBTable table, int mode, boolean deleted, long logSequence)
		throws DBException
	{
		int flag = DBTableLog.logFlag(table, mode, deleted, modeBase, modeIndex);
		if (flag == 0)
			return;

		Value[] image = null;
		// A before image is taken only when both mode and flag carry 0x100.
		if ((mode & flag & 0x100) != 0) {
			ColDescr[] cols = table.getMeta().cols;
			image = new Value[cols.length];
			// setOld switches the table to the before image, and setNew(live) restores the
			// previous state afterwards.
			boolean live = table.setOld();
			for (int i = 0; i < image.length; i++)
				image[i] = table.getValue(cols[i].type, i, cols[i].len);
			table.setNew(live);
		}
		// Only the low byte of the mode is kept as the operation.
		records.addElement(new Record(table.getId(), table.getTag(), mode & 0xff, image));
	}

	public void publishTrans(PrintWriter out, boolean forward, boolean more) throws DBException
	{
		for (int n = records.size(), i = 0; i < n; i++) {
			// forward lists the records oldest first; otherwise newest first.
			Record r = (Record)records.elementAt(forward ? i : n - 1 - i);
			out.println("op=" + r.op + " trans=" + trans + " id=" + Value.toHex(r.id, 12)
				+ " tag=" + r.tag);
			if (more && r.image != null)
				for (int j = 0; j < r.image.length; j++)
					out.println("  " + r.image[j]);
		}
	}

	/**
	 * A cache log keeps nothing after its session: no log to recover.
	 */
	public boolean recover() throws DBException
	{
		return false;
	}

	public void set(DBStnt stnt, DBImpl impl, int baseMode, int indexMode, boolean reset)
	{
		this.stnt = stnt;
		this.modeBase = baseMode;
		this.modeIndex = indexMode;
	}

	public void setResource(DBResource resource)
	{
		this.resource = resource;
	}

	public void startLog(long trans, long logSequence) throws DBException
	{
		this.trans = trans;
		records.removeAllElements();
	}

	public String toString()
	{
		return "DBLogCache:" + meta.getName() + "(" + records.size() + ")";
	}

	/**
	 * Undoes the records newest first through tables made from the catalog (DBTableRecover),
	 * with a statement that logs nothing. Update puts the before image back, delete inserts it
	 * again (a new tag is mapped), insert purges the row of the mapped tag, and 9 maps the tag to
	 * zero, so the insert it follows purges nothing.
	 */
	protected void undoLog() throws DBException
	{
		DBStnt undo = new DBStnt(null);
		undo.session = stnt.session;
		undo.lockMask &= ~0xff00;
		Hashtable hold = new Hashtable();
		try {
			// The records are undone in reverse order of logging.
			for (int i = records.size(); i-- > 0;) {
				Record r = (Record)records.elementAt(i);
				Long key = new Long(r.id);
				// There is one DBTableRecover per table id, shared by all its records, so a tag
				// mapped while undoing a newer record is seen by the older ones.
				DBTableRecover recover = (DBTableRecover)hold.get(key);
				if (recover == null)
					hold.put(key, recover = new DBTableRecover(undo, r.id, null, false));
				Long tag = new Long(r.tag);
				DBTable table;
				switch (r.op) {
				case 3: {
					table = recover.getTable();
					long find = recover.find(tag);
					// The row is skipped if its tag no longer maps, there is no image, or the
					// fetch fails.
					if (find > 0 && r.image != null && table.fetchBase(find, true) == 0) {
						put(table, r.image);
						table.updateBase();
					}
					break;
				}
				case 4:
					table = recover.getTable();
					if (r.image != null && table.reappend(r.tag, true) == 0) {
						put(table, r.image);
						// A reinserted row may get a new tag; mapping the old tag to it lets older
						// records of the same row find it.
						if (table.getTag() != r.tag)
							recover.put(r.tag, table.getTag());
						table.insertBase();
					}
					break;
				case 5: {
					table = recover.getTable();
					// remove gives 0 when the tag was never mapped or a 9 record mapped it to
					// zero.
					long find = recover.remove(tag);
					if (find != 0 && table.fetchBase(find, true) == 0)
						table.purgeBase();
					break;
				}
				case 9:
					// A 9 record is logged after its insert, so it is undone first and its insert
					// then purges nothing.
					recover.put(r.tag, 0);
					break;
				default:
					break;
				}
			}
		} finally {
			// The undo statement is removed even when the undo fails.
			undo.remove();
		}
	}

	protected static void put(DBTable table, Value[] image)
	{
		// Columns are put by ordinal, with width 0.
		for (int i = 0; i < image.length; i++)
			table.putValue(image[i], i, 0);
	}
}
