package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DDException;
import COM.RalbeTo.DTSystem.DTCompile;
import COM.RalbeTo.DTSystem.DTException;
import COM.RalbeTo.DTSystem.DTParsex;
import COM.RalbeTo.DTSystem.DTSystem;
import COM.RalbeTo.DTSystem.Edge;
import COM.RalbeTo.DTSystem.TypeDescr;
import COM.RalbeTo.Dbcp.CtlInterface;
import COM.RalbeTo.Dbcp.JavaInterface;
import COM.RalbeTo.Dbcp.JavaSession;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerDescr;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.ServerStatement;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.NoSuchElementException;

//* Server level session class
public class DBConnect extends DBSession implements ServerConnect {

	long options = 0;				//* Session options
	public int privileges = 0;		//* User privileges for session
	DTCompile system = null;		//* DTCompile class for the session

	//* Function names by category
	protected static final String stringFunc =
		"character_length,char_length,lower,octet_length,position,"+
		"substring,trim,upper";
	protected static final String systemFunc =
		"coalesce,current_user,database,session_user,system_user,user";
	protected static final String timeDateFunc =
		"current_date,current_time,current_timestamp,extract";
	//* Function list returned by getFunctions()
	protected static String functions[] = {
		null,
		stringFunc,
		systemFunc,
		timeDateFunc
	};
	//* Keyword string returned by getKeywords()
	protected static String keywords = null;

	/**
	 * Abort the current transaction/connection.
	 *
	 * @see #commit 
	 * @see #rollback
	 * @see ServerException
	 */
	public boolean abort() throws ServerException {
		try {return abortSession();}
		catch(Throwable ex) {throw dbException(ex);}
	}

	/**
	 * Close the connection.
	 *
	 * @param force If true, close the connection even if a
	 * transaction is in progress.
	 *
	 * @param isAbort If true, roll back the transaction in progress.
	 * If false, commit the transaction.
	 *
	 * @see ServerException
	 */
	public synchronized void close(boolean force, boolean isAbort)
		throws ServerException {
		tracel(0,0,"connect close("+force+","+isAbort+")");
		// Closing without force and without abort is refused while any statement other than the
		// open transaction is still registered in the session, so live statements are never
		// committed away underneath their owners.
		if (!force && !isAbort && head!=null && 
			(head!=transaction || transaction.chain!=null)) {
			// statements are still active in the session
			throw new ServerException(new int[]{132}, 2, 0, 0,
				new String[]{""});
		}
		try {
			// The transaction is ended before remove() so that the commit or rollback still runs
			// against a registered session.
			if (isAbort) rollbackSession();
			else commitSession();
			remove();
			tracel(0,0,"End Session <<"+Runtime.getRuntime().freeMemory()+">>");
			DBSystem.statistics.disconnect(this);
			// control is nulled after dereference so a later close or error path cannot release
			// the catalog a second time.
			if (control != null) {
				control.log(0L, 258, 1L, 
					"Catalog="+catalogName+";User="+sessionUser);
				control.dereference();
				control = null;
			}
		} catch(Throwable ex) {throw dbException(ex);}
	}

	/**
	 * Commit the current transaction/connection.
	 *
	 * @see #rollback
	 * @see #abort
	 * @see ServerException
	 */
	public boolean commit() throws ServerException {
		try {return commitSession();}
		catch(Throwable ex) {throw dbException(ex);}
	}

