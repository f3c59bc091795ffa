/*
 * Declares the catalog control that a session works through. getFlag takes one of the FLAG_
 * selectors, and the MASK_TRACE_ values are single bits tested against the FLAG_TRACE_MASK result.
 * setBreak and log serve the error mapping in DBConnect.
 */
package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

public
interface DBCtl extends Catalog {

public final static int FLAG_TRACE_LEVEL = 1;
public final static int FLAG_TRACE_MASK = 2;
public final static int FLAG_TRACE_ON = 3;
public final static int FLAG_SERVER_MODE = 4;
public final static int FLAG_CACHE_MODE = 5;

/**
 * The masks are distinct bits, so they can be combined: DBConnect ORs DT and DD and enables parser
 * debug output when either bit is set.
 */
public final static int MASK_TRACE_DT = (1 << 0);
public final static int MASK_TRACE_DD = (1 << 1);
public final static int MASK_TRACE_DB = (1 << 2);
public final static int MASK_TRACE_ADM = (1 << 3);

public final static int SERVER_MICRO1 = 1;
public final static int SERVER_MICRO2 = 2;
public final static int SERVER_STANDALONE1 = 3;
public final static int SERVER_STANDALONE2 = 4;
public final static int SERVER_STANDALONE3 = 5;
/**
 * SERVER_STANDALONE4 is 14, outside the 1 to 13 run of the other codes, so their values do not
 * follow the order of their names.
 */
public final static int SERVER_STANDALONE4 = 14;
public final static int SERVER_MICROA = 6;
public final static int SERVER_MICROB = 7;
public final static int SERVER_MICROC = 8;
public final static int SERVER_MINIMAL = 9;
public final static int SERVER_BASIC = 10;
public final static int SERVER_NORMAL = 11;
public final static int SERVER_FULL = 12;
public final static int SERVER_MACRO = 13;

public int checkBreak();
public void dereference();
public void fail(Object text);
public Object getClientSession();
public PrintWriter getDebugOut(long connectNumber);
public int getFlag(int flag);
public String getIdString();
public boolean isShutdown();
public void log(long sessionNumber, int event, long detail,
 Object info);
public int response(long sessionNumber, int event, long detail,
 Object info);
/**
 * DBConnect treats a nonzero return as the error code to report and marks that exception as a
 * break; zero means no break code.
 */
public int setBreak(Throwable ex);
public Object setLogLock(DBTransaction transaction, long value);
}
