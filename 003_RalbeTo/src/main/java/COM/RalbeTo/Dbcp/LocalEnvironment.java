/*
 * Sets up an in-process database for the JDBC driver. connect(DbcLogin) opens optional trace and
 * log writers, then locks a database directory found through the connect options, system
 * properties, an install root or the user home. If the lock reports that recovery is needed, it
 * replays the log file, then deletes that file and opens a LocalSession whose server handshake and
 * login yield a DbcpConnection. The same object is the DBCtl that the session and recovery code
 * call back into for flags, logging and log locks. Failures call dereference, directly or through
 * LocalSession.remove, to unlock the database and close both writers.
 */
package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.CatalogHeader;
import COM.RalbeTo.DBSystem.DBCtl;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBLock;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTransaction;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

// Implementation of DBSession.control for Local Environment
// ----------------------------------------------------------------------------
public class LocalEnvironment extends CatalogHeader implements DriverEnvironment, DBCtl {

    /**
     * Written as the first line of both firstsql.out and firstsql.log.
     */
    public static String SIGN_ON = "FirstSQL/J Professional Lite Copyright 2003, FirstSQL, Inc.";

    /**
     * Option names are read from the connect option string info[5]; database.path is also checked
     * as a system property.
     */
    public static final String OPTION_RECOVER = "recover";
    public static final String OPTION_DB_PATH = "database.path";

    public static final String LOCAL_NAME = "firstsql";
    public static final String LOCAL_CONTROL = "local";
    /**
     * Tags every entry this environment writes to the server log.
     */
    public static final String LOCAL_ID = "<local>";
    public static final String LOCAL_ID_STRING = LOCAL_ID + ":0:0";
    /**
     * Created in the directory from getPath(3); deleted once locking and any recovery succeed, and
     * attached to transactions by setLogLock.
     */
    public static final String LOG_FILE = "log00001.log";

    /**
     * Stays null when firstsql.log cannot be created, which turns fail, log and response into
     * no-ops.
     */
    public ServerLog log = null;

    protected PrintWriter logOut = null;
    protected PrintWriter debugOut = null;
    protected LocalSession session = null;
    protected File logFile = null;

    /**
     * 0 unless the mode option gives flash (1), transient (2) or jit (9); reported by getFlag(5).
     */
    protected int cacheMode = 0;
    /**
     * Taken from the trace option; above 0 it opens firstsql.out. Reported by getFlag(1).
     */
    protected int traceLevel = 0;

    // Low level system debug trace
    public int checkBreak() {
        return 0;
    }

    // Open the local session and database connection
    protected Connection connect(DBCtl ctl, String[] info)
            throws SQLException {
        // Check for a valid user name.
        if (info[2].length() == 0) {
            dereference();
            throw DbcpException.exception(2,
                    "Connect failure -- user= not specified");
        }
        // Set cache mode option
        String option = ConnectSession.getOption(info[5], "mode");
        if (option != null) {
            if (option.equalsIgnoreCase("flash")) {
                cacheMode = 1;
            } else if (option.equalsIgnoreCase("transient")) {
                cacheMode = 2;
            } else if (option.equalsIgnoreCase("jit")) {
                cacheMode = 9;
            }
        }
        if (!checkCache(cacheMode)) {
            dereference();
            throw DbcpException.exception(2,
                    "Connect failure -- cache mode= not supported");
        }
        session = new LocalSession(ctl);
        int connId = 0;
        SQLException e = null;
        // Open server session.
        LinkMessage msg, msg0 = session.newMessage((short) 2, 1);
        msg0.putString(info[1]);
        if ((msg = session.request(msg0)) == null
                || msg.op != 3
                || msg.id <= 0
                || msg.flag != 1) {
            // Connection failure.
            e = DbcpException.exception(1);
        } else {
            session.setSessId(msg.id);
            // Open a database connection.
            try {
                connId = session.connect(info);
            } catch (SQLException e1) {
                // Login failure.
                e = e1;
            }
        }
        // session.remove ends with ctl.dereference, so the database is unlocked and the logs are
        // closed before the exception leaves.
        if (e != null) {
            // Open failure.
            session.remove();
            throw e;
        }
        return new DbcpConnection(session, connId, info);
    }

