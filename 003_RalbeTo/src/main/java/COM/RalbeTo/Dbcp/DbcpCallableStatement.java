/*
 * Reads a stored routine's out parameters by position, on top of the parameter arrays that the
 * inherited prepared statement builds. prepare sizes two parallel arrays to the parameter count
 * and marks every slot as unregistered. registerOutParameter checks the index and the parameter's
 * out flags, then records the requested JDBC type and scale. Each typed getter calls convert with
 * its target type. convert refuses parameters that were never registered, falls back to the
 * registered scale, and hands the item to the inherited conversion. The named, calendar, LOB and
 * type-map forms throw error 6.
 */
package COM.RalbeTo.Dbcp;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

public class DbcpCallableStatement extends DbcpPreparedStatement implements CallableStatement {

	/**
	 * JDBC type requested for each parameter by registerOutParameter, indexed by parameter number
	 * minus one; 0 means the parameter was never registered, so registering with Types.NULL (whose
	 * value is 0) reads as unregistered too.
	 */
	protected int usingClientType[];
	/**
	 * Scale recorded with each registration, 0 when none was given; convert uses it when the
	 * caller passes no positive scale.
	 */
	protected int usingClientScale[];

	/**
	 * The out-registration arrays are not built here; prepare allocates them once the parameter
	 * count is known.
	 */
	public DbcpCallableStatement(DbcpConnection conn, String sql) throws SQLException {
		super(conn,sql);
	}

	/**
	 * Index is 1-based. Example: after registerOutParameter(2, Types.NUMERIC, 3), getInt(2)
	 * reaches here with clientScale 0. flags becomes NUMERIC and the scale becomes 3, and the item
	 * is converted with convert(item, INTEGER, NUMERIC, 3).
	 */
	protected Object convert(int parameterIndex, int clientType, int clientScale) throws SQLException {
		DbcpItem item = using(parameterIndex);
		int flags = usingClientType[parameterIndex - 1];
		// a registered type of 0 means the parameter was never registered as out
		if (flags==0)
			throw DbcpException.exception(
				8,
				"Parameter Not Registered as Out : "+parameterIndex);
		// Every typed getter in this class passes 0, so the registered scale is what reaches the
		// conversion.
		if (clientScale <= 0)
			clientScale = usingClientScale[parameterIndex - 1];
		return convert(item,clientType,flags,clientScale);
	}

