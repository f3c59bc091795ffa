/*
 * Accessor contract for the log tables; most calls carry a generation value, and set supplies the
 * statement, devices, mode and commit settings.
 */
package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

/**
 * DBLog interface to implement logging functions.
 *
 */
public interface DBLog extends DBAccessor
{
/**
 * Same value, 768, as DBLock.LOCK_UPDATE.
 */
int MASK_DATA = 768;
	void endLog(boolean keepLog, long gen) throws DBException;
	void flush(long gen, long seq) throws DBException;
	void log(DBTable record, int type, boolean op, long gen) throws DBException;
	boolean recover() throws DBException;
	void publishTrans(PrintWriter out, boolean detail, boolean transfer) throws DBException;
	void set(DBStnt stnt, DBImpl devices, int mode, int commit, boolean connect);
	void startLog(long gen, long transfer) throws DBException;
}
