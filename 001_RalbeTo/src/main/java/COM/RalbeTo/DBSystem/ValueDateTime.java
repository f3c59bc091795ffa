/*
 * Base for date, time, timestamp and interval values, split into a year-month count, a day-time in
 * seconds and a fraction in billionths of a second. It converts between that split form and a
 * single count of seconds from the start of year 1 using Gregorian leap rules: computeSeconds goes
 * one way and computeDayTime the other. It also compares values part by part and picks the
 * concrete class by type code. The part getters and setters here are no-op defaults for subclasses
 * to replace.
 */
package COM.RalbeTo.DBSystem;

public abstract class ValueDateTime extends Value
{
	public static final int LEAPYEAR    = 366;
	/**
	 * Days in 4 years with one leap year, 100 years with 24 and 400 years with 97.
	 */
	public static final int QUARTET     = 1461;
	public static final int CENTURY     = 36524;
	public static final int FOURCENTURY = 146097;
	public static final long FRACTION    = 1000000000L;


	public static final int[] scaleTab = { 1000000000, 100000000, 10000000, 1000000,
				  100000, 10000, 1000, 100, 10 };
	// first day of each month in a non-leap year
	public static final int[] monFrom = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };

	// first day of each month (1-based) in a leap year, with a sentinel at the end
	public static final int[] monTo = {
		0, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 999
	};

	public static final long DAY_SECONDS = 24 * 60 * 60;
	public static final int YEAR_MONTHS    = 12;


	// members
	byte mark;
	byte type;


	public ValueDateTime(byte type, byte mark) {
		super();
		this.type = type;
		this.mark = mark;
	}

	/**
	 * A present operand that is not a date/time counts as smaller. Otherwise year-month, then
	 * day-time, then fraction decide, and the assignments inside the condition leave yym1 and yym2
	 * holding the first pair that differs. When either side has a mark, the marks are compared by
	 * number.
	 */
	public int compare(Value val) {

		int pos;
		if( mark == VMARK && val.getMark() == VMARK ) {
			ValueDateTime another = ValueDateTime.getDateTime(val);
			if( another == null ) {
				pos = VALUEGT;
			}
			else {
				int yym1 = getYearMonth();
				int yym2 = another.getYearMonth();
				if( yym1 == yym2 &&
					(yym1 = getDayTime()) == (yym2 = another.getDayTime()) &&
					(yym1 = getFraction()) == (yym2 = another.getFraction())) {
					pos = VALUEEQ;
				}
				else {
					pos = (yym1 > yym2 ? VALUEGT : VALUELT);
				}
			}
		}
		else {
			byte mark2 = val.getMark();
			pos = (mark == mark2 ? MARKEQ : mark > mark2 ? MARKGT : MARKLT);
		}

		return (pos);
	}

	/**
	 * Input of zero or less returns AMARK and sets nothing. Example: 31 * 86400 + 3600 gives 31
	 * days in year 1, a non-leap year, so no shift, and month 2 via monTo. The day-time is (31 -
	 * 31) * 86400 + 3600 = 3600 and the yearMonth is 12 + 1 = 13, which is 1 February, 01:00.
	 */
	public byte computeDayTime(long daySecond) {

		if( daySecond <= 0 ) {
			return AMARK;
		}

		long days = daySecond / DAY_SECONDS;

		int year = (int) (days / FOURCENTURY * 400 + 1);

		// day within the 400-year cycle; the last year of the cycle is handled separately
		if( (days %= FOURCENTURY) < 145731 ) {

			year += days / CENTURY * 100;
			days %= CENTURY;
			year += days / QUARTET * 4;
			// Within a four-year block the first three years have 365 days; the fourth is the leap
			// year and takes the rest.
			if( (days %= QUARTET) < 365 * 3 ) {
				year += days / 365;
				days %= 365;
			}
			else {
				year += 3;
				days -= 365 * 3;
			}

		}
		else {
			year += 399;
			days -= 145731;
		}

		// shift days past February in non-leap years onto the leap-year table
		if( ((year % 4 != 0 || year % 100 == 0) && year % 400 != 0) && (days >= 59) ) {
			days++;
		}


		// days / 30 never overshoots the month because monTo[k] stays at or below 30 * k. The loop
		// walks forward, and the 999 sentinel stops it at 12.
		int month = (int) days / 30;	// maximum 30 days
		while( days >= monTo[month + 1] ) {
			month++;
		}

		setDayTime((days - monTo[month]) * DAY_SECONDS + (daySecond % DAY_SECONDS));
		// month is 1-based here, hence the month - 1 in the yearMonth.
		setYearMonth(year * YEAR_MONTHS + month - 1);
		return (VMARK);
	}

	byte computeDayTime(long daySecond, long fraction) {

		return computeDayTime(computeFraction(daySecond, fraction));
	}

	/**
	 * Moves whole seconds out of frac, then borrows a second so the fraction is non-negative
	 * whenever second is nonzero. 5 s with -0.25 becomes 4 s and 0.75, and -5 s with +0.25 becomes
	 * -4 s and 0.75.
	 */
	long computeFraction(long second, long frac) {
		second += frac / FRACTION;
		frac %= FRACTION;

		if( frac > 0 ) {
			if( second < 0 ) {
				frac = FRACTION - frac;
				second++;
			}
		}
		else if( frac < 0 && second > 0 ) {
			frac = FRACTION + frac;
			second--;
		}

		setFraction(frac);
		return second;
	}

	/**
	 * Inverse of computeDayTime: yearMonth 13 (year 1, month index 1) with 3600 adds monFrom[1] =
	 * 31 days and no full years, giving 31 * 86400 + 3600. A yearMonth of 0 leaves only daySecond.
	 */
	public long computeSeconds(long yearMonth, long daySecond) {

		long days = (daySecond / DAY_SECONDS);
		if( yearMonth != 0 ) {
			int year = (int) yearMonth / YEAR_MONTHS;
			int month = (int) yearMonth % YEAR_MONTHS;

			days += monFrom[month];
			// month is 0-based here, so month > 1 means March or later in a leap year.
			if( month > 1 && (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) ) {
				days++;
			}

			year--;

			days += year / 400 * FOURCENTURY;


			if( year % 400 != 0 ) {
				days += year % 400 / 100 * CENTURY;
				int rest;
				if( (rest = year % 100) != 0 ) {
					days += rest / 4 * QUARTET;	// QUARTET    = 4  * 365 + 1
					if( rest % 4 != 0 ) {
						days += rest % 4 * 365;
					}
				}
			}
		}

		return (days * DAY_SECONDS + (daySecond % DAY_SECONDS));
	}

  /**
   * Appends digits until the rest is zero, so trailing zeros are dropped: 250000000 gives ".25"
   * and 5000000 gives ".005". The sign is dropped, and zero appends nothing.
   */
  public static StringBuffer fractionToString(StringBuffer buf, long frac) {
	if (frac != 0) {
		frac = Math.abs(frac);
		buf.append(".");
		while (frac > 0) {
			frac *= 10;
			buf.append(frac / FRACTION);
			frac %= FRACTION;
		}
	}

	return (buf);
  }

  /**
   * The interval type of a sum or difference of intervals a and b of one family: its fields run
   * from the largest to the smallest field of either, e.g. DAY and HOUR give DAY TO HOUR.
   */
  public static byte fields(byte a, byte b) {
	int m = (a | b) & SUBMASK;
	// The high bit doubled, minus the low bit, sets every bit in between: DAY (0x98) with MINUTE
	// (0x92) gives m 10, then 16 - 2 = 14, so 0x9e, DBDAYMINUTE.
	return (byte)((a & FLAGMASK) | ((Integer.highestOneBit(m) << 1) - (m & -m)));
  }

  public static ValueDateTime getDateTime(Value val) {

	Value base = val.getBase();
	return(base instanceof ValueDateTime ? (ValueDateTime) base : null);
  }
	
	public int getDayTime() {
		return 0;
	}

	public int getFraction() {

		return 0;
	}

	/**
	 * Truncates to scale digits: a fraction of 123456789 at scale 3 divides and multiplies by
	 * 1000000, giving 123000000. A scale outside 0 to 8 returns the full fraction.
	 */
	public int getFraction(int scale) {
		return(scale < scaleTab.length && scale >= 0 ? (getFraction() / scaleTab[scale]) * scaleTab[scale] : getFraction());
	}

	public byte getMark() {
		return mark;
	}
	public int getTimezone(DBSession session) {
		return( session.timeZone);
	}
	public byte getType() {
		return type;
	}

	public int getYearMonth() {
		return( 0);
	}

	/**
	 * Only a present value changes, becoming AMARK; other marks stay.
	 */
	public void negate() {
		if( mark == VMARK ) {
			mark = AMARK;
		}
	}

	/**
	 * Each class receives only the parts it uses, and an unknown type gives null.
	 */
	public static ValueDateTime newDateTime(byte type, long yearMonth, long daySecond, long fraction,
		long zone) {

		ValueDateTime val;
		switch( type ) {
			case DBYEAR:
			case DBMONTH:
			case DBYEARMONTH:
				val = new DBYearMonth(type, yearMonth);
				break;
			case DBSECOND:
			case DBMINUTE:
			case DBMINUTESECOND:
			case DBHOUR:
			case DBHOURMINUTE:
			case DBHOURSECOND:
			case DBDAY:
			case DBDAYHOUR:
			case DBDAYMINUTE:
			case DBDAYSECOND:
				val = new DBDayTime(type, daySecond, fraction);
				break;
			case DBDATE:
				val = new DBDate(yearMonth, daySecond);
				break;
			case DBTIME:
				val = new DBTime(daySecond, fraction);
				break;
			case DBTIMESTAMP:
				val = new DBTimestamp(yearMonth, daySecond, fraction);
				break;
			case DBTIMETZ:
				val = new DBTimeTZ(daySecond, fraction, zone);
				break;
			case DBTIMESTAMPTZ:
				val = new DBTimestampTZ(yearMonth, daySecond, fraction, zone);
				break;
			default:
				val = null;
				break;
		}

		return val;
	}

	/**
	 * Same dispatch, with the parts read from buf at offset; length is not passed on.
	 */
	public static ValueDateTime newDateTime(byte type, byte[] buf, int offset, int length) {
		ValueDateTime val;
		switch( type ) {
			case DBYEAR:
			case DBMONTH:
			case DBYEARMONTH:
				val = new DBYearMonth(type, buf, offset);
				break;
			case DBSECOND:
			case DBMINUTE:
			case DBMINUTESECOND:
			case DBHOUR:
			case DBHOURMINUTE:
			case DBHOURSECOND:
			case DBDAY:
			case DBDAYHOUR:
			case DBDAYMINUTE:
			case DBDAYSECOND:
				val = new DBDayTime(type, buf, offset);
				break;
			case DBDATE:
				val = new DBDate(buf, offset);
				break;
			case DBTIME:
				val = new DBTime(buf, offset);
				break;
			case DBTIMESTAMP:
				val = new DBTimestamp(buf, offset);
				break;
			case DBTIMETZ:
				val = new DBTimeTZ(buf, offset);
				break;
			case DBTIMESTAMPTZ:
				val = new DBTimestampTZ(buf, offset);
				break;
			default:
				val = null;
				break;
		}

		return val;
	}

	public static ValueDateTime newDateTime(DBSession session,
		        String value, byte type, int format, int length) {
	    return(new DBScanDateTime(value).scanDateTime(session, type, format, length));
	}

	public void setDayTime(long val) {
	}
	
	void setFraction(long frc) {
	}
	
	public void setMark(byte mark) {
		this.mark = mark;
	}

	public void setYearMonth(long val) {
	}
	
	public Double toDouble() {
		return( null);
	}
	
	public Long toLong() {
		return( null);
	}
	
	/**
	 * Pads on the left with zeros up to length, e.g. zeroFill(7, 2) is "07"; longer numbers are
	 * returned unchanged.
	 */
	public static String zeroFill(long num, int length) {

    String val = Long.toString(num);
    int size = val.length();
    if( length > size ) {
      char[] fill = new char[length - size];
      for( int i = 0; i < fill.length; i++ ) {
        fill[i] = '0';
      }
      val = new String(fill) + val;
    }

    return (val);
  }
}
