package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.Scan;

/**
 * Scanner of date, time and interval literals: the character scanner of the parser plus the digit
 * run and the calendar table the literal checks need.
 *
 * @see DBScanDateTime
 */
class DBScan extends Scan
{
	/**
	 * Days of each month (1..12) in a year that is not a leap year.
	 */
	static final int[] MONTH_DAY = {0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

	public DBScan(String string)
	{
		super(string);
	}

	/**
	 * Moves past the decimal digits at the current position.
	 */
	public void skipDigits()
	{
		// Stops at the first non-digit, at once if the current character is none; the digits are
		// not kept.
		while (isNumeric(peek()))
			next();
	}
}
