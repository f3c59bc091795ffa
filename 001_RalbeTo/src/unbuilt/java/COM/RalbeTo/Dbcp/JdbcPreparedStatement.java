/*
 * Adapts the inherited Dbcp statement machinery to java.sql.PreparedStatement by forwarding nearly
 * every call to the matching ...Ex method of DbcpPreparedStatement and rewrapping any
 * DbcpException as a JdbcException, so callers only ever see SQLException. Parameter setters box
 * primitives and pass a fixed java.sql.Types code to setObjectEx, while the stream setters first
 * read the entire stream into a String. A static initializer adds the date, time and timestamp
 * class names to the inherited java2Sql map once, at class load. The constructor prepares the
 * statement text; the String-taking execute methods replace it by calling prepare again. Several
 * operations, and every call that passes a non-null Calendar, throw the error built by
 * DbcpException.exception(6) instead of acting.
 */
package COM.RalbeTo.Dbcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * JdbcPreparedStatement implements JDBC interface.
 * The behaviour of the methods is the same as defined in the JDBC
 * specification
 */

public class JdbcPreparedStatement extends DbcpPreparedStatement
	implements PreparedStatement {

	/**
	 * Cached Class objects for the three java.sql time types; they are filled in by the static
	 * initializer below and read only there.
	 */
	static Class dateClass, timeClass, timestampClass;

	static {	// initializes java2Sql
		// At class initialization these fields are still null, so each ternary takes the loadClass
		// branch, caches the Class and keys java2Sql by its getName() string, e.g. "java.sql.Date"
		// mapped to Types.DATE.
		java2Sql.put(
			(dateClass != null ?
				dateClass : (dateClass = loadClass("java.sql.Date"))
			).getName(),
			new Integer(Types.DATE)
		);
		java2Sql.put(
			(timeClass != null ?
				timeClass : (timeClass = loadClass("java.sql.Time"))
			).getName(),
			new Integer(Types.TIME)
		);
		java2Sql.put(
			(timestampClass != null ? timestampClass
				 : (timestampClass = loadClass("java.sql.Timestamp"))
			).getName(),
			new Integer(Types.TIMESTAMP)
		);
	}

 	/**
	 * creates and prepares a new statement
	 *
	 * @param	connect connection to be used
	 * @param	statement statement to be prepared
	 * @exception	DbcpException
	 */
	public JdbcPreparedStatement(DbcpConnection connect, String statement)
	throws DbcpException {
		// The superclass must be bound to the connection before prepare runs; a DbcpException from
		// either step escapes the constructor unwrapped, because it declares DbcpException rather
		// than SQLException.
		super(connect);
		prepare(statement);
	}

	/**
	 * Always throws, so the String overload below is the only way to add to a batch.
	 */
	public void addBatch() throws SQLException {
		throw new JdbcException(DbcpException.exception(6));
	}

	/**
	 * addBatch, clearBatch and executeBatch all lock this instance, so batch changes from
	 * different threads cannot interleave with a running batch.
	 */
	public synchronized void addBatch(String statement)
	throws SQLException {
		try {
			addBatchEx(statement);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	/**
	 * Not synchronized, so a cancel can proceed while another thread holds the lock inside a batch
	 * method.
	 */
	public void cancel() throws SQLException {
		try {
			cancelEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error that may leave
	 * a static initializer, where checked exceptions cannot; a missing class therefore makes
	 * initialization of this class fail.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public synchronized void clearBatch() throws SQLException {
		try {
			clearBatchEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void clearParameters() throws SQLException {
		try {
			clearParametersEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void clearWarnings() throws SQLException {
		try {
			clearWarningsEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void close() throws SQLException {
		try {
			closeEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public boolean execute() throws SQLException {
		try {
			// The no-argument execute methods check the connection first; the String overloads
			// skip this check and rely on prepare instead.
			connect.chkClosed();
			return executeEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public boolean execute(String stmt) throws SQLException {
		try {
			// prepare replaces the statement text held by this object, so a later execute() with
			// no argument runs this new text rather than the one given to the constructor.
			prepare(stmt);
			return executeEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public synchronized int[] executeBatch() throws SQLException {
		try {
			return executeBatchEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public ResultSet executeQuery() throws SQLException {
		try {
			connect.chkClosed();
			// The object returned by executeQueryEx is cast, so it must implement
			// java.sql.ResultSet for this to succeed.
			return (ResultSet)executeQueryEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public ResultSet executeQuery(String stmt) throws SQLException {
		try {
			prepare(stmt);
			return (ResultSet)executeQueryEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public int executeUpdate() throws SQLException {
		try {
			connect.chkClosed();
			return executeUpdateEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public int executeUpdate(String stmt) throws SQLException {
		try {
			prepare(stmt);
			return executeUpdateEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public Connection getConnection() throws SQLException {
		try {
			// Same cast pattern as executeQuery: the Dbcp connection object must also implement
			// java.sql.Connection.
			return (Connection)getConnectionEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public int getFetchDirection() throws SQLException {
		try {
			// Only the three ResultSet constants pass through unchanged; any other value from
			// getFetchDirectionEx, say 42, falls past every case and is reported as FETCH_UNKNOWN
			// (1002).
			int dir = ResultSet.FETCH_UNKNOWN;
			switch(getFetchDirectionEx()) {
			case ResultSet.FETCH_FORWARD:
				dir = ResultSet.FETCH_FORWARD; break;
			case ResultSet.FETCH_REVERSE:
				dir = ResultSet.FETCH_REVERSE; break;
			case ResultSet.FETCH_UNKNOWN:
				dir = ResultSet.FETCH_UNKNOWN; break;
			}
			return dir;
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public int getFetchSize() throws SQLException {
		try {
			return getFetchSizeEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public int getMaxFieldSize() throws SQLException {
		try {
			return getMaxFieldSizeEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public int getMaxRows() throws SQLException {
		try {
			return getMaxRowsEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		// at this time, functionality is not supported
		throw new JdbcException(DbcpException.exception(6));
	}

	public boolean getMoreResults() throws SQLException {
		try {
			return getMoreResultsEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public int getQueryTimeout() throws SQLException {
		try {
			return getQueryTimeoutEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public ResultSet getResultSet() throws SQLException {
		try {
			return (ResultSet)getResultSetEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	// known JDBC types map to themselves, anything else to NULL
	protected int getType(int type) {
		// Called only by the setObject overloads that take a target type. Example: Types.INTEGER
		// (4) comes back as 4, while a code with no case here, such as Types.BOOLEAN (16), comes
		// back as Types.NULL (0). The typed setters pass their constants straight to setObjectEx
		// and never reach this filter.
		int result = Types.NULL;
		switch(type) {
		case Types.BIT:
			result = Types.BIT;
			break;
		case Types.TINYINT:
			result = Types.TINYINT;
			break;
		case Types.BIGINT:
			result = Types.BIGINT;
			break;
		case Types.LONGVARBINARY:
			result = Types.LONGVARBINARY;
			break;
		case Types.VARBINARY:
			result = Types.VARBINARY;
			break;
		case Types.BINARY:
			result = Types.BINARY;
			break;
		case Types.LONGVARCHAR:
			result =  Types.LONGVARCHAR;
			break;
		case Types.NULL:
			result = Types.NULL;
			break;
		case Types.CHAR:
			result = Types.CHAR;
			break;
		case Types.NUMERIC:
			result = Types.NUMERIC;
			break;
		case Types.DECIMAL:
			result = Types.DECIMAL;
			break;
		case Types.INTEGER:
			result = Types.INTEGER;
			break;
		case Types.SMALLINT:
			result = Types.SMALLINT;
			break;
		case Types.FLOAT:
			result = Types.FLOAT;
			break;
		case Types.REAL:
			result = Types.REAL;
			break;
		case Types.DOUBLE:
			result = Types.DOUBLE;
			break;
		case Types.VARCHAR:
			result = Types.VARCHAR;
			break;
		case Types.DATE:
			result = Types.DATE;
			break;
		case Types.TIME:
			result = Types.TIME;
			break;
		case Types.TIMESTAMP:
			result = Types.TIMESTAMP;
			break;
		case Types.OTHER:
			result = Types.OTHER;
			break;
		case Types.JAVA_OBJECT:
			result = Types.JAVA_OBJECT;
			break;
		case Types.DISTINCT:
			result = Types.DISTINCT;
			break;
		case Types.STRUCT:
			result = Types.STRUCT;
			break;
		case Types.ARRAY:
			result = Types.ARRAY;
			break;
		case Types.BLOB:
			result = Types.BLOB;
			break;
		case Types.CLOB:
			result = Types.CLOB;
			break;
		case Types.REF:
			result = Types.REF;
			break;
		}
		return result;
	}


	public int getUpdateCount() throws SQLException {
		try {
			return getUpdateCountEx();
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		try {
			DbcpWarning warning = getWarningsEx();
			// A null from getWarningsEx means there are no warnings, and it is returned as null
			// rather than wrapped.
			return warning != null ? new JdbcWarning(warning) : null;
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setArray(int parameterIndex, Array x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, x, Types.ARRAY);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setAsciiStream(int parameterIndex, InputStream x,
	    int length)
	throws SQLException {
		// The bytes are decoded with the platform default charset, and the whole value is buffered
		// in memory as text.
		Reader reader = new InputStreamReader(x);
		StringBuffer buff = new StringBuffer();
		try {
			// The length argument is reused to hold each read count, so the stream is read to its
			// end whatever length was passed; a 2500-char stream is taken in reads of 1024, 1024
			// and 452, and the loop ends when read returns -1.
			char [] temp = new char[1024];
			while ((length=reader.read(temp))>0) {
				buff.append(temp, 0, length);
			}
		} catch(IOException e) {
			try {
				reader.close();
			} catch (IOException ignored) { ; }
			// The reader is closed before the failure is reported, and the IOException is surfaced
			// as a plain SQLException carrying its toString() text, not as a JdbcException.
			throw new SQLException(e.toString());
		}
		// Closing happens before the value is bound, so the stream is released even if setObjectEx
		// fails; a close error is ignored because the data has already been read.
		try {
			reader.close();
		} catch (IOException e) { ; }
		try {
			// The buffered text is bound as VARCHAR, the same code that setString uses.
			setObjectEx(parameterIndex, buff.toString(), Types.VARCHAR);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, x, Types.DECIMAL);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setBinaryStream(int parameterIndex, InputStream x,
	    int length)
	throws SQLException {
		// not supported now
		throw new JdbcException(DbcpException.exception(6));
	}

	public void setBlob(int parameterIndex, Blob x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, x, Types.BLOB);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setBoolean(int parameterIndex, boolean x)
	throws SQLException {
		// not supported now
		throw new JdbcException(DbcpException.exception(6));
	}

	public void setByte(int parameterIndex, byte x)
	throws SQLException {
		try {
			// The primitive is boxed so that it can travel through the Object-based setObjectEx;
			// setShort, setInt, setLong, setFloat and setDouble follow the same pattern with their
			// own type codes.
			setObjectEx(parameterIndex, new Byte(x), Types.TINYINT);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setBytes(int parameterIndex, byte x[])
	throws SQLException {
		// not supported now
		throw new JdbcException(DbcpException.exception(6));
	}

	public void setCharacterStream(int parameterIndex, Reader reader,
	    int length)
	throws SQLException {
		// Works like setAsciiStream except that no decoding step is needed; the caller's reader is
		// consumed to its end and then closed by this method.
		StringBuffer buff = new StringBuffer();
		try {
			char [] temp = new char[1024];
			while ((length=reader.read(temp))>0) {
				buff.append(temp, 0, length);
			}
		} catch(IOException e) {
			try {
				reader.close();
			} catch (IOException ignored) { ; }
			throw new SQLException(e.toString());
		}
		try {
			reader.close();
		} catch (IOException e) { ; }
		try {
			setObjectEx(parameterIndex, buff.toString(), Types.VARCHAR);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setClob(int parameterIndex, Clob x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, x, Types.CLOB);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setCursorName(String name) throws SQLException {
		try {
			setCursorNameEx(name);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setDate(int parameterIndex, Date x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, x, Types.DATE);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setDate(int parameterIndex, Date x, Calendar cal)
	throws SQLException {
		try {
			// The Calendar overloads go through the five-argument setObjectEx below, which throws
			// for any non-null cal; a null cal binds the value just as setDate without a calendar
			// does.
			setObjectEx(parameterIndex, x, Types.DATE, 0, cal);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setDouble(int parameterIndex, double x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, new Double(x), Types.DOUBLE);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setEscapeProcessing(boolean enable) throws SQLException {
		try {
			setEscapeProcessingEx(enable);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setFetchDirection(int direction) throws SQLException {
		try {
			setFetchDirectionEx(direction);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setFetchSize(int rows) throws SQLException {
		try {
			setFetchSizeEx(rows);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setFloat(int parameterIndex, float x)
	throws SQLException {
		try {
			// A Java float is bound as REAL, because in JDBC FLOAT denotes a double-precision
			// type.
			setObjectEx(parameterIndex, new Float(x), Types.REAL);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setInt(int parameterIndex, int x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, new Integer(x), Types.INTEGER);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setLong(int parameterIndex, long x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, new Long(x), Types.BIGINT);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setMaxFieldSize(int max) throws SQLException {
		try {
			setMaxFieldSizeEx(max);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setMaxRows(int max) throws SQLException {
		try {
			setMaxRowsEx(max);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setNull(int parameterIndex, int sqlType)
	throws SQLException {
		// Routes through setObject, so sqlType is filtered by getType: an unlisted code such as
		// Types.BOOLEAN is passed on as Types.NULL.
		setObject(parameterIndex, null, sqlType);
	}

	public void setNull(int parameterIndex, int sqlType, String typeName)
	throws SQLException {
		// not supported now
		throw new JdbcException(DbcpException.exception(6));
	}

	public void setObject(int parameterIndex, Object x)
	throws SQLException {
		try {
			// No type code is given here, so the choice is left to the inherited two-argument
			// setObjectEx.
			setObjectEx(parameterIndex, x);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType)
	throws SQLException {
		// A scale of 0 is used when the caller gives none.
		setObject(parameterIndex, x, targetSqlType, 0);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType,
	    int scale)
	throws SQLException {
		try {
			// Only the setObject overloads that take a target type filter it through getType
			// before binding.
			setObjectEx(parameterIndex, x, getType(targetSqlType), scale);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setObjectEx(int parameterIndex, Object x,
	    int targetSqlType)
	throws DbcpException {
		// Supplies scale 0 for the typed setters, which all pass a fixed Types constant through
		// this method.
		setObjectEx(parameterIndex, x, targetSqlType, 0);
	}

	protected void setObjectEx(int parameterIndex, Object x,
	    int targetSqlType, int scale, Object cal)
	throws DbcpException {
		// Overrides the inherited five-argument form so that any Calendar is refused here; with a
		// null cal the call is passed to the superclass unchanged.
		if (cal != null) {
			// not supported now
			throw DbcpException.exception(6);
		} else super.setObjectEx(parameterIndex, x, targetSqlType, scale, cal);
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		try {
			setQueryTimeoutEx(seconds);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setRef(int parameterIndex, Ref x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, x, Types.REF);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setShort(int parameterIndex, short x)
	throws SQLException {
		try {
			// A short is bound as SMALLINT.
			setObjectEx(parameterIndex, new Short(x), Types.SMALLINT);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setString(int parameterIndex, String x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, x, Types.VARCHAR);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setTime(int parameterIndex, Time x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, x, Types.TIME);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setTime(int parameterIndex, Time x, Calendar cal)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, x, Types.TIME, 0, cal);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp x)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, x, Types.TIMESTAMP);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
	throws SQLException {
		try {
			setObjectEx(parameterIndex, x, Types.TIMESTAMP, 0, cal);
		} catch(DbcpException e) {
			throw new JdbcException(e);
		}
	}

	/**
	 * Unlike setAsciiStream, nothing is read from the stream before the error is thrown, so it is
	 * left unconsumed and open.
	 */
	public void setUnicodeStream(int parameterIndex, InputStream x,
			int length) throws SQLException {
			// not supported now
			throw new JdbcException(DbcpException.exception(6));
	}

}
