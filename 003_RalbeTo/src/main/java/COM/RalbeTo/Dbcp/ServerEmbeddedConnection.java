/*
 * Wraps an existing JDBC Connection so that closing the wrapper leaves the real session open.
 * close and abort do nothing, while every other Connection method forwards its arguments to the
 * wrapped connection and returns its result unchanged. A null wrapped connection is not rejected
 * at construction; instead each forwarding method then throws DbcpException.exception(28), except
 * the two setClientInfo methods, which can only throw SQLClientInfoException. Objects created
 * here, such as statements and savepoints, come from the wrapped connection.
 */
package COM.RalbeTo.Dbcp;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The only state is the wrapped connection; no closed flag is kept, so calls made after close
 * still reach the wrapped connection.
 */
public class ServerEmbeddedConnection implements Connection {
	// fields
	// ================================================================
	Connection connect;

	// constructors
	// ================================================================

	public ServerEmbeddedConnection(Connection conn) {
		// Stores the connection as given; passing null yields a wrapper on which every forwarding
		// call fails.
		connect = conn;
	}

	// implementation
	// ================================================================

	public void clearWarnings() throws SQLException {
		// Warnings live on the wrapped connection, so clearing them here clears them for every
		// other user of it too.
		if (connect != null)
			connect.clearWarnings();
		else
			throw DbcpException.exception(28);
	}

	// the underlying connection stays open
	public synchronized void close() throws SQLException {
	}

	/**
	 * Commits the wrapped connection's transaction; several wrappers around one connection all act
	 * on that same transaction.
	 */
	public void commit() throws SQLException {
		if (connect != null)
			connect.commit();
		else
			throw DbcpException.exception(28);
	}

	/**
	 * The statement comes from the wrapped connection, so closing this wrapper does not close it.
	 */
	public Statement createStatement() throws SQLException {
		if (connect != null)
			return connect.createStatement();
		else
			throw DbcpException.exception(28);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		if (connect != null)
			return connect.createStatement(resultSetType, resultSetConcurrency);
		else
			throw DbcpException.exception(28);
	}

	public boolean getAutoCommit() throws SQLException {
		if (connect != null)
			return connect.getAutoCommit();
		else
			throw DbcpException.exception(28);
	}

	public String getCatalog() throws SQLException {
		if (connect != null)
			return connect.getCatalog();
		else
			throw DbcpException.exception(28);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		if (connect != null)
			return connect.getMetaData();
		else
			throw DbcpException.exception(28);
	}

	public int getTransactionIsolation() throws SQLException {
		if (connect != null)
			return connect.getTransactionIsolation();
		else
			throw DbcpException.exception(28);
	}

	/**
	 * Raw Map as in the older Connection signature; the map is whatever the wrapped connection
	 * returns.
	 */
	public Map getTypeMap() throws SQLException {
		if (connect != null)
			return connect.getTypeMap();
		else
			throw DbcpException.exception(28);
	}

	public SQLWarning getWarnings() throws SQLException {
		if (connect != null)
			return connect.getWarnings();
		else
			throw DbcpException.exception(28);
	}

	/**
	 * Answers for the wrapped connection only: after close on this wrapper it still reports false
	 * while the wrapped connection is open, and a null wrapped connection throws rather than
	 * returning true.
	 */
	public boolean isClosed() throws SQLException {
		if (connect != null)
			return connect.isClosed();
		else
			throw DbcpException.exception(28);
	}

	public boolean isReadOnly() throws SQLException {
		if (connect != null)
			return connect.isReadOnly();
		else
			throw DbcpException.exception(28);
	}

	public String nativeSQL(String sql) throws SQLException {
		if (connect != null)
			return connect.nativeSQL(sql);
		else
			throw DbcpException.exception(28);
	}

	/**
	 * Call text goes to the wrapped connection unchanged; no escape processing is done here.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		if (connect != null)
			return connect.prepareCall(sql);
		else
			throw DbcpException.exception(28);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		if (connect != null)
			return connect.prepareCall(sql, resultSetType, resultSetConcurrency);
		else
			throw DbcpException.exception(28);
	}

	/**
	 * SQL is not inspected or rewritten here; any parse error comes from the wrapped connection.
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (connect != null)
			return connect.prepareStatement(sql);
		else
			throw DbcpException.exception(28);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		if (connect != null)
			return connect.prepareStatement(sql, resultSetType,
					resultSetConcurrency);
		else
			throw DbcpException.exception(28);
	}

	/**
	 * Rolls back the wrapped connection's transaction, including work done through other wrappers
	 * of it.
	 */
	public void rollback() throws SQLException {
		if (connect != null)
			connect.rollback();
		else
			throw DbcpException.exception(28);
	}

	/**
	 * The only synchronized forwarding method; it locks this wrapper, not the wrapped connection,
	 * so it orders calls only among users of this wrapper.
	 */
	public synchronized void setAutoCommit(boolean autoCommit)
			throws SQLException {
		if (connect != null)
			connect.setAutoCommit(autoCommit);
		else
			throw DbcpException.exception(28);
	}

	public void setCatalog(String catalog) throws SQLException {
		if (connect != null)
			connect.setCatalog(catalog);
		else
			throw DbcpException.exception(28);
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		if (connect != null)
			connect.setReadOnly(readOnly);
		else
			throw DbcpException.exception(28);
	}

	public void setTransactionIsolation(int level) throws SQLException {
		if (connect != null)
			connect.setTransactionIsolation(level);
		else
			throw DbcpException.exception(28);
	}

	public void setTypeMap(Map map) throws SQLException {
		if (connect != null)
			connect.setTypeMap(map);
		else
			throw DbcpException.exception(28);
	}

