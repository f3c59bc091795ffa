/*
 * Holds per-connection state for the database engine: user identity, time zone, cache mode, debug
 * settings, open statements and the transaction with its lock session. Each new session is
 * prepended to a static list (base/chain) and gets the next id; its statements form a second list
 * from head. connect(int) sets cacheMode and the metadata flags and builds the catalog compiler,
 * which connect(stack, user, password) then searches for credentials. Until startTransactions sets
 * transaction and lockSession, log does nothing and endLock clears no locks. remove() commits and
 * unlinks statements, then the session.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DTCompile;
import COM.RalbeTo.Dbcp.ServerException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.util.Calendar;

public class DBSession
{
// Operation codes
public static final int READ = 1;
public static final int READFOR = 2;
public static final int UPDATE = 3;
public static final int DELETE = 4;
public static final int INSERT = 5;
// log flags
public static final int START = 6;
public static final int END = 7;
public static final int ABORT = 8;
public static final int UNINSERT = 9;
public static final int DDL = 10;
public static final int PREAMBLE = 11;
// lock codes
public static final int MASK_OP = 0xff;
public static final int LOCK_READ = 266241;
public static final int LOCK_READFOR = 462850;
public static final int LOCK_UPDATE = 489219;
public static final int LOCK_DELETE = 488708;
public static final int LOCK_INSERT = 488965;
public static final int LOCK_UNINSERT = 487433;
public static final int LOCK_MASK = 2147483647;
// Commit session mode
public static final int TRANSACTION_COMMIT = 1;
public static final int TRANSACTION_ROLLBACK = 2;
public static final int TRANSACTION_ABORT = 3;
// The following codes define the operation types of DDL actions
public static final int CREATE_TABLE = 1;
public static final int DROP_TABLE = 2;
public static final int CREATE_INDEX = 3;
public static final int CREATE_UNIQUE = 4;
public static final int DROP_INDEX = 5;
public static final int CREATE_VIEW = 6;
public static final int DROP_VIEW = 7;
public static final int REINDEX = 10;
public static final int DROP_FK = 11;
public static final int CREATE_USER = 20;
public static final int DROP_USER = 21;
public static final int ALTER_USER = 23;
public static final int GRANT_PRIVILEGE = 30;
public static final int REVOKE_PRIVILEGE = 31;
public static final int CREATE_CLASS = 40;
public static final int DROP_CLASS = 41;
// Modes of session
public static final int MODE_UPGRADE_DATABASE = 1; /* catalog has upgrade mode */
public static final int MODE_LEVEL_BETA2 = 2; /* beta2 level catalog */
public static final int MODE_DDL_USER = 3;
public static final int MODE_PRIVILEGE_IMPLICIT = 4; /* IMPLICIT privileges are effective */
public static final int MODE_PRIVILEGE_BASIC = 5;
public static final int MODE_PRIVILEGE_FULL = 6;
public static final int MODE_DDL = 7;
public static final int MODE_FILE = 8;
public static final int MODE_CACHE = 9;
public static final int MODE_PERSISTENT = 10;
public static final int MODE_JIT = 11; /* JIT mode */
public static final int MODE_OBJECTS = 12; /* object table support */
public static final int MODE_DDL_CLASS = 13; /* class DDL support */
public static final int MODE_BUILTIN_CLASS = 14; /* class support */
public static final int MODE_READONLY = 15; /* read-only server */

// Session flags
public static final int FLAG_SYSTEM = 1;

public static DBSession base = null;
/**
 * Seconds west of GMT for the default zone, read once at class load: an offset of +3600000 ms
 * gives -3600.
 */
public static final int baseTimezone;
public static long lastId = 0;

public DBSession chain;
public long id;
protected DTCompile system = null;
public DBStnt head = null;
public DBTransaction transaction = null;
public DBUserCatalog catalog = null;
public Object lockSession = null;
public DBCtl control = null;
public PrintWriter debugOut = null;
public int timeZone = baseTimezone; /* seconds west of GMT */
public int cacheMode = 0;
public int sessionFlag = 0;
public int privileges = 0;
public String currentUser = null;
public String sessionUser = null;
public String systemUser = null;
public String database = null;
public String userDatabase = null;
public String userCatalog = null;
public String catalogName = "firstsql";