    // Get JDBC Driver Connection
    public Connection connect(DbcLogin dbcLogin)
            throws SQLException {
        // Make copy of login info
        String[] info = dbcLogin.makeLog();
        // Set debug and trace option
        try {
            // A missing trace option defaults to "", which fails parseInt and leaves tracing off.
            // If creating firstsql.out fails, traceLevel can stay above 0 while debugOut is null.
            traceLevel = Integer.parseInt(ConnectSession.getOption(
                    info[5], "trace", ""));
            if (traceLevel > 0) {
                debugOut = new PrintWriter(new FileWriter("firstsql.out"), true);
                debugOut.println(SIGN_ON);
            }
        } catch (IOException | NumberFormatException e0) {
            ;
        }
        // Create LOG file
        try {
            // A failure here only disables logging; the connect carries on.
            logOut = new PrintWriter(new FileWriter("firstsql.log"), true);
            logOut.println(SIGN_ON);
            log = new ServerLog(logOut);
        } catch (IOException e) {
            logOut = null;
            log = null;
        }
        // Lock Database
        try {
            // True only when the lock result was negative and recover=yes was given; after this
            // block the old log file is deleted before the session opens.
            boolean lock = lock(info);
            // Create Log file
            logFile = new File(getPath(3), LOG_FILE);
            // Recover from logFile if recovery is required
            if (lock) {
                recover(logFile);
            }
        } catch (SQLException e) {
            // A database that needs recovery stays locked, which marks it for recovery; control is
            // cleared so that dereference only closes the log writers.
            control = null;
            dereference();
            throw e;
        }
        // Delete logFile
        logFile.delete();
        // Get Connection
        return connect(this, info);
    }

    // Unlock database and close logs
    public void dereference() {
        // Unlock Database
        unlock();
        // Close Logs
        if (logOut != null) {
            // Marks the end of the run in each file before it is closed.
            logOut.println("Database Exit.");
            logOut.close();
            // Nulling the writers lets dereference run more than once, from the error paths and
            // from LocalSession.remove, without writing to a closed writer.
            logOut = null;
        }
        if (debugOut != null) {
            debugOut.println("Database Exit.");
            debugOut.close();
            debugOut = null;
        }
    }

    // Connection failure msg
    public void fail(Object msg) {
        // Differs from log() only in passing code 8 instead of 4.
        if (log != null) {
            log.log(LOCAL_ID, 0L, 0L, 0L, 8,
                    0, 0L, msg.toString());
        }
    }

    public Object getClientSession() {
        // server is null when the SqlServer instance could not be created.
        return (session != null) ? session.server : null;
    }

    // Current debugOut PrintWriter
    public PrintWriter getDebugOut(long tid) {
        return debugOut;
    }

    // LOCAL DBM Flag
    public int getFlag(int type) {
        int flag;
        switch (type) {
            case 1:
                flag = traceLevel;
                break;
            case 2:
                flag = 4;
                break;
            case 4:
                // The mask keeps bits 3 through 8, e.g. mode 25 & 0x1f8 = 24 gives 3; a masked
                // value of 0 or any unlisted value falls to 14.
                switch (getCatalogMode() & 0x1f8) {
                    case 8:
                        flag = 1;
                        break;
                    case 16:
                        flag = 2;
                        break;
                    case 24:
                        flag = 3;
                        break;
                    case 32:
                        flag = 4;
                        break;
                    case 40:
                        flag = 5;
                        break;
                    case 48:
                        flag = 14;
                        break;
                    case 56:
                    case 64:
                    case 72:
                        flag = 4;
                        break;
                    case 80:
                    case 88:
                        flag = 5;
                        break;
                    case 96:
                    case 104:
                    case 112:
                        flag = 14;
                        break;
                    default:
                        flag = 14;
                        break;
                }
                break;
            case 5:
                flag = cacheMode;
                break;
            default:
                flag = 0;
        }
        return flag;
    }

    // Log key
    public String getIdString() {
        return LOCAL_ID_STRING;
    }

    // Check for system shutdown
    public boolean isShutdown() {
        // Always reports shutdown.
        return true;
    }

