package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.TypeDescr;
import COM.RalbeTo.Dbcp.ServerDescr;
import COM.RalbeTo.Dbcp.ServerValue;

import java.sql.Types;

/**
 * A compiler type descriptor as the client sees a column or parameter: java.sql.Types code,
 * ServerValue subtype, length, scale, flags and names. The static maps between engine type codes
 * and ServerValue types are shared with DBStatement.
 */
class DBDescr implements ServerDescr
{
	TypeDescr descr;
	String name;

	public DBDescr(TypeDescr descr, String name)
	{
		this.descr = descr;
		this.name = name;
	}

	/**
	 * ServerValue type of an engine type code.
	 */
	static byte serverType(byte type)
	{
		switch (type)
		{
		case Value.DBLOG:
			return ServerValue.BIT;
		case Value.DBBYTE:
			return ServerValue.TINYINT;
		case Value.DBSHORT:
			return ServerValue.SMALLINT;
		case Value.DBLONG:
			return ServerValue.INT;
		case Value.DBBIGINT:
			return ServerValue.BIGINT;
		case Value.DBFLOAT:
			return ServerValue.FLOAT;
		case Value.DBDOUBLE:
			return ServerValue.DOUBLE;
		case Value.DBNUM:
			return ServerValue.NUMERIC;
		case Value.DBCHAR:
			return ServerValue.CHAR;
		case Value.DBVCHAR:
		case Value.DBCHARV:
			return ServerValue.VCHAR;
		case Value.DBWCHAR:
			return ServerValue.WCHAR;
		case Value.DBVWCHAR:
		case Value.DBWCHARV:
			return ServerValue.WVCHAR;
		case Value.DBOBJECT:
			return ServerValue.BLOB;
		}
		// Any code not listed above that has a date, time or interval subtype is DATETIME;
		// everything else is EXT.
		return serverSubType(type) >= 0 ? ServerValue.DATETIME : ServerValue.EXT;
	}

	/**
	 * ServerValue subtype of an engine type code: the kind of a date, time or interval, 1 (LOG)
	 * for a boolean; -1 for a type with no subtype (statements and result sets too).
	 */
	static int serverSubType(byte type)
	{
		switch (type)
		{
		case Value.DBLOG:
			return ServerValue.LOG;
		case Value.DBDATE:
			return ServerValue.DATE;
		case Value.DBTIMESTAMP:
			return ServerValue.TIMESTAMP;
		case Value.DBTIME:
			return ServerValue.TIME;
		case Value.DBTIMESTAMPTZ:
			return ServerValue.TIMESTAMPTZ;
		case Value.DBTIMETZ:
			return ServerValue.TIMETZ;
		case Value.DBYEAR:
			return ServerValue.YEAR;
		case Value.DBYEARMONTH:
			return ServerValue.YEARMONTH;
		case Value.DBMONTH:
			return ServerValue.MONTH;
		case Value.DBDAY:
			return ServerValue.DAY;
		case Value.DBDAYHOUR:
			return ServerValue.DAYHOUR;
		case Value.DBDAYMINUTE:
			return ServerValue.DAYMINUTE;
		case Value.DBDAYSECOND:
			return ServerValue.DAYSECOND;
		case Value.DBHOUR:
			return ServerValue.HOUR;
		case Value.DBHOURMINUTE:
			return ServerValue.HOURMINUTE;
		case Value.DBHOURSECOND:
			return ServerValue.HOURSECOND;
		case Value.DBMINUTE:
			return ServerValue.MINUTE;
		case Value.DBMINUTESECOND:
			return ServerValue.MINUTESECOND;
		case Value.DBSECOND:
			return ServerValue.SECOND;
		}
		return -1;
	}