public int debugLevel = 0;
public int debugMask = 0;
public int catMeta = 1;
public int baseMeta = 1;
public int tempMeta = 1;
public int indexMeta = 1;

/**
 * Created with this session as its argument; every classCtl accessor below returns null or false
 * when it is null.
 */
public static DBIndirectClass classCtlIndirect =
  new DBIndirectClass("COM.RalbeTo.DBSystem.DBClassCtl", false, 12);
public ClassCtl classCtl = (ClassCtl)classCtlIndirect.makeInstance(new Object[] {this});

protected boolean updated = false;

public String userPassword = null;
private StringBuffer traceSave = new StringBuffer();

static
{
Calendar cal = Calendar.getInstance();
baseTimezone = -(cal.getTimeZone().getOffset(cal.get(Calendar.ERA),
  cal.get(Calendar.YEAR),
  cal.get(Calendar.MONTH),
  cal.get(Calendar.DAY_OF_MONTH),
  cal.get(Calendar.DAY_OF_WEEK),
  cal.get(Calendar.MILLISECOND)) / 1000);
}

public DBSession()
{
super();
// Registers the session and assigns its id before any other use.
add(this);
}

// abortSession
public boolean abortSession()
throws DBException
{
return endLock(TRANSACTION_ABORT);
}

// Add to base
public static synchronized void add(DBSession session)
{
// Prepends to the shared list; ids start at 1 since lastId starts at 0.
session.chain = DBSession.base;
DBSession.base = session;
session.id = ++DBSession.lastId;
}

// Add to session
public synchronized void addStnt(DBStnt stnt)
{
stnt.chain = head;
stnt.session = this;
head = stnt;
}

// Check break
public void checkBreak()
throws DBException
{
// The synchronized static check runs only when control or the server reports a break; control must
// be set.
if (control.checkBreak() != 0
|| DBSystem.serverBreak)
{
checkBreak(control);
}
}

// Check break in accept()
public static void checkBreak(DBCtl ctl)
throws DBException
{
// A server-wide break is logged with "!!!!" and rethrown.
try
{
DBSystem.checkBreak();
}
catch (DBException ex)
{
PrintWriter pw = ctl.getDebugOut(0L);
if (pw != null)
{
pw.println(new StringBuffer("!!!!").append(ex).toString());
}
throw ex;
}
DBException ex;
synchronized (ctl)
{
int breakCode;
if ((breakCode = ctl.checkBreak()) != 0)
{
ex = new DBException(breakCode, "Kill Session");
ex.setBreak();
PrintWriter pw = ctl.getDebugOut(0L);
if (pw != null)
{
pw.println(new StringBuffer(">>>>").append(ex).toString());
}
// Clearing the break code stops the next check from throwing the same kill again.
ctl.setBreak(null);
throw ex;
}
}
}

// checkClass
public boolean checkClass(String className)
{
return classCtl != null
  && classCtl.checkClass(className);
}

