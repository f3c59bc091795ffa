package COM.RalbeTo.DBSystem;

import java.math.BigDecimal;

/**
 * Pops a value and pushes it converted to an SQL type: length (characters, or digits of a
 * decimal, or the leading precision of an interval) and scale (decimal digits, or fraction digits
 * of a time) as declared; a Java class checks Java object values. A marked value stays marked,
 * now of the target type. As for Value's own conversions, a value that cannot be converted
 * (text that is no number, a number too large for the type) becomes AMARK; text longer than the
 * length is cut. Date and time values are held with the zone added (the session's for the plain
 * types), so conversions between them go through the local time.
 */
public class StackConvert implements Interpretable
{
	/**
	 * Seconds in one day.
	 */
	static final int DAY = 86400;
	/**
	 * Day 0 of the seconds count used by seconds and make.
	 */
	static final java.time.LocalDate ORIGIN = java.time.LocalDate.of(1, 1, 1);

	byte type;
	int len;
	int scale;
	Class javaClass;

	public StackConvert(byte type, int len, int scale, Class javaClass)
	{
		this.type = type;
		this.len = len;
		this.scale = scale;
		this.javaClass = javaClass;
	}

	public void exec(ValueStack stack) throws DBException
	{
		stack.pushValue(convert(stack.popValue(), type, len, scale, javaClass,
			stack.stnt != null ? stack.stnt.session : null));
	}

	/**
	 * Converts v to the type; a scale below 0 keeps the scale of a decimal value. Types without
	 * values (0, void, unknown, mark) and statement or result set types leave v as it is.
	 */
	public static Value convert(Value v, byte type, int len, int scale, Class cls,
		DBSession session) throws DBException
	{
		byte from = v.getType();
		int family = type & Value.FLAGMASK;
		// These targets carry no value, so even a marked v passes through unchanged.
		switch (type)
		{
		case 0:
		case Value.DBVOID:
		case Value.DBUNKNOWN:
		case Value.DBMARK:
			return v;
		}
		// A marked value is never converted; it only takes the target type, and a same-type marked
		// value is returned as it is.
		if (v.getMark() != 0)
			return from == type ? v : new ValueDescr(type, v.getMark());
		// A value of the same type is still converted for char (length cut), decimal (length and
		// scale) and Java objects (class check).
		if (from == type && family != Value.FLAGCHAR && family != Value.FLAGDECIMAL
			&& type != Value.DBOBJECT)
			return v;
		Value result;
		switch (family)
		{
		case 0:
			if (type == Value.DBLOG)
				result = toBool(v);
			else if (type == Value.DBOBJECT)
				result = toObject(v, cls);
			else
				result = v;
			break;
		case Value.FLAGINT:
			result = toInt(v, type);
			break;
		case Value.FLAGFLOAT:
			result = toFloat(v, type);
			break;
		case Value.FLAGDECIMAL:
			result = toDecimal(v, len, scale);
			break;
		case Value.FLAGCHAR:
			result = toChar(v, type, len);
			break;
		case Value.FLAGDATE:
		case Value.FLAGTIME:
		case Value.FLAGTIMESTAMP:
		case Value.FLAGYEARMONTH:
		case Value.FLAGDAYTIME:
			result = toDateTime(v, type, len, scale, session);
			break;
		default:
			result = v;
			break;
		}
		// Each helper returns null for a value it cannot convert, which becomes AMARK here rather
		// than an error.
		return result != null ? result : new ValueDescr(type, Value.AMARK);
	}

	static int family(byte type)
	{
		return type & Value.FLAGMASK;
	}

	static boolean isNumber(int family)
	{
		return family == Value.FLAGINT || family == Value.FLAGFLOAT
			|| family == Value.FLAGDECIMAL;
	}

