package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

/**
 * Timestamp value: months since year 0 (year * 12 + month - 1), seconds from the start of the
 * month ((day - 1) * 86400 + time of day) and nanoseconds, like DBDate plus the fraction. Stored as
 * the mark byte followed by the three ints.
 **/
class DBTimestamp extends ValueDateTime {
int yearMonth;
int dayTime;
int fraction;

public DBTimestamp(byte mark) {
	super(DBTIMESTAMP, mark);
}

/**
 * Construct a Timestamp from a month count, a seconds count and nanoseconds; days, months and
 * seconds past their range are carried, so month 1 (February) with 30 days gives March 2 of a leap
 * year. Counts that end before the first day give mark 2.
 **/
public DBTimestamp(long yearMonth, long daySecond, long fraction) {
	// AMARK is kept when yearMonth is 0 or less; otherwise computeDayTime gives the mark. The
	// whole seconds of the fraction join the seconds before the carry.
	this(AMARK);
	if (yearMonth > 0)
		mark = computeDayTime(computeSeconds(yearMonth, daySecond + Math.floorDiv(fraction, FRACTION)),
			Math.floorMod(fraction, FRACTION));
}

public DBTimestamp(byte[] data, int base) {
	// Mark at base; the three ints at base + 1, base + 5 and base + 9.
	this(data[base++]);
	yearMonth = Value.getInt(data, base);
	dayTime = Value.getInt(data, base + 4);
	fraction = Value.getInt(data, base + 8);
}

/**
 * Adds (op 1) or subtracts (op 2) the months, seconds and fraction of another date-time, for
 * example an interval. Other operators and operands give mark 2; a marked operand gives the larger
 * mark.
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
		// Sums are taken in long and the constructor carries them, so seconds past the end of the
		// month move into the next one.
		if (dt != null && op == ADD)
			v = newValue((long) yearMonth + dt.getYearMonth(), (long) dayTime + dt.getDayTime(),
				(long) fraction + dt.getFraction());
		else if (dt != null && op == SUB)
			v = newValue((long) yearMonth - dt.getYearMonth(), (long) dayTime - dt.getDayTime(),
				(long) fraction - dt.getFraction());
		else
			othermark = 2;
	}
	// newValue rather than the constructor, so a subclass keeps its class and zone.
	return (othermark == 0) ? v : newValue(othermark);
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
	return new int[] {yearMonth, dayTime, fraction};
}

public
int getYearMonth()
{
	return yearMonth;
}

/**
 * A value of this class from the given fields.
 */
Value newValue(long yearMonth, long daySecond, long fraction)
{
	return new DBTimestamp(yearMonth, daySecond, fraction);
}

/**
 * A value of this class with the given mark.
 */
Value newValue(byte mark)
{
	return new DBTimestamp(mark);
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

public
void setYearMonth(long yearMonth)
{
	this.yearMonth = (int) yearMonth;
}

public
int toBytes(byte[] data, int base, int length)
{
	// Only mark zero writes the ints after the mark byte.
	if ((data[base++] = mark) == 0) {
		Value.putInt(yearMonth, data, base);
		Value.putInt(dayTime, data, base + 4);
		Value.putInt(fraction, data, base + 8);
	}
	return 0;
}

/**
 * yyyy-mm-dd hh:mm:ss with the fraction when it is not 0.
 */
public
String toString()
{
	// For example yearMonth 24241 and dayTime 210600 print 2020-02-03 10:30:00.
	return zeroFill(yearMonth / 12, 4) + "-" +
	 zeroFill((yearMonth % 12) + 1, 2) + "-" +
	 zeroFill((dayTime / 86400L) + 1L, 2) + " " +
	 DBTime.timeString(dayTime % 86400L, fraction);
}

}