	/**
	 * Initialize the connection.
	 *
	 * <p>
	 * Verifies the system user and the database and initializes
	 * the session fields.
	 *
	 * @param cntl The CtlInterface that gives access to the catalogs.
	 * @param connectName Not used.
	 * @param cat The name of the Catalog to connect to. 
	 * @param sysUser The name of the system user to connect.
	 * @param userPswd The password of the system user.
	 * @param dbName The database name, or an empty string for the
	 * user's default database.
	 * @param optionString Option text written to the trace.
	 * @param options Option flags.
	 *
	 * @see CtlInterface
	 * @see ServerException
	 * @see ServerConnect
	 */
	public void connect(CtlInterface cntl, String connectName, String cat, 
		String sysUser, String userPswd, String dbName, String optionString, 
		long options) throws ServerException {
		int exception;
		// The catalog must be resolved first; every later step, including the compile system and
		// the login check, reads flags and paths from it.
		control = (DBCtl)cntl.getCatalog(cat);
		if (control == null) throw new ServerException(
			new int[]{DBException.DBCONNECT_CAT}, 2, 0, 0, null);
		DBSystem.init(control);
		int defaultMode = control.getFlag(5);
		try { system = connect(defaultMode); }
		catch (Throwable ex) {throw dbException(ex);}

		this.options = options;
		ValueStack stack = new ValueStack();
		// A nonzero result is a DBException code; on success the stack holds the user's default
		// database on top, then the privilege value, and they are popped in that order.
		exception = connect(stack, sysUser, userPswd);
		if (exception != 0) throw new ServerException(
			new int[]{exception}, 2, 0, 0, null);
		userDatabase = stack.popValue().toString();
		privileges = stack.popValue().toLong().intValue();
		// An empty name selects the user's default database; any other name is resolved through
		// the catalog and must exist.
		if (dbName.length()==0) dbName = userDatabase;
		else {
			dbName = getDatabase(stack, dbName);
			if (dbName == null) throw new ServerException(
				new int[]{DBException.DBCONNECT_DB}, 2, 0, 0, null);
		}

		debugOut = control.getDebugOut(id);
		tracel(0,0,"Start Session for "+control.getIdString()+
			" mode="+defaultMode+" traceLevel="+control.getFlag(1));
		tracel(0,0,"options="+optionString+","+control.getFlag(5)+","+Integer.toHexString(control.getCatalogMode()));
		// Compiler debug output is only wired up when one of the two low bits of debug flag 2 is
		// set.
		if (debugOut!=null && (control.getFlag(2)&3)!=0) {
			system.debug = debugOut;
		}
		control.log(0L, 257, 1L,
			"Catalog="+catalogName+";User="+sysUser);
		File path = control.getPath(3);
		File defaultFile = system.appendDefault(path, "log00001.log");
		// Transactions are started before the user and database fields are filled, so a failure
		// here leaves the session without a current user.
		try {startTransactions(defaultFile);} 
		catch (Throwable ex) {throw dbException(ex);}

		systemUser = sysUser;
		sessionUser = sysUser;
		currentUser = sysUser;
		database = dbName;
		system.dbPath = system.appendDefault(
			control.getPath(1), dbName);
		// Failure to load or initialize the Database helper is traced and ignored; the connection
		// proceeds without it.
		try {
			Class cls = getDBClass("COM.RalbeTo.Dbcp.Database");
			Method m = cls.getDeclaredMethod("initialize",
				new Class[] {JavaInterface.class});
			m.invoke(null, new Object[] {new JavaSession(this, cntl)});
		} catch(Exception ex) {
			tracel(0,0,"Unable to initialize COM.RalbeTo.Dbcp.Database "+ex);
		}
		// upgrade runs after initialization so the upgrade code executes with a fully set-up
		// session and compile system.
		upgrade();
		try { DBSystem.statistics.connect(this); }
		catch (DBException ex) {throw dbException(ex);}
		tracel(0,0,"start "+sysUser+"  timeZone="+timeZone+" <<"+
			Runtime.getRuntime().freeMemory()+">>");
	}

	//*** Convert an exception to a ServerException
	ServerException dbException(Throwable ex) {
		return dbException(ex, null);
	}

