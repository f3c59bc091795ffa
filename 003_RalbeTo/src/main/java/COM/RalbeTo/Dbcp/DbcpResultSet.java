/*
 * Presents rows fetched by a DbcpStatement as a forward-only, read-only JDBC ResultSet. The
 * constructor takes the column descriptions (types, flags, lengths, scales, type names, names)
 * from the statement's result message and builds one reusable DbcpItem per column. Each next()
 * call asks the statement for one row and copies its values into those items. Typed getters go
 * through into(), which checks state and index and records the column for wasNull, and then
 * through statement.convert, which turns the stored value into the requested SQL type. Whether the
 * result set is still open is always asked of the statement. Scrolling, updates and the stream,
 * LOB and other unsupported getters throw exception 6.
 */
package COM.RalbeTo.Dbcp;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * This class wraps up a JDBC result set to be returned to the user.
 *
 *
 * @see     java.sql.ResultSet
 * @see	    COM.RalbeTo.Dbcp.DbcpStatement
 * 
 */

public class DbcpResultSet implements ResultSet {
    /**
     * Owning statement; fetching rows, converting values, closing and deciding whether this result
     * set is still active are all delegated to it.
     */
    DbcpStatement statement;
    /**
     * When false, getStatement returns null instead of the owning statement; it starts true and
     * nothing in this class clears it.
     */
    boolean getStatement = true;
    /**
     * True only while the last next() fetched a row, so column reads before the first next() or
     * after next() returned false throw exception 5.
     */
    protected boolean positioned = false;

    int[] intoType;	    // output column types
    int[] intoSubType;	    // output column sub types
    int[] intoFlags;	    // output column flags
    int[] intoLen;	    // output column type length
    int[] intoScale;	    // output column type scale

    protected String[] intoName;	    // output column names
    protected String[] intoTypeName;	    // output type names

    /**
     * One item per column, reused and overwritten by every next(); its length is the column count
     * used for index checks here and in the metadata.
     */
    protected DbcpItem[] into = null;
    /**
     * Item chosen by the latest into() call; it is null after next(), close() or a failed check,
     * and wasNull depends on it.
     */
    protected DbcpItem intoColumn = null;

    /**
     * Each getArr call yields a different array, so these seven calls must keep this order and
     * their int[] and String[] casts must match what the message holds in that position.
     */
    public DbcpResultSet(DbcpStatement statement, LinkMessage result) {
	this.statement = statement;

        intoType = (int[]) result.getArr();
        intoSubType = (int[]) result.getArr();
        intoFlags = (int[]) result.getArr();
        intoLen = (int[]) result.getArr();
        intoScale = (int[]) result.getArr();
        intoTypeName = (String[]) result.getArr();
        intoName = (String[]) result.getArr();

	// The column count comes from the type array; the metadata indexes the length, scale, flag,
	// name and type name arrays with the same positions.
	into = new DbcpItem[intoType.length];
	for (int i = 0; i < into.length; i++) {
	    into[i] = new DbcpItem();
	}
    }

    /**
     * Only next() moves the cursor: absolute, afterLast, beforeFirst, first, last, previous,
     * relative and the position queries all throw exception 6.
     */
    public boolean absolute(int row) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void afterLast() throws SQLException {
	throw DbcpException.exception(6);
    }

    public void beforeFirst() throws SQLException {
	throw DbcpException.exception(6);
    }

    public void cancel() throws SQLException {
	throw DbcpException.exception(6);
    }

    public void cancelRowUpdates() throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * Every column read, name lookup, metadata request and getStatement call passes through here,
     * so the statement alone decides when this result set counts as closed.
     */
    protected void checkActive() throws SQLException {
	if (!statement.isActive(this))
	   throw DbcpException.exception(3, "ResultSet is closed");
    }

    /**
     * No warnings are collected, which is why getWarnings always returns null.
     */
    public void clearWarnings() throws SQLException {
    }

    /**
     * Clearing intoColumn first makes a later wasNull throw exception 29 instead of reporting a
     * column from before the close.
     */
    public void close() throws SQLException {
	intoColumn = null;
	statement.close(this);
    }

