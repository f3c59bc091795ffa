/*
 * Holds a date as a mark byte plus two ints: yearMonth counts months and dayTime counts seconds. A
 * nonzero mark takes the place of the two fields: arithmetic carries it forward and toBytes writes
 * only the mark byte.
 */
package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

/**
 * Date value.
 **/
class DBDate extends ValueDateTime {
int yearMonth;
int dayTime;

public DBDate(byte mark) {
	super((byte) 81, mark);
}

/**
 * Construct a Date from a day count and remainder.
 **/
public DBDate(long day, long rest) {
	this((byte) 2);
	if (day > 0)
		mark = computeDayTime(computeSeconds(day, rest));
}

/**
 * Reads the mark from data[base], then the two ints from the next eight bytes, in the layout
 * toBytes uses.
 */
public DBDate(byte[] data, int base) {
	this(data[base++]);
	yearMonth = Value.getInt(data, base);
	dayTime = Value.getInt(data, base + 4);
}

public
Value arithmetic(Value v, byte op)
{
 byte othermark;
 ValueDateTime dt;
	othermark = v.getMark();
	// If either operand carries a mark, the result is a new DBDate holding the larger mark; for
	// example, marks 0 and 3 give 3.
	if (mark != 0 || othermark != 0) {
		if (othermark < mark)
			othermark = mark;
	} else {
		dt = ValueDateTime.getDateTime(v);
		if (dt != null) {
			// Op 1 adds and op 2 subtracts field by field. Any other op, or an operand with no
			// date-time view, gives mark 2.
			switch(op) {
				case 1:
					v = new DBDate(yearMonth + dt.getYearMonth(),
				 		dayTime + dt.getDayTime());
					break;
				case 2:
					v = new DBDate(yearMonth - dt.getYearMonth(),
			 			dayTime - dt.getDayTime());
					break;
				default:
					othermark = 2;
					break;
			}
		} else {
			othermark = 2;
		}
	}
	return (othermark == 0) ? v : new DBDate(othermark);
}
public
int getDayTime()
{
	return dayTime;
}

public
Object getRaw()
{
	return new int[] {yearMonth, dayTime};
}

public
int getTimezone(DBSession ses)
{
	return 0;
}

public
int getYearMonth()
{
	return yearMonth;
}

public
void publish(PrintWriter pw)
{
}

public
void setDayTime(long dayTime)
{
	this.dayTime = (int) dayTime;
}

public
void setYearMonth(long yearMonth)
{
	this.yearMonth = (int) yearMonth;
}

public
int toBytes(byte[] data, int base, int length)
{
	// The eight data bytes follow the mark byte only when the mark is zero; the return value is 0
	// whatever the length.
	if ((data[base++] = mark) == 0) {
		Value.putInt(yearMonth, data, base);
		Value.putInt(dayTime, data, base + 4);
	}
	return 0;
}

public
String toString()
{
	// For example, yearMonth 25 gives year 2 and month 2, and dayTime 90000 gives day 2,
	// zero-filled to four and two digits.
	return zeroFill(yearMonth / 12, 4) + "-" +
	 zeroFill((yearMonth % 12) + 1, 2) + "-" +
	 zeroFill((dayTime / 86400L) + 1L, 2);
}

}
