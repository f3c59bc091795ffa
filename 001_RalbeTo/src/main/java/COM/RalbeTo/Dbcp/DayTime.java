package COM.RalbeTo.Dbcp;

import java.io.Serializable;

/**
 * A <code>DayTime</code> object denote a period of time
 * containing a day-time interval.
 * <p>
 * A DayTime object is defined by its type, which is one of either:
 * <code>DAY</code>, <code>HOUR</code>, <code>MIN</code>,
 * <code>SEC</code>, <code>DAY_HOUR</code>, <code>DAY_MIN</code>,
 * <code>DAY_SEC</code>, <code>HOUR_MIN</code>, <code>HOUR_SEC</code>,
 * <code>MIN_SEC</code>.
 * <p>
 * In addition, a DayTime object may be considered a <code>signed</code>
 * interval depending on whether it represents an interval into the
 * future or the past.
 * <p>
 */

public final class DayTime implements Serializable
{
	/**
	 * Unit values are single bits, and composites OR them together: DAY_MIN = 8|4|2 = 14. toString
	 * tests each bit.
	 */
	public static final byte DAY     =  8;	// binary day
	public static final byte HOUR    =  4;	// binary hour
	public static final byte MIN     =  2;	// binary minute
	public static final byte SEC     =  1;	// binary second plus fraction

	public static final byte DAY_HOUR = DAY | HOUR;			// composite day hour
	public static final byte DAY_MIN  = DAY | HOUR | MIN;		// composite day minute
	public static final byte DAY_SEC  = DAY | HOUR | MIN | SEC;	// composite day second
	public static final byte HOUR_MIN = HOUR | MIN;			// composite hour minute
	public static final byte HOUR_SEC = HOUR | MIN | SEC;		// composite hour second
	public static final byte MIN_SEC  = MIN | SEC;			// composite minute second

	private int		day    =   0;	// binary day
	private int		hour   =   0;	// binary hour
	private int		minute =   0;	// binary minute
	private int		second =   0;	// binary second
	private int		nano   =   0;	// nanoseconds (billionths of a second)

	private byte	type;
	private boolean	signed;

	/**
	 * Each constructor accepts only the types whose field count matches its arguments, and throws
	 * IllegalArgumentException for any other type.
	 */
	public DayTime(byte type, int num)
	{
		this.type = type;
		switch (type)
		{
		case DAY:
			day = num;
			break;
		case HOUR:
			hour = num;
			break;
		case MIN:
			minute = num;
			break;
		case SEC:
			second = num;
			break;
		default:
			throw new IllegalArgumentException();
		}
		setSigned();
	}

	public DayTime(byte type, int num1, int num2)
	{
		this.type = type;
		switch (type)
		{
		case DAY_HOUR:
			day = num1;
			hour = num2;
			break;
		case HOUR_MIN:
			hour = num1;
			minute = num2;
			break;
		case MIN_SEC:
			minute = num1;
			second = num2;
			break;
		// With two values, SEC takes seconds and nanoseconds.
		case SEC:
			second = num1;
			nano = num2;
			break;
		default:
			throw new IllegalArgumentException();
		}
		setSigned();
	}

	public DayTime(byte type, int num1, int num2, int num3)
	{
		this.type = type;
		switch (type)
		{
		case DAY_MIN:
			day = num1;
			hour = num2;
			minute = num3;
			break;
		case HOUR_SEC:
			hour = num1;
			minute = num2;
			second = num3;
			break;
		// With three values, MIN_SEC takes minute, second and nanoseconds.
		case MIN_SEC:
			minute = num1;
			second = num2;
			nano = num3;
			break;
		default:
			throw new IllegalArgumentException();
		}
		setSigned();
	}

	public DayTime(byte type, int num1, int num2, int num3, int num4)
	{
		this.type = type;
		switch (type)
		{
		case DAY_SEC:
			day = num1;
			hour = num2;
			minute = num3;
			second = num4;
			break;
		// With four values, HOUR_SEC adds nanoseconds after the second.
		case HOUR_SEC:
			hour = num1;
			minute = num2;
			second = num3;
			nano = num4;
			break;
		default:
			throw new IllegalArgumentException();
		}
		setSigned();
	}