	/**
	 * Engine type code of a ServerValue type and subtype.
	 */
	static byte engineType(byte type, byte subType)
	{
		// Only the high four bits of the ServerValue type select the engine type; the low four
		// bits are ignored.
		switch ((byte)(type & 0xf0))
		{
		case ServerValue.CHAR:
			return Value.DBCHAR;
		case ServerValue.VCHAR:
			return Value.DBVCHAR;
		case ServerValue.WCHAR:
			return Value.DBWCHAR;
		case ServerValue.WVCHAR:
			return Value.DBVWCHAR;
		case ServerValue.TINYINT:
			return Value.DBBYTE;
		case ServerValue.SMALLINT:
			return Value.DBSHORT;
		case ServerValue.INT:
			return Value.DBLONG;
		case ServerValue.BIGINT:
			return Value.DBBIGINT;
		case ServerValue.FLOAT:
			return Value.DBFLOAT;
		case ServerValue.DOUBLE:
			return Value.DBDOUBLE;
		case ServerValue.NUMERIC:
			return Value.DBNUM;
		case ServerValue.BIT:
			return Value.DBLOG;
		case ServerValue.BLOB:
			return Value.DBOBJECT;
		case ServerValue.DATETIME:
			// All 256 byte codes are scanned. For a negative t, t & 0xf0 is 0x80 to 0xf0, so codes
			// 0x80 and above are found before codes 0x50 to 0x7f.
			for (int t = -128; t < 128; t++)
				if (serverSubType((byte)t) == subType && (t & 0xf0) >= 0x50)
					return (byte)t;
			// No engine code has this subtype.
			return Value.DBUNKNOWN;
		case ServerValue.EXT:
			// EXT with the LOG subtype maps back to a boolean; EXT with any other subtype is
			// unknown.
			if (subType == ServerValue.LOG)
				return Value.DBLOG;
		}
		return Value.DBUNKNOWN;
	}

	/**
	 * java.sql.Types code of an engine type code.
	 */
	static int sqlType(byte type)
	{
		switch (type)
		{
		case Value.DBLOG:
			return Types.BIT;
		case Value.DBBYTE:
			return Types.TINYINT;
		case Value.DBSHORT:
			return Types.SMALLINT;
		case Value.DBLONG:
			return Types.INTEGER;
		case Value.DBBIGINT:
			return Types.BIGINT;
		case Value.DBFLOAT:
			return Types.FLOAT;
		case Value.DBDOUBLE:
			return Types.DOUBLE;
		case Value.DBNUM:
			return Types.DECIMAL;
		case Value.DBCHAR:
		// The wide and narrow character types give the same java.sql.Types code, so getType cannot
		// tell them apart.
		case Value.DBWCHAR:
			return Types.CHAR;
		case Value.DBVCHAR:
		case Value.DBVWCHAR:
		case Value.DBCHARV:
		case Value.DBWCHARV:
			return Types.VARCHAR;
		case Value.DBDATE:
			return Types.DATE;
		case Value.DBTIME:
		case Value.DBTIMETZ:
			return Types.TIME;
		case Value.DBTIMESTAMP:
		case Value.DBTIMESTAMPTZ:
			return Types.TIMESTAMP;
		}
		// Interval, object and other codes not listed above are all reported as OTHER.
		return Types.OTHER;
	}

	public int getType()
	{
		return sqlType(descr.type);
	}

	public int getSubType()
	{
		int sub = serverSubType(descr.type);
		// A type with no subtype reports 0 instead of -1.
		return sub >= 0 ? sub : 0;
	}

	/**
	 * Bit 1 unless the type is NOT NULL; 0x8 for a return or output target, 0x4 for an in/out
	 * parameter (OUTPUT without RETURN: a Java object handed back after the call).
	 */
	public int getFlags()
	{
		// NOMARK means NOT NULL, so bit 1 is set only for a type that can hold null.
		int flags = (descr.flag & TypeDescr.NOMARK) == 0 ? 1 : 0;
		// RETURN wins over OUTPUT: a type with both flags gets only 0x8.
		if ((descr.flag & TypeDescr.RETURN) != 0)
			flags |= 0x8;
		else if ((descr.flag & TypeDescr.OUTPUT) != 0)
			flags |= 0x4;
		return flags;
	}

	/**
	 * The declared length; for the numeric types without one, their precision in digits.
	 */
	public int getLength()
	{
		// A positive declared length always wins. Types not listed below return their own length,
		// which may be zero or negative.
		if (descr.len > 0)
			return descr.len;
		switch (descr.type)
		{
		case Value.DBLOG:
			return 1;
		case Value.DBBYTE:
			return 3;
		case Value.DBSHORT:
			return 5;
		case Value.DBLONG:
			return 10;
		case Value.DBBIGINT:
			return 19;
		case Value.DBFLOAT:
			return 7;
		case Value.DBDOUBLE:
			return 15;
		}
		return descr.len;
	}

	public int getScale()
	{
		// A negative scale is reported as 0.
		return descr.scale > 0 ? descr.scale : 0;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The SQL type name, or the class name of a Java object type.
	 */
	public String getTypeName()
	{
		// An object type with no class attached falls back to the plain type name.
		return descr.type == Value.DBOBJECT && descr.obj != null ? descr.getDBClass()
			: Value.typeName(descr.type);
	}

	public String toString()
	{
		return "DBDescr(" + name + "," + descr + ")";
	}
}
