/*
 * Converts stack values into the Java objects a reflected method or constructor expects. Each
 * parameter has one type code, and getArgs pops one value per code. It yields boxed numbers,
 * strings, BigDecimal, java.sql dates, times and timestamps, or YearMonth and DayTime. Subclasses
 * call getArgs first in exec and run the member only when it returns 0. The args array is
 * allocated once and refilled on each call.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.DayTime;
import COM.RalbeTo.Dbcp.YearMonth;

import java.math.BigDecimal;

public abstract class StackReflect implements Interpretable
{
    /**
     * One type code per parameter in declaration order; its length fixes how many values getArgs
     * pops.
     */
    byte[] types;
    /**
     * Shared by every exec; a getArgs that returns 0 has written every slot.
     */
    Object[] args;

    public StackReflect (byte[] types)
    {
        this.types = types;
        args = new Object[this.types.length];
    }

    public abstract void exec (ValueStack vs) throws DBException;
    
    // Pops the arguments into args; returns 0 if all were converted, otherwise a nonzero mark.
    protected byte getArgs (ValueStack vs)
    {
        // Stays 0 while every value converts. Otherwise it ends as the largest nonzero stack mark
        // seen, or 2 when only conversions failed.
        byte mark = 0;
        // Walks from the last parameter down, because the last argument is on top of the stack. It
        // pops every value even after a failure, so all arguments are off the stack afterwards.
        for (int i = types.length; i-- > 0;)
        {
            Object arg = null;
            Value a = vs.popValue ();
            byte amark = a.getMark ();
            switch (types[i])
            {
                case -127:
                {
                    // Each date-time code reads a ValueDateTime, which holds a month count and a
                    // second count, and keeps only the parts its code names.
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int yearmonth = daytime.getYearMonth ();
                        arg = new YearMonth ((byte)1, yearmonth);
                    }
                    break;
                }
                case -126:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int yearmonth = daytime.getYearMonth ();
                        // Keeps only the year: 24243 months gives 2020.
                        arg = new YearMonth ((byte)2, yearmonth / 12);
                    }
                    break;
                }
                case -125:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int yearmonth = daytime.getYearMonth ();
                        // 24243 months splits into year 2020 and month 3.
                        arg = new YearMonth ((byte)3, yearmonth / 12, yearmonth % 12);
                    }
                    break;
                }
                case -111:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int sec = daytime.getDayTime ();
                        arg = new DayTime ((byte)1, sec, daytime.getFraction ());
                    }
                    break;
                }
                case -110:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int sec = daytime.getDayTime ();
                        arg = new DayTime ((byte)2, sec / 60);
                    }
                    break;
                }
                case -109:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int sec = daytime.getDayTime ();
                        // 3725 seconds gives 62 minutes and 5 seconds, with the fraction carried
                        // along.
                        arg = new DayTime ((byte)3, sec / 60, sec % 60, daytime.getFraction ());
                    }
                    break;
                }
                case -108:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int sec = daytime.getDayTime ();
                        arg = new DayTime ((byte)4, sec / 3600);
                    }
                    break;
                }
                case -106:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int sec = daytime.getDayTime ();
                        arg = new DayTime ((byte)6, sec / 3600, (sec / 60) % 60);
                    }
                    break;
                }
                case -105:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int sec = daytime.getDayTime ();
                        // 3725 seconds gives 1 hour, 2 minutes and 5 seconds.
                        arg = new DayTime ((byte)7, sec / 3600, (sec / 60) % 60, sec % 60, daytime.getFraction ());
                    }
                    break;
                }
                case -104:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int sec = daytime.getDayTime ();
                        arg = new DayTime ((byte)8, sec / 86400);
                    }
                    break;
                }
                case -100:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int sec = daytime.getDayTime ();
                        // 93784 seconds gives day 1 and hour 2; the days are not wrapped, but the
                        // hours are taken modulo 24.
                        arg = new DayTime ((byte)12, sec / 86400, (sec / 3600) % 24);
                    }
                    break;
                }
                case -98:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int sec = daytime.getDayTime ();
                        arg = new DayTime ((byte)14, sec / 86400, (sec / 3600) % 24, (sec / 60) % 60);
                    }
                    break;
                }
                case -97:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int sec = daytime.getDayTime ();
                        arg = new DayTime ((byte)15,
                                           sec / 86400, (sec / 3600) % 24, (sec / 60) % 60,
                                           sec % 60, daytime.getFraction ());
                    }
                    break;
                }
                case 2:
                    // An object argument passes its raw object, or null when marked, and never
                    // changes the mark, so a missing object does not block the call.
                    args[i] = (amark == 0) ? a.getRaw () : null;
                    continue;
                case 17:
                    // Codes 17 to 19 narrow through Long with Java's truncating conversion, so 300
                    // becomes the Byte 44.
                    Long b = a.toLong ();
                    if (b != null)
                        arg = new Byte (b.byteValue ());
                    break;
                case 18:
                    Long s = a.toLong ();
                    if (s != null)
                        arg = new Short (s.shortValue ());
                    break;
                case 19:
                    Long l = a.toLong ();
                    if (l != null)
                        arg = new Integer (l.intValue ());
                    break;
                case 20:
                    arg = a.toLong ();
                    break;
                case 33:
                    Double r = a.toDouble ();
                    if (r != null)
                        arg = new Float (r.floatValue ());
                    break;
                case 34:
                    arg = a.toDouble ();
                    break;
                case 49:
                {
                    BigDecimal raw;
                    // A value already of code 49 hands over its BigDecimal directly; anything else
                    // goes through toNumeric(0).
                    if ((a.getType () == 49) && ((raw = (BigDecimal)a.getRaw ()) != null))
                        arg = raw;
                    else
                        arg = a.toNumeric (0);
                    break;
                }
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                    // All string codes take the value's string form.
                    arg = a.toString ();
                    break;
                case 81:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int yearmonth = daytime.getYearMonth ();
                        // The deprecated Date constructor takes year minus 1900 and a zero-based
                        // month, so 24290 months and 1209600 seconds give 2024-03-15.
                        arg = new java.sql.Date (yearmonth / 12 - 1900, yearmonth % 12,
                                                 daytime.getDayTime () / 86400 + 1);
                    }
                    break;
                }
                case 97:
                case 98:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int sec = daytime.getDayTime ();
                        // Code 97 subtracts the session zone, the reverse of the shift StackInvoke
                        // adds to results, while code 98 uses the stored seconds.
                        if (types[i] == 97)
                                sec -= vs.stnt.session.timeZone;
                        arg = new java.sql.Time ((sec / 3600) % 24, (sec / 60) % 60, sec % 60);
                    }
                    break;
                }
                case 113:
                case 114:
                {
                    ValueDateTime daytime = ValueDateTime.getDateTime (a);
                    if (daytime != null)
                    {
                        int yearmonth = daytime.getYearMonth ();
                        int sec = daytime.getDayTime ();
                        // Same rule for timestamps: 113 shifts by the zone and 114 does not; the
                        // fraction becomes the nanos.
                        if (types[i] == 113)
                            sec -= vs.stnt.session.timeZone;
                        int svsec = daytime.getFraction ();
                        arg = new java.sql.Timestamp (yearmonth / 12 - 1900, yearmonth % 12,
                                                      sec / 86400 + 1,
                                                      (sec / 3600) % 24, (sec / 60) % 60, sec % 60, svsec);
                    }
                    break;
                }
            }
            // A converted value is used only when the stack value itself carries no mark.
            if ((arg != null) && (amark == 0))
            {
                args[i] = arg;
                continue;
            }
            // Otherwise the largest mark wins, and a failed conversion of an unmarked value raises
            // the mark to at least 2.
            if (amark > mark)
            {
                mark = amark;
                continue;
            }
            if (mark == 0)
                mark = 2;
        }
        return mark;
    }
    ;
}
