package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

/**
 * Year-month interval (INTERVAL YEAR, MONTH or YEAR TO MONTH): a signed count of months. Stored
 * as the mark byte followed by the int.
 **/
class DBYearMonth extends ValueDateTime {
int yearMonth;

DBYearMonth(byte type, byte mark, long yearMonth) {
	super(type, mark);
	this.yearMonth = (int) yearMonth;
}

public DBYearMonth(byte type, long yearMonth) {
	this(type, VMARK, yearMonth);
}

public DBYearMonth(byte type, byte[] data, int base) {
	// Mark at base and the months int at base + 1; the int is read even when the mark is not 0.
	this(type, data[base], Value.getInt(data, base + 1));
}

/**
 * Adds (op 1) or subtracts (op 2) another year-month interval, giving the fields of both. Added
 * to a date, time or timestamp it gives that date-time moved by the interval. Other operators and
 * operands give mark 2; a marked operand gives the larger mark.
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
		// Only a year-month interval is added or subtracted here, with the sum in long. A
		// date-time is handed the addition so both orders agree; a day-time interval, or
		// subtracting a date-time, gives mark 2.
		if (dt == null)
			othermark = 2;
		else if ((dt.getType() & FLAGMASK) == FLAGYEARMONTH && op == ADD)
			v = new DBYearMonth(fields(type, dt.getType()), (long) yearMonth + dt.getYearMonth());
		else if ((dt.getType() & FLAGMASK) == FLAGYEARMONTH && op == SUB)
			v = new DBYearMonth(fields(type, dt.getType()), (long) yearMonth - dt.getYearMonth());
		else if ((dt.getType() & FLAGMASK) != FLAGYEARMONTH && (dt.getType() & FLAGMASK) != FLAGDAYTIME && op == ADD)
			return dt.arithmetic(this, op);
		else
			othermark = 2;
	}
	// A marked result keeps this type with 0 months.
	return (othermark == 0) ? v : new DBYearMonth(type, othermark, 0);
}

public
Object getRaw()
{
	return new int[] {yearMonth};
}

public
int getYearMonth()
{
	return yearMonth;
}

public
void publish(PrintWriter pw)
{
	pw.println(Value.typeName(type) + "(" + mark + ") " + this);
}

public
void setYearMonth(long yearMonth)
{
	this.yearMonth = (int) yearMonth;
}

public
int toBytes(byte[] data, int base, int length)
{
	if ((data[base++] = mark) == 0)
		Value.putInt(yearMonth, data, base);
	return 0;
}

/**
 * The fields of the type: years, months, or years-months (e.g. 3-2 for 38 months), with a
 * leading - when negative.
 */
public
String toString()
{
	int m = Math.abs(yearMonth);
	String sign = yearMonth < 0 ? "-" : "";
	switch (type) {
	case DBYEAR:
		// Whole years only: 38 months print as 3.
		return sign + m / YEAR_MONTHS;
	case DBMONTH:
		return sign + m;
	default:
		return sign + m / YEAR_MONTHS + "-" + m % YEAR_MONTHS;
	}
}

}
