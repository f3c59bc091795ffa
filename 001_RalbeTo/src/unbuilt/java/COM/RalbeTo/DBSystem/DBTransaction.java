package COM.RalbeTo.DBSystem;

import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Transaction state of a session.
 * <P>Every log attached to the transaction receives each logged update.
 * The first logged update begins a transaction, writes a begin record and
 * resets the sequence number to 1; <code>endLog</code> commits, rolls back
 * or aborts it.
 * <P>Begin, commit, rollback and abort statistics are kept in
 * <code>DBSystem.statistics</code>.
 */

public class DBTransaction extends DBStnt {
	public static final int LOGRECL = 512; // max size of log record
	public static final int TRANS_LOG_OLD = 0x100,
						TRANS_LOG_NEW = 0x200,
						TRANS_MARK = 0x400,
						TRANS_LOG_LOCK = 0x1000,
						TRANS_LOG_ROLLBACK = 0x2000,
						TRANS_LOG_ROLLFORWARD = 0x4000,
						TRANS_LOG_TRANSIENT = 0x8000;
	public static final int TRANS_LOG_LOGICAL = 0x800,	// data relative logging
						TRANS_MASK = 0xff00;
	long curSequence = 0;	// transaction sequence
	long flushSequence = 0;	// last flushed sequence
	public long trans = 0;		// transaction number
	boolean active = false;	// any work logged?
	protected Vector logs = new Vector();

public DBTransaction()
{
	super(null);
}

// Attach file to transaction log.

public void attachLog(DBImpl file, int mode, int options, boolean dynamic)
throws DBException
	{
	DBLog log = (DBLog) file.getMeta().makeAccessor(this, 0);

	attachLog(log, file, mode, options, dynamic);
	DBSystem.attach(this, file, log);
	}

public void attachLog(DBLog log, DBImpl file, int mode, int options, boolean dynamic)
throws DBException
	{
	log.set(this, file, mode, options, dynamic);
	logs.addElement(log);
	}

public void attachLog(File path, int mode, int options, boolean dynamic)
{
session.tracel(0, 0,
	"attachLog(" + path + "," + Integer.toHexString(mode) + ")");
try	{
	int rule = (session.checkMode(10)
		|| (((mode | options) & TRANS_LOG_ROLLFORWARD) != 0)) ? 1 : 2;
			
	attachLog(new DBImplLog(this, path, rule), mode, options, dynamic);
	}
catch (DBException e)	{
	throw new RuntimeException(e);
	}
}

public boolean endLog(int action)
throws DBException
	{
session.tracel(0, 0, "endLog(" + action + ") active=" + active);

	// The field's value is captured before it is cleared, so the caller learns whether any work
	// was logged in this transaction.
	boolean active = this.active;
	boolean update = true;
	int code;

	switch (action) {
	case 1:
		DBSystem.statistics.commitTransaction(this);
		code = 260;
		break;
	case 2:
		DBSystem.statistics.rollbackTransaction(this);
		update = false;
		code = 261;
		break;
	default:
		DBSystem.statistics.abortTransaction(this);
		update = false;
		code = 277;
		break;
		}
	// With no logged update there is nothing to flush and no end record is written; only the
	// statistics are counted.
	if (this.active) {
		// Every update record must reach the logs before the end record, so that recovery never
		// sees an end ahead of its updates.
		flushLog(0,Long.MAX_VALUE);	// flush all before writing commit
		DBSystem.flushLog(session);
		// The end record takes its own sequence number after the last update's.
		++curSequence;
		session.control.log(0, code, trans, null); // must come AFTER all updates
		for (Enumeration ledger = logs.elements(); ledger.hasMoreElements(); ) {
			try	{	((DBLog) ledger.nextElement()).endLog(update,curSequence); }
			catch (NoSuchElementException e) {break;}
			}
		// Second flush pushes the end record itself out to every log.
		flushLog(0,Long.MAX_VALUE);	// flush all after commit record is written
		this.active = false;
		}
	return active;
	}

public synchronized void flushLog(long flush)
throws DBException
	{
	// Flushing is monotonic: a request at or below the last flushed sequence does nothing, so each
	// range is flushed once.
	if (flush > flushSequence) {
		flushLog(flushSequence,flush);
		flushSequence = flush;
		}
	}

protected void flushLog(long from, long to)
throws DBException
	{
	for (Enumeration ledger = logs.elements(); ledger.hasMoreElements(); ) {
		try	{ ((DBLog) ledger.nextElement()).flush(from,to); }
		catch (NoSuchElementException e) {break;}
		}
	}

public int lock(DBTable resource, int mode)
	{
	return 0;
	}

public void log(DBTable resource, int action)
throws DBException
	{
	// Actions without any TRANS_MASK bit are not logged and do not start a transaction.
	if ((action & TRANS_MASK) != 0) {
		boolean old = true;

		// Advances or begins the sequence before any log sees the record, so all logs share one
		// sequence number per update.
		nextLog();
		for (Enumeration ledger = logs.elements(); ledger.hasMoreElements(); ) {
			try	{
				DBLog log = (DBLog) ledger.nextElement();

				// Each log gets its begin record lazily, on the first update after the previous
				// transaction ended.
				if (!active)			// first update of the transaction
					log.startLog(trans, 0);
				log.log(resource, action, old, curSequence);
				// When the resource does not accept the mark, the logs are flushed up to this
				// record at once.
				if ((action & TRANS_MARK) != 0)
				 	if (!resource.mark(curSequence))
						flushLog(curSequence);
				}
			catch (NoSuchElementException e) {}
			}
		// Set only after all logs are written, so the begin check above holds for every log in the
		// loop.
		active = true;
		}
	}

public void logDDL(int action, long catalog, long domain, byte[][] param)
throws DBException
	{
	nextLog();
	for (Enumeration ledger = logs.elements(); ledger.hasMoreElements(); ) {
		try	{
			DBLog log = (DBLog) ledger.nextElement();

			if (!active)
				log.startLog(trans, 0);
			log.logDDL(action, catalog, domain, param);
			}
		catch (NoSuchElementException e) {}
		}
	active = true;
	}

protected void nextLog()
throws DBException
	{
	// A new transaction resets the sequence to 1 and takes the next transaction number; the begin
	// record goes to the control log before any update record.
	if (active)
		curSequence += 1;
	else {
		DBSystem.statistics.beginTransaction(this);
		curSequence = 1;
		flushSequence = 0;
		trans += 1;
		session.control.log(0, 259, trans, null);	// guarentee controlled order of appearance
		}
	}

public void publishTrans(PrintWriter out, boolean incremental, boolean verbose)
throws DBException
	{
	// Publishing and recovery use only the first attached log; with none, nothing is published and
	// recover returns false.
	if (logs.size() > 0)
		((DBLog) logs.firstElement()).publishTrans(out,incremental,verbose);
	}

public boolean recover()
throws DBException
	{
	return (logs.size() > 0) && ((DBLog) logs.firstElement()).recover();
	}

public void remove()
throws DBException
	{
	for (Enumeration ledger = logs.elements(); ledger.hasMoreElements(); ) {
		try	{ ((DBLog) ledger.nextElement()).remove(); }
		catch (NoSuchElementException e) {break;}
		}
	}

public void unlock(DBTable resource)
	{
	}
}
