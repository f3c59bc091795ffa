package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

/**
 * Timestamp with time zone: the timestamp as given (the local time plus the zone, as the literal
 * scanner builds it) and the zone in seconds. Stored as the mark byte followed by the four ints.
 **/
class DBTimestampTZ extends DBTimestamp {
int zone;

public DBTimestampTZ(byte mark) {
	super(mark);
	type = DBTIMESTAMPTZ;
}

public DBTimestampTZ(long yearMonth, long daySecond, long fraction, long zone) {
	super(yearMonth, daySecond, fraction);
	type = DBTIMESTAMPTZ;
	this.zone = (int) zone;
}

public DBTimestampTZ(byte[] data, int base) {
	super(data, base);
	type = DBTIMESTAMPTZ;
	// The zone int follows the mark and the three ints of DBTimestamp, at base + 13.
	zone = Value.getInt(data, base + 13);
}

public
Object getRaw()
{
	return new int[] {yearMonth, dayTime, fraction, zone};
}

public
int getTimezone(DBSession ses)
{
	return zone;
}

/**
 * Results of arithmetic keep the zone.
 */
Value newValue(long yearMonth, long daySecond, long fraction)
{
	return new DBTimestampTZ(yearMonth, daySecond, fraction, zone);
}

Value newValue(byte mark)
{
	return new DBTimestampTZ(mark);
}

public
int toBytes(byte[] data, int base, int length)
{
	if (mark == 0)
		Value.putInt(zone, data, base + 13);
	return super.toBytes(data, base, length);
}

/**
 * The local timestamp and the zone, e.g. 2020-02-03 10:30:00+01:00.
 */
public
String toString()
{
	// A temporary timestamp shifted back by the zone, so the constructor carries into the prior
	// day or month when the shift crosses midnight.
	return new DBTimestamp(yearMonth, (long) dayTime - zone, fraction) + DBTimeTZ.zoneString(zone);
}

}
