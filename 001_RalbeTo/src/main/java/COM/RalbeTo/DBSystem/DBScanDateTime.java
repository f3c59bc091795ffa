/*
 * Parses date, time, timestamp and interval literals from the DBScan text, storing each field it
 * reads and building a value from them. scanDateTime picks the format from the type code and
 * chains the scan methods below over the shared scan position; a null result means the text did
 * not fit. Fields are set only in the constructor, so a later scan on the same instance starts
 * from the previous values.
 */
package COM.RalbeTo.DBSystem;

class DBScanDateTime extends DBScan
{
int year;
int month;
int day;
int hour;
int minute;
int second;
int fraction;
int timeZone;

public DBScanDateTime(String name)
{
super(name);
year = 0;
month = 0;
day = 0;
hour = 0;
minute = 0;
second = 0;
fraction = 0;
// -1 means no zone was given; scanTimezone yields whole minutes in seconds, so it never produces
// -1.
timeZone = -1;
}

// Force char
public boolean force(char c)
{
boolean result = c == peek();
if (result)
{
next();
}
return result;
}

// Scans <date>::yyyy-mm-dd
public boolean scanDate()
{
// Month is bounded before it indexes MONTH_DAY. February 29 passes only in leap years: 2000
// passes, 1900 fails. A year of 0000 is rejected.
return (year = scanInt(4, 4)) > 0
  && force('-')
  && (month = scanInt(2, 2)) > 0
  && month <= 12
  && force('-')
  && (day = scanInt(2, 2)) > 0
  && (day <= DBScan.MONTH_DAY[month]
   || month == 2
	  && day == 29
	  && (year & 3) == 0
	  && ((year % 100) != 0
	   || (year % 400) == 0))
;
}

// Scans date-time-interval
public ValueDateTime scanDateTime(DBSession session, byte type, int leadPrecision, int maxFraction)
{
ValueDateTime result = null;
// Clearing the low four bits leaves the kind; for intervals those bits flag the fields present,
// and byte sign extension makes interval kinds negative.
switch (type & ~0xf)
{
case 96: // time
  if (scanTime(maxFraction))
  {
  if (timeZone == -1)
  {
  result = new DBTime(hour * 3600 + minute * 60 + second + session.timeZone, fraction);
  }
  else
  {
  result = new DBTimeTZ(hour * 3600 + minute * 60 + second + timeZone, fraction, timeZone);
  }
  }
  break;
case 80: // date
  if (scanDate()
    && !more())
  {
  // Months since year 0 plus seconds into the month: 2024-03-05 gives 24290 and 345600.
  result = new DBDate(year * 12 + month - 1, (day - 1) * 86400L);
  }
  break;
case 112: // timestamp
  if (scanDate()
    && force(' ')
    && scanTime(maxFraction))
  {
  if (timeZone == -1)
  {
  result = new DBTimestamp(year * 12 + month - 1,
	  (day - 1) * 86400L
	   + hour * 3600
	   + minute * 60
	   + second
	   + session.timeZone
	  , fraction);
  }
  else
  {
  result = new DBTimestampTZ(year * 12 + month - 1,
	  (day - 1) * 86400L
	   + hour * 3600
	   + minute * 60
	   + second
	   + timeZone
	  , fraction, timeZone);
  }
  }
  break;
case -128: // year-month interval
  // Bit 2 flags a year field and bit 1 a month field; with both, the month must be below 12.
  // Example "3-05" with both bits gives 41 months.
  if ((type & 2) != 0
   && ((year = scanInt(leadPrecision, 1)) < 0
	|| (type & 1) != 0
	&& !force('-'))
  /* scan "YY" or "YY-" */
  || (type & 1) != 0
   && ((month = scanInt(leadPrecision, 1)) < 0
	|| (type & 2) != 0
	&& month >= 12)
  /* scan "[YY-]MM" */
  )
  {
  ;
  }
  else
  {
  result = new DBYearMonth(type, year * 12 + month);
  }
  break;

case -112: // day-time interval
  // Bits 8, 4, 2 and 1 flag day, hour, minute and second; a field is range-checked only when a
  // larger field precedes it. Example "1 02:03" with bits 8, 4 and 2 gives 93780 seconds.
  if ((type & 8) != 0
   && ((day = scanInt(leadPrecision, 1)) < 0
	|| (type & 4) != 0
	&& !force(' '))
  /* scan "DD" or "DD " */
  || (type & 4) != 0
   && ((hour = scanInt(leadPrecision, 1)) < 0
	|| (type & 8) != 0
	&& hour >= 24
	|| (type & 2) != 0
	&& !force(':'))
  /* scan "[DD ]HH" or "[DD ]HH:" */
  || (type & 2) != 0
   && ((minute = scanInt(leadPrecision, 1)) < 0
	|| (type & 4) != 0
	&& minute >= 60
	|| (type & 1) != 0
	&& !force(':'))
  /* scan "[DD ][HH:]MM" or "[DD ][HH:]MM:" */
  || (type & 1) != 0
   && ((second = scanInt(leadPrecision, 1)) < 0
	|| (type & 2) != 0
	&& second >= 60
	|| !scanFraction(maxFraction))
  /* scan "[DD ][HH:][MM:]SS" or "[DD ][HH:][MM:]SS." */
  || more())
  {
  ;
  }
  else
  {
  result = new DBDayTime(type, day * 86400L + hour * 3600 + minute * 60 + second, fraction);
  }
  break;
}
return result;
}

// Scans <intfrac>::.fraction
public boolean scanFraction(int maxFraction)
{
boolean result = true;
if (peek() == '.')
{
next();
int pos = this.pos;
skipDigits();
int len = this.pos - pos;
// A negative maxFraction allows any number of digits.
if (len <= maxFraction
|| maxFraction < 0)
{
// "SS." has no fraction digits: its fraction stays 0.
fraction = len > 0 ? Integer.parseInt(token(pos)) : 0;
// Scales to nine places: ".5" becomes 500000000.
while (len++ < 9)
{
fraction *= 10;
}
}
else
{
result = false;
}
}
return result;
}

// Scans integer of minInt to maxInt digits, -1 otherwise
public int scanInt(int maxInt, int minInt)
{
int result;
int pos = this.pos;
skipDigits();
// Digits are consumed even when their count is out of range: scanInt(2, 2) on "123" passes all
// three and returns -1.
if (maxInt < this.pos - pos
 || minInt > this.pos - pos)
{
result = -1;
}
else
{
result = Integer.parseInt(token(pos));
}
return result;
}

// Scans <time>::hh:mm:ss
public boolean scanTime(int maxFraction)
{
return (hour = scanInt(2, 2)) >= 0
  && hour < 24
  && force(':')
  && (minute = scanInt(2, 2)) >= 0
  && minute < 60
  && force(':')
  && (second = scanInt(2, 2)) >= 0
  && second < 60
  && scanFraction(maxFraction)
  && scanTimezone()
  && !more()
;
}

// Scans optional timezone "[+-]hh:mm"
public boolean scanTimezone()
{
char ch = peek();
int sign = ch == '-' ? 1 : 0;
boolean result;
if (sign != 0
|| ch == '+')
{
next();
int hours;
int minutes;
// '+' allows up to 12:59 (46740 s) and '-' up to 13:00 (46800 s); '-' then negates, so "-05:00"
// gives -18000. Without a sign timeZone is left unchanged.
if ((result = (hours = scanInt(2, 2)) >= 0
  && force(':')
  && (minutes = scanInt(2, 2)) >= 0
  && minutes < 60
  && (timeZone = (hours * 60 + minutes) * 60) <= (sign != 0
  ? 46800
  : 46740)) && sign != 0)
{
timeZone = -timeZone;
}
}
else
{
result = true;
}
return result;
}
}
