package COM.RalbeTo.DBSystem;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The values of the session: the user names, the database, and the current date, time (with time
 * zone) and timestamp (with time zone). Times are built as the date-time scanner builds them: the
 * local fields plus the zone, the session's time zone in seconds. Times carry no fraction, their
 * default precision being 0.
 */
public class StackSys extends StackOp
{
	public static final byte USER = 11;	// USER, CURRENT_USER
	public static final byte SESSION_USER = 12;
	public static final byte SYSTEM_USER = 13;
	public static final byte DATABASE = 14;
	public static final byte CURRENT_DATE = 21;
	public static final byte CURRENT_TIME = 22;
	public static final byte CURRENT_TIMESTAMP = 23;

	/**
	 * The calendar works in GMT so the JVM's default zone never shifts the fields; the session
	 * offset is applied by hand.
	 */
	static final TimeZone UTC = TimeZone.getTimeZone("GMT");

	public void exec(ValueStack stack) throws DBException
	{
		// Without a statement or session the names come out as marked strings and the time uses
		// DBSession.baseTimezone.
		DBSession session = stack.stnt != null ? stack.stnt.session : null;
		switch (op)
		{
		case USER:
			stack.pushValue(text(session != null ? session.currentUser : null));
			break;
		case SESSION_USER:
			stack.pushValue(text(session != null ? session.sessionUser : null));
			break;
		case SYSTEM_USER:
			stack.pushValue(text(session != null ? session.systemUser : null));
			break;
		case DATABASE:
			stack.pushValue(text(session != null ? session.database : null));
			break;
		case CURRENT_DATE:
		case CURRENT_TIME:
		case CURRENT_TIMESTAMP:
			stack.pushValue(now(session != null ? session.timeZone : DBSession.baseTimezone));
			break;
		default:
			throw new DBException(DBException.DBNOTIMPLEMENTED, "StackSys(" + op + ")");
		}
	}

	static Value text(String s)
	{
		return s != null ? new ValueDescr(Value.DBVCHAR, s) : new ValueDescr(Value.DBVCHAR, Value.AMARK);
	}

	Value now(int zone)
	{
		long seconds = Math.floorDiv(System.currentTimeMillis(), 1000L);
		Calendar cal = Calendar.getInstance(UTC);
		// The local wall time of the session: the zone is held negated (UTC+1 is -3600).
		cal.setTimeInMillis((seconds - zone) * 1000L);
		// Months count from year 0 and the day as seconds from the first of the month: month index
		// 2 of year Y gives Y * 12 + 2, day 5 gives 4 * 86400 = 345600.
		long yearMonth = cal.get(Calendar.YEAR) * 12L + cal.get(Calendar.MONTH);
		long day = (cal.get(Calendar.DAY_OF_MONTH) - 1) * 86400L;
		long time = cal.get(Calendar.HOUR_OF_DAY) * 3600L + cal.get(Calendar.MINUTE) * 60L
			+ cal.get(Calendar.SECOND);
		switch (op)
		{
		case CURRENT_DATE:
			return ValueDateTime.newDateTime(Value.DBDATE, yearMonth, day, 0L, 0L);
		case CURRENT_TIME:
			// Local time plus zone is the UTC time of day: 13:00 at UTC+1 is 46800 + -3600 =
			// 43200, held with zone -3600.
			return ValueDateTime.newDateTime(Value.DBTIMETZ, 0L, time + zone, 0L, zone);
		default:
			return ValueDateTime.newDateTime(Value.DBTIMESTAMPTZ, yearMonth, day + time + zone, 0L,
				zone);
		}
	}

	public String toString()
	{
		return "StackSys(" + op + ")";
	}
}