	public DayTime(byte type, int num1, int num2, int num3, int num4, int num5)
	{
		this.type = type;
		switch (type)
		{
		case DAY_SEC:
			day = num1;
			hour = num2;
			minute = num3;
			second = num4;
			nano = num5;
			break;
		default:
			throw new IllegalArgumentException();
		}
		setSigned();
	}

	public int getDate()
	{
		switch (type)
		{
		case DAY:
		case DAY_HOUR:
		case DAY_MIN:
		case DAY_SEC:
			// Every getter returns the magnitude negated when the interval is signed, so
			// DayTime(DAY_HOUR, 1, -2) reads back as day -1 and hour -2.
			return signed ? -Math.abs(day) : day;
		}
		throw new IllegalArgumentException();
	}

	public int getHours()
	{
		switch (type)
		{
		case HOUR:
		case HOUR_MIN:
		case HOUR_SEC:
		case DAY_HOUR:
		case DAY_MIN:
		case DAY_SEC:
			return signed ? -Math.abs(hour) : hour;
		}
		throw new IllegalArgumentException();
	}

	public int getMinutes()
	{
		switch (type)
		{
		case MIN:
		case HOUR_MIN:
		case MIN_SEC:
		case HOUR_SEC:
		case DAY_HOUR:
		case DAY_MIN:
		case DAY_SEC:
			return signed ? -Math.abs(minute) : minute;
		}
		throw new IllegalArgumentException();
	}

	public int getNanos()
	{
		switch (type)
		{
		case MIN_SEC:
		case HOUR_SEC:
		case DAY_SEC:
		case SEC:
			return signed ? -Math.abs(nano) : nano;
		}
		throw new IllegalArgumentException();
	}

	public int getSeconds()
	{
		switch (type)
		{
		case MIN_SEC:
		case HOUR_SEC:
		case DAY_SEC:
		case SEC:
			return signed ? -Math.abs(second) : second;
		}
		throw new IllegalArgumentException();
	}

	public byte getType()
	{
		return type;
	}

	protected void setSigned()
	{
		// The interval counts as negative if any field is negative, whatever the signs of the
		// other fields.
		signed = day < 0 || hour < 0 || minute < 0 || second < 0 || nano < 0;
	}

	/**
	 * Formats day time interval as a <code>String</code>, using the
	 * following format:
	 * "<code>[-]<i>day</i> <i>hour</i>:<i>minutes</i>:<i>seconds</i>.<i>nanos</i></code>"
	 * And intervals consisting of just a day field use the
	 * following format: "<code>[-]<i>day</i></code>"
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		long  nanos;

		// The sign is printed once, and each field after it as a magnitude, with no zero padding.
		if	(signed)
			str.append("-");
		if	((type & DAY) != 0)
		{
			str.append(Math.abs(getDate()));
			// The space follows the day only when a smaller unit comes after it.
			if	((type & ~DAY) != 0)
				str.append(" ");
		}
		if	((type & HOUR) != 0)
		{
			str.append(Math.abs(getHours()));
			if	((type & ~(DAY | HOUR)) != 0)
				str.append(":");
		}
		if	((type & MIN) != 0)
		{
			str.append(Math.abs(getMinutes()));
			if	((type & ~(DAY | HOUR | MIN)) != 0)
				str.append(":");
		}
		if	((type & SEC) != 0)
		{
			str.append(Math.abs(getSeconds()));
			nanos = Math.abs(getNanos());
			// nanos is a long so that nanos * 10 cannot overflow an int. One digit is emitted per
			// step until the remainder is zero, which drops trailing zeros: 500000000 gives ".5"
			// and 1000 gives ".000001". DAY_SEC(1,2,3,4,500000000) prints "1 2:3:4.5".
			if	(nanos > 0)
			{
				str.append(".");
				while (nanos > 0)
				{
					nanos *= 10;
					str.append(nanos / 1000000000);
					nanos %= 1000000000;
				}
			}
		}
		return str.toString();
	}
}