	ServerException dbException(Throwable ex, DBStatement statement) {
		ServerException serverException;
		int exception = 0;

		if (debugOut != null) {
			tracel(0,0,"ex---"+ex);
			ex.printStackTrace(debugOut);
		}
		// Each exception family maps to its own category in the ServerException: 5 for
		// DDException, 2 for DBException and runtime failures, 1 for DTException, 3 for other
		// checked exceptions.
		if (ex instanceof DDException) {
			DDException sqlException = (DDException)ex;
			serverException = new ServerException(sqlException.flags(),
				5, 0, 0, sqlException.strings());
		} else if (ex instanceof DBException) {
			exception = ((DBException)ex).getException();
			String msg = ((DBException)ex).getString();
			// Corruption and file errors also mark the catalog as failed, not only the current
			// statement.
			switch(exception) {
				case DBException.DBPEOF:
				case DBException.DBCORRUPT:
					control.fail("Corrupt Database File: "+msg);
					if (debugOut != null) ex.printStackTrace(debugOut);
					break;
				case DBException.DBCATALOGCORRUPT:
					control.fail("Corrupt Database Catalog: "+msg);
					break;
				case DBException.DBFILE:
					control.fail("Database File Error: "+msg);
					break;
			}
			serverException = new ServerException (new int[] {exception},2,0,0,new String[] { msg});
			if(((DBException)ex).isBreak()) serverException.setBreak();
		} else if (ex instanceof DTException) {
			DTException dex = (DTException)ex;
			DBException dex2 = dex.getException();
			// A DTException wrapping a DBException is reported as the inner DBException so
			// corruption handling above still applies.
			if (dex2 != null) serverException = dbException(dex2, statement);
			else {
				serverException = new ServerException(dex.flags(), 1, 0, 0, dex.strings());
			}
		} else {
			// setBreak returns a nonzero code when the throwable should break the session; a zero
			// code for an Error or RuntimeException becomes DBENGINEERROR and is logged.
			int r = control.setBreak(ex);
			if (ex instanceof Error || ex instanceof RuntimeException) {
				exception = r!=0 ? r : DBException.DBENGINEERROR;
				serverException = new ServerException(new int[] {exception},
					2, 0, 0, new String[] { ex.toString()});
				if (r == 0) control.log(0L, 279, 0L, ex);
			} else {
				serverException = new ServerException(new int[] {r}, 3, 0, 0, new String[] { ex.toString()});
			}
			if (r != 0) serverException.setBreak();
		}
		return serverException;
	}

	/**
	 * Resolve a database name through the catalog.
	 *
	 * @param stack	The value stack used for the catalog search.
	 * @param dbName	The database name or synonym.
	 * @return The resolved database name, or null if none was found.
	 */
	String getDatabase(ValueStack stack, String dbName) throws ServerException {
		try {
			// On a match the search leaves three values; the database name is on top and the other
			// two are discarded to keep the stack balanced.
			if (catalog.udtSearch(stack, dbName)) {
				String database = stack.popValue().toString(); // database
				stack.popValue();
				stack.popValue();
				return database;
			}
		} catch (DBException ex) { throw dbException(ex); }
		return null;
	}

	/**
	 * Return the function lists; the first entry lists the methods
	 * of java.lang.Math.
	 */
	public String[] getFunctions() {
		// The Math list is built once and cached in the shared array; concurrent first calls may
		// each build it, producing the same string.
		if (functions[0] == null) {
			StringBuffer sb = new StringBuffer();
			Method m[] = Math.class.getDeclaredMethods();
			for (int i=0; i<m.length; i++) {
				if (sb.length()>0) sb.append(",");
				sb.append("math.");
				sb.append(m[i].getName());
			}
			functions[0] = sb.toString();
		}
		return functions;
	}

	/**
	 * Return the capability flags, with the system mode in the high bits.
	 */
	public long getInfo() {
		long flags = 77345583395L;
		// Only one mode bit is set, tested in priority order: mode 6, then 5, otherwise the
		// default bit.
		if (checkMode(6)) flags |= 0x1000000000000000L;
		else if (checkMode(5)) flags |= 0x2000000000000000L;
		else flags |= 0x4000000000000000L;
		return flags;
	}

	/**
	 * Return a descriptor for a java class.
	 * <p>For SQL use, java.sql.Statement and java.sql.ResultSet get
	 * their own type descriptors; other classes are described by the
	 * compiler. Returns null if the class cannot be described.
	 */
	public ServerDescr getJavaDescr(Class cls, String urlString, boolean isSQL) {
		TypeDescr descr;
		String clsName = cls.getName();
		// Statement and ResultSet are only given the fixed SQL descriptors when isSQL is true;
		// otherwise they are described like any other class.
		if (isSQL && clsName.equals("java.sql.Statement"))
			descr = new TypeDescr(
				(byte)-95, 0, 0, 0, 0, 0L);
		else if (isSQL && clsName.equals("java.sql.ResultSet"))
			descr = new TypeDescr(
				(byte)-94, 0, 0, 0, 0, 0L);
		else {
			try { descr = system.class2Descr(cls, null); } 
			catch (DTException dex) { descr = null; }
		}
		return descr==null ? null : new DBDescr(descr, urlString);
	}

