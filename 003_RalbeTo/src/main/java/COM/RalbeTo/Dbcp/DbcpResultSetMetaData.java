/*
 * Describes the columns of a DbcpResultSet by reading its package-visible column arrays: declared
 * types, lengths, scales, flags, names and type names. The column count is taken once at
 * construction from the result set's item array. Each per-column method that checks its index
 * throws exception 8 outside 1 to count. Catalog, schema, table, label and class name are reported
 * as null, and the writability queries throw exception 6. None of these methods asks whether the
 * result set is still active.
 */
package COM.RalbeTo.Dbcp;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * This class wraps up the JDBC result set meta data to be used by Dbcp clients.
 *
 *
 * @see     java.sql.ResultSetMetaData
 * @see	    COM.RalbeTo.Dbcp.DbcpResultSet
 * 
 */

public class DbcpResultSetMetaData implements ResultSetMetaData {
    protected DbcpResultSet resultSet;
    /**
     * Column count taken at construction, used as the upper bound of every index check.
     */
    protected int count;

    public DbcpResultSetMetaData(DbcpResultSet resultSet) {
	this.resultSet = resultSet;
	count = resultSet.into.length;
    }

    public String getCatalogName(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return null;
    }

    public String getColumnClassName(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return null;
    }

    public int getColumnCount() throws SQLException {
	return count;
    }

    /**
     * Starts from the declared length and adjusts it by type. Character types keep it, and types
     * not listed below, such as BIT, also keep it unchanged.
     */
    public int getColumnDisplaySize(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	int len = resultSet.intoLen[i - 1];

	switch (resultSet.intoType[i - 1]) {
	case java.sql.Types.CHAR:
	case java.sql.Types.VARCHAR:
	case java.sql.Types.LONGVARCHAR:
	    break;

	case java.sql.Types.NUMERIC:
	case java.sql.Types.DECIMAL:
	    // Example: NUMERIC with length 10 and scale 2 gives 12; with scale 0 it gives 11. Integer
	    // types just add one, so length 5 gives 6.
	    len += 1;
	    if (resultSet.intoScale[i - 1] > 0)
		len += 1;
	    break;

	case java.sql.Types.TINYINT:
	case java.sql.Types.SMALLINT:
	case java.sql.Types.INTEGER:
	case java.sql.Types.BIGINT:
	    len += 1;
	    break;

	case java.sql.Types.REAL:
	case java.sql.Types.FLOAT:
	    // Fixed widths ignore the declared length: REAL and FLOAT give 10, DOUBLE 17, DATE 10.
	    len = 10;
	    break;

	case java.sql.Types.DOUBLE:
	    len = 17;
	    break;

	case java.sql.Types.DATE:
	    len = 10;
	    break;

	case java.sql.Types.TIME:
	    len = 8;
	    int scale = resultSet.intoScale[i - 1];
	    // A positive scale adds one character plus the scale: TIME with scale 3 gives 8 + 1 + 3 =
	    // 12, and TIMESTAMP with scale 6 gives 19 + 1 + 6 = 26.
	    if (scale > 0)
		len += 1 + scale;
	    break;

	case java.sql.Types.TIMESTAMP:
	    len = 19;
	    scale = resultSet.intoScale[i - 1];
	    if (scale > 0)
		len += 1 + scale;
	    break;

	case java.sql.Types.OTHER:
	    len = 0;
	    break;
	}

	return len;
    }

    public String getColumnLabel(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return null;
    }

    public String getColumnName(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return resultSet.intoName[i - 1];
    }

    public int getColumnType(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return resultSet.intoType[i - 1];
    }

    public String getColumnTypeName(int i) throws SQLException{
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return resultSet.intoTypeName[i - 1];
    }

    /**
     * The raw declared length, without the adjustments made for the display size.
     */
    public int getPrecision(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return resultSet.intoLen[i - 1];
    }

    public int getScale(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return resultSet.intoScale[i - 1];
    }

    public String getSchemaName(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return null;
    }

    public String getTableName(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return null;
    }

    public boolean isAutoIncrement(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return false;
    }

    public boolean isCaseSensitive(int i) throws SQLException {
	return isChar(i);
    }

    /**
     * Holds the range check shared by isCaseSensitive and isSigned, which is why isSigned can
     * index the type array right after calling it.
     */
    protected boolean isChar(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	switch (resultSet.intoType[i - 1]) {
	case Types.CHAR:
	case Types.LONGVARCHAR:
	case Types.VARCHAR:
	    return true;

	default:
	    return false;
	}
    }

    public boolean isCurrency(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	return false;
    }

    public boolean isDefinitelyWritable(int i) throws SQLException {
	throw DbcpException.exception(6);
    }

    public int isNullable(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	// Only bit 0 of the flags counts: flags 3 give columnNullable, flags 2 give columnNoNulls.
	return (resultSet.intoFlags[i - 1] & 1) != 0
	    ? columnNullable
	    : columnNoNulls;
    }

    public boolean isReadOnly(int i) throws SQLException {
	throw DbcpException.exception(6);
    }

    public boolean isSearchable(int i) throws SQLException {
	if (i < 1 || i > count)
	    throw DbcpException.exception(8);

	// Only OTHER columns are reported as unsearchable; all other types return true.
	switch (resultSet.intoType[i - 1]) {
	case Types.OTHER:
	    return false;
	}

	return true;
    }

    public boolean isSigned(int i) throws SQLException {
	// True for every type except the three character types and OTHER, so DATE and TIMESTAMP
	// columns also report true.
	return !isChar(i) && resultSet.intoType[i - 1] != Types.OTHER;
    }

    public boolean isWritable(int i) throws SQLException {
	throw DbcpException.exception(6);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
	return iface.isInstance(this);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
	if (iface.isInstance(this))
	    return iface.cast(this);
	throw DbcpException.exception(6);
    }
}
