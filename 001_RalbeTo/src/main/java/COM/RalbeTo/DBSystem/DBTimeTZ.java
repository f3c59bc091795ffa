package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

/**
 * Time with time zone: seconds of the day and nanoseconds as given (the local time plus the zone,
 * as the literal scanner builds it) and the zone in seconds. Stored as the mark byte followed by
 * the three ints.
 **/
class DBTimeTZ extends DBTime {
int zone;

public DBTimeTZ(byte mark) {
	super(mark);
	type = DBTIMETZ;
}

public DBTimeTZ(long daySecond, long fraction, long zone) {
	super(daySecond, fraction);
	type = DBTIMETZ;
	this.zone = (int) zone;
}

public DBTimeTZ(byte[] data, int base) {
	super(data, base);
	type = DBTIMETZ;
	// The zone int follows the mark and the two ints of DBTime, at base + 9.
	zone = Value.getInt(data, base + 9);
}

/**
 * As for a time; the zone is kept.
 */
public
Value arithmetic(Value v, byte op)
{
	Value result = super.arithmetic(v, op);
	// DBTime.arithmetic builds a plain DBTime; it is rebuilt with this zone, and a marked result
	// becomes a marked DBTimeTZ.
	if (result instanceof DBTime && result.getMark() == 0)
		result = new DBTimeTZ(((DBTime) result).dayTime, ((DBTime) result).fraction, zone);
	else if (result.getMark() != 0)
		result = new DBTimeTZ(result.getMark());
	return result;
}

public
Object getRaw()
{
	return new int[] {dayTime, fraction, zone};
}

public
int getTimezone(DBSession ses)
{
	return zone;
}

public
int toBytes(byte[] data, int base, int length)
{
	if (mark == 0)
		Value.putInt(zone, data, base + 9);
	return super.toBytes(data, base, length);
}

/**
 * The local time and the zone, e.g. 10:30:00+01:00.
 */
public
String toString()
{
	// The stored seconds less the zone, wrapped within the day: 1800 with zone 3600 prints
	// 23:30:00+01:00.
	return timeString(Math.floorMod((long) dayTime - zone, DAY_SECONDS), fraction) + zoneString(zone);
}

/**
 * [+-]hh:mm of a zone in seconds.
 */
static String zoneString(int zone)
{
	int z = Math.abs(zone);
	return (zone < 0 ? "-" : "+") + zeroFill(z / 3600, 2) + ":" + zeroFill((z / 60) % 60, 2);
}

}