	/**
	 * Array values of out parameters are not offered; error 6.
	 */
	public Array getArray(int i) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Neither BigDecimal form is offered for out parameters; both throw error 6.
	 */
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
		throw DbcpException.exception(6);
	}

	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Blob getBlob(int i) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * A null converted value, such as an SQL NULL, reads as false.
	 */
	public boolean getBoolean(int parameterIndex) throws SQLException {
		Boolean x = (Boolean) convert(parameterIndex,Types.BIT,0);
		return x != null && x.booleanValue();
	}

	/**
	 * Accepts any Number and narrows it to a byte, so 300 comes back as 44; null reads as 0.
	 */
	public byte getByte(int parameterIndex) throws SQLException {
		Number x = (Number) convert(parameterIndex,Types.TINYINT,0);
		return x != null ? x.byteValue() : (byte) 0;
	}

	public byte[] getBytes(int parameterIndex) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Clob getClob(int i) throws SQLException {
	throw DbcpException.exception(6);
	}

	/**
	 * Unlike the primitive getters, a null value is returned as null.
	 */
	public Date getDate(int parameterIndex) throws SQLException {
	return (Date)convert(parameterIndex,Types.DATE,0);
	}

	/**
	 * Calendar-adjusted reads are not offered; the Calendar forms of getDate, getTime and
	 * getTimestamp all throw error 6.
	 */
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
	throw DbcpException.exception(6);
	}

	/**
	 * Expects the conversion to yield a Double exactly, where getByte and getShort accept any
	 * Number; null reads as 0.
	 */
	public double getDouble(int parameterIndex) throws SQLException {
		Double x = (Double) convert(parameterIndex,Types.DOUBLE,0);
		return x != null ? x.doubleValue() : 0;
	}

	public float getFloat(int parameterIndex) throws SQLException {
		Float x = (Float) convert(parameterIndex,Types.REAL,0);
		return x != null ? x.floatValue() : 0;
	}

	/**
	 * Integer cast, so the conversion for INTEGER must produce an Integer; null reads as 0.
	 */
	public int getInt(int parameterIndex) throws SQLException {
		Integer x = (Integer) convert(parameterIndex,Types.INTEGER,0);
		return x != null ? x.intValue() : 0;
	}

	public long getLong(int parameterIndex) throws SQLException {
		Long x = (Long) convert(parameterIndex,Types.BIGINT,0);
		return x != null ? x.longValue() : 0;
	}

	/**
	 * Types.OTHER as target leaves the choice of result class to the inherited conversion.
	 */
	public Object getObject(int parameterIndex) throws SQLException {
		return convert(parameterIndex,Types.OTHER,0);
	}

	/**
	 * Type maps are not supported.
	 */
	public Object getObject(int i, Map map) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Ref getRef(int i) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Narrows any Number to a short, so 70000 comes back as 4464; null reads as 0.
	 */
	public short getShort(int parameterIndex) throws SQLException {
		Number x = (Number) convert(parameterIndex,Types.SMALLINT,0);
		return x != null ? x.shortValue() : 0;
	}

	/**
	 * Returns null for a null value rather than an empty string.
	 */
	public String getString(int parameterIndex) throws SQLException {
		return (String) convert(parameterIndex,Types.VARCHAR,0);
	}

	public Time getTime(int parameterIndex) throws SQLException {
		return (Time) convert(parameterIndex,Types.TIME,0);
	}

	public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Timestamp getTimestamp(int parameterIndex) throws SQLException {
		return (Timestamp) convert(parameterIndex,Types.TIMESTAMP,0);
	}

	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * The parent's prepare must run first, because usingType's length, the parameter count, is
	 * only known after it. Preparing again replaces both arrays, which drops all earlier out
	 * registrations.
	 */
	protected void prepare(String sql) throws SQLException {
		super.prepare(sql);
		usingClientType = new int[usingType.length];
		usingClientScale = new int[usingType.length];
		for (int i=0;i<usingClientType.length;i++)
			usingClientType[i] = usingClientScale[i] = 0;
	}

	/**
	 * Registers with scale 0, so the later conversion gets scale 0 unless a getter passes one.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType)
		throws SQLException {
		registerOutParameter(parameterIndex,sqlType,0);
	}

	/**
	 * The index must lie in 1..using.length. The flags test accepts a parameter whose flags have
	 * 0x4 or 0x8 set: 0x4 & 0xc is 4 and passes, while 0x1 & 0xc is 0 and fails. A second call for
	 * the same index overwrites the first.
	 */
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
		if (parameterIndex < 1 || parameterIndex > using.length)
			throw DbcpException.exception(
				8,
				"Invalid Parameter Index : "+parameterIndex);
		// parameter flags 0x4 and 0x8 mark out and in/out parameters
		if ((usingFlags[parameterIndex - 1] & 0xc) == 0)
			throw DbcpException.exception(
				8,
				"Not an Out Parameter : "+parameterIndex);
		// sqlType and scale are stored as given, without checking them against the parameter's
		// declared type.
		usingClientType[parameterIndex - 1] = sqlType;
		usingClientScale[parameterIndex - 1] = scale;
	}

	/**
	 * The class check runs only for Types.OTHER with a non-null name, a valid index, an OTHER
	 * parameter and a name differing from the parameter's own. The named class is walked up its
	 * superclasses until it equals the parameter's class. Example: parameter java.lang.Number with
	 * name java.lang.Integer matches at the first superclass. The name java.lang.Object reaches a
	 * null superclass and gets error 9. A class that cannot be loaded leaves mismatch true, which
	 * also gives error 9.
	 */
	public void registerOutParameter(int paramIndex, int sqlType, String typeName) throws SQLException {
		// the type name must be the parameter's class or one of its subclasses
		boolean mismatch = true;
		if (
			sqlType == Types.OTHER &&
			typeName != null &&
			paramIndex >= 1 &&
			paramIndex <= using.length &&
			usingType[paramIndex - 1] == Types.OTHER &&
			!usingTypeName[paramIndex - 1].equals(typeName)) {
			try {
				Class pClass = Class.forName(typeName);
				Class qClass = Class.forName(usingTypeName[paramIndex - 1]);
				while ((mismatch = !qClass.equals(pClass)) && (pClass = pClass.getSuperclass()) != null );
			} catch (ClassNotFoundException e) {}
			if (mismatch)
				throw DbcpException.exception(
					9,
					"Type name does not match parameter: "+typeName);
		}
		// Only the type is kept; the name itself is not stored, and the scale is always 0.
		registerOutParameter(paramIndex,sqlType,0);
	}

	/**
	 * Always false, so a caller cannot tell an SQL NULL from a real 0 or false returned by the
	 * primitive getters.
	 */
	public boolean wasNull() throws SQLException {
		return false;
	}

	/*
	 * JDBC 3.0 and 4.x methods. Parameters are known by index only (the prepare reply carries no
	 * names), so every named form is not supported; nor are URL, ROWID, national character, XML
	 * and LOB values, character streams or conversion to a given class.
	 */
	public Array getArray(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public BigDecimal getBigDecimal(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Blob getBlob(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public boolean getBoolean(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public byte getByte(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public byte[] getBytes(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Reader getCharacterStream(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * The index-based stream, national character, object-by-class, ROWID, XML and URL getters
	 * below fail as well.
	 */
	public Reader getCharacterStream(int parameterIndex) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Clob getClob(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Date getDate(String parameterName, Calendar cal) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Date getDate(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public double getDouble(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public float getFloat(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public int getInt(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public long getLong(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Reader getNCharacterStream(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Reader getNCharacterStream(int parameterIndex) throws SQLException {
		throw DbcpException.exception(6);
	}

	public NClob getNClob(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public NClob getNClob(int parameterIndex) throws SQLException {
		throw DbcpException.exception(6);
	}

	public String getNString(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public String getNString(int parameterIndex) throws SQLException {
		throw DbcpException.exception(6);
	}

	public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
		throw DbcpException.exception(6);
	}

	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Object getObject(String parameterName, Map map) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Object getObject(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Ref getRef(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public RowId getRowId(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public RowId getRowId(int parameterIndex) throws SQLException {
		throw DbcpException.exception(6);
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
		throw DbcpException.exception(6);
	}

	public short getShort(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public String getString(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Time getTime(String parameterName, Calendar cal) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Time getTime(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
		throw DbcpException.exception(6);
	}

	public Timestamp getTimestamp(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public URL getURL(String parameterName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public URL getURL(int parameterIndex) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void registerOutParameter(String parameterName, int sqlType,
		String typeName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void registerOutParameter(String parameterName, int sqlType,
		int scale) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Named setters fail like the named getters, so input values can be bound only by index.
	 */
	public void setAsciiStream(String parameterName, InputStream x,
		int length) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setAsciiStream(String parameterName, InputStream x,
		long length) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setBinaryStream(String parameterName, InputStream x,
		int length) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setBinaryStream(String parameterName, InputStream x,
		long length) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setBlob(String parameterName, Blob x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setBlob(String parameterName, InputStream x, long length) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setBlob(String parameterName, InputStream x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setBoolean(String parameterName, boolean x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setByte(String parameterName, byte x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setBytes(String parameterName, byte[] x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setCharacterStream(String parameterName, Reader reader,
		int length) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setCharacterStream(String parameterName, Reader reader,
		long length) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setClob(String parameterName, Clob x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setClob(String parameterName, Reader reader, long length) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setClob(String parameterName, Reader reader) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setDate(String parameterName, Date x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setDouble(String parameterName, double x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setFloat(String parameterName, float x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setInt(String parameterName, int x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setLong(String parameterName, long x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setNCharacterStream(String parameterName, Reader reader,
		long length) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setNCharacterStream(String parameterName, Reader reader) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setNClob(String parameterName, NClob x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setNClob(String parameterName, Reader reader) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setNString(String parameterName, String x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setNull(String parameterName, int sqlType) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setObject(String parameterName, Object x, int targetSqlType,
		int scale) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setObject(String parameterName, Object x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setSQLXML(String parameterName, SQLXML x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setShort(String parameterName, short x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setString(String parameterName, String x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setTime(String parameterName, Time x) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
		throw DbcpException.exception(6);
	}

	public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Last of the named forms; every one of them throws error 6 without touching the statement's
	 * state.
	 */
	public void setURL(String parameterName, URL x) throws SQLException {
		throw DbcpException.exception(6);
	}
}