	/**
	 * The value as an exact number: text is parsed, a boolean is 1 or 0, an interval counts units
	 * of its last field; null when there is none.
	 */
	static BigDecimal toNumber(Value v)
	{
		int f = family(v.getType());
		try
		{
			switch (f)
			{
			case Value.FLAGCHAR:
				// Text is trimmed first, so " 12.50 " gives 12.50; other text throws
				// NumberFormatException, caught below as null.
				String s = v.toString();
				return s == null ? null : new BigDecimal(s.trim());
			case Value.FLAGDECIMAL:
				return (BigDecimal)v.getRaw();
			case Value.FLAGINT:
				return BigDecimal.valueOf(v.toLong().longValue());
			case Value.FLAGFLOAT:
				Double d = v.toDouble();
				return d == null ? null : BigDecimal.valueOf(d.doubleValue());
			case Value.FLAGYEARMONTH:
			case Value.FLAGDAYTIME:
			{
				ValueDateTime dt = ValueDateTime.getDateTime(v);
				if (dt == null)
					return null;
				if (f == Value.FLAGYEARMONTH)
					return BigDecimal.valueOf(dt.getYearMonth() / unit(v.getType()));
				BigDecimal secs = BigDecimal.valueOf(dt.getDayTime())
					.add(BigDecimal.valueOf(dt.getFraction(), 9));
				// Nine digits, cut: 5400.5 seconds with an HOUR last field give 1.500138888.
				return secs.divide(BigDecimal.valueOf(unit(v.getType())), 9,
					BigDecimal.ROUND_DOWN);
			}
			default:
				if (v.getType() == Value.DBLOG)
					return v.toBoolean() ? BigDecimal.ONE : BigDecimal.ZERO;
				return null;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	static Value toBool(Value v)
	{
		if (v.getType() == Value.DBLOG)
			return v;
		if (family(v.getType()) == Value.FLAGCHAR)
		{
			String s = v.toString().trim();
			// Only "true" and "false" in any case, or "1" and "0", convert; any other text gives
			// null and so AMARK.
			if (s.equalsIgnoreCase("true") || s.equals("1"))
				return StackLog.bool(true);
			if (s.equalsIgnoreCase("false") || s.equals("0"))
				return StackLog.bool(false);
			return null;
		}
		BigDecimal n = isNumber(family(v.getType())) ? toNumber(v) : null;
		// Any non-zero number is true, so 0.5 gives true.
		return n == null ? null : StackLog.bool(n.signum() != 0);
	}

	static Value toInt(Value v, byte type)
	{
		BigDecimal n = toNumber(v);
		if (n == null)
			return null;
		long max;
		switch (type)
		{
		// DBLONG holds the int range; the bounds are max and -max - 1, so DBBYTE takes -128 to
		// 127.
		case Value.DBBYTE:
			max = Byte.MAX_VALUE;
			break;
		case Value.DBSHORT:
			max = Short.MAX_VALUE;
			break;
		case Value.DBLONG:
			max = Integer.MAX_VALUE;
			break;
		default:
			max = Long.MAX_VALUE;
			break;
		}
		// Fractions are cut off, as Value.toLong does.
		n = n.setScale(0, BigDecimal.ROUND_DOWN);
		// 127.9 fits DBBYTE as 127, while 128 gives null and so AMARK.
		if (n.compareTo(BigDecimal.valueOf(max)) > 0 || n.compareTo(BigDecimal.valueOf(-max - 1)) < 0)
			return null;
		return new ValueDescr(type, new Long(n.longValue()));
	}

	static Value toFloat(Value v, byte type)
	{
		Double d;
		if (family(v.getType()) == Value.FLAGFLOAT)
			d = v.toDouble();
		else
		{
			BigDecimal n = toNumber(v);
			d = n == null ? null : new Double(n.doubleValue());
		}
		if (d == null)
			return null;
		// DBFLOAT goes through float precision, so 0.1 becomes 0.10000000149011612.
		if (type == Value.DBFLOAT)
			d = new Double((double)d.floatValue());
		return new ValueDescr(type, d);
	}

	static Value toDecimal(Value v, int len, int scale)
	{
		BigDecimal n = toNumber(v);
		if (n == null)
			return null;
		// With length 5 and scale 2, 123.456 becomes 123.46 and fits; 1234.5 becomes 1234.50, has
		// 4 integer digits where 3 are allowed, and gives null.
		if (scale >= 0)
			n = n.setScale(scale, BigDecimal.ROUND_HALF_UP);
		// At most len digits, scale of them after the point.
		if (len > 0 && n.precision() - n.scale() > len - Math.max(n.scale(), 0))
			return null;
		return new ValueDescr(Value.DBNUM, n);
	}

	static Value toChar(Value v, byte type, int len)
	{
		// toPlainString shows no exponent: a decimal 1E+3 gives "1000".
		String s = family(v.getType()) == Value.FLAGDECIMAL
			? ((BigDecimal)v.getRaw()).toPlainString() : v.toString();
		if (s == null)
			return null;
		// Longer text is cut, not padded and not rejected: "abcdef" at length 4 gives "abcd".
		if (len > 0 && s.length() > len)
			s = s.substring(0, len);
		return new ValueDescr(type, s);
	}

	static Value toObject(Value v, Class cls) throws DBException
	{
		Object raw = v.getRaw();
		if (raw == null)
			return null;
		// isInstance is false for every object when cls is primitive, so primitive classes skip
		// the check.
		if (cls != null && !cls.isPrimitive() && !cls.isInstance(raw))
			throw new DBException(DBException.DBCASTOBJECTEXCEPTION,
				raw.getClass().getName() + " is no " + cls.getName());
		// A value that is not a Java object is wrapped in a locator holding its raw object.
		return v.getType() == Value.DBOBJECT ? v
			: new ValueDescr(Value.DBOBJECT, new DBObjLocator(Value.DBOBJECT, raw));
	}

	/**
	 * Months (year-month) or seconds (day-time) in one unit of the type's last field.
	 */
	static int unit(byte type)
	{
		// With SUBMONTH the unit is one month, otherwise a year of 12; for day-time the finest
		// field present decides, e.g. 60 with SUBMINUTE but not SUBSECOND.
		if (family(type) == Value.FLAGYEARMONTH)
			return (type & Value.SUBMONTH) != 0 ? 1 : 12;
		return (type & Value.SUBSECOND) != 0 ? 1 : (type & Value.SUBMINUTE) != 0 ? 60
			: (type & Value.SUBHOUR) != 0 ? 3600 : DAY;
	}

	/**
	 * Seconds since 0001-01-01 of a date, time or timestamp as held (zone included).
	 */
	public static long seconds(ValueDateTime dt)
	{
		return dt.computeSeconds(dt.getYearMonth(), dt.getDayTime());
	}

	/**
	 * The zone held in a date-time value; dates have none.
	 */
	public static int zone(ValueDateTime dt, DBSession session)
	{
		// Without a session every zone is 0.
		if (family(dt.getType()) == Value.FLAGDATE || session == null)
			return 0;
		return dt.getTimezone(session);
	}

	/**
	 * A date-time of the type at the given seconds since 0001-01-01, split into year-month and
	 * seconds within the month.
	 */
	public static ValueDateTime make(byte type, long seconds, long fraction, long zone)
	{
		// Floor division keeps seconds before the origin on the day before: -1 gives day -1 at
		// 86399.
		long days = Math.floorDiv(seconds, (long)DAY);
		java.time.LocalDate date = ORIGIN.plusDays(days);
		// Seconds 31 * 86400 + 3600 give 0001-02-01, so year-month 1 * 12 + 2 - 1 = 13 and 3600
		// seconds within the month.
		return ValueDateTime.newDateTime(type, date.getYear() * 12L + date.getMonthValue() - 1,
			(date.getDayOfMonth() - 1) * (long)DAY + Math.floorMod(seconds, (long)DAY),
			fraction, zone);
	}

	static Value toDateTime(Value v, byte type, int len, int scale, DBSession session)
	{
		int to = family(type);
		ValueDateTime dt = ValueDateTime.getDateTime(v);
		if (dt == null)
		{
			int f = family(v.getType());
			if (f == Value.FLAGCHAR)
				return session == null || v.toString() == null ? null
					: ValueDateTime.newDateTime(session, v.toString().trim(), type,
						len > 0 ? len : 9, scale > 0 ? scale : 9);
			// A number converts only to an interval; every other target gives null.
			if (!isNumber(f) || to != Value.FLAGYEARMONTH && to != Value.FLAGDAYTIME)
				return null;
			BigDecimal n = toNumber(v);
			if (n == null)
				return null;
			// The number counts units of the last field: 2.5 to an HOUR interval gives 9000
			// seconds; 1.5 to YEAR gives 18 months, the rest cut by longValue.
			n = n.multiply(BigDecimal.valueOf(unit(type)));
			if (to == Value.FLAGYEARMONTH)
				return ValueDateTime.newDateTime(type, n.longValue(), 0L, 0L, 0L);
			BigDecimal secs = n.setScale(0, BigDecimal.ROUND_DOWN);
			return ValueDateTime.newDateTime(type, 0L, secs.longValue(),
				n.subtract(secs).movePointRight(9).longValue(), 0L);
		}
		byte fromType = dt.getType();
		int from = family(fromType);
		long fraction = dt.getFraction();
		int sessionZone = session != null ? session.timeZone : 0;
		boolean fromZone = fromType == Value.DBTIMETZ || fromType == Value.DBTIMESTAMPTZ;
		boolean toZone = type == Value.DBTIMETZ || type == Value.DBTIMESTAMPTZ;
		// The source zone is kept only between two zoned types; every other result takes the
		// session zone.
		int zone = fromZone && toZone ? zone(dt, session) : sessionZone;
		switch (to)
		{
		case Value.FLAGYEARMONTH:
		{
			if (from != Value.FLAGYEARMONTH)
				return null;
			long months = dt.getYearMonth();
			// Fields below the last one are cut toward zero: 30 months to YEAR give 24, and -30
			// give -24.
			return ValueDateTime.newDateTime(type, months - months % unit(type), 0L, 0L, 0L);
		}
		case Value.FLAGDAYTIME:
		{
			if (from != Value.FLAGDAYTIME)
				return null;
			long secs = dt.getDayTime();
			// The fraction survives only when the target has a seconds field.
			return ValueDateTime.newDateTime(type, 0L, secs - secs % unit(type),
				(type & Value.SUBSECOND) != 0 ? fraction : 0L, 0L);
		}
		case Value.FLAGDATE:
			if (from != Value.FLAGTIMESTAMP)
				return from == Value.FLAGDATE ? v : null;
			// The local seconds are floored to midnight, and the date is held with zone 0.
			return make(type, Math.floorDiv(seconds(dt) - zone(dt, session), (long)DAY) * DAY,
				0L, 0L);
		case Value.FLAGTIMESTAMP:
			if (from == Value.FLAGDATE)
				return make(type, seconds(dt) + zone, 0L, zone);
			if (from != Value.FLAGTIMESTAMP)
				return null;
			// Local time stays the same; only the zone it is held with changes.
			return make(type, seconds(dt) - zone(dt, session) + zone, fraction, zone);
		case Value.FLAGTIME:
			if (from != Value.FLAGTIMESTAMP && from != Value.FLAGTIME)
				return null;
			return ValueDateTime.newDateTime(type, 0L,
				Math.floorMod(seconds(dt) - zone(dt, session), (long)DAY) + zone, fraction, zone);
		}
		return null;
	}

	public String toString()
	{
		return "StackConvert(" + type + "," + len + "," + scale + ")";
	}
}