    /**
     * Shared path of every typed getter: into() checks state and picks the item, then
     * statement.convert gets the item (null when into() reports no value), the target type, the
     * column's declared type and a scale.
     */
    protected Object convert(int columnIndex, int typeToConvert, int scale)
	throws SQLException
    {

	DbcpItem item = into(columnIndex);

	// A positive caller scale wins, otherwise the column's own scale is used: with a column scale
	// of 2, getBigDecimal(1) passes 2 and getBigDecimal(1, 4) passes 4.
	return statement.convert(
		item,
		typeToConvert,
		intoType[columnIndex - 1],
		scale > 0 ? scale : intoScale[columnIndex - 1]);
    }

    public void deleteRow() throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * Case-insensitive linear search returning a 1-based index; with duplicate names the leftmost
     * wins. Example: names {"ID", "Name"} and "name" give 2. It needs an active result set but not
     * a current row.
     */
    public int findColumn(String columnName) throws SQLException {
	checkActive();
	for (int i = 0; i < intoName.length; i++) {
	    if (intoName[i].equalsIgnoreCase(columnName)) {
		return i + 1;
	    }
	}
	// An unknown name throws exception 29, the same code used for a bad column index.
	throw DbcpException.exception(29,
	    "Column name not found : " + columnName);
    }

    public boolean first() throws SQLException {
	throw DbcpException.exception(6);
    }

    public Array getArray(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public Array getArray(String columnName) throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * Built from getString, so it follows the same state checks and returns null when getString
     * does; StringBufferInputStream yields only the low eight bits of each character.
     */
    public java.io.InputStream getAsciiStream(int columnIndex)
	throws SQLException
    {
	String s = getString(columnIndex);

	return s != null
	    ? new java.io.StringBufferInputStream(s)
	    : null;
    }

    public java.io.InputStream getAsciiStream(String columnName)
	throws SQLException
    {

	return getAsciiStream(findColumn(columnName));
    }

    /**
     * Passing 0 makes convert fall back to the column's own scale.
     */
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
	return getBigDecimal(columnIndex, 0);
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale)
	throws SQLException
    {
	return (BigDecimal)
	    convert(columnIndex, java.sql.Types.NUMERIC, scale);
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
	return getBigDecimal(findColumn(columnName), 0);
    }

    public BigDecimal getBigDecimal(String columnName, int scale)
	throws SQLException
    {

	return getBigDecimal(findColumn(columnName), scale);
    }