    // Lock Database
    protected int lock(String path) {
        // The inherited lock returns 0 on failure and a negative value when recovery is needed.
        return lock(new File(path), LOCAL_NAME, LOCAL_CONTROL);
    }

    // Lock Database
    protected boolean lock(String[] info) throws SQLException {
        // Search order: database.path option, database.path property, then install.root/db, then
        // user.home/firstsql/db. A given path that fails to lock does not fall back to the other
        // locations.
        int ret = 0;
        String prop;
        String option = info[5];
        prop = ConnectSession.getOption(option, OPTION_DB_PATH);
        if (prop != null) {
            ret = lock(prop);
        } else {
            Properties prop0 = System.getProperties();
            prop = prop0.getProperty(OPTION_DB_PATH);
            if (prop != null) {
                ret = lock(prop);
            } else if ((ret
                    = lockSub(prop0.getProperty("install.root"))) == 0) {
                ret = lockSubFirstSQL(prop0.getProperty("user.home"));
            }
        }
        // 0 means no database was locked; a negative result is refused with error 13 unless
        // recover=yes is set.
        if (ret == 0) {
            throw DbcpException.exception(1);
        } else if (ret < 0) {
            if (!ConnectSession.getOption(option, OPTION_RECOVER, "").
                    equalsIgnoreCase("yes")) {
                throw DbcpException.exception(13);
            }
        }
        return ret < 0;
    }

    // Ret: 0 = failure, < 0 = recover
    protected int lockSub(File dir) {
        int ret = 0;
        try {
            // Both the directory and its db subdirectory must exist; a SecurityException from
            // these checks yields 0, so the search goes on.
            if (dir.isDirectory()) {
                File dir2 = new File(dir, "db");
                if (dir2.isDirectory()) {
                    ret = lock(dir2, LOCAL_NAME, LOCAL_CONTROL);
                }
            }
        } catch (SecurityException e) {
            ;
        }
        return ret;
    }

    protected int lockSub(String dir) {
        // A missing system property gives 0, the failure result.
        return (dir != null) ? lockSub(new File(dir)) : 0;
    }

    protected int lockSubFirstSQL(String dir) {
        // lockSub adds db, so the locked directory is user.home/firstsql/db.
        return (dir != null) ? lockSub(new File(dir, LOCAL_NAME)) : 0;
    }

    // Log connection status
    public void log(long mSec, int id, long data, Object msg) {
        if (log != null) {
            log.log(LOCAL_ID, 0L, 0L, mSec, 4,
                    id, data, msg);
        }
    }

    // Run recovery from the given log file
    protected void recover(File logFile)
            throws SQLException {
        // An internal DBSession with this environment as control replays the log. Any failure,
        // including in remove, becomes a single Recovery Failure exception, and the original
        // exception is discarded.
        DBSession dbs = new DBSession();
        boolean flag = true;

        try {
            // create an internal DBSession.
            dbs.control = this;

            DBSystem.init(this);
            // The session and its first connection share the same debug writer.
            dbs.debugOut = dbs.connect(0).debug = debugOut;
            dbs.startTransactions(logFile);
            dbs.transaction.recover();
        } catch (ClassNotFoundException | DBException e) {
            flag = false;
        }
        // close session
        try {
            // Runs even after a failed recovery, so the internal session is always removed.
            dbs.remove();
        } catch (DBException e) {
            flag = false;
        }
        // check recovery errors
        if (!flag) {
            throw DbcpException.exception(1, "Recovery Failure");
        }
    }

    // Log lock response
    public int response(long mSec, int id, long data, Object msg) {
        // -1 stands in for the response when no log writer exists.
        return (log != null)
                ? log.response(LOCAL_ID, 0L, 0L, mSec, 4,
                id, data, msg)
                : -1;
    }

    // User Interface
	public void setProcessName(String s){
	}

    public int setBreak(Throwable ex) {
        return 0;
    }

    // Set DBT log micro-lock
    public Object setLogLock(DBTransaction dbt, long tid) {
        // logFile is set in connect before recovery runs, so recovery transactions also get the
        // log attached; the session lock is taken either way.
        if (logFile != null) {
            dbt.attachLog(logFile, 10496, 0, false);
        }
        return DBLock.lockSession(this, tid, 131072, 65536);
    }
}
// ----------------------------------------------------------------------------
