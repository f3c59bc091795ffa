package COM.RalbeTo.Dbcp;

import java.io.Serializable;

/**
 * A <code>YearMonth</code> object denotes a period of time
 * containing a year-month interval.
 * <p>
 * A YearMonth object is defined by its type, which is one of either:
 * <code>YEAR</code>, <code>MONTH</code>, <code>YEAR_MONTH</code>.
 * <p>
 * In addition, a YearMonth object may be considered a <code>signed</code>
 * interval depending on whether it represents an interval into the
 * future or the past.
 * <p>
 */

public final class YearMonth implements Serializable
{
	/**
	 * Unit values are single bits, and the composite ORs them together: YEAR_MONTH = 2|1 = 3.
	 * toString tests each bit.
	 */
	public static final byte YEAR  = 2;	// binary year
	public static final byte MONTH = 1;	// binary month

	public static final byte YEAR_MONTH = YEAR | MONTH;	// composite year month

	private int		year  = 0;	// binary year
	private int		month = 0;	// binary month

	private byte	type;
	private boolean	signed;

	/**
	 * Each constructor accepts only the types whose field count matches its arguments, and throws
	 * IllegalArgumentException for any other type.
	 */
	public YearMonth(byte type, int num)
	{
		// The type is set before the check, but an unknown type throws, so no object is returned
		// with it.
		this.type = type;
		switch (type)
		{
		case YEAR:
			year = num;
			break;
		case MONTH:
			month = num;
			break;
		default:
			throw new IllegalArgumentException();
		}
		// Called after the fields are set, so the flag reflects them.
		setSigned();
	}

	public YearMonth(byte type, int num1, int num2)
	{
		this.type = type;
		switch (type)
		{
		case YEAR_MONTH:
			year = num1;
			month = num2;
			break;
		default:
			throw new IllegalArgumentException();
		}
		setSigned();
	}

	public int getMonth()
	{
		// A getter for a field the type lacks throws IllegalArgumentException, for example
		// getMonth on a YEAR.
		switch (type)
		{
		case MONTH:
		case YEAR_MONTH:
			// Every getter returns the magnitude negated when the interval is signed, so
			// YearMonth(YEAR_MONTH, 1, -2) reads back as year -1 and month -2.
			return signed ? -Math.abs(month) : month;
		}
		throw new IllegalArgumentException();
	}

	public byte getType()
	{
		return type;
	}

	public int getYear()
	{
		switch (type)
		{
		case YEAR:
		case YEAR_MONTH:
			return signed ? -Math.abs(year) : year;
		}
		throw new IllegalArgumentException();
	}

	protected void setSigned()
	{
		// The interval counts as negative if any field is negative, whatever the sign of the other.
		signed = year < 0 || month < 0;
	}

	/**
	 * Formats year month interval as a <code>String</code>, using the
	 * following format:
	 * "<code>[-]<i>year</i>-<i>month</i></code>"
	 * And intervals consisting of just a year or just a month field use the
	 * following format: "<code>[-]<i>year</i></code>", "<code>[-]<i>month</i></code>"
	 */
	public String toString()
	{
		StringBuffer str = new StringBuffer();

		// The sign is printed once, and each field after it as a magnitude, with no zero padding.
		if	(signed)
			str.append("-");
		if	((type & YEAR) != 0)
		{
			// The getters negate when signed; abs gives back the magnitude after the single sign,
			// so YearMonth(YEAR_MONTH, 1, -2) prints -1-2.
			str.append(Math.abs(getYear()));
			if	((type & MONTH) != 0)
				str.append("-");
		}
		if	((type & MONTH) != 0)
			str.append(Math.abs(getMonth()));
		return str.toString();
	}
}