	/**
	 * Return the set of keywords (lowercased) as a comma separated list.
	 */
	public String getKeywords() {
		// The lock is on the class because keywords is a static cache shared by all sessions.
		synchronized(DBConnect.class) {
			if (keywords == null) {
				StringBuffer sb = new StringBuffer();
				Enumeration enumeration = DTParsex.lexicalTable.keys();
				while(enumeration.hasMoreElements()) {
					try {
					String s = (String)enumeration.nextElement();
					char c = s.charAt(0);
					// Only entries starting with a lowercase letter are reported, which keeps
					// symbols and operators out of the keyword list.
					if (c>='a' && c<='z' && !s.equals("_|_")){
						if (sb.length() > 0) sb.append(",");
						sb.append(s);
					}
					} catch (NoSuchElementException ex) {}
				}
				keywords = sb.toString();
			}
		}
		return keywords;
	}

	/** Return option flags for the session */
	public long getOptions() {
		return options;
	}

	/** Report the name of the product: "FirstSQL/J" */
	public String getProduct() {
		return "FirstSQL/J";
	}

	/** Return the server version. */
	public short getVersion() {
		return 126;
	}

	/**
	 * Parse and prepare the statement and return the resulting DBStatement
	 *
	 * @param statement The SQL statement to compile
	 * @return The DBStatement that contains the compiled code tree
	 *
	 * @see ServerException
	 */
	public ServerStatement prepare(
		String statement, int step, int length, long options)
		throws ServerException {
		DBStnt stnt;
		DBStatement dbStatement = null;
		try {
			system.debug.println("<<"+Runtime.getRuntime().freeMemory()+">>"+statement);
			tracel(0,0,"<<"+Runtime.getRuntime().freeMemory()+","+
				System.currentTimeMillis()+">>"+statement);
			Edge topEdge = system.parse(statement);
			// A statement that parses to nothing is rejected with a syntax error code.
			if (topEdge == null) {
				throw new ServerException(
					new int[]{1,0,0}, 1,0,0, null);
			}
			if (debugLevel>0) topEdge.publish(system.debug,0);
			system.debug.flush();
			stnt = new DBStnt(null);
			stnt.session = this;
			system.analyse(topEdge, stnt);
			// The statement is registered with the session before opening so close() sees it as
			// active.
			addStnt(stnt);
			dbStatement = new DBStatement(this, step, stnt, topEdge);
			stnt.open();
		} catch (Throwable ex) {throw dbException(ex, dbStatement);}
		return dbStatement;
	}

	/**
	 * Rollback the current transaction/connection.
	 * <p>This method is called to cause all changes to
	 * the database files made by the current connection to be aborted.
	 *
	 * @see #commit
	 * @see #abort
	 * @see ServerException
	 */
	public boolean rollback() throws ServerException {
		try {return rollbackSession();}
		catch(Throwable ex) {throw dbException(ex);}
	}

	/**
	 * Set option flags for the session
	 *
	 * @param options The option flags to set
	 */
	public void setOptions(long options) throws ServerException {
		this.options = options;
	}

	protected void upgrade() {
		// Mode 1 marks a database needing upgrade; the upgrade is serialized on the catalog
		// monitor so only one session performs it.
		if (checkMode(1)) {
			synchronized(control.getCatalogMonitor()) {
				DBIndirectClass ic = new DBIndirectClass(
					"COM.RalbeTo.DTSystem.ExecDDLu", 
					new Class[]{DTSystem.class}, null, 1);
				Object instance = ic.makeInstance(this, new Object[]{system}); 
				tracel(0,0,"upgrade instance="+instance);
				if (instance != null) {
					try {
						control.log(0L, 278, 0L, 
							"Upgrading database to current version");
						((Executable)instance).exec(system.stack, -1);
					} catch (DBException ex) {}
					// Success is judged by whether mode 1 was cleared, not by the exception, which
					// is swallowed; a still-set mode fails the catalog.
					boolean modeFlag = checkMode(1);
					control.log(0L, 278, 0L, 
						modeFlag ? "Upgrade failed" : "Upgrade succeeded");
					if (modeFlag) control.fail("Database Upgrade Failed");
				}
			}
		}
	}
}