// Check mode
public boolean checkMode(int check)
{
boolean result = false;
// With no control every mode, including the always-true ones, reports false.
if (control != null)
{
switch (check)
{
case DBSession.MODE_UPGRADE_DATABASE:
  result = (control.getCatalogMode() & 0x4000000) != 0;
  break;
case DBSession.MODE_LEVEL_BETA2:
  result = control.getUpgrade() >= 2;
  break;
case DBSession.MODE_DDL_USER:
  result = true;
  break;
case DBSession.MODE_PRIVILEGE_IMPLICIT:
  {
  // Catalog bits 6 select privileges: 2 implicit, 4 basic, 6 full; 0 falls back on the upgrade
  // level, below 2 implicit, otherwise basic.
  int mode = control.getCatalogMode() & 6;
  result = (mode == 2)
  || mode == 0 && control.getUpgrade() < 2;
  }
  break;
case DBSession.MODE_PRIVILEGE_BASIC:
  {
  int mode = control.getCatalogMode() & 6;
  result = (mode == 4)
  || mode == 0 && control.getUpgrade() >= 2;
  }
  break;
case DBSession.MODE_PRIVILEGE_FULL:
  result = (control.getCatalogMode() & 6)
  == 6;
  break;
case DBSession.MODE_DDL:
  result = true;
  break;
case DBSession.MODE_FILE:
  result = cacheMode != 1;
  break;
case DBSession.MODE_CACHE:
  result = cacheMode != 0;
  break;
case DBSession.MODE_PERSISTENT:
  result = cacheMode == 0
  || cacheMode == 9;
  break;
case DBSession.MODE_JIT:
  result = cacheMode == 9;
  break;
case DBSession.MODE_OBJECTS:
  // The 0x1800 bits are cumulative: 0x800 enables builtin classes, 0x1000 also objects, 0x1800
  // also class DDL.
  result = (control.getCatalogMode() & 0x1800) >= 4096;
  break;
case DBSession.MODE_DDL_CLASS:
  result = (control.getCatalogMode() & 0x1800) >= 6144;
  break;
case DBSession.MODE_BUILTIN_CLASS:
  result = (control.getCatalogMode() & 0x1800) >= 2048;
  break;
case DBSession.MODE_READONLY:
  result = (sessionFlag & FLAG_SYSTEM) == 0
  && (control.getMode() & 1) != 0;
  break;
}
}
return result;
}

// Commit session
public boolean commitSession()
throws DBException
{
return endLock(TRANSACTION_COMMIT);
}

// Connect
public DTCompile connect(int mode)
throws DBException
{
// Read before cacheMode changes; modes 1 and 2 reject upgrade catalogs with 102, though cacheMode
// and the meta flags are already set.
boolean upgrade = checkMode(MODE_UPGRADE_DATABASE);
cacheMode = mode;
switch (mode)
{
case 1:
  catMeta = 2;
  baseMeta = 2;
  tempMeta = 2;
  indexMeta = 2;
  if (upgrade)
  {
  throw new DBException(102, "");
  }
  break;
case 2:
  catMeta = 2 | 8 | 16;
  baseMeta = 2 | 8 | 16;
  tempMeta = 2;
  indexMeta = 2;
  if (upgrade)
  {
  throw new DBException(102, "");
  }
  break;
default:
  catMeta = 1;
  baseMeta = 1;
  tempMeta = 1;
  indexMeta = 1;
  break;
}
DTCompile compile = null;
// Without control no catalog is built and null is returned, so the credential check cannot run.
if (control != null)
{
catalogName = control.getCatalogName();
compile = new DTCompile(this);
catalog = compile;
catalog.session = this;
debugLevel = control.getFlag(1);
debugMask = control.getFlag(2);
}
return compile;
}

// Connect
public int connect(ValueStack stack, String user, String password)
throws ServerException
{
int code = 0;
// Only in cache mode 1 is a missing "adm" row seeded: fetch returning 2 and append returning 0 let
// the row be written; a DBException here is ignored.
if (cacheMode == 1
&& user.equals("adm"))
{
DBTable userTable = catalog.user;
DBResource userRsc = userTable.getResource();
try
{
synchronized (userRsc)
{
// Add the default administrator row when it is missing
if (userTable.fetch(1L, false) == 2
 && userTable.append(false) == 0)
{
userTable.putValue(new ValueDescr((byte) 66, "adm"), 0, 0);
userTable.putValue(new ValueDescr((byte) 66, ""), 1, 0);
userTable.putValue(new ValueDescr((byte) 66, "firstsql"), 2, 0);
userTable.putValue(new ValueDescr((byte) 66, "adm"), 3, 0);
userTable.putValue(new ValueDescr((byte) 19, new Long(2096896L)), 4, 0);
userTable.update();
}
}
}
catch (DBException ex)
{
}
}
try
{
// On a match udtSearch leaves four values; the fourth from the top is the stored credential, and
// the top three are pushed back in their old order.
if (catalog.udtSearch(stack, user))
{
Value first = stack.popValue();
Value second = stack.popValue();
Value third = stack.popValue();
String credentials = stack.popValue().toString();
// An empty stored credential accepts any password; otherwise the password is encoded twice with
// keys from control and compared.
if (credentials.length() == 0
 || credentials.equals(DBSystem.code(DBSystem.code(password,
  (int) control.getEncryptDecrypt(3) & 0x7fffffff, 1), (int) control.getEncryptDecrypt(2) & 0x7fffffff, 1)))
{
stack.pushValue(third);
stack.pushValue(second);
stack.pushValue(first);
}
else
{
// 135 is a wrong password, 134 an unknown user; the password is kept either way.
code = 135;
}
}
else
{
code = 134;
}
}
catch (DBException ex)
{
throw dbException(ex);
}
userPassword = password;
return code;
}

