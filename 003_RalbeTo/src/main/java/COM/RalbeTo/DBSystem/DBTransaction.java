package COM.RalbeTo.DBSystem;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
* A transaction stunt represents a change (in progress), may or may not be
* recorded into a log file.
*
*/

public class DBTransaction extends DBStnt {

	/**
	 * Flag bits share the upper byte so they can be masked out of a mode word with TRANS_MASK; the
	 * low byte is left for other mode information.
	 */
	public static final int LOGRECL = 512;
	public static final int TRANS_LOG_OLD = 0x0100;
	public static final int TRANS_LOG_NEW = 0x0200;
	public static final int TRANS_MARK = 0x0400;
	public static final int TRANS_LOG_CHANGE = 0x0800;
	public static final int TRANS_LOG_LOCK = 0x1000;

	public static final int TRANS_LOG_ROLLBACK = 0x2000;

	public static final int TRANS_MASK = 0xFF00;

/**
* current sequence number.
*/
	long curSequence = 0;

/**
* last written sequence number.
*/
	long flushSequence = 0;

/**
* accumulated transaction id.
*/
	long trans = 0;

/**
* whether a transaction is in progress.
*/
	boolean active = false;

/**
* attached log files.
*/
	protected Vector logs = new Vector();

/**
* creates a transaction stunt.
*/
	public DBTransaction() {

		super((DBStnt)null);
	}

/**
* attach a log file according to a given implementation.
* @param impl log file implementation.
* @param kind indicates an old log or a new one.
* @param mode access mode.
* @param review review flag passed to the log.
*/
	public void attachLog(DBImpl impl, int kind, int mode, boolean review)
		throws DBException {

		DBLog log = (DBLog)impl.getMeta().makeAccessor(this, 0);
		log.set(this, impl, kind, mode, review);
		logs.addElement(log);
		DBSystem.attach(this, impl, log);
	}

/**
* attach a log file.
* @param f log file.
* @param kind indicates an old log or a new one.
*/
	public void attachLog(File f, int kind, int mode, boolean review) {

		try {
			attachLog(new DBImplLog(f,
				(session.checkMode(10))
				? 1 : 2),
				kind, mode, review);
		} catch(DBException e) {
			throw new RuntimeException(e);
		}
	}

/**
* terminate log (records).
* @param kind 1 commits, 2 rolls back, anything else aborts.
* @return whether a transaction was active.
* @throws DBException in case of difficulty creating or access log file.
*/
	public boolean endLog(int kind) throws DBException {

		int type;
		boolean ret;
		// Snapshot taken before the state is reset below, so the return value reports whether a
		// transaction was active on entry.
		boolean active = this.active;

		switch(kind) {

			case 1:
				DBSystem.statistics.commitTransaction(this);
				type = 260;
				ret = true;
				break;
			case 2:
				DBSystem.statistics.rollbackTransaction(this);
				type = 261;
				ret = false;
				break;
			default:
				DBSystem.statistics.abortTransaction(this);
				type = 277;
				ret = false;
				break;
		}
		// Statistics are counted even when no transaction is active, but log records are only
		// written for an active one.
		if(this.active) {
			// Pending changes are flushed to every log before the end record, so the end marker
			// never precedes the data it closes.
			flushLog(0, Long.MAX_VALUE);
			DBSystem.flushLog(session);
			// The end record gets its own sequence number, one past the last change.
			curSequence += 1;
			session.control.log(0, type, trans, null);
			for(Enumeration e = logs.elements(); e.hasMoreElements();) {
				try {
					((DBLog)e.nextElement()).endLog(ret, curSequence);
				} catch(NoSuchElementException ex) { break; }
			}
			// Second flush pushes out the end records just written by each log.
			flushLog(0, Long.MAX_VALUE);
			this.active = false;
		}
		return active;
	}

/**
* special flush log method invoked by all tables, a call flushes the
* log if the sequence no. given is larger than the one recorded,
* this is to ensure flushing only when (and only what) necessary.
* @param seq sequence no. of the last change.
* @throws DBException in case of difficulty writing log file.
*/
	public synchronized void flushLog(long seq) throws DBException {

		// Only sequences beyond the last flushed one cause work, so repeated calls with an old or
		// equal number are cheap no-ops.
		if(seq > flushSequence) {
			flushLog(flushSequence, seq);
			flushSequence = seq;
		}
	}

/**
* flush log.
* @throws DBException in case of difficulty writing log file.
*/
	protected void flushLog(long fromSeq, long toSeq) throws DBException {

		for(Enumeration e = logs.elements(); e.hasMoreElements();) {
			try {
				((DBLog)e.nextElement()).flush(fromSeq, toSeq);
			} catch(NoSuchElementException ex) { break; }
		}
	}

/**
* lock for transaction processing, no locking is done here.
* @param tab table to be locked.
* @param lock lock mode.
* @return status: always 0.
*/
	public int lock(DBTable tab, int lock) {

		return 0;
	}

/**
* log a change of a table, starting a new transaction if none is active.
* @param tab affected table.
* @param mode log mode flags.
*/
	public void log(DBTable tab, int mode) throws DBException {

		Enumeration e;
		DBLog a;
		// Only the upper-byte flags matter here; a mode with none of them set logs nothing and
		// starts no transaction.
		int kind = mode & TRANS_MASK;

	if(kind != 0) {

		boolean newLog = true;

		if(active)
			curSequence += 1;
		else {
			DBSystem.statistics.beginTransaction(this);
			// A new transaction restarts sequencing at zero and takes the next transaction id. The
			// flushed sequence restarts too, or no change would force the log before its page.
			curSequence = flushSequence = 0;
			trans += 1;
			session.control.log(0, 259, trans, null);
		}

		for(e = logs.elements(); e.hasMoreElements();) {
			try {
				a = (DBLog)e.nextElement();
				// On the first change each log gets a start record, which consumes one sequence
				// number before the change itself is logged.
				if(!active)
					a.startLog(trans, curSequence++);
				a.log(tab, mode, newLog, curSequence);
				if((mode & TRANS_MARK) != 0) {
					// Flushed at once: index pages are written as they change, and recovery
					// rebuilds the indexes of the tables the log names.
					tab.mark(curSequence);
					flushLog(curSequence);
				}
			} catch(NoSuchElementException ex) { break; }
		}
		// Set only after all logs have been visited, so every log sees the same "not active" state
		// for the first change.
		active = true;
	}
	}

/**
* log a DDL statement. The logs (DBTableLog) keep row images for undo only and
* have no DDL record, so nothing is written.
* @param action DDL action code.
* @param catalog catalog id.
* @param domain id of the table concerned.
* @param param DDL text and arguments.
*/
	public void logDDL(int action, long catalog, long domain, byte[][] param) {
	}

/**
* publish transactions for saving or archiving.
*/
	public void publishTrans(PrintWriter out, boolean tables, boolean data)
		throws DBException {

		// Only the first attached log is used; with no logs nothing is written.
		if(logs.size() > 0)
			((DBLog)logs.firstElement()).publishTrans(out, tables, data);
	}

/**
* rebuild (non-updated) tables from log files.
*/
	public boolean recover() throws DBException {

		// False when no log is attached.
		return logs.size() > 0
			&& ((DBLog)logs.firstElement()).recover();
	}

/**
* unlock for transaction processing, nothing to do here.
* @param tab table to be unlocked.
*/
	public void unlock(DBTable tab) {
		
	}
}
