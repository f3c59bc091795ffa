/*
 * Implements java.sql.Statement over request/reply messages on a DbcpConnection. prepare sends the
 * SQL and records the server statement id, plus parallel arrays that describe each parameter;
 * executeMessage then sends that id with the parameter items and returns the reply. execute,
 * executeQuery and executeUpdate differ in the execute type they send and in how they read the
 * reply; execute keeps its reply in msg, which getResultSet, getUpdateCount and getMoreResults
 * then consume. The convert overloads turn values tagged with a type byte and subtype into JDBC
 * objects, keyed on the high nibble of the type byte. Each prepare first calls close, so one
 * instance holds at most one server statement at a time.
 */
package COM.RalbeTo.Dbcp;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class DbcpStatement implements Statement
{
    /**
     * Timeout in seconds; every request here multiplies it by 1000L to get milliseconds, and 0 is
     * passed through as 0.
     */
    public int queryTimeout = 0;

    /**
     * Reply of the last execute, left pending for getResultSet, getUpdateCount or getMoreResults;
     * the first two clear it, so a reply is read once.
     */
    LinkMessage msg = null;

    /**
     * Server statement id from prepare; 0 means no prepared statement, which cancel and
     * executeMessage reject and close skips.
     */
    int statementId = 0;

    protected DbcpConnection connect;

    protected String sql = null;
 
    /**
     * Result set currently bound to this statement; isActive and close(ResultSet) compare against
     * it by identity.
     */
    protected ResultSet results = null;

    /**
     * Sent as the last value of every prepare request.
     */
    protected Integer options = new Integer(0);

    /**
     * Parameter descriptions from the prepare reply; these are parallel arrays with one entry per
     * parameter, filled in the order prepare reads them.
     */
    protected int[] usingType;

    protected int[] usingSubType;

    protected int[] usingFlags;

    protected int[] usingLen;

    protected int[] usingScale;

    protected String[] usingTypeName;

    /**
     * One item per parameter, created empty by prepare; executeMessage sends each item's type,
     * mark, value and subtype, and execute overwrites output items from the reply.
     */
    protected DbcpItem[] using = null;

    /**
     * Stored and returned only; no request in this class reads it or fetchSize.
     */
    protected int dir = ResultSet.FETCH_UNKNOWN;

    protected int fetchSize = 0;

    /**
     * Stays 0 here because setMaxRows accepts only 0; checkFetchSize treats 0 as no limit.
     */
    int maxRows = 0;

    /**
     * Month lengths starting with January; getLastDay adds the leap day to February.
     */
    protected final static int[] lastDayTab =
    {
	31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };

    public DbcpStatement(DbcpConnection connect)
    {
	this.connect = connect;
    }

    public synchronized void addBatch(String sql) throws SQLException
    {
	throw DbcpException.exception(6);
    }

    public void cancel() throws SQLException
    {
	// Only a prepared statement can be cancelled; the request uses the query timeout, and a
	// non-zero reply id becomes the thrown exception.
	if(statementId != 0) {
	    LinkMessage res;
	    res = connect.request(connect.newMessage((short) 78,statementId),
                                  (short) 79, queryTimeout * 1000L);
	    if(res.id != 0) {
		throw DbcpException.exception(res);
	    }
	} else {
	    throw DbcpException.exception(5, "No current statement");
	}
    }

    void checkFetchDirection(int direction) throws SQLException
    {
	switch(direction) {
	case ResultSet.FETCH_FORWARD:
	case ResultSet.FETCH_REVERSE:
	case ResultSet.FETCH_UNKNOWN:
	    break;
	default:
	    throw DbcpException.exception(33, "Invalid fetch direction");
	}
    }

    void checkFetchSize(int size) throws SQLException
    {
	// A negative size always fails; the upper bound applies only once maxRows is positive.
	if(size < 0 || (size > maxRows && maxRows > 0)) {
	    throw DbcpException.exception(33, "Invalid fetch direction");
	}
    }

    public synchronized void clearBatch() throws SQLException
    {
	throw DbcpException.exception(6);
    }

    public void clearWarnings() throws SQLException
    {
    }

    public void close() throws SQLException
    {
	// The release request goes out only while the connection is open and a statement exists. Its
	// reply is not checked, and local state is reset either way.
	if(connect.isClosed() == false && statementId != 0) {
	    connect.request(connect.newMessage((short) 38,statementId),
			    queryTimeout * 1000L);
	}
	results = null;
	msg = null;
	statementId = 0;
    }

    /** 
     * Forgets the given result set if it is the current one.
     * @param results result set of the query.
     */
    void close(ResultSet results) throws SQLException
    {
	// Compared by identity, so only the exact current object is dropped.
	if(this.results == results) {
	    this.results = null;
	}
    }

    /** 
     * convert.
     * @param item value to convert.
     * @param javaType requested JDBC type.
     * @param jdbcType JDBC type of the column.
     * @param scale num. of digits to the right of the decimal point.
     * @exception java.sql.SQLException cause.
     */
    Object convert(DbcpItem item, int javaType, int jdbcType, int scale) throws SQLException
    {
	Object res;

	// A null item converts to null for every requested type. Otherwise the requested JDBC type
	// picks a destination type byte and subtype, and the narrowing cases cut the result down
	// afterwards.
	if(item != null) {
	    switch(javaType) {
	    case Types.BIT:
		res = convert(item.obj,item.type,item.subType,(byte) 1,0);
		break;
	    case Types.TINYINT:
		res = convert(item.obj,item.type,item.subType,(byte) -128,0);
		if(res != null) {
		    // byteValue truncates rather than checking the range: a Long of 300 becomes 44.
		    res = new Integer(((Number) res).byteValue());
		}
		break;
	    case Types.BIGINT:
		res = convert(item.obj,item.type,item.subType,(byte) -128,0);
		break;
	    case Types.LONGVARBINARY:
	    case Types.VARBINARY:
	    case Types.BINARY:
		// Binary targets are refused outright.
		throw DbcpException.exception(7);
	    case Types.LONGVARCHAR:
	    case Types.VARCHAR:
		res = convert(item.obj,item.type,item.subType,(byte) 32,0);
		break;
	    case Types.CHAR:
		res = convert(item.obj,item.type,item.subType,(byte) 16,0);
		break;
	    case Types.NUMERIC:
	    case Types.DECIMAL:
		{
		    int mScale;
		    // The result's scale comes from the column: a numeric column's own scale, 6 for a
		    // floating column, and 0 otherwise. So 2.5 held as a Double and read from a FLOAT
		    // column as DECIMAL gives 2.500000.
		    switch(jdbcType) {
		    case Types.NUMERIC:
		    case Types.DECIMAL:
			mScale = scale;
			break;
		    case Types.FLOAT:
		    case Types.REAL:
		    case Types.DOUBLE:
			mScale = 6;
			break;
		    default:
			mScale = 0;
			break;
		    }
		    res = convert(item.obj,item.type,item.subType,(byte) -80,mScale);
		}
		break;
	    case Types.INTEGER:
		res = convert(item.obj,item.type,item.subType,(byte) -128,0);
		if(res != null) {
		    res = new Integer(((Number) res).intValue());
		}
		break;
	    case Types.SMALLINT:
		res = convert(item.obj,item.type,item.subType,(byte) -128,0);
		if(res != null) {
		    // shortValue wraps silently: 70000 becomes 4464.
		    res = new Integer(((Number) res).shortValue());
		}
		break;
	    case Types.FLOAT:
	    case Types.DOUBLE:
		res = convert(item.obj,item.type,item.subType,(byte) -96,0);
		break;
	    case Types.REAL:
		res = convert(item.obj,item.type,item.subType,(byte) -96,0);
		if(res != null) {
		    // Every path that yields a value for the -96 destination yields a Double, which this
		    // cast relies on.
		    res = new Float(((Double) res).floatValue());
		}
		break;
	    case Types.DATE:
		// Subtype 0, 2 or 1 selects Date, Time or Timestamp in convert(int[], int). The source
		// must have the same subtype, or 4 for a time or 3 for a timestamp; otherwise the result
		// is null.
		res = convert(item.obj,item.type,item.subType,(byte) -64,0);
		break;
	    case Types.TIME:
		res = convert(item.obj,item.type,item.subType,(byte) -64,2);
		break;
	    case Types.TIMESTAMP:
		res = convert(item.obj,item.type,item.subType,(byte) -64,1);
		break;
	    case Types.OTHER:
		// pick the JDBC type from the value's own type class
		switch((byte) (item.type & ~0xf)) {
		// These nibbles are sent back through this method with a matching JDBC type, so they get
		// the same narrowing as an explicit request.
		case -112:
		    res = convert(item,Types.FLOAT,jdbcType,scale);
		    break;
		case -80:
		    res = convert(item,Types.NUMERIC,jdbcType,scale);
		    break;
		case -48:
		    // Nibble -48 reuses the column's own JDBC type as the request; for a binary column
		    // that request throws.
		    res = convert(item,jdbcType,jdbcType,scale);
		    break;
		case 0:
		    // Subtypes 4 and 5 are returned as stored; execute puts statement and result-set
		    // objects there for output parameters.
		    switch(item.subType) {
		    case 4:
		    case 5:
			res = item.obj;
			break;
		    default:
			res = null;
			break;
		    }
		    break;
		case 80:
		    res = convert(item,Types.TINYINT,jdbcType,scale);
		    break;
		case 96:
		    res = convert(item,Types.SMALLINT,jdbcType,scale);
		    break;
		case 112:
		    res = convert(item,Types.INTEGER,jdbcType,scale);
		    break;
		default:
		    // Any other type converts to its own type and subtype, which for a temporal value
		    // builds the matching object.
		    res = convert(item.obj,item.type,item.subType,item.type,item.subType);
		    break;
		}
		break;
	    default:
		throw DbcpException.exception(9);
	    }
	} else {
	    res = null;
	}
	return res;
    }

    /** 
     * convert.
     * @param obj number to convert.
     * @param dstType type of destination.
     * @param dstSubType sub type (or scale) of destination.
     */
    protected Object convert(Double obj, byte dstType, long dstSubType)
    {
	Object res;

	// The destination's high nibble decides the result; the integral codes truncate through
	// longValue, so 2.9 gives 2.
	switch((byte) (dstType & ~0xf)) {
	case -128:
	case 80:
	case 96:
	case 112:
	    res = new Long(obj.longValue());
	    break;
	case -112:
	case -96:
	    res = obj;
	    break;
	case -80:
	    // BigDecimal(double) takes the binary value exactly, then rounds half up to dstSubType
	    // digits: 0.125 at scale 2 gives 0.13.
	    res = new BigDecimal(obj.doubleValue()).setScale((int) dstSubType,
							     BigDecimal.ROUND_HALF_UP);
	    break;
	case -64:
	    {
		long val;
		int[] vals;

		val = obj.longValue();
		// Builds the int[] form that convert(int[], int) reads, multiplying by the factor the
		// reverse path in convert(Object, ...) divides by. Subtype 8 with 2.0 gives {172800}, and
		// subtype 5 with 3.0 gives {36}.
		switch((int) dstSubType) {
		case 5:
		    vals = new int[1];
		    vals[0] = (int) (val*12);
		    break;
		case 6:
		case 7:
		    vals = new int[1];
		    vals[0] = (int) val;
		    break;
		case 8:
		    vals = new int[1];
		    vals[0] = (int) (val*86400);
		    break;
		case 9:
		case 12:
		    vals = new int[1];
		    vals[0] = (int) (val*3600);
		    break;
		case 10:
		case 13:
		case 15:
		    vals = new int[1];
		    vals[0] = (int) (val*60);
		    break;
		case 11:
		case 14:
		case 16:
		case 17:
		    // These subtypes carry a whole part plus nanoseconds: 1.5 gives {1, 500000000}.
		    vals = new int[2];
		    vals[0] = (int) val;
		    vals[1] = (int) ((obj.doubleValue() - val)*1E09);
		    break;
		// Subtypes outside 5 to 17, including the date, time and timestamp ones, get no array, so
		// the result is null.
		default:
		    vals = null;
		    break;
		}
		res = vals;
	    }
	    break;
	case 0:
	    // Only the exact code 1 within nibble 0 makes a Boolean, true for any non-zero value;
	    // other codes in that nibble give null.
	    res = dstType == 1 ? (Object) new Boolean(obj.doubleValue() != 0) : null;
	    break;
	case 16:
	case 32:
	case 48:
	case 64:
	    res = obj.toString();
	    break;
	default:
	    res = null;
	    break;
	}
	return res;
    }

    /** 
     * convert.
     * @param obj object.
     * @param srcType type of convertion.
     * @param srcSubType sub type of convertion.
     * @param dstType type of destination.
     * @param dstSubType sub type of destination.
     */
    protected Object convert(Object obj, byte srcType, long srcSubType, byte dstType, long dstSubType)
    {
	// the high nibble of a type byte selects the value class
	switch((byte) (srcType & ~0xf)) {
	case -128:
	case 80:
	case 96:
	case 112:
	    // For the Long-valued source nibbles, the four integral targets keep the Number unchanged;
	    // every other target is built from its value.
	    switch((byte) (dstType & ~0xf)) {
	    case -128:
	    case 80:
	    case 96:
	    case 112:
		break;
	    case -112:
	    case -96:
		obj = new Double(((Number) obj).doubleValue());
		break;
	    case -80:
		obj = new BigDecimal(((Number) obj).doubleValue()).setScale((int) dstSubType,
									    BigDecimal.ROUND_HALF_UP);
		break;
	    case -64:
		// Temporal targets reuse the Double overload to build the int[] form.
		obj = convert(new Double(((Number) obj).doubleValue()),
			      dstType, dstSubType);
		break;
	    case 0:
		obj = dstType == 1 ? (Object) new Boolean(((Number) obj).longValue() != 0) : null;
		break;
	    case 16:
	    case 32:
	    case 48:
	    case 64:
		obj = obj.toString();
		break;
	    default:
		obj = null;
		break;
	    }
	    break;
	case -112:
	case -96:
	    // The cast relies on these two source nibbles holding a Double.
	    obj = convert((Double) obj, dstType, dstSubType);
	    break;
	case -80:
	case 16:
	case 32:
	case 48:
	case 64:
	    {
		String str;
		// Values under these nibbles, -80 included, are held as a String and parsed on demand.
		str = (String) obj;
		switch((byte) (dstType & ~0xf)) {
		case -128:
		case 80:
		case 96:
		case 112:
		    try {
			// Parsing through BigDecimal accepts a fraction and truncates it, so " 12.7 " gives
			// 12; unparsable text gives null.
			obj = new Long(new BigDecimal(str.trim()).longValue());
		    } catch(NumberFormatException e) {
			obj = null;
		    }
		    break;
		case -112:
		case -96:
		    try {
			obj = new Double(str);
		    } catch(NumberFormatException e) {
			obj = null;
		    }
		    break;
		case -80:
		    obj = new BigDecimal(str.trim()).setScale((int) dstSubType,
							      BigDecimal.ROUND_HALF_UP);
		    break;
		case -64:
		    // Text is never parsed into a temporal value.
		    obj = null;
		    break;
		case 0:
		    // The Boolean is true for any non-empty string, so "0" and "false" both give true.
		    obj = dstType == 1 ? (Object) new Boolean(str.length() > 0) : null;
		    break;
		case 16:
		case 32:
		case 48:
		case 64:
		    break;
		default:
		    obj = null;
		    break;
		}
	    }
	    break;
	case -64:
	    {
		int[] vals;
		long val;
		long nanos;

		vals = (int[]) obj;
		// Works on a copy so that the zone shift below leaves the caller's array, such as an
		// item's stored value, unchanged.
		obj = new int[vals.length];
		System.arraycopy(vals,0,obj,0,((int[]) obj).length);
		vals = (int[]) obj;
		// shift zoned values back by their zone offset
		switch((int) srcSubType) {
		// Subtypes 1 and 3 hold a month index and the seconds into that month; the offset is
		// vals[3] for 3 and the connection's zone for 1. A negative result borrows the previous
		// month's length: with offset 7200 and vals {m, 3600}, vals becomes {m-1, getLastDay(m-1)
		// - 3600}.
		case 1:
		case 3:
		    vals[1] -= srcSubType == 3 ?
		        vals[3] : connect.timeZone;
		    if(vals[1] < 0) {
			vals[1] += getLastDay(--vals[0]);
		    } else if(vals[1] >= getLastDay(vals[0])) {
			vals[0]++;
			vals[1] = vals[1]%86400;
		    }
		    break;
		// Seconds of the day wrap within one day: 3600 with a zone of 7200 gives 82800.
		case 2:
		    vals[0] = (vals[0] + 86400 - connect.timeZone)
		        %86400;
		    break;
		case 4:
		    vals[0] = (vals[0] + 86400 - vals[2])
		        %86400;
		    break;
		default:
		    break;
		}
		switch((byte) (dstType & ~0xf)) {
		case -128:
		case -112:
		case -96:
		case -80:
		case 0:
		case 80:
		case 96:
		case 112:
		    // Only subtypes 5 to 17 convert to numbers. The count is divided by 12, 86400, 3600 or
		    // 60 according to the subtype, so subtype 9 with {7200} gives 2. Subtypes 11, 14, 16
		    // and 17 keep vals[1] as nanoseconds, and any other subtype gives null.
		    val = vals[0];
		    nanos = 0;
		    switch((int) srcSubType) {
		    case 5:
			val /= 12;
			break;
		    case 6:
		    case 7:
			break;
		    case 8:
			val /= 86400;
			break;
		    case 9:
		    case 12:
			val /= 3600;
			break;
		    case 10:
		    case 13:
		    case 15:
			val /= 60;
			break;
		    case 11:
		    case 14:
		    case 16:
		    case 17:
			nanos = vals[1];
			break;
		    default:
			obj = null;
			break;
		    }
		    if(obj != null) {
			switch((byte) (dstType & ~0xf)) {
			case -128:
			case 80:
			case 96:
			case 112:
			    obj = new Long(val);
			    break;
			case -112:
			case -96:
			    // nanos/1E09 adds the fraction: {3, 250000000} gives 3.25.
			    obj = new Double(val + nanos/1E09);
			    break;
			case -80:
			    obj = new BigDecimal(val + nanos/1E09).setScale((int) dstSubType,
									     BigDecimal.ROUND_HALF_UP);
			    break;
			case 0:
			    obj = dstType == 1 ? (Object) new Boolean(val != 0 || nanos != 0) : null;
			    break;
			default:
			    break;
			}
		    }
		    break;
		case -64:
		    // A temporal target needs the same subtype, except that 2 accepts 4 and 1 accepts 3,
		    // which were shifted by their own offset above. A date requested from a timestamp
		    // therefore gives null.
		    if(dstSubType != srcSubType && (dstSubType != 2 || srcSubType != 4)
		       && (dstSubType != 1 || srcSubType != 3)) {
			obj = null;
		    } else {
			obj = convert(vals, (int) srcSubType);
		    }
		    break;
		case 16:
		case 32:
		case 48:
		case 64:
		    // The text is the toString of the object built by convert(int[], int).
		    obj = convert(vals, (int) srcSubType).toString();
		    break;
		default:
		    obj = null;
		    break;
		}
	    }
	    break;
	case -48:
	    switch((byte) (dstType & ~0xf)) {
	    case -48:
		break;
	    case 0:
		// Byte arrays become a Boolean only for subtype 1, taken from the first byte.
		obj = dstType == 1 && srcSubType == 1
		    ? (Object) new Boolean((((byte[]) obj)[0]) != 0) : null;
		break;
	    default:
		obj = null;
		break;
	    }
	    break;
	case -32:
	    try {
		// The bytes are read as a serialized Java object; any exception, including a bad stream or
		// an unknown class, yields null.
		ObjectInputStream istream =
		    new ObjectInputStream(new ByteArrayInputStream((byte[]) obj));
		obj = istream.readObject();
		istream.close();
		switch((byte) (dstType & ~0xf)) {
		case -32:
		    break;
		case 16:
		case 32:
		case 48:
		case 64:
		    obj = obj.toString();
		    break;
		default:
		    obj = null;
		    break;
		}
	    } catch(Exception e) {
		obj = null;
	    }
	    break;
	default:
	    obj = null;
	    break;
	}
	return obj;
    }

    /** 
     * convert.
     * @param vals datetime value.
     * @param type type of datetime.
     */
    protected Object convert(int[] vals, int type)
    {
	Object obj;

	try {
	    // For types 0, 1 and 3, vals[0] is year*12 plus a zero-based month and vals[1] is the
	    // seconds into that month. For example, {24290, 4*86400 + 5*3600} gives 2024-03-05, at
	    // 05:00 for a timestamp, whose nanoseconds come from vals[2].
	    switch(type) {
	    case 0:
		obj = new Date(vals[0]/12 - 1900, vals[0]%12,vals[1]/86400+1);
		break;
	    case 1:
	    case 3:
		obj = new Timestamp(vals[0]/12 - 1900, vals[0]%12,
				    vals[1]/86400 + 1, (vals[1]/3600)%24, (vals[1]/60)%60,
				    vals[1]%60, vals[2]);
		break;
	    case 2:
	    case 4:
		// Types 2 and 4 read the seconds of the day from vals[0]: 3725 gives 01:02:05.
		obj = new Time((vals[0]/3600)%24, (vals[0]/60)%60, vals[0]%60);
		break;
	    // The remaining types split vals[0] into fields by 12, 86400, 3600 and 60, passing vals[1]
	    // as the fraction where the type has one.
	    case 5:
		obj = new YearMonth((byte) 2,
				    vals[0]/12);
		break;
	    case 6:
		obj = new YearMonth((byte) 3,
				    vals[0]/12, vals[0]%12);
		break;
	    case 7:
		obj = new YearMonth((byte) 1,
				    vals[0]);
		break;
	    case 8:
		obj = new DayTime((byte) 8,
				  vals[0]/86400);
		break;
	    case 9:
		obj = new DayTime((byte) 12,
				  vals[0]/86400, (vals[0]/3600)%24);
		break;
	    case 10:
		obj = new DayTime((byte) 14,
				  vals[0]/86400, (vals[0]/3600)%24, (vals[0]/60)%60);
		break;
	    case 11:
		obj = new DayTime((byte) 15,
				  vals[0]/86400, (vals[0]/3600)%24, (vals[0]/60)%60,
				  vals[0]%60, vals[1]);
		break;
	    case 12:
		obj = new DayTime((byte) 4,
				  vals[0]/3600);
		break;
	    case 13:
		obj = new DayTime((byte) 6,
				  vals[0]/3600, (vals[0]/60)%60);
		break;
	    case 14:
		obj = new DayTime((byte) 7,
				  vals[0]/3600, (vals[0]/60)%60, vals[0]%60, vals[1]);
		break;
	    case 15:
		obj = new DayTime((byte) 2,
				  vals[0]/60);
		break;
	    case 16:
		obj = new DayTime((byte) 3,
				  vals[0]/60, vals[0]%60, vals[1]);
		break;
	    case 17:
		obj = new DayTime((byte) 1,
				  vals[0], vals[1]);
		break;
	    default:
		obj = null;
		break;
	    }
	} catch(IllegalArgumentException e) {
	    obj = null;
	}
	return obj;
    }

    /** 
     * execute.
     * @return true if the result is a result set.
     */
    protected boolean execute() throws SQLException
    {
	boolean res;

	// The reply is kept in msg for getResultSet, getUpdateCount and getMoreResults; its first
	// value is the mode.
	msg = executeMessage(0);
	switch(getMode(msg)) {
	case 1:
	    // rows
	    res = true;
	    break;
	case 3:
	    // output parameters follow
	    if(using != null) {
		int n;
		Object obj;
		for(n = 0; n < using.length; n++) {
		    // Output values are read in parameter order, one for each parameter whose flags have a
		    // bit of 0xc set, until the reply runs out.
		    if((usingFlags[n] & 0xc) != 0
		       && msg.more()) {
			obj = msg.getData();
			// The value is stored when flag bit 8 is set or the parameter already held a value;
			// otherwise it is read and dropped, which keeps the reply in step.
			if((usingFlags[n]&8) != 0 || using[n].obj != null) {
			    using[n].mark = msg.mark;
			    using[n].type = msg.type;
			    using[n].subType = msg.subType;
			    // In nibble 0, subtype 4 reads the next value as an id and wraps the rest of the
			    // reply in a DbcpFixedStatement. Subtype 5 reads an id, skips one value, and
			    // builds a result set over the reply owned by a new DbcpMetaStatement. Any other
			    // subtype stores null with subtype 0 and mark 2.
			    if((msg.type & ~0xf) == 0) {
				switch(msg.subType) {
				case 4:
				    obj = new DbcpFixedStatement(connect, ((Number) msg.getData()).intValue(),msg);
				    break;
				case 5:
				    {
					DbcpMetaStatement stmt;
					stmt = new DbcpMetaStatement(connect,((Number)
									      msg.getData()).intValue());
					msg.getData();
					DbcpResultSet rslt;
					rslt = new DbcpResultSet(stmt, msg);
					rslt.getStatement = false;
					stmt.setResults(rslt);
					obj = rslt;
				    }
				    break;
				default:
				    using[n].subType = 0;
				    obj = null;
				    using[n].mark = 2;
				    break;
				}
			    }
			    using[n].obj = obj;
			}
		    }
		}
	    }
	    res = false;
	    break;
	default:
	    res = false;
	    break;
	}
	return res;
    }

    /** 
     * execute.
     * @param sql sql code to execute.
     * @return true if the result is a result set.
     */
    public boolean execute(String sql) throws SQLException
    {
	// Each call prepares afresh, discarding the previous server statement and its pending reply.
	prepare(sql);
	return execute();
    }

    public synchronized int[] executeBatch() throws SQLException
    {
	throw DbcpException.exception(6);
    }

    /** 
     * executeMessage.
     * @param type execute type.
     * @return link message.
     */
    protected LinkMessage executeMessage(int type) throws SQLException
    {
	LinkMessage msg;
	LinkMessage res;
	DbcpItem item;

	// The request body is the execute type (0 from execute, 1 from executeQuery, 2 from
	// executeUpdate) followed by every parameter item in order.
	if(statementId != 0) {
	    msg = connect.newMessage((short) 34,statementId);
	    msg.putData((byte) 112, (byte) 0, new Long(type), 0);
	    for(int i = 0; i < using.length; i++) {
		item = using[i];
		msg.putData(item.type, item.mark, item.obj, item.subType);
	    }
	    try {
		res = connect.request(msg, (short) 35, queryTimeout * 1000L);
		if(res.id != 0) {
		    throw DbcpException.exception(res);
		}
	    } catch(SQLException sqlE) {
		// On the timeout SQLSTATE HYT00 the server statement is cancelled; a failing cancel is
		// ignored, so the timeout is what propagates.
		if(sqlE.getSQLState().equals("HYT00")) {
		    try {
			cancel();
		    } catch(SQLException cancelE) {
		    }
		}
		throw sqlE;
	    }
	} else {
	    throw DbcpException.exception(5, "No current statement");
	}
	return res;
    }

    /** 
     * executeQuery.
     * @return result set of the query.
     */
    protected ResultSet executeQuery() throws SQLException
    {
	LinkMessage msg;
	DbcpResultSet results;

	// The reply is kept in a local rather than in msg, so getResultSet and getUpdateCount do not
	// see it; the mode value is skipped before the result set reads the rest.
	msg = executeMessage(1);
	msg.getData();
	this.results = results = new DbcpResultSet(this,msg);
	return results;
    }

    /** 
     * executeQuery.
     * @param sql sql code to execute.
     * @return result set of the query.
     */
    public ResultSet executeQuery(String sql) throws SQLException
    {
	prepare(sql);
	return executeQuery();
    }

    /** 
     * executeUpdate.
     * @return update count, or -1 if none was returned.
     */
    protected int executeUpdate() throws SQLException
    {
	LinkMessage msg;
	int res;

	msg = executeMessage(2);
	msg.getData();
	// After the mode, an update count follows if present; an empty remainder gives -1.
	res = msg.more() ? ((Number) msg.getData()).intValue() : -1;
	return res;
    }

    /** 
     * executeUpdate.
     * @param sql sql code to execute.
     * @return update count, or -1 if none was returned.
     */
    public int executeUpdate(String sql) throws SQLException
    {
	prepare(sql);
	return executeUpdate();
    }

    LinkMessage fetch() throws SQLException
    {
	LinkMessage msg;
	LinkMessage res;

	msg = connect.newMessage((short) 36,statementId);
	// Reply id 0 returns the reply holding the next rows, and any id other than 0 or 16 throws.
	res = connect.request(msg, (short) 37, queryTimeout * 1000L);
	switch(res.id) {
	case 0:
	    break;
	case 16:
	    // no more rows
	    res = null;
	    break;
	default:
	    throw DbcpException.exception(res);
	}
	return res;
    }

    public void finalize() throws SQLException
    { 
	// Releases the server statement when the object is collected, if one is still held.
	close();
    }

    public Connection getConnection() throws SQLException
    {
	return connect;
    }

    public int getFetchDirection() throws SQLException
    {
	return dir;
    }

    public int getFetchSize() throws SQLException
    {
	return fetchSize;
    }

    protected int getLastDay(int month)
    {
	int res;

	// month is year*12 plus a zero-based month, and the result is that month's length in seconds,
	// with Gregorian leap years giving February an extra day. 24289 (February 2024) gives 29*86400
	// = 2505600.
	res = lastDayTab[month%12];
	if(res == 28) {
	    int year =  month/12;
	    if(year%4 == 0 && (year%100 != 0 || year%400 == 0)) {
		res++;
	    }
	}
	return res*86400;
    }

    public int getMaxFieldSize() throws SQLException
    {
	return 0;
    }

    public int getMaxRows() throws SQLException
    {
	return 0;
    }

    /** 
     * getMode.
     * @return mode value.
     */
    protected int getMode(LinkMessage msg)
    { 
	// Rewinds the reply first, so the mode can be read again and callers then read the values
	// after it.
	msg.reset();
	return ((Number) msg.getData()).intValue();
    }

    public boolean getMoreResults() throws SQLException
    { 
	// A pending reply is accepted only if its op is 84, the kind requested below. An unconsumed
	// execute reply, or a statement whose results are used up (sql null), throws.
	if((msg != null && msg.op != 84) || sql == null) {
	    throw DbcpException.exception(5);
	}
	// Asks the server for the next result only when nothing is pending; the reply stays in msg so
	// getResultSet or getUpdateCount can read it.
	if(msg == null) {
	    msg = connect.request(connect.newMessage((short) 83,statementId),
				  (short) 84, queryTimeout*1000L);
	}
	results = null;
	switch(msg.id) {
	case 0:
	    return getMode(msg) == 1;
	case 16:
	    // Clearing sql makes later calls throw until the next prepare.
	    sql = null;
	    return false;
	default:
	    SQLException e = DbcpException.exception(msg);
	    // msg is cleared before throwing, so the next call sends a fresh request.
	    msg = null;
	    throw e;
	}
    }

    public int getQueryTimeout()
    {
	return queryTimeout;
    }

    /** 
     * getResultSet.
     * @return current ResultSet object.
     */
    public ResultSet getResultSet() throws SQLException
    {
	if(msg == null) {
	    throw DbcpException.exception(5, "No current statement");
	}
	// Mode 1 gives a new result set over the reply and any other mode gives null; clearing msg
	// makes a second call throw.
	if(getMode(msg) == 1) {
	    this.results = new DbcpResultSet(this,msg);
	} else {
	    this.results = null;
	}
	msg = null;
	return this.results;
    }

    public int getResultSetConcurrency() throws SQLException
    {
	return ResultSet.CONCUR_READ_ONLY;
    }

    public int getResultSetType() throws SQLException
    {
	return ResultSet.TYPE_FORWARD_ONLY;
    }

    /** 
     * getUpdateCount.
     * @return update count value.
     */
    public int getUpdateCount() throws SQLException
    {
	int result;

	if(msg != null) {
	    // Mode 2 carries the count as its next value, mode 3 reports 0, and other modes report -1;
	    // msg is cleared, so the count is read once.
	    switch(getMode(msg)) {
	    case 2:
		result = ((Number) msg.getData()).intValue();
		break;
	    case 3:
		result = 0;
		break;
	    default:
		result = -1;
		break;
	    }
	    msg = null;
	} else {
	    throw DbcpException.exception(5, "No current statement");
	}
	return result;
    }

    public SQLWarning getWarnings() throws SQLException
    {
	return null;
    }

    boolean isActive(ResultSet results)
    {
	return this.results == results;
    }

    /** 
     * prepare.
     * @param sql sql code to execute.
     * @exception java.sql.SQLException cause.
     */
    protected void prepare(String sql) throws SQLException
    {
	LinkMessage msg;
	LinkMessage res;

	// close releases any previous server statement and clears the pending reply and result set.
	close();
	this.sql = sql;
	// The prepare request is addressed by the connection id, not a statement id.
	msg = connect.newMessage((short) 32, connect.getId());
	msg.putString(sql);
	msg.putData((byte) 80, (byte) 0, new Integer(0), 0);
	msg.putData((byte) 112, (byte) 0, options, 0);
	res = connect.request(msg, (short) 33, queryTimeout * 1000L);
	// A non-zero reply id is the new statement id; the six description arrays must be read in
	// exactly this order.
	if(res.id != 0) {
	    statementId = res.id;
	    usingType = (int[]) res.getArr();
	    usingSubType = (int[]) res.getArr();
	    usingFlags = (int[]) res.getArr();
	    usingLen = (int[]) res.getArr();
	    usingScale = (int[]) res.getArr();
	    usingTypeName = (String[]) res.getArr();
	    int i;
	    int len;
	    // One empty item per parameter, sized from usingType.
	    len = usingType.length;
	    using = new DbcpItem[len];
	    for(i = 0; i < len; i++) {
		using[i] = new DbcpItem();
	    }
	} else {
	    // Zero means failure: the statement is forgotten and the reply id is set to 15 before it
	    // becomes the exception.
	    statementId = 0;
	    res.id = 15;
	    throw DbcpException.exception(res);
	}
    }

    public void setCursorName(String name) throws SQLException
    {
    }

    public void setEscapeProcessing(boolean toEscape) throws SQLException
    { 
    }

    public void setFetchDirection(int direction) throws SQLException
    {
	checkFetchDirection(direction);
	this.dir = direction;
    }

    public void setFetchSize(int size) throws SQLException
    {
	checkFetchSize(size);
	fetchSize = size;
    }

    public void setMaxFieldSize(int max) throws SQLException
    { 
	// Only 0 is accepted, matching what getMaxFieldSize returns.
	if(max != 0) {
	    throw  DbcpException.exception(6);
	}
    }

    public void setMaxRows(int max) throws SQLException
    { 
	// Only 0 is accepted, matching what getMaxRows returns.
	if(max != 0) {
	    throw  DbcpException.exception(6);
	}
    }

    public void setQueryTimeout(int sec)
    { 
	// Applies to every later request from this statement, including prepare, fetch and cancel.
	this.queryTimeout = sec;
    }

    /** 
     * Closing on completion is not supported.
     */
    public void closeOnCompletion() throws SQLException
    {
	throw DbcpException.exception(6);
    }

    /** 
     * execute; generated keys are not supported, so only NO_GENERATED_KEYS is accepted.
     * @param sql sql code to execute.
     * @param autoGeneratedKeys generated keys flag.
     * @return true if the result is a result set.
     */
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
    {
	if(autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
	    throw DbcpException.exception(6);
	}
	return execute(sql);
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException
    {
	throw DbcpException.exception(6);
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException
    {
	throw DbcpException.exception(6);
    }

    /** 
     * executeUpdate; generated keys are not supported, so only NO_GENERATED_KEYS is accepted.
     * @param sql sql code to execute.
     * @param autoGeneratedKeys generated keys flag.
     * @return update count, or -1 if none was returned.
     */
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
    {
	if(autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
	    throw DbcpException.exception(6);
	}
	return executeUpdate(sql);
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
    {
	throw DbcpException.exception(6);
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException
    {
	throw DbcpException.exception(6);
    }

    public ResultSet getGeneratedKeys() throws SQLException
    {
	throw DbcpException.exception(6);
    }

    /** 
     * getMoreResults; the current result is always dropped, so only CLOSE_CURRENT_RESULT is
     * accepted.
     * @param current what to do with the current result.
     * @return true if the next result is a result set.
     */
    public boolean getMoreResults(int current) throws SQLException
    {
	if(current != Statement.CLOSE_CURRENT_RESULT) {
	    throw DbcpException.exception(6);
	}
	return getMoreResults();
    }

    public int getResultSetHoldability() throws SQLException
    {
	return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public boolean isCloseOnCompletion() throws SQLException
    {
	return false;
    }

    /** 
     * close only resets the statement, which can be executed again, so the statement is
     * closed when its connection is.
     * @return true if the statement can no longer be used.
     */
    public boolean isClosed() throws SQLException
    {
	return connect.isClosed();
    }

    public boolean isPoolable() throws SQLException
    {
	return false;
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
	return iface.isInstance(this);
    }

    /** 
     * Statement pooling is not supported; only false is accepted.
     */
    public void setPoolable(boolean poolable) throws SQLException
    {
	if(poolable) {
	    throw DbcpException.exception(6);
	}
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
	// Only this class and its supertypes unwrap; any other interface throws.
	if(iface.isInstance(this)) {
	    return iface.cast(this);
	}
	throw DbcpException.exception(6);
    }
}
