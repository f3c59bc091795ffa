/*
 * Implements the server connection on top of a DBSession. connect must run first: it finds the
 * catalog control, sets system and debugOut, checks the user and the database's catalog, starts
 * the transaction log and runs any needed upgrade. close then commits or rolls back and detaches
 * from the control. prepare parses SQL into an edge tree, analyses it into a statement registered
 * with the session, and wraps it in a DBStatement. abort, commit, rollback, connect, close and
 * prepare pass caught exceptions through dbException, and static caches hold the function and
 * keyword lists once built.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DDException;
import COM.RalbeTo.DTSystem.DTException;
import COM.RalbeTo.DTSystem.DTParsex;
import COM.RalbeTo.DTSystem.Edge;
import COM.RalbeTo.DTSystem.TypeDescr;
import COM.RalbeTo.Dbcp.ConnectSession;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerDescr;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.ServerStatement;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Data Base Connect.
 **/

public
class DBConnect extends DBSession implements ServerConnect {
/**
 * connect sets this from its override argument, not from the options string; setOptions replaces
 * it and getOptions reads it back.
 */
long options = 0;
protected static final String stringFunc =
 "character_length,char_length,lower,octet_length,position,substring,trim,"+
 "upper";
protected static final String systemFunc =
 "coalesce,current_user,database,session_user,system_user,user";
protected static final String timeDateFunc =
	"current_date,current_time,current_timestamp,extract";
/**
 * Slot 0 is filled on the first getFunctions call; slots 1 to 3 hold the fixed string, system and
 * date-time lists.
 */
protected static String functions[] = new String[4];
static {
	functions[1] = stringFunc;
	functions[2] = systemFunc;
	functions[3] = timeDateFunc;
}
/**
 * This static list is built once by getKeywords and then shared by every connection.
 */
protected static String keywords = null;
/**
 * Loaded lazily and used only as the lock in getKeywords.
 */
static Class dbConnectClass = null;
public DBConnect()
{
}

/**
 * Abort the session.
 **/
public
boolean abort() throws ServerException
{
	try {
		return abortSession();
	} catch(Throwable ex) {
		throw dbException(ex);
	}
}

/**
 * Turns a missing class into NoClassDefFoundError, so callers need not handle a checked exception.
 */
static Class loadClass(String name)
{
	try {
		return Class.forName(name);
	} catch(ClassNotFoundException ex) {
		throw new NoClassDefFoundError(ex.getMessage());
	}
}

/**
 * Both are loaded on first use by getJavaDescr and then compared by name with the class being
 * described.
 */
static Class statementClass = null;
static Class resultSetClass = null;
/**
 * Close the session, committing or rolling back first.
 **/
public synchronized
void close(boolean cancel, boolean restart) throws ServerException
{
	tracel(0, 0, "connect close(" + cancel + "," + restart + ")");
	// Unless cancelling or restarting, close refuses to run while work is pending and raises error
	// 132. Work is pending when head is set and is either not the current transaction or the
	// transaction has a chain.
	if (!cancel && !restart && head != null &&
	 (head != transaction || transaction.chain != null))
		throw new ServerException(new int[] {132},
		 2, 0, 0, new String[] {""});
	try {
		// restart rolls back; anything else commits, so cancel alone still commits.
		if (restart)
			rollbackSession();
		else
			commitSession();
		remove();
		tracel(0, 0, "End Session <<" + Runtime.getRuntime(
		 ).freeMemory() + ">>");
		DBSystem.statistics.disconnect(this);
		// control is cleared after dereference, so a later close skips the log and dereference.
		if (control != null) {
			control.log(0, 258, 1,
			 "Catalog=" + catalogName + ";User=" + sessionUser);
			control.dereference();
			control = null;
		}
	} catch(Throwable ex) {
		throw dbException(ex);
	}
}

/**
 * Commit the session.
 **/
public
boolean commit() throws ServerException
{
	try {
		return commitSession();
	} catch(Throwable ex) {
		throw dbException(ex);
	}
}

/**
 * Connect a session to the catalog.
 **/
public
void connect(CtlInterface ctl, String id, String catalogName,
 String systemUser, String password, String database, String options,
 long override) throws ServerException
{
 String userCatalog;
	// An unknown catalog name gives error 139 before any session state is set.
	control = (DBCtl) ctl.getCatalog(catalogName);
	if (control == null)
		throw new ServerException(new int[]{139},
		 2, 0, 0, null);
	DBSystem.init(control);
	debugOut = control.getDebugOut(this.id);
	int testMode = control.getFlag(DBCtl.FLAG_CACHE_MODE);
	try {
		system = connect(testMode);
	} catch(Throwable ex) {
		throw dbException(ex);
	}
	this.options = override;
	ValueStack stack = new ValueStack();
	// On status 0 the check leaves three values on the stack, popped in order: user database, user
	// catalog, then privileges.
	int status = connect(stack, systemUser, password);
	if (status != 0)
		throw new ServerException(new int[]{status},
		 2, 0, 0, null);
	userDatabase = stack.popValue().toString();
	this.userCatalog = stack.popValue().toString();
	privileges = stack.popValue().toLong().intValue();
	// An empty name selects the user's default database and catalog. Otherwise udtSearch must find
	// the database, or error 136 is raised, and of the four values it pushes only the second is
	// kept, as the database's catalog.
	if (database.length() == 0) {
		userCatalog = this.userCatalog;
		database = userDatabase;
	} else {
		try {
			if (!catalog.udtSearch(stack, database))
				throw new ServerException(new int[] {136},
				 2, 0, 0, null);
			stack.popValue();
			userCatalog = stack.popValue().toString();
			stack.popValue();
			stack.popValue();
		} catch(DBException ex) {
			throw dbException(ex);
		}
	}
	// The database must belong to the catalog this connection opened; a mismatch gives the same
	// error 139 as an unknown catalog.
	if (!userCatalog.equals(catalogName))
		throw new ServerException(new int[]{139},
		 2, 0, 0, null);
	tracel(0, 0, "Start Session for " + control.getIdString() + 
	 " mode=" + testMode + " traceLevel=" + control.getFlag(
	 DBCtl.FLAG_TRACE_LEVEL));
	tracel(0, 0, "options=" + options +
	 " mode=" + ConnectSession.getOption(options, "mode") + "," +
	 control.getFlag(DBCtl.FLAG_CACHE_MODE) + "," + Integer.toHexString(
	 control.getCatalogMode()));
	// Now consider tracing specific
	if (debugOut != null)
		if ((control.getFlag(DBCtl.FLAG_TRACE_MASK) &
		 (DBCtl.MASK_TRACE_DT|DBCtl.MASK_TRACE_DD)) != 0)
			system.debug = debugOut;
	// Event 257 logs the session start; close logs 258 with matching catalog and user text.
	control.log(0, 257, 1,
	 "Catalog=" + this.catalogName + ";User=" + systemUser);
	this.systemUser = systemUser;
	this.sessionUser = systemUser;
	this.currentUser = systemUser;
	this.database = database;
	// The log file log00001.log sits under control.getPath(3), and startTransactions must return
	// before the class control and the upgrade run.
	File logFile = system.appendDefault(control.getPath(3),
	 "log00001.log");
	try {
		startTransactions(logFile);
	} catch(Throwable ex) {
		throw dbException(ex);
	}
	// A missing or failing class control is reported through control.fail rather than thrown here.
	if (classCtl != null) {
		try {
			classCtl.initializeDBClass(ctl);
		} catch(Throwable ex) {
			control.fail(
			 "Unable to initialize COM.RalbeTo.Dbcp.Database: " + ex);
		}
	} else {
		control.fail("Unable to initialize COM.RalbeTo.Dbcp.Database: Not " +
		 "Supported");
	}
	upgrade();
	try {
		DBSystem.statistics.connect(this);
	} catch(DBException ex) {
		throw dbException(ex);
	}
	tracel(0, 0, "start " + systemUser + 
	 "  timeZone=" + timeZone + " <<" + Runtime.getRuntime(
	 ).freeMemory() + ">>");
}

/**
 * Builds the ServerException without raising it; callers throw the result.
 */
ServerException dbException(Throwable ex)
{
	return dbException(ex, null);
}
ServerException dbException(Throwable ex, DBStatement stnt)
{
 DBException dbex = null;
 DTException dtex;
 DDException ddex;
 String text = null;
 // point and column stay 0 on every path, so no exception from here carries a position.
 int point = 0;
 int column = 0;
 int code;
 ServerException exc = null;
	if (debugOut != null) {
		tracel(0, 0, "ex---" + ex);
		ex.printStackTrace(debugOut);
	}
	// DDException flags and strings pass through unchanged, with 5 as the second constructor
	// argument.
	if (ex instanceof DDException) {
		ddex = (DDException) ex;
		exc = new ServerException(ddex.flags(), 5,
		 point, column, ddex.strings()); 
	} else if (ex instanceof DBException) {
		dbex = (DBException) ex;
		code = dbex.getException();
		text = dbex.getString();
		// Codes 1 and 137, 129 and 144 also report a corrupt file, a file error or a corrupt
		// catalog to the control; every code is then returned as usual, and a break on the
		// DBException carries over.
		switch (code) {
			case 1:
			case 137:
				control.fail("Corrupt Database File: " + text);
				if (debugOut != null)
					ex.printStackTrace(debugOut);
				break;
			case 129:
				control.fail("Database File Error: " + text);
				break;
			case 144:
				control.fail("Corrupt Database Catalog: " + text);
				break;
		}
		exc = new ServerException(new int[]{code},
		 2, point, column, new String[]{text});
		if (dbex.isBreak())
			exc.setBreak();
	} else if (ex instanceof DTException) {
		dtex = (DTException) ex;
		// A DTException that wraps a DBException is mapped recursively as that DBException;
		// otherwise its own flags and strings are used.
		dbex = dtex.getException();
		if (dbex != null)
			exc = dbException(dbex, stnt);
		else
			exc = new ServerException(dtex.flags(),
			 1, point, column, dtex.strings()); 
	} else {
		// Any other throwable asks the control for a break code. Errors and RuntimeExceptions go
		// to fail and map to that code, or to 147 when it is 0, which also logs event 279. Checked
		// exceptions keep the code even when it is 0, and only a nonzero code marks a break.
		code = control.setBreak(ex);
		if (ex instanceof Error || ex instanceof RuntimeException) {
			control.fail(ex);
			exc = new ServerException(new int[]{code != 0 ? code : 147},
			 2, point, column,
			 new String[]{ex.toString()});
			if (code == 0)
				control.log(0, 279, 0, ex);
		} else {
			exc = new ServerException(new int[]{code},
			 3, point, column,
		 	 new String[]{ex.toString()});
		}
		if (code != 0)
			exc.setBreak();
	}
	return exc;
}

/**
 * Selectors 1 and 2 give the catalog and database found at login, 3 and 4 the connection's catalog
 * and chosen database, and 5 the control's catalog list; any other value gives null.
 */
public String getDatabaseName(int selector)
{
 String name;
	switch (selector) {
		case 1:
			name = userCatalog;
			break;
		case 2:
			name = userDatabase;
			break;
		case 3:
			name = catalogName;
			break;
		case 4:
			name = database;
			break;
		case 5:
			name = control.getCatalogList();
			break;
		default:
			name = null;
	}
	return name;
}
public String[] getFunctions()
{
	// Because the array is static, the first caller's classCtl decides slot 0 for all connections;
	// with no classCtl it becomes an empty string.
	if (functions[0] == null) {
		functions[0] = (classCtl != null) ? classCtl.getFunctions() : "";
	}
	return functions;
}
/**
 * Get information about this implementation
 **/
public
long getInfo()
{
 // The base value is fixed. Exactly one of three high bits is added, checking mode 6, then mode 5,
 // then neither, and 0x2000000000 is added when mode 8 is off.
 long info = 77345583395L;
	if (checkMode(6))
		info |= 0x1000000000000000L;
	else if (checkMode(5))
		info |= 0x2000000000000000L;
	else
		info |= 0x4000000000000000L;
	if (!checkMode(8))
		info |= 0x2000000000L;
 	return info;
}

public
ServerDescr getJavaDescr(Class cls, String name, boolean fromJDBC)
{
 String clsName;
 TypeDescr descr;
	clsName = cls.getName();
	// For JDBC callers, java.sql.Statement and java.sql.ResultSet are matched by class name to
	// type codes 0xa1 and 0xa2. Other classes go through the class control, and a class it cannot
	// describe gives null instead of an exception.
	if (fromJDBC && clsName.equals(((statementClass != null) ? statementClass :
	 (statementClass = loadClass("java.sql.Statement"))).getName())) {
		descr = new TypeDescr((byte) 0xa1, 0, 0, 0, 0, 0);
	} else if (fromJDBC && clsName.equals(((resultSetClass != null)?
	 resultSetClass : (resultSetClass=loadClass("java.sql.ResultSet")))
	 .getName())) {
		descr = new TypeDescr((byte) 0xa2, 0, 0, 0, 0, 0);
	} else {
		try {
			descr = system.classCtl.class2Descr(cls, null);
		} catch(DTException ex) {
			descr = null;
		}
	}
	return (descr != null) ? new DBDescr(descr, name) : null;
}

public String getKeywords()
{
 StringBuffer list;
 Enumeration keys;
 String keyword;
 char ch;
	// Building under the class lock means only one connection builds the list; later calls return
	// the cached string.
	synchronized(dbConnectClass != null ? dbConnectClass :
	 (dbConnectClass = loadClass("COM.RalbeTo.DBSystem.DBConnect"))) {
		if (keywords == null) {
			list = new StringBuffer();
			keys = DTParsex.lexicalTable.keys();
			while (keys.hasMoreElements()) {
				try {
					keyword = (String) keys.nextElement();
					ch = keyword.charAt(0);
					// Only keywords starting with a lowercase letter are kept, except "_|_", and
					// they are joined by commas.
					if (ch >= 'a' && ch <= 'z' && !keyword.equals("_|_")) {
						if (list.length() > 0)
							list.append(",");
						list.append(keyword);
					}
				} catch(NoSuchElementException ex) {
				}
			}
			keywords = list.toString();
		}
	}
	return keywords;
}
/**
 * Get the options
 **/
public
long getOptions()
{
	return options;
}


public
String getProduct()
{
	return "FirstSQL/J";
}

/**
 * Get the version
 **/
public
short getVersion()
{
	return 200;
}
 
/**
 * Prepare a query.
 * @param sql the SQL query or code
 * @param modify modification flag passed to the statement
 * @return a server statement object corresponding to this query.
 **/
public
ServerStatement prepare(String sql, int modify,
 int returnKeys, long options) throws ServerException
{
 Edge edge;
 DBStnt stnt;
 DBStatement dbStnt = null;
	try {
		// Parsing and analysis hold the system object, so concurrent prepare calls on the same
		// system run one at a time.
		synchronized(system) {
			system.debug.println("<<" + Runtime.getRuntime(
			 ).freeMemory() + ">>" + sql);
			tracel(0, 0, "<<" + Runtime.getRuntime().freeMemory() +
			 "," + System.currentTimeMillis() + ">>" + sql);
			edge = system.parse(sql);
			// A null parse result becomes a ServerException with flags {1, 0, 0}.
			if (edge == null )
				throw new ServerException(new int[]{1, 0, 0},
				 1, 0, 0, null);
			// With a debug level above zero, the parsed tree is also printed before analysis.
			if (debugLevel > 0)
				edge.publish(system.debug, 0);
			system.debug.flush();
			stnt = new DBStnt(null);
			stnt.session = this;
			system.analyse(edge, stnt);
			// The statement is added to the session and wrapped before it is opened, so if open
			// throws, dbException gets the DBStatement already built.
			addStnt(stnt);
			dbStnt = new DBStatement(this, modify, stnt, edge);
			stnt.open();
		}
	} catch(Throwable ex) {
		throw dbException(ex, dbStnt);
	}
	return dbStnt;
}
/**
 * Roll back the session.
 **/
public
boolean rollback() throws ServerException
{
	try {
		return rollbackSession();
	} catch(Throwable ex) {
		throw dbException(ex);
	}
}

public
void setOptions(long options) throws ServerException
{
	this.options = options;
}

protected
void upgrade()
{
 Executable upgrade;
 boolean fail;
	// Runs only when mode 1 is set. The upgrade executable is loaded by name and run under the
	// catalog monitor, so one connection upgrades at a time.
	if (checkMode(1)) {
		synchronized(control.getCatalogMonitor()) {
			upgrade = (Executable) (new DBIndirectClass(
			 "COM.RalbeTo.DTSystem.ExecDDLu", 1)).makeInstance(
			 this, new Object[] {system});
			tracel(0, 0, "upgrade instance=" + upgrade);
			// If the class cannot be instantiated, nothing is logged. A DBException from the run
			// is ignored, and success is judged only by whether mode 1 is still set afterwards.
			if (upgrade != null ) {
				try {
					control.log(0, 278, 0,
					 "Upgrading database to current version");
					upgrade.exec(system.stack, -1);
				} catch(DBException ex) {}
				fail = checkMode(1);
				control.log(0, 278, 0, (fail) ?
				 "Upgrade failed" : "Upgrade succeeded");
				if (fail) /* Upgrade failed */
					control.fail("Database Upgrade Failed");
			}
		}
	}
}

}
