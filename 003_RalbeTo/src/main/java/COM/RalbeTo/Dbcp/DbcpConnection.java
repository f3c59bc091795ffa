package COM.RalbeTo.Dbcp;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * JDBC connection over a client session. On close, sess becomes null, and that null is the only
 * closed flag that chkClosed and isClosed test.
 */
public class DbcpConnection extends DbcConnect implements Connection {

	protected static final String CATALOG = "firstsql";
	public int timeZone;
	
	public DbcpConnection(ClientSession sess, int id, String[] options) {
		super(sess, id, options);
		Calendar cal = Calendar.getInstance();
		// Local zone offset in seconds with its sign flipped. For example, a zone one hour ahead
		// of UTC gives -3600.
		timeZone = -
			cal.getTimeZone().getOffset(
				cal.get(Calendar.ERA),
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE),
				cal.get(Calendar.DAY_OF_WEEK),
				cal.get(Calendar.MILLISECOND))/1000;
		// The first connection made registers itself with ServerIndirect. DbcpDriver.connect
		// returns that connection for an empty URL.
		if (ServerIndirect.getConnection() == null)
			ServerIndirect.setConnection(this);			
	}

	void chkClosed() throws SQLException {
		if (sess==null) 
			throw DbcpException.exception(28);
	}

	/**
	 * Clears all warnings reported for this <code>Connection</code> object.  
	 *
	 * @exception SQLException 
	 */
	public void clearWarnings() throws SQLException {
		// SQLWarnings not supported
		chkClosed();
	}

	/**
	 * Releases this <code>Connection</code> object's database and JDBC resources 
	 * immediately instead of waiting for them to be automatically released.
	 *
	 * <P><B>Note:</B> A <code>Connection</code> is automatically closed when it is 
	 * garbage collected.
	 * @exception SQLException 
	 */
	public synchronized void close() throws SQLException {
		// Closing twice does nothing. The close request (type 18, reply 19) is sent before sess is
		// cleared, and after that every chkClosed call fails.
		if (!isClosed()) {
			request(newMessage((short) 18, connectId), (short) 19);
			sess.remove();
			sess = null;
			// Pairs with the setConnection call in the constructor.
			ServerIndirect.resetConnection(this);
		}
	}

	/**
	 * Makes all changes made since the previous 
	 * commit/rollback permanent and releases any database locks 
	 * currently held by the <code>Connection</code>.
	 * 
	 * @exception SQLException 
	 * @see #setAutoCommit
	 */
	public synchronized void commit() throws SQLException {
		chkClosed();
		// Sends the commit request and waits for reply type 9. A nonzero id in the reply is turned
		// into the thrown exception.
		LinkMessage msg = request(newMessage((short) 8, 0), (short) 9);
		if (msg.id != 0) {
			throw DbcpException.exception(msg);
		}
	}

	/**
	 *  Creates a <code>Statement</code> object for sending
	 * SQL statements to the database.
	 * <P>
	 * Statements created by this method have their <code>ResultSets</code> 
	 * set to <code>TYPE_FORWARD_ONLY</code> and <code>CONCUR_READ_ONLY</code>. 
	 * Scrollable ResultSets and Updatable ResultSets are not supported.
	 *
	 * @return a new Statement object 
	 * @exception SQLException 
	 */
	public Statement createStatement() throws SQLException {
		chkClosed();
		return new DbcpStatement(this);
	}

	/**
	 * Creates a <code>Statement</code> object that will generate 
	 * <code>ResultSet</code> objects with the given type and concurrency.
	 * Only <code>TYPE_FORWARD_ONLY</code> with <code>CONCUR_READ_ONLY</code>
	 * is supported.
	 *
	 * @param resultSetType a result set type
	 * @param resultSetConcurrency a concurrency type
	 * @return a new Statement object
	 * @exception SQLException 
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
		throws SQLException {
		// Any other type or concurrency fails with code 6.
		if (resultSetType == ResultSet.TYPE_FORWARD_ONLY
			&& resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
			return new DbcpStatement(this);
		throw DbcpException.exception(6);
	}

	/**
	 * Runs close when the object is collected, so a connection left open still sends its close
	 * request. On a connection that is already closed it does nothing.
	 */
	public void finalize() throws SQLException {
		close();
	}

	/**
	 * Gets the current auto-commit state.
	 *
	 * @return always <code>false</code>
	 * @exception SQLException 
	 * @see #setAutoCommit
	 */
	public boolean getAutoCommit() throws SQLException {
		chkClosed();
		// Auto-commit is never on, so work stays pending until commit or rollback is called.
		return false;
	}

	/**
	 * Gets this <code>Connection</code> object's current catalog name.
	 *
	 * @return the current catalog name
	 * @exception SQLException 
	 */
	public String getCatalog() throws SQLException {
		chkClosed();
		return CATALOG;
	}
	/**
	 * Gets the metadata regarding this
	 * <code>Connection</code>'s database.
	 *
	 * @return a <code>DatabaseMetaData</code> object for this 
	 * <code>Connection</code> 
	 * @exception SQLException 
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		chkClosed();
		// A new metadata object is built on each call.
		return new DbcpDatabaseMetaData(this);
	}

	/**
	 * Gets this <code>Connection</code> object's current transaction isolation mode.
	 *
	 * @return always <code>TRANSACTION_SERIALIZABLE</code>
	 * @exception SQLException
	 * @see #setTransactionIsolation
	 */
	public int getTransactionIsolation() throws SQLException {
		chkClosed();
		return TRANSACTION_SERIALIZABLE;
	}

	/**
	 * Type maps are not supported.
	 *
	 * @exception SQLException always
	 */
	public Map getTypeMap() throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Gets the first warning reported by calls on this
	 * <code>Connection</code> object.
	 *
	 * @return always null 
	 * @exception SQLException
	 */
	public SQLWarning getWarnings() throws SQLException {
		chkClosed();
		return null;
	}

	/**
	 * Tests to see if the connection is closed.
	 *
	 * @return true if the connection is closed, false otherwise
	 * @exception SQLException 
	 */
	public boolean isClosed() throws SQLException {
		return sess==null;
	}

	/**
	 * Tests to see whether this connection is in read-only mode.
	 *
	 * @return always <code>false</code>
	 * @exception SQLException 
	 * @see #setReadOnly
	 */
	public boolean isReadOnly() throws SQLException{
		chkClosed();
		return false;
	}

	/**
	 * Returns the given SQL statement unchanged.
	 *
	 * @param sql an SQL statement
	 * @return the same statement
	 * @exception SQLException
	 */
	public String nativeSQL(String sql) throws SQLException {
		chkClosed();
		return sql;
	}

	/**
	 * Creates a <code>CallableStatement</code> object for calling
	 * database stored procedures.
     * <P>
     * Result sets created using the returned <code>CallableStatement</code>
	 * will be of type <code>TYPE_FORWARD_ONLY</code>
	 * and of concurrency <code>CONCUR_READ_ONLY</code>.
	 *
	 * @param sql an SQL statement that may contain one or more '?' parameter
	 * placeholders
	 * @return a new <code>CallableStatement</code> object
	 * @exception SQLException
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		chkClosed();
		return new DbcpCallableStatement(this,sql);
	}

	/**
	 * Creates a <code>CallableStatement</code> object that will generate 
	 * <code>ResultSet</code> objects with the given type and concurrency.
	 * Only <code>TYPE_FORWARD_ONLY</code> with <code>CONCUR_READ_ONLY</code>
	 * is supported.
	 *
	 * @param resultSetType a result set type
	 * @param resultSetConcurrency a concurrency type
	 * @return a new <code>CallableStatement</code> object
	 * @exception SQLException 
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException {
		if (resultSetType == ResultSet.TYPE_FORWARD_ONLY
			&& resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
			return new DbcpCallableStatement(this,sql);
		throw DbcpException.exception(6);
	}

	/**
	 * Creates a <code>PreparedStatement</code> object for sending
	 * parameterized SQL statements to the database.
     * <P>
     * Result sets created using the returned <code>PreparedStatement</code>
	 * will be of type <code>TYPE_FORWARD_ONLY</code>
	 * and of concurrency <code>CONCUR_READ_ONLY</code>.
	 *
	 * @param sql an SQL statement that may contain one or more '?' IN parameter placeholders
	 * @return a new PreparedStatement object
	 * @exception SQLException 
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		chkClosed();
		return new DbcpPreparedStatement(this,sql);
	}

	/**
	 * Creates a <code>PreparedStatement</code> object that will generate 
	 * <code>ResultSet</code> objects with the given type and concurrency.
	 * Only <code>TYPE_FORWARD_ONLY</code> with <code>CONCUR_READ_ONLY</code>
	 * is supported.
	 *
	 * @param resultSetType a result set type
	 * @param resultSetConcurrency a concurrency type
	 * @return a new PreparedStatement object
	 * @exception SQLException 
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
		throws SQLException {
		if (resultSetType == ResultSet.TYPE_FORWARD_ONLY
			&& resultSetConcurrency == ResultSet.CONCUR_READ_ONLY)
			return new DbcpPreparedStatement(this,sql);
		throw DbcpException.exception(6);
	}

	/**
	 * Undoes all changes made in the current transaction 
	 * and releases any database locks currently held
	 * by this <code>Connection</code> object.
	 * 
	 * @exception SQLException
	 */
	public synchronized void rollback() throws SQLException {
		chkClosed();
		// Uses the same request and reply pattern as commit, with message types 10 and 11.
		LinkMessage msg = request(newMessage((short) 10, 0), (short) 11);
		if (msg.id != 0) {
			throw DbcpException.exception(msg);
		}
	}

	/**
	 * Sets this connection's auto-commit mode.
	 * Auto-commit is not supported; only <code>false</code> is accepted.
     *
	 * @param autoCommit true enables auto-commit; false disables auto-commit.
	 * @exception SQLException if auto-commit is requested
	 */
	public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
		chkClosed();
		// Only false is accepted, which keeps the fixed answer from getAutoCommit correct.
		if (autoCommit)
			throw DbcpException.exception(6);
	}

	/**
	 * Sets a catalog name. Only the catalog <code>firstsql</code>
	 * (case-insensitive) is accepted.
	 *
	 * @param catalog the name of a catalog
	 * @exception SQLException if the catalog is undefined
	 */
	public void setCatalog(String catalog) throws SQLException {
		chkClosed();
		// The comparison ignores case, so FIRSTSQL is accepted. Nothing is stored, because
		// getCatalog always returns the constant.
		if (!catalog.equalsIgnoreCase(CATALOG))
			throw DbcpException.exception(4, "Undefined Catalog");
	}

	/**
	 * Read-only mode is not supported; only <code>false</code> is accepted.
	 *
	 * @param readOnly true enables read-only mode; false disables
	 * read-only mode.
	 * @exception SQLException if read-only mode is requested
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		chkClosed();
		if (readOnly)
			throw DbcpException.exception(6);
	}

	/**
	 * Attempts to change the transaction isolation level to the one given.
	 * Only <code>TRANSACTION_SERIALIZABLE</code> is supported.
	 *
	 * @param level one of the TRANSACTION_* isolation values
	 * @see DatabaseMetaData#supportsTransactionIsolationLevel
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		chkClosed();
		// Serializable is the only level, matching getTransactionIsolation.
		if (level != TRANSACTION_SERIALIZABLE)
			throw DbcpException.exception(6);
	}

	/**
	 * Type maps are not supported.
	 *
	 * @param map the <code>java.util.Map</code> object to install
	 * @exception SQLException always
	 */
	public void setTypeMap(Map map) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Ends the connection as close does; a closed connection is left as it is.
	 *
	 * @param executor not used, the close request is sent at once
	 * @exception SQLException
	 */
	public void abort(Executor executor) throws SQLException {
		close();
	}

	/**
	 * setClientInfo may throw only SQLClientInfoException, so error 28 (closed) or 6 (no client
	 * info properties) is passed on in that form, with every given name marked as not set.
	 */
	SQLClientInfoException clientInfoException(Collection names) {
		Map failed = new HashMap();
		for (Iterator i = names.iterator(); i.hasNext();)
			failed.put(i.next(), ClientInfoStatus.REASON_UNKNOWN_PROPERTY);
		SQLException e = DbcpException.exception(sess == null ? 28 : 6);
		return new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), failed);
	}

	/**
	 * Arrays are not supported.
	 *
	 * @exception SQLException always
	 */
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * LOB values are not supported.
	 *
	 * @exception SQLException always
	 */
	public Blob createBlob() throws SQLException {
		throw DbcpException.exception(6);
	}

	public Clob createClob() throws SQLException {
		throw DbcpException.exception(6);
	}

	public NClob createNClob() throws SQLException {
		throw DbcpException.exception(6);
	}

	public SQLXML createSQLXML() throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Creates a <code>Statement</code> object with the given type, concurrency and holdability.
	 * Only <code>CLOSE_CURSORS_AT_COMMIT</code> is supported, with the type and concurrency that
	 * createStatement(int, int) accepts.
	 *
	 * @exception SQLException 
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency,
		int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
			return createStatement(resultSetType, resultSetConcurrency);
		throw DbcpException.exception(6);
	}

	/**
	 * Structured types are not supported.
	 *
	 * @exception SQLException always
	 */
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * No client info properties are kept.
	 *
	 * @return an empty list
	 * @exception SQLException 
	 */
	public Properties getClientInfo() throws SQLException {
		chkClosed();
		return new Properties();
	}

	/**
	 * No client info properties are kept.
	 *
	 * @return always null
	 * @exception SQLException 
	 */
	public String getClientInfo(String name) throws SQLException {
		chkClosed();
		return null;
	}

	/**
	 * Result sets are closed at commit.
	 *
	 * @return always <code>ResultSet.CLOSE_CURSORS_AT_COMMIT</code>
	 * @exception SQLException 
	 */
	public int getHoldability() throws SQLException {
		chkClosed();
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * The session has no network timeout.
	 *
	 * @return always 0
	 * @exception SQLException 
	 */
	public int getNetworkTimeout() throws SQLException {
		chkClosed();
		return 0;
	}

	/**
	 * Gets the schema this connection was opened on: the database given at login.
	 *
	 * @return the database name, or null when the login named none
	 * @exception SQLException 
	 */
	public String getSchema() throws SQLException {
		chkClosed();
		return database != null && database.length() > 0 ? database : null;
	}

	/**
	 * The connection is valid while it is open.
	 *
	 * @param timeout not used
	 * @return true if the connection is open
	 * @exception SQLException 
	 */
	public boolean isValid(int timeout) throws SQLException {
		return !isClosed();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/**
	 * Creates a <code>CallableStatement</code> object with the given type, concurrency and
	 * holdability. Only <code>CLOSE_CURSORS_AT_COMMIT</code> is supported.
	 *
	 * @exception SQLException 
	 */
	public CallableStatement prepareCall(String sql, int resultSetType,
		int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
			return prepareCall(sql, resultSetType, resultSetConcurrency);
		throw DbcpException.exception(6);
	}

	/**
	 * Generated keys are not supported; only <code>Statement.NO_GENERATED_KEYS</code> is
	 * accepted.
	 *
	 * @exception SQLException 
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
		throws SQLException {
		if (autoGeneratedKeys == Statement.NO_GENERATED_KEYS)
			return prepareStatement(sql);
		throw DbcpException.exception(6);
	}

	/**
	 * Creates a <code>PreparedStatement</code> object with the given type, concurrency and
	 * holdability. Only <code>CLOSE_CURSORS_AT_COMMIT</code> is supported.
	 *
	 * @exception SQLException 
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType,
		int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (resultSetHoldability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
			return prepareStatement(sql, resultSetType, resultSetConcurrency);
		throw DbcpException.exception(6);
	}

	/**
	 * Generated keys are not supported.
	 *
	 * @exception SQLException always
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
		throws SQLException {
		throw DbcpException.exception(6);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
		throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Savepoints are not supported.
	 *
	 * @exception SQLException always
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Client info properties are not supported.
	 *
	 * @exception SQLClientInfoException always
	 */
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		throw clientInfoException(properties.keySet());
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		throw clientInfoException(Collections.singleton(name));
	}

	/**
	 * Only <code>ResultSet.CLOSE_CURSORS_AT_COMMIT</code> is accepted.
	 *
	 * @param holdability a holdability value
	 * @exception SQLException if another holdability is requested
	 */
	public void setHoldability(int holdability) throws SQLException {
		chkClosed();
		if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT)
			throw DbcpException.exception(6);
	}

	/**
	 * Only 0, no timeout, is accepted.
	 *
	 * @exception SQLException if a timeout is requested
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		chkClosed();
		if (milliseconds != 0)
			throw DbcpException.exception(6);
	}

	/**
	 * Savepoints are not supported.
	 *
	 * @exception SQLException always
	 */
	public Savepoint setSavepoint() throws SQLException {
		throw DbcpException.exception(6);
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * The schema is fixed at login; only that schema (case-insensitive) is accepted, as
	 * setCatalog accepts only its catalog.
	 *
	 * @param schema the name of a schema
	 * @exception SQLException if another schema is requested
	 */
	public void setSchema(String schema) throws SQLException {
		String current = getSchema();
		if (current == null || !current.equalsIgnoreCase(schema))
			throw DbcpException.exception(6);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw DbcpException.exception(6);
	}
}
