/*
 * Runs a Java method by reflection as one interpreter step. It pops the arguments through getArgs,
 * then pops the receiver if the method is not static. It calls the method only when nothing is
 * marked, and pushes the result converted back under the return type code. Any failure to supply
 * an input pushes a marked value instead. Return code 7 pushes nothing.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.DayTime;
import COM.RalbeTo.Dbcp.YearMonth;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class StackInvoke extends StackReflect
{
    /**
     * Return type code: it selects the result conversion and the type of the pushed value.
     */
    byte ret;
    Method method;
    /**
     * Worked out once, so exec knows whether a receiver sits on the stack beneath the arguments.
     */
    boolean isStatic;

    public StackInvoke (byte[] types, byte ret, Method method)
    {
        super (types);
        this.ret = ret;
        this.method = method;
        isStatic = Modifier.isStatic (this.method.getModifiers ());
    }
    
    public void exec (ValueStack vs) throws DBException
    {
        byte mark = getArgs (vs);
        Object raw = null;
        if (! isStatic)
        {
            // The receiver was pushed before the arguments, so it comes off only after getArgs has
            // popped them all.
            Value obj = vs.popValue ();
            raw = obj.getRaw ();
            // A receiver without a raw object replaces the argument mark with its own mark.
            if (raw == null)
                mark = obj.getMark ();
        }
        if (mark == 0)
        {
            try
            {
                raw = method.invoke (raw, args);
            }
            catch (Exception e)
            {
                // A DBException passes through unchanged. Any other exception becomes code 140,
                // reporting the exception thrown inside the method when invoke wrapped one.
                throw ((e instanceof DBException) ? (DBException)e :
                       new DBException (140,
                                        ((e instanceof InvocationTargetException) ?
                                         ((InvocationTargetException)e).getTargetException ().toString () : 
                                         e.toString ())));
            }
            catch (Error e)
            {
                throw new DBException (141, e.toString ());
            }
            if (raw != null)
            {
                // convert the result to the value representation of the return type
                switch (ret)
                {
                    // getArgs accepts these date-time codes as arguments, but no result conversion
                    // exists for them.
                    case -127:
                    case -126:
                    case -111:
                    case -110:
                    case -109:
                    case -108:
                    case -106:
                    case -105:
                    case -104:
                    case -100:
                    case -98:
                        throw new DBException (255, "unexpected type=" + Value.toHex (ret, 2));
                    case -125:
                    {
                        YearMonth yearmonth = (YearMonth)raw;
                        int year = 0, month = 0;
                        byte t = yearmonth.getType ();
                        // Bit 2 flags a year and bit 1 a month, and an absent part counts as zero,
                        // so 2020 and 3 give 2020 * 12 + 3 = 24243 months.
                        if ((t & 2) != 0)
                            year = yearmonth.getYear ();
                        if ((t & 1) != 0)
                            month = yearmonth.getMonth ();
                        raw = ValueDateTime.newDateTime (ret, year * 12 + month, 0L, 0L, 0L);
                	break;
                    }
                    case -97:
                    {
                        DayTime daytime = (DayTime)raw;
                        int day = 0, hour = 0, min = 0, sec = 0, svsec = 0;
                        byte t = daytime.getType ();
                        // Bits 8, 4, 2 and 1 flag day, hour, minute and second with nanos, so day
                        // 1 at 02:03:04 gives ((1 * 24 + 2) * 60 + 3) * 60 + 4 = 93784 seconds.
                        if ((t & 8) != 0)
                            day = daytime.getDate ();
                        if ((t & 4) != 0)
                            hour = daytime.getHours ();
                        if ((t & 2) != 0)
                            min = daytime.getMinutes ();
                        if ((t & 1) != 0)
                        {
                            sec = daytime.getSeconds ();
                            svsec = daytime.getNanos ();  
                        }
                        raw = ValueDateTime.newDateTime (ret, 0L, ((day * 24 + hour) * 60 + min) * 60 + sec, svsec, 0L);
                        break;
                    }
                    case 2:
                        raw = new DBObjLocator (ret, raw);
                        break;
                    // Returns at once, so nothing is pushed even for a non-null result.
                    case 7:
                        // no result is pushed
                        return;
                    // Byte, Short and Integer results widen to Long, and a Float result widens to
                    // Double in case 33.
                    case 17:
                        raw = new Long (((Byte)raw).longValue ());
                	break;
                    case 18:
                        raw = new Long (((Short)raw).longValue ());
                	break;
                    case 19:
                        raw = new Long (((Integer)raw).longValue ());
                	break;
                    case 33:
                        raw = new Double (((Float)raw).floatValue ());
                	break;
                    case 81:
                    {
                        // The deprecated getters give year minus 1900 and a zero-based month, so
                        // 2024-03-15 becomes 24290 months and (15 - 1) * 86400 = 1209600 seconds.
                        java.sql.Date date = (java.sql.Date)raw;
                        raw = ValueDateTime.newDateTime (ret, (date.getYear () + 1900) * 12 + date.getMonth (),
                                                         (date.getDate () - 1) * 86400, 0L, 0L);
                        break;
                    }
                    case 97:
                    {
                        java.sql.Time time = (java.sql.Time)raw;
                        // Adding the session zone can leave the day range, and the double modulo
                        // folds it back, so 00:30:00 with zone -3600 gives -1800, then 84600.
                        raw = ValueDateTime.newDateTime (ret, 0L,
                                                         (((time.getHours () * 60 + time.getMinutes ()) * 60 + time.getSeconds () + vs.stnt.session.timeZone) % 86400 + 86400) % 86400,
                                                         0L, 0L);
                        break;
                    }
                    case 113:
                    {
                        java.sql.Timestamp timestamp = (java.sql.Timestamp)raw;
                        // Unlike the time case, these seconds are not wrapped after the zone
                        // shift, and the nanos go in as the fraction.
                        raw = ValueDateTime.newDateTime (ret,
                                                         (timestamp.getYear () + 1900) * 12 + timestamp.getMonth (),
                                                         (timestamp.getDate () - 1) * 86400 +
                                                         ((timestamp.getHours () * 60 + timestamp.getMinutes ()) * 60 + timestamp.getSeconds () + vs.stnt.session.timeZone),
                                                         timestamp.getNanos (), 0L);
                        break;
                    }
                }
                if (raw != null)
                {
                    if (ret != 7)
                        vs.pushValue (ret, raw);
                    return;
                }
            }
            // The call returned null, so the result is pushed with mark 2.
            mark = 2;
        }
        // Here mark is nonzero, so a marked value of the return type is pushed, except for code 7.
        if (ret != 7)
            vs.pushValue (ret, mark);
    }
    ;
}
