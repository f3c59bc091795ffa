package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

/**
 * Time value: seconds of the day and nanoseconds. Stored as the mark byte followed by the two
 * ints.
 **/
class DBTime extends ValueDateTime {
int dayTime;
int fraction;

public DBTime(byte mark) {
	super(DBTIME, mark);
}

/**
 * Construct a Time from a seconds count and nanoseconds; whole seconds of the fraction are carried
 * and the result is taken within one day, so 86400 + 5 gives 00:00:05.
 **/
public DBTime(long daySecond, long fraction) {
	this(VMARK);
	// floorMod and floorDiv borrow for negative sums: 10 seconds with minus 1 ns of fraction give
	// 9 seconds and FRACTION - 1, and -5 seconds wrap to 86395, which is 23:59:55.
	setFraction(Math.floorMod(fraction, FRACTION));
	setDayTime(Math.floorMod(daySecond + Math.floorDiv(fraction, FRACTION), DAY_SECONDS));
}

public DBTime(byte[] data, int base) {
	// Mark at base; the seconds int at base + 1 and the fraction at base + 5.
	this(data[base++]);
	dayTime = Value.getInt(data, base);
	fraction = Value.getInt(data, base + 4);
}

/**
 * Adds (op 1) or subtracts (op 2) the day time and fraction of another date-time, for example an
 * interval. Other operators and operands give mark 2; a marked operand gives the larger mark.
 */
public
Value arithmetic(Value v, byte op)
{
 byte othermark;
 ValueDateTime dt;
	othermark = v.getMark();
	if (mark != 0 || othermark != 0) {
		if (othermark < mark)
			othermark = mark;
	} else {
		dt = ValueDateTime.getDateTime(v);
		// Any date-time operand qualifies; only its day time and fraction are used, and the
		// constructor takes the result within one day.
		if (dt != null && op == ADD)
			v = new DBTime((long) dayTime + dt.getDayTime(), (long) fraction + dt.getFraction());
		else if (dt != null && op == SUB)
			v = new DBTime((long) dayTime - dt.getDayTime(), (long) fraction - dt.getFraction());
		else
			othermark = 2;
	}
	return (othermark == 0) ? v : new DBTime(othermark);
}

public
int getDayTime()
{
	return dayTime;
}

public
int getFraction()
{
	return fraction;
}

public
Object getRaw()
{
	return new int[] {dayTime, fraction};
}

public
void publish(PrintWriter pw)
{
	pw.println(Value.typeName(type) + "(" + mark + ") " + this);
}

public
void setDayTime(long dayTime)
{
	this.dayTime = (int) dayTime;
}

void setFraction(long fraction)
{
	this.fraction = (int) fraction;
}

/**
 * hh:mm:ss of a seconds count within the day, with the fraction when it is not 0.
 */
static String timeString(long daySecond, long fraction)
{
	// The hour is taken modulo 24, so whole days in the count are not printed.
	return fractionToString(new StringBuffer()
		.append(zeroFill((daySecond / 3600) % 24, 2)).append(':')
		.append(zeroFill((daySecond / 60) % 60, 2)).append(':')
		.append(zeroFill(daySecond % 60, 2)), fraction).toString();
}

public
int toBytes(byte[] data, int base, int length)
{
	// Only mark zero writes the ints after the mark byte.
	if ((data[base++] = mark) == 0) {
		Value.putInt(dayTime, data, base);
		Value.putInt(fraction, data, base + 4);
	}
	return 0;
}

public
String toString()
{
	return timeString(dayTime, fraction);
}

}
