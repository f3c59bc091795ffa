package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

/**
 * Day-time interval (INTERVAL DAY, HOUR, MINUTE or SECOND and their ranges): a signed count of
 * seconds and, for the types with seconds, nanoseconds of the same sign. Stored as the mark byte
 * followed by the seconds int and, for the types with seconds, the nanoseconds int.
 **/
class DBDayTime extends ValueDateTime {
int dayTime;
int fraction;

DBDayTime(byte type, byte mark) {
	super(type, mark);
}

public DBDayTime(byte type, long daySecond, long fraction) {
	this(type, VMARK);
	// Whole seconds in the fraction are carried into sec; Java's % keeps the sign of the dividend,
	// so the fraction left can still be of the other sign than sec.
	long sec = daySecond + fraction / FRACTION;
	fraction %= FRACTION;
	// seconds and fraction get the same sign
	if (sec > 0 && fraction < 0) {
		// For example 5 seconds with minus half a second become 4 seconds with plus half a second.
		sec--;
		fraction += FRACTION;
	} else if (sec < 0 && fraction > 0) {
		sec++;
		fraction -= FRACTION;
	}
	dayTime = (int) sec;
	// Types without seconds keep no fraction, as none is stored for them.
	this.fraction = (type & SUBSECOND) != 0 ? (int) fraction : 0;
}

public DBDayTime(byte type, byte[] data, int base) {
	// data[base] is the mark; the seconds int follows at base + 1 and the fraction at base + 5.
	this(type, data[base++]);
	dayTime = Value.getInt(data, base);
	if ((type & SUBSECOND) != 0)
		fraction = Value.getInt(data, base + 4);
}

/**
 * Adds (op 1) or subtracts (op 2) another day-time interval, giving the fields of both. Added to
 * a date, time or timestamp it gives that date-time moved by the interval. Other operators and
 * operands give mark 2; a marked operand gives the larger mark.
 */
public
Value arithmetic(Value v, byte op)
{
 byte othermark;
 ValueDateTime dt;
	othermark = v.getMark();
	// With either operand marked no arithmetic is done and the result carries the larger mark.
	if (mark != 0 || othermark != 0) {
		if (othermark < mark)
			othermark = mark;
	} else {
		// Only a day-time interval is added or subtracted here, with the sums taken in long before
		// the constructor normalises them. A date, time or timestamp is handed the addition, so
		// both orders of the sum agree; subtracting one from an interval gives mark 2.
		dt = ValueDateTime.getDateTime(v);
		if (dt == null)
			othermark = 2;
		else if ((dt.getType() & FLAGMASK) == FLAGDAYTIME && op == ADD)
			v = new DBDayTime(fields(type, dt.getType()), (long) dayTime + dt.getDayTime(), (long) fraction + dt.getFraction());
		else if ((dt.getType() & FLAGMASK) == FLAGDAYTIME && op == SUB)
			v = new DBDayTime(fields(type, dt.getType()), (long) dayTime - dt.getDayTime(), (long) fraction - dt.getFraction());
		else if ((dt.getType() & FLAGMASK) != FLAGYEARMONTH && (dt.getType() & FLAGMASK) != FLAGDAYTIME && op == ADD)
			return dt.arithmetic(this, op);
		else
			othermark = 2;
	}
	return (othermark == 0) ? v : new DBDayTime(type, othermark);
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

public
int toBytes(byte[] data, int base, int length)
{
	// The mark byte is always written; the ints only for mark 0.
	if ((data[base++] = mark) == 0) {
		Value.putInt(dayTime, data, base);
		if ((type & SUBSECOND) != 0)
			Value.putInt(fraction, data, base + 4);
	}
	return 0;
}

/**
 * The fields of the type as the literal is written: [DD ][HH:][MM:]SS[.fraction], the first field
 * taking all the larger units, with a leading - when negative. For example 93784 seconds as DAY TO
 * SECOND print as "1 2:3:4" and as HOUR TO MINUTE as "26:3".
 */
public
String toString()
{
	long s = Math.abs((long) dayTime);
	// One sign for the whole literal, as the constructor gives both fields the same sign.
	StringBuffer buf = new StringBuffer(dayTime < 0 || fraction < 0 ? "-" : "");
	boolean lead = true;
	if ((type & SUBDAY) != 0) {
		buf.append(s / DAY_SECONDS);
		lead = false;
	}
	if ((type & SUBHOUR) != 0) {
		if (!lead) buf.append(' ');
		buf.append(lead ? s / 3600 : (s / 3600) % 24);
		lead = false;
	}
	if ((type & SUBMINUTE) != 0) {
		if (!lead) buf.append(':');
		buf.append(lead ? s / 60 : (s / 60) % 60);
		lead = false;
	}
	if ((type & SUBSECOND) != 0) {
		if (!lead) buf.append(':');
		buf.append(lead ? s : s % 60);
		fractionToString(buf, fraction);
	}
	return buf.toString();
}

}
