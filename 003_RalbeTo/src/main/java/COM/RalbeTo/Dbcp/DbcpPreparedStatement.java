/*
 * Implements JDBC PreparedStatement parameter binding on top of DbcpStatement by turning each
 * setter call into a value and a numeric type code stored on a per-parameter DbcpItem. Typed
 * setters box their argument and funnel into the four-argument setObject, which converts dates,
 * times, decimals and arbitrary objects into the form the item holds. The untyped setObject
 * chooses the SQL type from the exact runtime class name through a shared static table. Stream and
 * reader setters drain their input into a String and bind it as VARCHAR. Many setters are rejected
 * with DbcpException code 6.
 */
package COM.RalbeTo.Dbcp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;

public class DbcpPreparedStatement extends DbcpStatement implements
        PreparedStatement {

    // Java class name -> java.sql.Types code, used by setObject(int, Object)
    static Hashtable java2Sql;
    /**
     * Each cache field is still null when the static block runs, so every ternary there performs
     * the lookup and stores the Class, and getName() of it supplies the table key.
     */
    static Class stringClass = null, byteClass = null, shortClass = null, integerClass = null, longClass = null,
	floatClass = null, doubleClass = null, sqlDateClass = null, sqlTimeClass = null, sqlTimestampClass = null;
    static {
	// Keys are exact class names, so a subclass or any class not listed here, such as BigDecimal
	// or Boolean, gets no entry and setObject(int, Object) binds it as Types.OTHER.
	java2Sql = new Hashtable();
	java2Sql.put((stringClass != null ? stringClass : (stringClass = lookupClass("java.lang.String"))).getName(), new Integer(Types.VARCHAR));
	java2Sql.put((byteClass != null ? byteClass : (byteClass = lookupClass("java.lang.Byte"))).getName(), new Integer(Types.TINYINT));
	java2Sql.put((shortClass != null ? shortClass : (shortClass = lookupClass("java.lang.Short"))).getName(), new Integer(Types.SMALLINT));
	java2Sql.put((integerClass != null ? integerClass : (integerClass = lookupClass("java.lang.Integer"))).getName(), new Integer(Types.INTEGER));
	java2Sql.put((longClass != null ? longClass : (longClass = lookupClass("java.lang.Long"))).getName(), new Integer(Types.BIGINT));
	java2Sql.put((floatClass != null ? floatClass : (floatClass = lookupClass("java.lang.Float"))).getName(), new Integer(Types.REAL));
	java2Sql.put((doubleClass != null ? doubleClass : (doubleClass = lookupClass("java.lang.Double"))).getName(), new Integer(Types.DOUBLE));
	java2Sql.put((sqlDateClass != null ? sqlDateClass : (sqlDateClass = lookupClass("java.sql.Date"))).getName(), new Integer(Types.DATE));
	java2Sql.put((sqlTimeClass != null ? sqlTimeClass : (sqlTimeClass = lookupClass("java.sql.Time"))).getName(), new Integer(Types.TIME));
	java2Sql.put((sqlTimestampClass != null ? sqlTimestampClass : (sqlTimestampClass = lookupClass("java.sql.Timestamp"))).getName(), new Integer(Types.TIMESTAMP));
    }

    public DbcpPreparedStatement(DbcpConnection connect, String sql) throws SQLException {
	super(connect);
	prepare(sql);
    }

    public synchronized void addBatch() throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * Turns a checked ClassNotFoundException into an Error so that it can be thrown from the
     * static initializer.
     */
    static Class lookupClass(String name) {
	try { return Class.forName(name); }
	catch(ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
    }

    public void clearParameters() throws SQLException {
	throw DbcpException.exception(6);
    }

    public boolean execute() throws SQLException {
	return super.execute();
    }

    public ResultSet executeQuery() throws SQLException {
	return super.executeQuery();
    }

    public int executeUpdate() throws SQLException {
	return super.executeUpdate();
    }

    public ResultSetMetaData getMetaData() throws SQLException {
	throw DbcpException.exception(6);
    }

    public synchronized void setArray(int i, Array x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
	// Bytes are decoded with the platform default charset, and the stream is read to its end
	// whatever length is passed in.
	Reader r = new InputStreamReader(x);
	StringBuffer string = new StringBuffer();
	IOException failure = null;
	try {
	    char[] a = new char[1024];
	    int l;
	    while ((l = r.read(a)) > 0) string.append(a, 0, l);
	} catch(IOException ex) { failure = ex; }
	// Closing runs whether or not reading failed, and an error from close is dropped, so only a
	// read failure is reported, wrapped as an SQLException with the IOException as cause.
	try {
	    r.close();
	} catch(IOException ex) {}
	if (failure != null) throw new SQLException(failure.getMessage(), failure);
	setObject(parameterIndex, string.toString(), Types.VARCHAR);
    }

    /**
     * DECIMAL makes setObject store x.toString(), so new BigDecimal("12.50") is bound as the text
     * "12.50".
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
	setObject(parameterIndex, x, Types.DECIMAL);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public synchronized void setBlob(int i, Blob x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
	setObject(parameterIndex, new Byte(x), Types.TINYINT);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * Does the same as setAsciiStream but on characters already decoded, closes the caller's
     * reader, and binds the collected text as VARCHAR.
     */
    public synchronized void setCharacterStream(int parameterIndex, Reader x, int length) throws SQLException {
	StringBuffer string = new StringBuffer();
	IOException failure = null;
	try {
	    char[] a = new char[1024];
	    int l;
	    while ((l = x.read(a)) > 0) string.append(a, 0, l);
	} catch(IOException ex) { failure = ex; }
	try {
	    x.close();
	} catch(IOException ex) {}
	if (failure != null) throw new SQLException(failure.getMessage(), failure);
	setObject(parameterIndex, string.toString(), Types.VARCHAR);
    }

    public synchronized void setClob(int i, Clob x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
	setObject(parameterIndex, x, Types.DATE);
    }

    /**
     * Validates the index first, so an index out of range reports code 8 before the code 6 this
     * overload otherwise throws.
     */
    public synchronized void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException {
	using(parameterIndex);
	throw DbcpException.exception(6);
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
	setObject(parameterIndex, new Double(x), Types.DOUBLE);
    }

    /**
     * Floats map to REAL, which has its own type code, while FLOAT and DOUBLE share one.
     */
    public void setFloat(int parameterIndex, float x) throws SQLException {
	setObject(parameterIndex, new Float(x), Types.REAL);
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
	setObject(parameterIndex, new Integer(x), Types.INTEGER);
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
	setObject(parameterIndex, new Long(x), Types.BIGINT);
    }

    /**
     * With a null value the item keeps the type chosen for sqlType, and its mark ends up 2, and an
     * sqlType that setObject rejects throws here too.
     */
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
	setObject(parameterIndex, null, sqlType);
    }

    public synchronized void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
	using(parameterIndex);
	throw DbcpException.exception(6);
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
	// A null value maps to Types.OTHER, which leaves obj null and skips serialization.
	Integer type = x != null ? (Integer) java2Sql.get(x.getClass().getName()) : null;
	setObject(parameterIndex, x, type != null ? type.intValue() : Types.OTHER);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
	setObject(parameterIndex, x, targetSqlType, 0);
    }

    /**
     * The item is looked up and its obj overwritten before the type switch, so an exception for a
     * rejected type leaves the item holding x with type 0 and its previous mark.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
	DbcpItem o = using(parameterIndex);
	o.obj = x;
	o.subType = 0;
	o.type = 0;
	switch(targetSqlType) {
	case Types.BIT:
	case Types.LONGVARBINARY:
	case Types.VARBINARY:
	case Types.BINARY:
	// These types throw code 7, while any type not named in the switch falls to the default and
	// throws code 9.
	case Types.LONGVARCHAR: throw DbcpException.exception(7);
	case Types.TINYINT: o.type = 80;
	    break;
	case Types.BIGINT: o.type = -128;
	    break;
	case Types.CHAR: o.type = 16;
	    break;
	case Types.NUMERIC:
	// NUMERIC and DECIMAL store the value's toString() rather than the number object.
	case Types.DECIMAL: o.type = -80; if (o.obj != null) o.obj = o.obj.toString();
	    break;
	case Types.INTEGER: o.type = 112;
	    break;
	case Types.SMALLINT: o.type = 96;
	    break;
	case Types.FLOAT:
	case Types.DOUBLE: o.type = -96;
	    break;
	case Types.REAL: o.type = -112;
	    break;
	case Types.VARCHAR: o.type = 32;
	    break;
	case Types.DATE: o.type = -64;
	o.subType = 0; 
	    if(x != null) {
		// months since year 0, seconds within the month
		java.util.Date val = (java.sql.Date) x;
		// Stores months since year 0 and the day offset in seconds; 15 March 2024 gives 2024*12+2
		// = 24290 and (15-1)*86400 = 1209600, and no time-zone value is added here.
		o.obj = new int[]{ (val.getYear() + 1900) * 12 + val.getMonth(), (val.getDate() - 1) * 86400 };
	    }
	    break;
	case Types.TIME: o.type = -64;
	o.subType = 2; 
	    if(x != null) {
		java.util.Date val = (java.sql.Time) x;
		// Seconds since midnight plus connect.timeZone, so 10:30:15 gives (10*60+30)*60+15 = 37815
		// before the offset, with 0 in the second slot.
		o.obj = new int[]{ (val.getHours() * 60 + val.getMinutes()) * 60 + val.getSeconds() + connect.timeZone, 0 };
	    }
	    break;
	case Types.TIMESTAMP: o.type = -64;
	    o.subType = 1; 
	    if(x != null) {
		Timestamp val = (Timestamp) x;
		// Same month count as DATE, then seconds within the month including the time of day plus
		// connect.timeZone, then nanoseconds; day 3 at 04:05:06 gives ((2*24+4)*60+5)*60+6 =
		// 187506 before the offset.
		o.obj = new int[]{ (val.getYear() + 1900) * 12 + val.getMonth(), (((val.getDate() - 1) * 24 + val.getHours()) * 60 + val.getMinutes()) * 60 + val.getSeconds() + connect.timeZone, val.getNanos() };
	    }
	    break;
	case Types.OTHER: o.type = -32;
	    if(x != null) {
		try {
		    // Any value bound as OTHER is sent as its Java-serialized bytes, and an object that
		    // cannot be serialized raises code 4 naming its class.
		    ByteArrayOutputStream a = new ByteArrayOutputStream();
		    ObjectOutputStream b = new ObjectOutputStream(a);
		    b.writeObject(x);
		    o.obj = a.toByteArray();
		    b.close();
		} catch(Exception e)  {
		    throw DbcpException.exception(4, 0, "Serialization Failure on Client Java Object: " + x.getClass().getName());
		}
	    }
	    break;
	default: throw DbcpException.exception(9);
	}
	// The mark separates a bound value (0) from a null (2) and is computed after conversion, so it
	// reflects the stored obj rather than the raw argument.
	o.mark = o.obj != null ? (byte) 0 : (byte) 2;
    }

    public synchronized void setRef(int i, Ref x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
	setObject(parameterIndex, new Short(x), Types.SMALLINT);
    }

    public void setString(int parameterIndex, String x) throws SQLException {
	setObject(parameterIndex, x, Types.VARCHAR);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
	setObject(parameterIndex, x, Types.TIME);
    }

    public synchronized void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
	using(parameterIndex);
	throw DbcpException.exception(6);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
	setObject(parameterIndex, x, Types.TIMESTAMP);
    }

    public synchronized void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
	using(parameterIndex);
	throw DbcpException.exception(6);
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * Converts the 1-based JDBC index to the 0-based slot in the inherited using array, so with
     * three slots only 1 to 3 are accepted and 0 or 4 throws code 8 with the index in the message.
     */
    DbcpItem using(int i) throws SQLException {
	if (i <= 0 || i > using.length) throw DbcpException.exception(8, "Invalid Parameter Index : " + i);
	return using[i - 1];
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * The int-length form reads the stream to its end and does not use the length, so these
     * forms call it with any length.
     */
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
	setAsciiStream(parameterIndex, x, 0);
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
	// Values above Integer.MAX_VALUE wrap when cast, which has no effect because the int form does
	// not read the length.
	setAsciiStream(parameterIndex, x, (int) length);
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * Like setAsciiStream, the reader is drained to its end whatever the length.
     */
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
	setCharacterStream(parameterIndex, reader, 0);
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
	// The long length is narrowed to int only to select the int overload, which drains the reader
	// regardless.
	setCharacterStream(parameterIndex, reader, (int) length);
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setNString(int parameterIndex, String value) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
	throw DbcpException.exception(6);
    }
}
