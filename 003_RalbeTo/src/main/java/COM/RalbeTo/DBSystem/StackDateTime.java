package COM.RalbeTo.DBSystem;

import java.math.BigDecimal;

/**
 * Date-time functions; setType gives the work. A field code (1 year, 2 month, 3 day, 5 hour,
 * 6 minute, 7 second, 9 timezone hour, 10 timezone minute: the DBSystem DATE/TIME constants) makes
 * it EXTRACT: it pops a date, time, timestamp or interval and pushes the field, seconds as an exact
 * number with their fraction, the others as int. An interval type (year-month or day-time) makes
 * it the difference: it pops b then a and pushes the interval a - b, counted in the months or
 * seconds of the type's last field. Fields are read in local time, that is without the zone the
 * values are held with.
 */
public class StackDateTime extends StackOp
{
	byte type;

	public void setType(byte type)
	{
		this.type = type;
	}

	public void exec(ValueStack stack) throws DBException
	{
		DBSession session = stack.stnt != null ? stack.stnt.session : null;
		// Interval type codes must be zero or below as bytes, or they would be taken as field
		// codes.
		if (type > 0)
			stack.pushValue(extract(stack.popValue(), session));
		else
		{
			Value b = stack.popValue();
			// b is on top and popped first, so the result is the deeper operand minus the top one.
			stack.pushValue(diff(stack.popValue(), b, session));
		}
	}

	Value extract(Value v, DBSession session) throws DBException
	{
		// Only SECOND gives an exact number; every other field is a DBLONG.
		byte result = type == DBSystem.TIMESEC ? Value.DBNUM : Value.DBLONG;
		ValueDateTime dt = v.getMark() == 0 ? ValueDateTime.getDateTime(v) : null;
		if (dt == null)
			return new ValueDescr(result, v.getMark() != 0 ? v.getMark() : Value.AMARK);
		int family = dt.getType() & Value.FLAGMASK;
		long field;
		if (type == DBSystem.TIMEZONEHR || type == DBSystem.TIMEZONEMIN)
		{
			int zone = StackConvert.zone(dt, session);
			// The zone is in seconds: 19800 gives hour 5 and minute 30, and -19800 gives -5 and
			// -30.
			field = type == DBSystem.TIMEZONEHR ? zone / 3600 : zone / 60 % 60;
		}
		else if (family == Value.FLAGYEARMONTH)
		{
			long months = dt.getYearMonth();
			switch (type)
			{
			case DBSystem.DATEYR:
				// 30 months give year 2 and month 6; an interval's month runs 0 to 11, unlike a
				// date's.
				field = months / 12;
				break;
			case DBSystem.DATEMO:
				field = months % 12;
				break;
			default:
				return new ValueDescr(result, Value.AMARK);
			}
		}
		else
		{
			long secs = dt.getDayTime();
			long year = 0, month = 0, day;
			if (family == Value.FLAGDATE || family == Value.FLAGTIMESTAMP)
			{
				// The held zone is taken off, so fields read in local time.
				long local = StackConvert.seconds(dt) - StackConvert.zone(dt, session);
				java.time.LocalDate date = StackConvert.ORIGIN.plusDays(
					Math.floorDiv(local, (long)StackConvert.DAY));
				year = date.getYear();
				month = date.getMonthValue();
				day = date.getDayOfMonth();
				secs = Math.floorMod(local, (long)StackConvert.DAY);
			}
			else if (family == Value.FLAGTIME)
			{
				// floorMod wraps the local time into 0 to 86399.
				secs = Math.floorMod(secs - StackConvert.zone(dt, session), (long)StackConvert.DAY);
				day = 0;
			}
			else
				day = secs / StackConvert.DAY;
			switch (type)
			{
			case DBSystem.DATEYR:
				field = year;
				break;
			case DBSystem.DATEMO:
				field = month;
				break;
			case DBSystem.DATEDAY:
				field = day;
				break;
			case DBSystem.TIMEHR:
				field = secs / 3600 % 24;
				break;
			case DBSystem.TIMEMIN:
				field = secs / 60 % 60;
				break;
			case DBSystem.TIMESEC:
				// 5 seconds with 250000000 nanoseconds give 5.25.
				return new ValueDescr(Value.DBNUM, fraction(secs % 60, dt.getFraction()));
			default:
				return new ValueDescr(result, Value.AMARK);
			}
		}
		return new ValueDescr(result, new Long(field));
	}

	/**
	 * Seconds with their fraction (nanoseconds), without trailing zeros of the fraction.
	 */
	static BigDecimal fraction(long secs, long nanos)
	{
		BigDecimal n = BigDecimal.valueOf(secs).add(BigDecimal.valueOf(nanos, 9));
		// Trailing zeros go, but not past the point: 5.000000000 gives 5.
		while (n.scale() > 0 && n.unscaledValue().mod(java.math.BigInteger.TEN).signum() == 0)
			n = n.setScale(n.scale() - 1);
		return n;
	}

	Value diff(Value a, Value b, DBSession session) throws DBException
	{
		ValueDateTime da = a.getMark() == 0 ? ValueDateTime.getDateTime(a) : null;
		ValueDateTime db = b.getMark() == 0 ? ValueDateTime.getDateTime(b) : null;
		if (da == null || db == null)
		{
			byte mark = a.getMark() > b.getMark() ? a.getMark() : b.getMark();
			return new ValueDescr(type, mark != 0 ? mark : Value.AMARK);
		}
		int unit = StackConvert.unit(type);
		if ((type & Value.FLAGMASK) == Value.FLAGYEARMONTH)
		{
			// Only the months differ here; days and times are not looked at.
			long months = da.getYearMonth() - db.getYearMonth();
			return ValueDateTime.newDateTime(type, months - months % unit, 0L, 0L, 0L);
		}
		// Both sides move to local time, so their zones cancel.
		long secs = StackConvert.seconds(da) - StackConvert.zone(da, session)
			- StackConvert.seconds(db) + StackConvert.zone(db, session);
		long nanos = da.getFraction() - db.getFraction();
		// Borrow so that seconds and nanoseconds share a sign: 2 seconds and -300000000 give 1
		// second and 700000000 nanoseconds.
		if (nanos < 0 && secs > 0)
		{
			nanos += ValueDateTime.FRACTION;
			secs--;
		}
		else if (nanos > 0 && secs < 0)
		{
			nanos -= ValueDateTime.FRACTION;
			secs++;
		}
		// Fields below the last are cut toward zero, and the fraction stays only with a seconds
		// field.
		ValueDateTime result = ValueDateTime.newDateTime(type, 0L, secs - secs % unit,
			unit == 1 ? nanos : 0L, 0L);
		return result != null ? result : new ValueDescr(type, Value.AMARK);
	}
}