// exceptions
ServerException dbException(Throwable ex)
{
return null;
}

// Deserialize
public Object deserialize(byte [] src)
throws IOException, StreamCorruptedException, ClassNotFoundException
{
return classCtl != null ? classCtl.deserialize(src) : null;
}

// Dump all
public static synchronized void dumpAll(PrintWriter out, int level)
{
out.println("dumpAll()");
for (DBSession session = DBSession.base; session != null; session = session.chain)
{
out.println("session:" + session.id + " lockSession=" + session.lockSession + " ...");
// Level 20 adds each session's locks, 30 their detail, and 10 detail in the global dump.
if (session.lockSession != null
&& level >= 20)
{
DBLock.publishLocks(session.lockSession, out, level >= 30);
}
}
DBLock.publishLocks(out, level >= 10);
}

// end lock
public boolean endLock(int op)
throws DBException
{
// The log ends before locks are cleared; without a transaction the result is false.
boolean changes = transaction != null && transaction.endLog(op);
if (lockSession != null)
{
DBLock.clear(lockSession, op);
}
return changes;
}

// Find class in persistent classes
public byte [] findDBClass(ValueStack stack)
throws DBException
{
return classCtl != null ? classCtl.findDBClass(stack) : null;
}

// Find class domain in persistent classes
public byte [] findDBClassDomain(ValueStack stack)
throws DBException
{
return classCtl != null ? classCtl.findDBClassDomain(stack) : null;
}

// Get a class
public Class getDBClass(String className)
{
return classCtl != null ? classCtl.getDBClass(className) : null;
}

// Get tablespace directory
public File getDataSpace(String string, int type)
{
File file;
switch (type)
{
case 1:
case 2:
case 5:
  // Types 1, 2, 5 and any unlisted type use path 1; type 4 uses path 2.
  file = control.getPath(1);
  break;
case 4:
  file = control.getPath(2);
  break;
default:
  file = control.getPath(1);
  break;
}
return file;
}

// Get default file path
public File getFilePath(String string, String name, int type)
{
// A null name gives null rather than the bare directory.
return name != null ? new File(getDataSpace(string, type), name) : null;
}

// Load bytes
public byte [] loadClassBytes(String name)
{
return classCtl != null ? classCtl.loadClassBytes(name) : null;
}

// Lock entity or attribute
public int lock(DBTable table, int lock)
throws DBException
{
int rc = DBLock.lockRow(lockSession, table, lock);
// Only a granted lock (rc 0) is logged.
if (rc == 0)
{
log(table, lock);
}
return rc;
}

// Log
public void log(DBTable table, int op)
throws DBException
{
if (transaction != null)
{
transaction.log(table, op);
}
}

