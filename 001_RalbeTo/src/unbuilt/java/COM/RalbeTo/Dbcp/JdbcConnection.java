package COM.RalbeTo.Dbcp;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.Map;
import java.util.Properties;

/**
 * JDBC face of DbcpConnection: each public method delegates to the matching ...Ex method and
 * rethrows any DbcpException as a JdbcException, so callers see only SQLException.
 */
public class JdbcConnection extends DbcpConnection
                                    implements java.sql.Connection
{
    
    public JdbcConnection(ClientSession cls, int currentCatalog, String[] server, String url)
    {
        super(cls, currentCatalog, server, url);
    }
    
    
    /**
     * Clear all warnings reported for connection.
     * @exception SQLException If the connection is not opened.
     */
    public void clearWarnings() throws SQLException
    {
        try {
            clearWarningsEx();
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }

    /**
     * Close the connection.
     * @exception SQLException If error.
     */
    public synchronized void close() throws SQLException
    {
        try {
            closeEx();
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }


    /**
     * Commit a transaction for this connection.
     * @exception SQLException If error.
     */
    public synchronized void commit() throws SQLException
    {
        try {
            commitEx();
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }
    
    
    /**
     * Convert java object to DATE values.
     */
    protected int[] convertDate(Object obj, Object extra)
    {
        java.sql.Date                 d = (java.sql.Date)obj;
        
        // Packs a date as two ints: months since year 0 and the day of month as seconds into the
        // month. For 2024-03-15 this is {2024*12 + 2, 14*86400} = {24290, 1209600}.
        return new int[] { (d.getYear() + 1900)*12 + d.getMonth(), (d.getDate() - 1)*86400};
    }


    /**
     * Convert DATE values to java object.
     */
    protected java.util.Date convertDate(int[] values, int index, Object extra)
    {
        // Reverses convertDate(Object, Object): month count / 12 gives the year and % 12 the
        // zero-based month, and seconds / 86400 + 1 gives the one-based day, so any time-of-day
        // seconds are dropped.
        return new java.sql.Date(values[0]/12 - 1900, values[0]%12, values[1]/86400 + 1);
    }


    /**
     * Convert java object to TIME values.
     */
    protected int[] convertTime(Object obj, Object extra)
    {
        java.sql.Time                 t = (java.sql.Time)obj;
        
        // Seconds since midnight shifted by timeZone, with a zero second slot. For 10:30:15 with
        // timeZone 0 this is 37815; the result is not wrapped, so it may be negative or reach
        // 86400 or more.
        return new int[] {(t.getHours()*60 + t.getMinutes())*60 + t.getSeconds() + timeZone, 0};
    }


    /**
     * Convert TIME values to java object.
     */
    protected java.util.Date convertTime(int[] values, int index, Object extra)
    {
        // Only values[0] is read; /3600 % 24 wraps the hour into 0..23. For 37815 this gives
        // 10:30:15. A negative value yields negative fields, which java.sql.Time does not reject.
        return new java.sql.Time(values[0]/3600%24, values[0]/60%60, values[0]%60);
    }


    /**
     * Convert java object to TIMESTAMP values.
     */
    protected int[] convertTimestamp(Object obj, Object extra)
    {
        java.sql.Timestamp            t = (java.sql.Timestamp)obj;
        
        // Same month count as DATE, then seconds into the month including time of day and
        // timeZone, then nanoseconds unchanged.
        return new int[]
        {
            (t.getYear() + 1900)*12 + t.getMonth(),
            (((t.getDate() - 1)*24 + t.getHours())*60 + t.getMinutes())*60 + t.getSeconds() + timeZone,
            t.getNanos()
        };
    }


    /**
     * Convert TIMESTAMP values to java object.
     */
    protected java.util.Date convertTimestamp(int[] values, int index, Object extra)
    {
        // Day, hour, minute and second all come from values[1], so the seconds-into-month value
        // must be one that convertTimestamp(Object, Object) could produce. For day 15 at 10:30:15
        // it is 14*86400 + 37815 = 1247415.
        return new java.sql.Timestamp(values[0]/12 - 1900, values[0]%12, values[1]/86400 + 1,
                                            values[1]/3600%24, values[1]/60%60, values[1]%60, values[2]);
    }
    
    
    /**
     * Create a Statement for this Connection.
     * @see java.sql.Connection#createStatement()
     * @exception SQLException If error occurs.
     */
    public java.sql.Statement createStatement() throws SQLException
    {
    	try {
    	    chkClosed();
        
            return new JdbcStatement(this);
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }


    /**
     * Create a Statement object.
     * @param resultSetType, resultSetConcurrency
     * @see java.sql.Connection#createStatement(int, int)
     * @exception SQLException If error.
     */
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        try {
            chkClosed();
            // Only forward-only, read-only result sets are supported; any other pairing fails with
            // DbcpException code 6 rather than falling back to a default.
            if ((resultSetType != ResultSet.TYPE_FORWARD_ONLY) ||
                        (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY))
                throw DbcpException.exception(6);

            return new JdbcStatement(this);
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }


    /**
     * Return current auto-commit status.
     * @exception SQLException If the connection is not opened.
     */
    public boolean getAutoCommit() throws SQLException
    {
        try {
            return getAutoCommitEx();
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }
    
    
    /**
     * Get the catalog name for the current connection.
     * @exception SQLException If the connection is not opened.
     */
    public String getCatalog() throws SQLException
    {
    	try {
            return getCatalogEx();
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }


    /**
     * Create a connection with the supplied url.
     * @param url The connection url
     * @exception SQLException If error occurs.
     */
    public static Connection getConnection(String url) throws SQLException
    {
        return (getConnection(url, null));
    }
    
    
    /**
     * Create a connection with the given connection properties.
     * @param url The connection url
     * @param prop The connection properties
     * @exception SQLException If error occurs.
     */
    public static Connection getConnection(String url, Properties prop) throws SQLException
    {
        // A new LocalEnvironment is built on every call; prop may be null, as the one-argument
        // overload passes.
        return new LocalEnvironment().connect(DbcLoginUrl.parseUrl(url, prop));
    }


    /**
     * Get the database meta data for the current connection.
     * @exception SQLException If error.
     */
    public DatabaseMetaData getMetaData() throws SQLException
    {
        try {
            chkClosed();
            
            return new DbcpDatabaseMetaData(this);
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }


    /**
     * Return the transaction isolation level for current connection.
     * @exception SQLException If the connection is not opened.
     */
    public int getTransactionIsolation() throws SQLException
    {
        try {
            return getTransactionIsolationEx();
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }


    /**
     * Return the map as mapping between a SQL type name and java class.
     * @exception SQLException If the connection is not open.
     */
    public Map getTypeMap() throws SQLException
    {
        try {
            return getTypeMapEx();
        } catch (DbcpException ex) {
            throw new JdbcException(ex);
        }
    }


    /**
     * Get the warnings reported for the connection.
     */
    public SQLWarning getWarnings() throws SQLException
    {
        try {
         	DbcpWarning w = getWarningsEx();
        
        	// Returns null when there are no warnings, as JDBC expects; otherwise the DbcpWarning
        	// is wrapped.
        	return w != null ? new JdbcWarning(w): null;
 	    } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }


    /**
     * Tells if the connection is closed.
     * @return false If connection is open, true if connection is closed.
     */
    public boolean isClosed() throws SQLException
    {
        try {
            return isClosedEx();
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }
    
    
    /**
     * Tells if the connection is read-only transaction mode.
     * @return true if transaction mode is read-only, false otherwise.
     */
    public boolean isReadOnly() throws SQLException
    {
        try {
            return isReadOnlyEx();
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }
    
    
    /**
     * Return an embedded connection object wrapping this connection.
     */
    public Object makeEmbeddedConnection()
    {
        return new ServerEmbeddedConnection(this);
    }
    
    
    /**
     * Create a ResultSet object for current ResultSet.
     * @param statement The current statement object.
     * @param rmsg       The current result link message.
     */
    protected DbcpResultSet makeResultSet(DbcpStatement statement, LinkMessage rmsg)
    {
        return new JdbcResultSet(statement, rmsg);
    }
    
    
    /**
     * Prepare a Statement object.
     */
    protected DbcpStatement makeStatement()
    {
        return new JdbcStatement(this);
    }


    /**
     * Get the native form of a SQL statement.
     * @param sql   A SQL statement which may contain JDBC escape sequences.
     * @return The native SQL statement corresponding to the given JDBC SQL statement.
     * @exception SQLException If error.
     */
    public String nativeSQL(String sql) throws SQLException
    {
        try {
            return nativeSQLEx(sql);
        } catch (DbcpException ex) {
            throw new JdbcException(ex);
        }
    }



    /**
     * Create a CallableStatement object.
     * @param sql The statement string.
     * @exception SQLException If error.
     */
    public CallableStatement prepareCall(String sql) throws SQLException
    {
    	try {
    	    chkClosed();
        
        	return new JdbcCallableStatement(this, sql);
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }


    /**
     * Create a CallableStatement object.
     * @param sql The statement string.
     * @param resultSetType, resultSetConcurrency
     * @exception SQLException If error.
     */
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        // Delegates to prepareCall(sql), which checks whether the connection is closed. An
        // unsupported type/concurrency pair fails first, even on a closed connection.
        if ((resultSetType == ResultSet.TYPE_FORWARD_ONLY) &&
                    (resultSetConcurrency == ResultSet.CONCUR_READ_ONLY))
            return prepareCall(sql);

        throw new JdbcException(DbcpException.exception(6));
    }


    /**
     * Create a PreparedStatement object.
     * @param sql The statement string.
     * @exception SQLException If error.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        try {
            chkClosed();
            
        	return new JdbcPreparedStatement(this, sql);
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }
    

    /**
     * Create a PreparedStatement object.
     * @param sql The statement string.
     * @param resultSetType, resultSetConcurrency
     * @exception SQLException If error.
     */
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        // Same rule and order as prepareCall(sql, int, int): unsupported type or concurrency fails
        // with code 6 before the closed check.
        if ((resultSetType == ResultSet.TYPE_FORWARD_ONLY) &&
                    (resultSetConcurrency == ResultSet.CONCUR_READ_ONLY))
            return prepareStatement(sql);

        throw new JdbcException(DbcpException.exception(6));
    }
        

    /**
     * Rollback existing transactions for this connection. 
     * @exception SQLException If error.
     */
    public synchronized void rollback() throws SQLException
    {
        try {
            rollbackEx();
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }


    /**
     * Set autocommit mode to either true or false for this connection.
     * @exception SQLException - If error.
     */
    public synchronized void setAutoCommit(boolean autoCommit) throws SQLException
    {
        try {
            setAutoCommitEx(autoCommit);
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }
    
    
    /**
     * Set the catalog name for the connection.
     * @param catalog The catalog name.
     * @exception SQLException If error.
     */
    public void setCatalog(String catalog) throws SQLException
    {
    	try {
            setCatalogEx(catalog);
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }
    

    /**
     * Set transaction mode as Read-Only for the connection.
     */
    public void setReadOnly(boolean ro) throws SQLException
    {
        try {
            setReadOnlyEx(ro);
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }


    /**
     * Set the transaction isolation level.
     * @param level The new transaction isolation level.
     * @exception SQLException If error.
     */
    public void setTransactionIsolation(int level) throws SQLException
    {
        try {
            setTransactionIsolationEx(level);
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }
    

    /**
     * Set the type map associated with this connection.
     * @exception SQLException If error.
     */
    public void setTypeMap(Map map) throws SQLException
     {
        try {
            setTypeMapEx(map);
        } catch(DbcpException ex) {
            throw new JdbcException(ex);
        }
    }

}
