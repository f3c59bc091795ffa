package COM.RalbeTo.DBSystem;

//* Exception carrying a database error code and a string parameter
public class DBException extends Exception {
	/**
	 * Codes are not contiguous and several are bit-like values; callers match on exact values, so
	 * existing numbers must not change.
	 */
	static public final int	DBPEOF			= 1;
	static public final int	DBDUPLICATE			= 4;
	static public final int	DBNOLOCK			= 5;
/**
 * A rollback was requested.
 *
 * @see #exception
 */
	static public final int	DBROLLBACK			= 6;
/**
 * The cancel call was made.
 *
 * @see #exception
 */
	static public final int	DBCANCEL			= 7;
/**
 * A check condition failed.
 *
 * @see #exception
 */
	static public final int	DBCHECK				= 8;
/**
 * The data value exceeds the limit of a substring.
 *
 * @see #exception
 */
	static public final int	DBDATA_SUBSTR		= 9;
	static public final int	DBDATA_TRIM			= 10;
/**
 * Datetime value out of range.
 *
 * @see #exception
 */
	static public final int	DBDATA_DATETIME_OVFLOW		= 11;
/**
 * Interval field out of range.
 *
 * @see #exception
 */
	static public final int	DBDATA_INTERVAL_OVFLOW		= 12;
	static public final int	DBRESTRICTED		= 16;
/**
 * The null value was not expected.
 *
 * @see #exception
 */
	static public final int	DBNOTNULL			= 32;
	/**
	 * DBLOCKED and DBSINGLE sit at powers of two while DBABORT is 127, one below DBSINGLE.
	 */
	static public final int	DBLOCKED			= 64;
	static public final int	DBSINGLE			= 128;
	static public final int	DBABORT				= 127;
/**
 * File I/O Error
 *
 * @see #exception
 */
	static public final int	DBFILE				= 129;
	static public final int	DBINDEX				= 130;
	static public final int	DBRECOVER			= 131;
	static public final int	DBREMOVE			= 132;
	static public final int	DBQUERY				= 133;
/**
 * Bad user id or permissions
 *
 * @see #exception
 */
	static public final int	DBCONNECT_UID		= 134;
/**
 * Wrong user password
 *
 * @see #exception
 */
	static public final int	DBCONNECT_PWD		= 135;
/**
 * Can not resolve database name
 *
 * @see #exception
 */
	static public final int	DBCONNECT_DB		= 136;
/**
 * Corrupt database file.
 *
 * @see #exception
 */
	static public final int	DBCORRUPT			= 137;
	static public final int	DBINVALID_LOCATOR	= 138;
/**
 * Can not connect to catalog
 *
 * @see #exception
 */
	static public final int	DBCONNECT_CAT		= 139;
	static public final int	DBMETHODEXCEPTION	= 140;
	static public final int	DBMETHODERROR		= 141;
	static public final int	DBOBJECTEXCEPTION	= 142;
/**
 * A java cast exception occurred
 *
 * @see #exception
 */
	static public final int	DBCASTOBJECTEXCEPTION	= 143;
/**
 * Corrupt Database Catalog
 *
 * @see #exception
 */
	static public final int	DBCATALOGCORRUPT	= 144;
/**
 * Object invalid
 *
 * @see #exception
 */
	static public final int	DBOBJECTINVALID		= 145;
/**
 * Transaction forced to roll back
 *
 * @see #exception
 */
	static public final int	DBFORCEROLLBACK		= 146;
/**
 * Engine exception 
 *
 * @see #exception
 */
	static public final int	DBENGINEERROR		= 147;
/**
 * Database File closed
 *
 * @see #exception
 */
	static public final int	DBFILECLOSED		= 148;
/**
 * Database File dropped
 *
 * @see #exception
 */
	static public final int	DBFILEDROPPED		= 149;
/**
 * Requested file/table/index not available
 *
 * @see #exception
 */
	static public final int	DBFILENOTAVAILABLE	= 100;
//* Requested cached object (file/table) not available
	static public final int	DBCACHENOTAVAILABLE	= 101;
	/**
	 * Codes 100 to 105 form a separate range from the connection and file codes starting at 129.
	 */
	static public final int	DBUPGRADEREQUIRED	= 102;
	static public final int	DBCANCELSTNT		= 103;
	static public final int	DBKILLSESSION		= 104;
	static public final int	DBOUTOFMEMORY		= 105;
/**
 * Feature not implemented
 *
 * @see #exception
 */
	static public final int	DBNOTIMPLEMENTED	= 255;

	int exception;
	String string;
	//* Set when the error should break the session
	protected boolean breakFlag = false;

	//* Construct new DBException
	public DBException(int exception, String string) {
		this.exception = exception;
		this.string = string;
	}

	//* Return Exception type
	public int getException() {
		return exception;
	}

	//* Return string parameter
	public String getString() {
		return string;
	}

	/**
	 * Real Exception - not normal continuing Exception
	 */
	public boolean isBreak() {
		return breakFlag;
	}

	/**
	 * Set breakFlag
	 */
	public void setBreak() {
		breakFlag = true;
	}

	/** Return string representation of DBException */
	public String toString() {
		// Formats as the code in parentheses followed by the parameter, for example code 136 with
		// "sales" gives "(136)sales".
		return "("+exception+")"+string;
	}
}