// remove
public void remove()
throws DBException
{
// Pending work is committed before teardown.
commitSession();
DBException exEnd = null;
DBStnt stnt = head;
while (stnt != null)
{
try
{
stnt.remove();
removeStnt(stnt);
}
catch (DBException ex)
{
// Only the first failure is kept; the rest are dropped so every statement is still tried.
if (exEnd == null)
{
exEnd = ex;
}
}
// removeStnt leaves stnt.chain intact, so the walk can still step on. A statement whose remove()
// failed stays listed, which keeps head non-null.
stnt = stnt.chain;
}
if (transaction != null)
{
removeStnt(transaction);
}
if (catalog != null)
{
try
{
catalog.remove();
}
catch (DBException ex)
{
if (exEnd == null)
{
exEnd = ex;
}
}
}
// Shutdown runs only when the session actually left the list and control is shutting down.
if (remove(this)
&& control.isShutdown())
{
stnt = new DBStnt(null);
stnt.session = this;
tracel(1, 0, "shutdown");
DBSystem.closeDown(stnt);
}
if (exEnd != null)
{
throw exEnd;
}
}

// Remove from base
public static synchronized boolean remove(DBSession session)
throws DBException
{
// A session with open statements stays listed; one not in the list leaves it unchanged but still
// returns true.
if (session.head == null)
{
if (DBSession.base == session)
{
DBSession.base = session.chain;
}
else
{
DBSession ptr = DBSession.base;
while (ptr != null && ptr.chain != session)
{
ptr = ptr.chain;
}
if (ptr != null)
{
ptr.chain = session.chain;
}
}
}
return session.head == null;
}

// Remove from session
public synchronized void removeStnt(DBStnt stnt)
throws DBException
{
try
{
stnt.remove();
}
finally
{
// Unlinking sits in finally so a failing stnt.remove() still drops the statement before the
// exception propagates.
if (stnt == head)
{
head = stnt.chain;
}
else
{
DBStnt ptr = head;
while (ptr != null && ptr.chain != stnt)
{
ptr = ptr.chain;
}
if (ptr != null)
{
ptr.chain = stnt.chain;
}
}
}
}

// rollbackSession
public boolean rollbackSession()
throws DBException
{
return endLock(TRANSACTION_ROLLBACK);
}

// Serialize
public byte [] serialize(Object obj)
throws IOException
{
return classCtl != null ? classCtl.serialize(obj) : null;
}

// setUpdated
public synchronized void setUpdated()
{
// Runs once per session and never for system sessions; the catalog flag result is traced.
if (!updated
&& (sessionFlag & FLAG_SYSTEM) == 0)
{
StringBuffer sb = new StringBuffer("setUpdated():");
updated = true;
Catalog ctl = control;
tracel(0, 0, sb.append(ctl.setCatalogFlag(1, true)).toString());
}
}

// Start transactions
public void startTransactions(File startDir)
throws DBException
{
transaction = new DBTransaction();
// Listing the transaction as a statement lets remove() tear it down; the lock session is keyed to
// the transaction and session id, then the log opens.
addStnt(transaction);
lockSession = control.setLogLock(transaction, id);
transaction.open();
tracel(1, 0, new StringBuffer("classCtl=").append(classCtl).toString());
}

// trace
public void trace(int level, int topic, String message)
{
// Buffers without printing; the next tracel flushes it.
if (debugOut != null
&& debugLevel > level
&& (topic == 0
 || (debugMask & topic) != 0))
{
traceSave.append(message);
}
}

// tracel
public void tracel(int level, int topic, String message)
{
// Printed only when debugLevel exceeds level and topic is 0 or in debugMask.
if (debugOut != null
&& debugLevel > level
&& (topic == 0
 || (debugMask & topic) != 0))
{
synchronized (traceSave)
{
traceSave.append(message);
// Inserts at position 0 in reverse so the line reads "<id>" then the text: id 7, buffered "a",
// message "x" gives "<7>ax".
traceSave.insert(0, '>');
traceSave.insert(0, id);
traceSave.insert(0, '<');
debugOut.println(traceSave);
traceSave.setLength(0);
}
}
}

// unlock
public synchronized void unlock(DBTable table)
throws DBException
{
DBLock.unlockRow(lockSession, table);
}
}