	/**
	 * Holdability is passed through; whether a value is supported is decided by the wrapped
	 * connection.
	 */
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		if (connect != null)
			return connect.createStatement(resultSetType,
					resultSetConcurrency, resultSetHoldability);
		else
			throw DbcpException.exception(28);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		if (connect != null)
			return connect.prepareStatement(sql, resultSetType,
					resultSetConcurrency, resultSetHoldability);
		else
			throw DbcpException.exception(28);
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		if (connect != null)
			return connect.prepareCall(sql, resultSetType,
					resultSetConcurrency, resultSetHoldability);
		else
			throw DbcpException.exception(28);
	}

	public PreparedStatement prepareStatement(String sql,
			int autoGeneratedKeys) throws SQLException {
		if (connect != null)
			return connect.prepareStatement(sql, autoGeneratedKeys);
		else
			throw DbcpException.exception(28);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		if (connect != null)
			return connect.prepareStatement(sql, columnIndexes);
		else
			throw DbcpException.exception(28);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		if (connect != null)
			return connect.prepareStatement(sql, columnNames);
		else
			throw DbcpException.exception(28);
	}

	public void setHoldability(int holdability) throws SQLException {
		if (connect != null)
			connect.setHoldability(holdability);
		else
			throw DbcpException.exception(28);
	}

	public int getHoldability() throws SQLException {
		if (connect != null)
			return connect.getHoldability();
		else
			throw DbcpException.exception(28);
	}

	/**
	 * The savepoint belongs to the wrapped connection, so rollback(Savepoint) and releaseSavepoint
	 * take it back unchanged.
	 */
	public Savepoint setSavepoint() throws SQLException {
		if (connect != null)
			return connect.setSavepoint();
		else
			throw DbcpException.exception(28);
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		if (connect != null)
			return connect.setSavepoint(name);
		else
			throw DbcpException.exception(28);
	}

	/**
	 * Expects a savepoint made on the same wrapped connection, as from setSavepoint here.
	 */
	public void rollback(Savepoint savepoint) throws SQLException {
		if (connect != null)
			connect.rollback(savepoint);
		else
			throw DbcpException.exception(28);
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		if (connect != null)
			connect.releaseSavepoint(savepoint);
		else
			throw DbcpException.exception(28);
	}

	/**
	 * LOB and XML objects are created by the wrapped connection, not by this wrapper.
	 */
	public Clob createClob() throws SQLException {
		if (connect != null)
			return connect.createClob();
		else
			throw DbcpException.exception(28);
	}

	public Blob createBlob() throws SQLException {
		if (connect != null)
			return connect.createBlob();
		else
			throw DbcpException.exception(28);
	}

	public NClob createNClob() throws SQLException {
		if (connect != null)
			return connect.createNClob();
		else
			throw DbcpException.exception(28);
	}

	public SQLXML createSQLXML() throws SQLException {
		if (connect != null)
			return connect.createSQLXML();
		else
			throw DbcpException.exception(28);
	}

	/**
	 * Validity is that of the wrapped connection; closing this wrapper does not change the answer.
	 */
	public boolean isValid(int timeout) throws SQLException {
		if (connect != null)
			return connect.isValid(timeout);
		else
			throw DbcpException.exception(28);
	}

	/**
	 * Connection.setClientInfo may only throw SQLClientInfoException, so the null case throws a
	 * new empty one instead of exception 28.
	 */
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		if (connect != null)
			connect.setClientInfo(name, value);
		else
			throw new SQLClientInfoException();
	}

	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		if (connect != null)
			connect.setClientInfo(properties);
		else
			throw new SQLClientInfoException();
	}

	/**
	 * Reading client info is not so limited, so it uses exception 28 like the other methods.
	 */
	public String getClientInfo(String name) throws SQLException {
		if (connect != null)
			return connect.getClientInfo(name);
		else
			throw DbcpException.exception(28);
	}

	public Properties getClientInfo() throws SQLException {
		if (connect != null)
			return connect.getClientInfo();
		else
			throw DbcpException.exception(28);
	}

	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		if (connect != null)
			return connect.createArrayOf(typeName, elements);
		else
			throw DbcpException.exception(28);
	}

	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		if (connect != null)
			return connect.createStruct(typeName, attributes);
		else
			throw DbcpException.exception(28);
	}

	/**
	 * Changing the schema changes it on the wrapped connection, so it persists after this wrapper
	 * is closed.
	 */
	public void setSchema(String schema) throws SQLException {
		if (connect != null)
			connect.setSchema(schema);
		else
			throw DbcpException.exception(28);
	}

	public String getSchema() throws SQLException {
		if (connect != null)
			return connect.getSchema();
		else
			throw DbcpException.exception(28);
	}

	// the underlying connection stays open
	public void abort(Executor executor) throws SQLException {
	}

	/**
	 * The executor and timeout are passed through untouched; no check on a negative timeout is
	 * made here.
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		if (connect != null)
			connect.setNetworkTimeout(executor, milliseconds);
		else
			throw DbcpException.exception(28);
	}

	public int getNetworkTimeout() throws SQLException {
		if (connect != null)
			return connect.getNetworkTimeout();
		else
			throw DbcpException.exception(28);
	}

	/**
	 * Unwrapping is answered entirely by the wrapped connection; this wrapper's own class is never
	 * tested, so asking for ServerEmbeddedConnection goes to the wrapped connection as well.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (connect != null)
			return connect.unwrap(iface);
		else
			throw DbcpException.exception(28);
	}

	/**
	 * Likewise answers for the wrapped connection alone.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		if (connect != null)
			return connect.isWrapperFor(iface);
		else
			throw DbcpException.exception(28);
	}

}