    public java.io.InputStream getBinaryStream(int columnIndex)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public java.io.InputStream getBinaryStream(String columnName)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public Blob getBlob(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public Blob getBlob(String columnName) throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * SQL NULL (a null converted value) is returned as false, so only wasNull tells it apart from
     * a stored false.
     */
    public boolean getBoolean(int columnIndex) throws SQLException {
	Boolean boolValue = (Boolean)
	    convert(columnIndex, java.sql.Types.BIT, 0);

	return boolValue != null
	    ? boolValue.booleanValue()
	    : false;
    }

    public boolean getBoolean(String columnName) throws SQLException {
	return getBoolean(findColumn(columnName));
    }

    /**
     * The converted value is narrowed with byteValue, which keeps the low eight bits: a Number
     * holding 300 becomes 44. A null value yields 0. getShort, getInt and getLong follow the same
     * pattern with their own widths.
     */
    public byte getByte(int columnIndex) throws SQLException {
	Number byteValue = (Number)
	    convert(columnIndex, java.sql.Types.TINYINT, 0);

	return byteValue != null
	    ? byteValue.byteValue()
	    : (byte) 0;
    }

    public byte getByte(String columnName) throws SQLException {
	return getByte(findColumn(columnName));
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public byte[] getBytes(String columnName) throws SQLException {
	throw DbcpException.exception(6);
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public Reader getCharacterStream(String columnName)
	throws SQLException
    {
	throw DbcpException.exception(6);
    }

    public Clob getClob(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public Clob getClob(String columnName) throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * Not a ResultSet method; it needs an active result set, whereas the metadata reads the into
     * array length directly.
     */
    public int getColumnCount() throws SQLException {
	checkActive();
	return into.length;
    }

    public int getConcurrency() throws SQLException {
	return 0;
    }

    public String getCursorName() throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * Returns the converted value as it is, with no default, unlike the primitive getters; getTime
     * and getTimestamp behave the same way.
     */
    public Date getDate(int columnIndex) throws SQLException {
	return (Date)
	    convert(columnIndex, java.sql.Types.DATE, 0);
    }

    /**
     * The Calendar variants of the date, time and timestamp getters are not supported and throw
     * exception 6.
     */
    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
	throw DbcpException.exception(6);
    }

    public Date getDate(String columnName) throws SQLException {
	return getDate(findColumn(columnName));
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * The cast is to Double, not Number, so convert must hand back a Double for DOUBLE; null
     * yields 0. getFloat likewise expects a Float for REAL.
     */
    public double getDouble(int columnIndex) throws SQLException {
	Double dbl = (Double)
	    convert(columnIndex, java.sql.Types.DOUBLE, 0);

	return dbl != null ? dbl.doubleValue() : 0;
    }

    public double getDouble(String columnName) throws SQLException {
	return getDouble(findColumn(columnName));

    }

    public int getFetchDirection() throws SQLException {
	throw DbcpException.exception(6);
    }

    public int getFetchSize() throws SQLException {
	throw DbcpException.exception(6);
    }

    public float getFloat(int columnIndex) throws SQLException {
	Float flt = (Float)
	    convert(columnIndex, java.sql.Types.REAL, 0);

	return flt != null ? flt.floatValue() : 0;
    }

    public float getFloat(String columnName) throws SQLException {
	return getFloat(findColumn(columnName));
    }

    public int getInt(int columnIndex) throws SQLException {
	Number intValue = (Number)
	    convert(columnIndex, java.sql.Types.INTEGER, 0);

	return intValue != null ? intValue.intValue() : 0;
    }

    public int getInt(String columnName) throws SQLException {
	return getInt(findColumn(columnName));
    }

    public long getLong(int columnIndex) throws SQLException {
	Number longValue = (Number)
	    convert(columnIndex, java.sql.Types.BIGINT, 0);

	return longValue != null ? longValue.longValue() : 0;
    }

    public long getLong(String columnName) throws SQLException {
	return getLong(findColumn(columnName));
    }

    /**
     * A new metadata object is made on each call; it takes the column count when it is created and
     * reads this result set's column arrays afterwards.
     */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
	checkActive();

	return new DbcpResultSetMetaData(this);
    }

    /**
     * The OTHER target type leaves the choice of Java type to statement.convert.
     */
    public Object getObject(int columnIndex) throws SQLException {
	return convert(columnIndex, java.sql.Types.OTHER, 0);
    }

    /**
     * Type maps are not supported; both Map variants throw exception 6.
     */
    public Object getObject(int columnIndex, Map map) throws SQLException {
	throw DbcpException.exception(6);
    }

    public Object getObject(String columnName) throws SQLException {
	return getObject(findColumn(columnName));
    }

    public Object getObject(String columnName, Map map) throws SQLException
    {
	throw DbcpException.exception(6);
    }

    public Ref getRef(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public Ref getRef(String columnName) throws SQLException {
	throw DbcpException.exception(6);
    }

    public int getRow() throws SQLException {
	throw DbcpException.exception(6);
    }

    public short getShort(int columnIndex) throws SQLException {
	Number shortValue = (Number)
	    convert(columnIndex, java.sql.Types.SMALLINT, 0);

	return shortValue != null ? shortValue.shortValue() : (short)0;
    }

    public short getShort(String columnName) throws SQLException {
	return getShort(findColumn(columnName));
    }

    /**
     * The active check runs before the flag is read, so a closed result set throws rather than
     * returning null.
     */
    synchronized public Statement getStatement() throws SQLException {
	checkActive();

	return getStatement ? statement : null;
    }

    public String getString(int columnIndex) throws SQLException {
	return (String)
	    convert(columnIndex, java.sql.Types.VARCHAR, 0);
    }

    public String getString(String columnName) throws SQLException {
	return getString(findColumn(columnName));
    }

    public Time getTime(int columnIndex) throws SQLException {
	return (Time)
	    convert(columnIndex, java.sql.Types.TIME, 0);
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
	throw DbcpException.exception(6);
    }

    public Time getTime(String columnName) throws SQLException {
	return getTime(findColumn(columnName));
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
	throw DbcpException.exception(6);
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
	return (Timestamp)
	    convert(columnIndex, java.sql.Types.TIMESTAMP, 0);
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
	return getTimestamp(findColumn(columnName));
    }

    public Timestamp getTimestamp(String columnName, Calendar cal)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public int getType() throws SQLException {
	return 0;
    }

    public java.io.InputStream getUnicodeStream(int columnIndex)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public java.io.InputStream getUnicodeStream(String columnName)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public SQLWarning getWarnings() throws SQLException {
	return null;
    }

    public void insertRow() throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * Central gate for column reads. It returns the column's item only when its mark is 0 and it
     * holds a value, and null otherwise. In every case that passes the checks it records the item
     * in intoColumn, so wasNull can tell a null read from a valid one.
     */
    protected DbcpItem into(int columnIndex) throws SQLException {
	// Cleared before any check, so if one of the checks below throws, wasNull throws exception 29
	// instead of reporting an earlier column.
	intoColumn = null;

	checkActive();

	if (!positioned) {
	    throw DbcpException.exception(5);
	}

	// Column indexes are 1-based: with 3 columns, 0 and 4 throw exception 29, and 3 selects
	// into[2].
	if (columnIndex < 1 || columnIndex > into.length) {
	    throw DbcpException.exception(29);
	}

	intoColumn = into[columnIndex - 1];

	// Example: a column with mark 0 and a stored value returns its item; a non-zero mark returns
	// null while intoColumn still points at the item, so wasNull reports true.
	return (intoColumn.mark == 0) && intoColumn.obj != null
	    ? intoColumn
	    : null;
    }

    public boolean isAfterLast() throws SQLException {
	throw DbcpException.exception(6);
    }

    public boolean isBeforeFirst() throws SQLException {
	throw DbcpException.exception(6);
    }

    public boolean isFirst() throws SQLException {
	throw DbcpException.exception(6);
    }

    public boolean isLast() throws SQLException {
	throw DbcpException.exception(6);
    }

    public boolean last() throws SQLException {
	throw DbcpException.exception(6);
    }

    public void moveToCurrentRow() throws SQLException {
	throw DbcpException.exception(6);
    }

    public void moveToInsertRow() throws SQLException {
	throw DbcpException.exception(6);
    }

    /**
     * Fetches one row from the statement into the reusable items; a null message means no more
     * rows, clears positioned and returns false.
     */
    public boolean next() throws SQLException {
	// Cleared so that wasNull throws until a getter selects a column of the new row.
	intoColumn = null;

	checkActive();

	LinkMessage result = statement.fetch();

	positioned = result != null;

	if (positioned) {
	    // Columns take values from the message in column order, one per more() check, together
	    // with each value's mark, type and sub type.
	    for (int i = 0; i < into.length; i++) {
		if (result.more()) {
		    into[i].obj = result.getData();
		    into[i].mark = result.mark;
		    into[i].type = result.type;
		    into[i].subType = result.subType;
		} else {
		    // When the message holds fewer values than there are columns, the remaining columns
		    // get a null value, so into() reports them as null.
		    into[i].obj = null;
		}
	    }
	}

	return result != null;
    }

    public boolean previous() throws SQLException {
	throw DbcpException.exception(6);
    }

    public void refreshRow() throws SQLException {
	throw DbcpException.exception(6);
    }

    public boolean relative(int rows) throws SQLException {
	throw DbcpException.exception(6);
    }

    public boolean rowDeleted() throws SQLException {
	throw DbcpException.exception(6);
    }

    public boolean rowInserted() throws SQLException {
	throw DbcpException.exception(6);
    }

    public boolean rowUpdated() throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setFetchDirection(int direction) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void setFetchSize(int rows) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateAsciiStream(int columnIndex,
	java.io.InputStream x, int length)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateAsciiStream(String columnName,
	java.io.InputStream x, int length)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateBigDecimal(String columnName, java.math.BigDecimal x)
	throws SQLException
    {
	throw DbcpException.exception(6);
    }

    public void updateBinaryStream(int columnIndex,
	java.io.InputStream x, int length)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateBinaryStream(String columnName,
	java.io.InputStream x, int length)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateBoolean(int columnIndex, boolean x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateBoolean(String columnName, boolean x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateByte(int columnIndex, byte x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateByte(String columnName, byte x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateBytes(int columnIndex, byte[] x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateBytes(String columnName, byte[] x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateCharacterStream(int columnIndex,
	Reader x, int length)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateCharacterStream(String columnName,
	Reader x, int length)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateDate(int columnIndex, Date x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateDate(String columnName, Date x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateDouble(int columnIndex, double x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateDouble(String columnName, double x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateFloat(int columnIndex, float x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateFloat(String columnName, float x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateInt(int columnIndex, int x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateInt(String columnName, int x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateLong(int columnIndex, long x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateLong(String columnName, long x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateNull(int columnIndex)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateNull(String columnName)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateObject(int columnIndex, Object x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateObject(int columnIndex, Object x, int scale)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateObject(String columnName, Object x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateObject(String columnName, Object x, int scale)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateRow() throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateShort(int columnIndex, short x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateShort(String columnName, short x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateString(int columnIndex, String x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateString(String columnName, String x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateTime(int columnIndex, Time x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateTime(String columnName, Time x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateTimestamp(int columnIndex, Timestamp x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    public void updateTimestamp(String columnName, Timestamp x)
	throws SQLException
    {

	throw DbcpException.exception(6);
    }

    /**
     * Reports on the column last selected by into(), even if the following convert call threw; a
     * non-zero mark means SQL NULL.
     */
    public boolean wasNull() throws SQLException {
	if (intoColumn == null) {
	    throw DbcpException.exception(29);
	}

	return intoColumn.mark != 0;
    }

    /**
     * Result sets close at commit.
     */
    public int getHoldability() throws SQLException {
	return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    /**
     * The statement decides, as in checkActive: closing, or a new result of the statement,
     * closes this result set.
     */
    public boolean isClosed() throws SQLException {
	return !statement.isActive(this);
    }

    /**
     * Only this object itself is exposed: the check and unwrap succeed just for types this class
     * implements, and unwrap otherwise throws exception 6.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
	return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
	if (iface.isInstance(this))
	    return iface.cast(this);
	throw DbcpException.exception(6);
    }

    /*
     * The other JDBC 3.0 and 4.x methods: URL, ROWID, national character, XML and LOB values,
     * conversion to a given class, and every update, are not supported.
     */
    public Reader getNCharacterStream(String columnName) throws SQLException {
	throw DbcpException.exception(6);
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public NClob getNClob(String columnName) throws SQLException {
	throw DbcpException.exception(6);
    }

    public NClob getNClob(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public String getNString(String columnName) throws SQLException {
	throw DbcpException.exception(6);
    }

    public String getNString(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
	throw DbcpException.exception(6);
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
	throw DbcpException.exception(6);
    }

    public RowId getRowId(String columnName) throws SQLException {
	throw DbcpException.exception(6);
    }

    public RowId getRowId(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public SQLXML getSQLXML(String columnName) throws SQLException {
	throw DbcpException.exception(6);
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public URL getURL(String columnName) throws SQLException {
	throw DbcpException.exception(6);
    }

    public URL getURL(int columnIndex) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateArray(String columnName, Array x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateAsciiStream(String columnName, InputStream x,
	long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateAsciiStream(String columnName, InputStream x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateBinaryStream(String columnName, InputStream x,
	long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateBinaryStream(String columnName, InputStream x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateBinaryStream(int columnIndex, InputStream x,
	long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateBlob(String columnName, Blob x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateBlob(String columnName, InputStream x, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateBlob(String columnName, InputStream x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateBlob(int columnIndex, InputStream x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateCharacterStream(String columnName, Reader reader,
	long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateCharacterStream(String columnName, Reader reader) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateCharacterStream(int columnIndex, Reader reader,
	long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateClob(String columnName, Clob x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateClob(String columnName, Reader reader, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateClob(String columnName, Reader reader) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNCharacterStream(String columnName, Reader reader,
	long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNCharacterStream(String columnName, Reader reader) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNCharacterStream(int columnIndex, Reader reader,
	long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNClob(String columnName, NClob x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNClob(String columnName, Reader reader, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNClob(String columnName, Reader reader) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNClob(int columnIndex, NClob x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNString(String columnName, String x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateNString(int columnIndex, String x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateRef(String columnName, Ref x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateRowId(String columnName, RowId x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateSQLXML(String columnName, SQLXML x) throws SQLException {
	throw DbcpException.exception(6);
    }

    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
	throw DbcpException.exception(6);
    }
}
