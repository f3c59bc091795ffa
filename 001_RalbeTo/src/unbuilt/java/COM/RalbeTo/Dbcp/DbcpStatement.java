/*
 * Prepares SQL on a DbcpConnection and runs it through request and reply messages, tracking the
 * server-side statement by statementId. It binds parameters through the parallel using arrays,
 * reads result modes from the reply, and converts values between wire type codes and JDBC types.
 * prepare must run before any execute call, because it sets statementId and the using items that
 * executeMessage sends. The last reply is kept in msg until getResultSetEx or getUpdateCountEx
 * consumes it; getMoreResultsEx then asks for the next result. The convert overloads group type
 * codes by their upper four bits and handle integers, doubles, decimals, strings, int-array
 * date/time values, byte arrays and serialized objects.
 */
package COM.RalbeTo.Dbcp;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;

public abstract class DbcpStatement
{
    /**
     * Query timeout in seconds; every request multiplies it by 1000 to get its wait, so 0 passes
     * 0.
     */
    public int                 queryTimeout  = 0;

    /**
     * Last execute or more-results reply not yet consumed; getResultSetEx and getUpdateCountEx set
     * it to null after reading it.
     */
    LinkMessage                msg           = null;

    /**
     * Server id of the prepared statement; 0 means none, and cancelEx, executeMessage and closeEx
     * test for it.
     */
    int                        statementId   = (int) 0;

    protected DbcpConnection   connect;

    protected String           sql           = null;

    protected DbcpResultSet    results       = null;

    /**
     * Sent as the last value of the prepare message.
     */
    protected Integer          options       = new Integer(0);

    /**
     * Parameter metadata arrays filled by prepare from the reply, one entry per parameter at the
     * same index as using.
     */
    protected int[]            usingType;

    protected int[]            usingSubType;

    protected int[]            usingFlags;

    protected int[]            usingLen;

    protected int[]            usingScale;

    protected String[]         usingTypeName;

    /**
     * One item per parameter, sent in order by executeMessage; executeEx writes output values back
     * into them.
     */
    protected DbcpItem[]       using         = null;

    // ResultSet.FETCH_UNKNOWN
    protected int              dir           = 1002;

    /**
     * Only checked against maxRows by checkFetchSize; nothing in this class reads it for fetching.
     */
    protected int              fetchSize     = (int) 0;

    /**
     * Set on statements that exist only to carry a returned result set; close(DbcpResultSet) then
     * closes the statement too.
     */
    protected boolean          resultSetOnly = false;

    /**
     * When true, executeMessage refuses to run, as for statements returned through output
     * parameters.
     */
    protected boolean          noExecute     = false;

    /**
     * Makes getMode skip a leading returned-statement marker before reading the real mode.
     */
    protected boolean          statementReturn = false;

    /**
     * A value of 0 or less means checkFetchSize puts no upper bound on the fetch size.
     */
    int                        maxRows         = (int) 0;

    /**
     * Days per month with February at 28; getLastDay adds the leap day and converts to seconds.
     */
    protected static final int[] lastDayTab  = new int[] { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

    public DbcpStatement(DbcpConnection connect)
    {
        this.connect = connect;
    }

    /**
     * Rejects every call with exception code 6, the same code used for unsupported nonzero limits
     * below.
     */
    public synchronized void addBatchEx(String sql) throws DbcpException
    {
        throw DbcpException.exception(6);
    }

    /**
     * Requires a current statement and waits up to the query timeout for the cancel reply; a
     * nonzero reply id becomes the thrown exception.
     */
    public void cancelEx() throws DbcpException
    {
        connect.chkClosed();
        if (statementId != 0)
        {
            LinkMessage message = connect.newMessage((short) 78, statementId);
            message = connect.request(message, (short) 79, ((long) queryTimeout) * 1000);
            if (message.id != 0)
                throw DbcpException.exception(message);
        }
        else
            throw DbcpException.exception(5, "No current statement");
    }

    /**
     * Accepts only the three JDBC fetch directions 1000, 1001 and 1002; anything else throws code
     * 33.
     */
    void checkFetchDirection(int direction) throws DbcpException
    {
        switch (direction)
        {
        case 1000: // ResultSet.FETCH_FORWARD
        case 1001: // ResultSet.FETCH_REVERSE
        case 1002: // ResultSet.FETCH_UNKNOWN
            break;

        default:
            throw DbcpException.exception(33, "Invalid fetch direction");
        }
    }

    /**
     * Example: with maxRows 50, sizes 0 to 50 pass and 60 throws; with maxRows 0, any non-negative
     * size passes and -1 throws.
     */
    void checkFetchSize(int size) throws DbcpException
    {
        if (size >= 0 && (size <= maxRows || maxRows <= 0))
        {
        }
        else
            throw DbcpException.exception(33, "Invalid fetch direction");
    }

    public synchronized void clearBatchEx() throws DbcpException
    {
        throw DbcpException.exception(6);
    }

    public void clearWarningsEx() throws DbcpException
    {
    }

    /**
     * Called when a result set closes; it forgets the set only if it is the current one, so
     * closing an older set leaves results intact.
     */
    void close(DbcpResultSet set) throws DbcpException
    {
        if (results == set)
            results = null;
        if (resultSetOnly)
            closeEx();
    }

    /**
     * Tells the server to release the statement only while the connection is open and an id
     * exists; the reply is not checked.
     */
    public void closeEx() throws DbcpException
    {
        if (!connect.isClosedEx())
        {
            if (statementId != 0)
            {
                LinkMessage message = connect.newMessage((short) 38, statementId);
                message = connect.request(message, ((long) queryTimeout) * 1000);
            }
        }
        // Local state is reset even when no message was sent, so a later execute fails with "No
        // current statement".
        results = null;
        msg = null;
        statementId = 0;
    }

    /**
     * Maps a java.sql.Types code to a target wire type and scale, then converts the item's value
     * from its own type and subType; a null item gives null.
     */
    Object convert(DbcpItem item, int sqlType, int dataType, int scale) throws DbcpException
    {
        Object obj;
        if (item != null)
        {
            switch (sqlType)
            {
            case -7: // BIT
                // The target is type 1, which the generic convert turns into a Boolean from a
                // nonzero number or a non-empty string.
                obj = convert(item.obj, item.type, item.subType, (byte) 1, 0);
                break;

            case -6: // TINYINT
                obj = convert(item.obj, item.type, item.subType, (byte) -128, 0);
                // Narrowing wraps instead of failing: a Long 200 becomes byteValue -56, returned
                // as Integer -56.
                if (obj != null)
                    obj = new Integer(((Number) obj).byteValue());
                break;

            case -5: // BIGINT
                obj = convert(item.obj, item.type, item.subType, (byte) -128, 0);
                break;

            case -4: // LONGVARBINARY
            case -3: // VARBINARY
            case -2: // BINARY
            case 2002: // STRUCT
            case 2003: // ARRAY
            case 2004: // BLOB
            case 2005: // CLOB
            case 2006: // REF
                throw DbcpException.exception(7);

            case -1: // LONGVARCHAR
            case 12: // VARCHAR
                obj = convert(item.obj, item.type, item.subType, (byte) 32, 0);
                break;

            case 1: // CHAR
                obj = convert(item.obj, item.type, item.subType, (byte) 16, 0);
                break;

            case 2: // NUMERIC
            case 3: // DECIMAL
                // The decimal scale is kept for dataType 2 or 3, forced to 6 for 6, 7 or 8, and
                // set to 0 otherwise, before conversion to a BigDecimal.
                switch (dataType)
                {
                case 2:
                case 3:
                    break;
                case 6:
                case 7:
                case 8:
                    scale = 6;
                    break;
                default:
                    scale = 0;
                }
                obj = convert(item.obj, item.type, item.subType, (byte) -80, scale);
                break;

            case 4: // INTEGER
                obj = convert(item.obj, item.type, item.subType, (byte) -128, 0);
                if (obj != null)
                    obj = new Integer(((Number) obj).intValue());
                break;

            case 5: // SMALLINT
                obj = convert(item.obj, item.type, item.subType, (byte) -128, 0);
                if (obj != null)
                    obj = new Integer(((Number) obj).shortValue());
                break;

            case 6: // FLOAT
            case 8: // DOUBLE
                obj = convert(item.obj, item.type, item.subType, (byte) -96, 0);
                break;

            case 7: // REAL
                obj = convert(item.obj, item.type, item.subType, (byte) -96, 0);
                // The floating conversion yields a Double, which is narrowed to a Float here.
                if (obj != null)
                    obj = new Float((float) ((Double) obj).doubleValue());
                break;

            case 91: // DATE
                // DATE, TIME and TIMESTAMP all target type -64 and differ only in the scale 0, 2
                // or 1, which picks the date/time shape.
                obj = convert(item.obj, item.type, item.subType, (byte) -64, 0);
                break;

            case 92: // TIME
                obj = convert(item.obj, item.type, item.subType, (byte) -64, 2);
                break;

            case 93: // TIMESTAMP
                obj = convert(item.obj, item.type, item.subType, (byte) -64, 1);
                break;

            case 1111: // OTHER
                // the upper four bits of the type select its class
                switch ((byte) (item.type & ~0xf))
                {
                // Each branch recurses with a JDBC code chosen from the item's own type class, so
                // the value keeps its natural Java type.
                case -112:
                    obj = convert(item, 6, dataType, scale);
                    break;

                case -80:
                    obj = convert(item, 2, dataType, scale);
                    break;

                case -48:
                    // Recurses with dataType as the SQL code, so the caller's dataType must be one
                    // of the codes handled above or code 9 is thrown.
                    obj = convert(item, dataType, dataType, scale);
                    break;

                case 0:
                    // SubTypes 4 and 5 hold the statement or result set that executeEx stored;
                    // they pass through unconverted.
                    switch (item.subType)
                    {
                    case 4:
                    case 5:
                        obj = item.obj;
                        break;
                    default:
                        obj = null;
                    }
                    break;

                case 80:
                    obj = convert(item, -6, dataType, scale);
                    break;

                case 96:
                    obj = convert(item, 5, dataType, scale);
                    break;

                case 112:
                    obj = convert(item, 4, dataType, scale);
                    break;

                default:
                    // Converting to the item's own type and subType leaves most values unchanged.
                    obj = convert(item.obj, item.type, item.subType, item.type, item.subType);
                }
                break;
            default:
                throw DbcpException.exception(9);
            }
        }
        else
            obj = null;
        return obj;
    }

    /**
     * Converts a Double into the target type given as the second parameter, with the third as its
     * scale or date/time kind.
     */
    protected Object convert(Double f, byte ourType, long dataType)
    {
        Object obj;
        switch ((byte) (ourType & ~0xf))
        {
        case -128:
        case 80:
        case 96:
        case 112:
            obj = new Long(f.longValue());
            break;
        case -112:
        case -96:
            obj = f;
            break;
        case -80:
            // The scale is applied with half-up rounding, so 2.345 at scale 2 gives 2.35, unless
            // the binary double sits just below the half.
            obj = new BigDecimal(f.doubleValue()).setScale((int) dataType, BigDecimal.ROUND_HALF_UP);
            break;
        // For date/time targets the number is scaled into the int array the -64 class uses, in
        // seconds or months by kind.
        case -64:
            int[] ad;
            long l = f.longValue();
            switch ((int) dataType)
            {
            case 5:
                ad = new int[1];
                ad[0] = (int) (l * 12);
                break;
            case 6:
            case 7:
                ad = new int[1];
                ad[0] = (int) l;
                break;
            case 8:
                ad = new int[1];
                ad[0] = (int) (l * 86400);
                break;
            case 9:
            case 12:
                ad = new int[1];
                ad[0] = (int) (l * 3600);
                break;
            case 10:
            case 13:
            case 15:
                ad = new int[1];
                ad[0] = (int) (l * 60);
                break;
            case 11:
            case 14:
            case 16:
            case 17:
                ad = new int[2];
                ad[0] = (int) l;
                // Example: 1.5 with kind 11 gives {1, 500000000}, whole seconds plus the fraction
                // in nanoseconds.
                ad[1] = (int) ((f.doubleValue() - (long) l) * (1000*1000*1000));
                break;
            default:
                ad = null;
            }
            obj = ad;
            break;
        case 0:
            // Only target type 1 gives a Boolean, true for any nonzero value; other types in class
            // 0 give null.
            obj = ourType == 1 ? new Boolean(f.doubleValue() != 0.0) : null;
            break;
        case 16:
        case 32:
        case 48:
        case 64:
            obj = f.toString();
            break;
        default:
            obj = null;
        }
        return obj;
    }

    /**
     * Converts obj from the source type and scale (second and third parameters) to the target type
     * and scale; unsupported pairs give null.
     */
    protected Object convert(Object obj, byte ourType, long ourScale, byte theirType, long theirScale)
    {
        switch ((byte) (ourType & ~0xf))
        {
        case -128:
        case 80:
        case 96:
        case 112:
            // Integer-class sources become Long, Double, rounded BigDecimal, date/time array,
            // Boolean or String according to the target class.
            switch ((byte) (theirType & ~0xf))
            {
            case -128:
            case 80:
            case 96:
            case 112:
                break;

            case -112:
            case -96:
                obj = new Double(((Number) obj).doubleValue());
                break;

            case -80:
                obj = new BigDecimal(((Number) obj).doubleValue()).setScale((int) theirScale, BigDecimal.ROUND_HALF_UP);
                break;

            case -64:
                // Goes through the Double overload so numbers are scaled into date/time arrays the
                // same way in both paths.
                obj = convert(new Double(((Number) obj).doubleValue()), theirType, theirScale);
                break;

            case 0:
                // Example: a Long 0 gives Boolean false and 7 gives true; other class-0 targets
                // give null.
                obj = theirType == 1 ? new Boolean(((Number) obj).longValue() != 0) : null;
                break;

            case 16:
            case 32:
            case 48:
            case 64:
                obj = obj.toString();
                break;

            default:
                obj = null;
            }
            break;
        case -112:
        case -96:
            obj = convert((Double) obj, theirType, theirScale);
            break;
        case -80:
        case 16:
        case 32:
        case 48:
        case 64:
            // Decimal and the four string classes arrive as String here, so they are parsed rather
            // than cast.
            String s = (String) obj;
            switch ((byte) (theirType & ~0xf))
            {
            case -128:
            case 80:
            case 96:
            case 112:
                // An unparsable string such as "abc" gives null instead of throwing.
                try {
                    obj = new Long(s);
                } catch(NumberFormatException e)
                {
                    obj = null;
                }
                break;
            case -112:
            case -96:
                try {
                    obj = new Double(s);
                } catch(NumberFormatException e)
                {
                    obj = null;
                }
                break;
            case -80:
                // The string is trimmed before parsing, so " 1.5 " becomes 1.50 at scale 2.
                obj = new BigDecimal(s.trim()).setScale((int) theirScale, BigDecimal.ROUND_HALF_UP);
                break;
            case -64:
                obj = null;
                break;
            case 0:
                // Any non-empty string, "0" included, gives true.
                obj = theirType == 1 ? new Boolean(s.length() > 0) : null;
                break;
            case 16:
            case 32:
            case 48:
            case 64:
                break;

            default:
                obj = null;
            }
            break;
        case -64:
            // The array is copied so the timezone adjustments below leave the item's stored value
            // unchanged.
            int[] src = (int[]) obj;
            int[] dest = new int[src.length];
            System.arraycopy(src, 0, dest, 0, dest.length);
            // Scales 1 and 3 shift dest[1] by the connection timezone or the value's own offset in
            // dest[3]; scales 2 and 4 do the same to a time of day.
            switch ((int) ourScale)
            {
            case 1:
            case 3:
                dest[1] -= ourScale == 3 ? dest[3] : connect.timeZone;
                // On underflow it borrows from the previous entry of dest[0], adding that month's
                // seconds from getLastDay to dest[1].
                if (dest[1] < 0)
                    dest[1] += getLastDay(--dest[0]);
                else if (dest[1] >= getLastDay(dest[0]))
                {
                    // On reaching the month length dest[0] moves forward one step and dest[1]
                    // keeps only its remainder modulo 86400.
                    dest[0] += 1;
                    dest[1] %= 86400;
                }
                break;
            case 2:
                // Adding 86400 before the modulo keeps the time of day non-negative: 1800 with
                // timezone 3600 gives 84600.
                dest[0] = (dest[0] + 86400 - connect.timeZone) % 86400;
                break;
            case 4:
                dest[0] = (dest[0] + 86400 - dest[2]) % 86400;
                break;
            }
            switch ((byte) (theirType & ~0xf))
            {
            case -128:
            case -112:
            case -96:
            case -80:
            case 0:
            case 80:
            case 96:
            case 112:
                long l = dest[0];
                long irem = 0L;

                // Undoes the scaling used when building the array: kind 8 with 172800 gives 2 and
                // kind 9 with 7200 gives 2; unknown kinds set obj to null.
                switch ((int) ourScale)
                {
                case 5:
                    l /= 12;
                    break;
                case 6:
                case 7:
                    break;
                case 8:
                    l /= 86400;
                    break;
                case 9:
                case 12:
                    l /= 3600;
                    break;
                case 10:
                case 13:
                case 15:
                    l /= 60;
                    break;
                case 11:
                case 14:
                case 16:
                case 17:
                    irem = dest[1];
                    break;
                default:
                    obj = null;
                }
                // Kinds 11, 14, 16 and 17 carry nanoseconds in dest[1], added as a fraction: {5,
                // 250000000} becomes 5.25.
                if (obj != null)
                {
                    switch ((byte) (theirType & ~0xf))
                    {
                    case -128:
                    case 80:
                    case 96:
                    case 112:
                        obj = new Long(l);
                        break;
                    case -112:
                    case -96:
                        obj = new Double(l + irem / (1000*1000*1000.0));
                        break;
                    case -80:
                        obj = new BigDecimal(l + irem / (1000*1000*1000.0)).setScale((int) theirScale, BigDecimal.ROUND_HALF_UP);
                        break;
                    case 0:
                        obj = theirType == 1 ? new Boolean(l != 0 || irem != 0) : null;
                        break;
                    }
                }
                break;

            case -64:
                // Kinds must match, except that kind 4 may become 2 and kind 3 may become 1 after
                // the timezone shift above.
                if (theirScale != ourScale && (theirScale != 2 || ourScale != 4) && (theirScale != 1 || ourScale != 3))
                {
                    obj = null;
                    break;
                }
                // Builds the Java date/time object from the shifted copy; no serializable argument
                // is passed.
                obj = convert(dest, (int) ourScale, null);
                break;

            case 16:
            case 32:
            case 48:
            case 64:
                // String targets get the date/time object's text form.
                obj = convert(dest, (int) ourScale, null).toString();
                break;

            default:
                obj = null;
            }
            break;
        case -48:
            switch ((byte) (theirType & ~0xf))
            {
            case -48:
                break;
            case 0:
                // Only target type 1 from a source of scale 1 gives a Boolean, taken from the
                // first byte; other byte-array pairs give null unless the target is also class
                // -48.
                obj = theirType == 1 && ourScale == 1 ? new Boolean(((byte[]) obj)[0] != 0) : null;
                break;
            default:
                obj = null;
            }
            break;
        case -32:
            try {
                // Deserializes the bytes with Java serialization; any failure while reading or
                // converting gives null.
                ObjectInputStream i = new ObjectInputStream(new ByteArrayInputStream((byte[]) obj));
                obj = i.readObject();
                i.close();

                switch ((byte) (theirType & ~0xf))
                {
                case -32:
                    break;
                case 16:
                case 32:
                case 48:
                case 64:
                    obj = obj.toString();
                    break;
                default:
                    obj = null;
                }
            } catch(Exception e)
            {
                obj = null;
            }
            break;
        default:
            obj = null;
        }
        return obj;
    }

    /**
     * Builds a Java date/time or interval object from an int array, with fromDataType selecting
     * the shape; invalid values give null.
     */
    protected Object convert(int[] values, int fromDataType, Object serializable)
    {
        Object obj;
        try
        {
            // Kinds 0 to 4 go to the connection's converters; 5 to 17 split total months or
            // seconds into fields.
            switch (fromDataType)
            {
            case 0:
                obj = connect.convertDate(values, fromDataType, serializable);
                break;
            case 1:
            case 3:
                obj = connect.convertTimestamp(values, fromDataType, serializable);
                break;
            case 2:
            case 4:
                obj = connect.convertTime(values, fromDataType, serializable);
                break;
            case 5:
                // Months are split by 12: 30 gives year 2 with kind 2, and month 6 as well with
                // kind 3.
                obj = new YearMonth((byte) 2, values[0] / 12);
                break;
            case 6:
                obj = new YearMonth((byte) 3, values[0] / 12, values[0] % 12);
                break;
            case 7:
                obj = new YearMonth((byte) 1, values[0]);
                break;
            case 8:
                obj = new DayTime((byte) 8, values[0] / 86400);
                break;
            case 9:
                obj = new DayTime((byte) 12, values[0] / 86400, values[0] / 3600 % 24);
                break;
            case 10:
                // Example: 90061 seconds gives 1 day, 90061/3600 % 24 = 1 hour and 90061/60 % 60 =
                // 1 minute.
                obj = new DayTime((byte) 14, values[0] / 86400, values[0] / 3600 % 24, values[0] / 60 % 60);
                break;
            case 11:
                obj = new DayTime((byte) 15, values[0] / 86400, values[0] / 3600 % 24, values[0] / 60 % 60, values[0] % 60, values[1]);
                break;
            case 12:
                obj = new DayTime((byte) 4, values[0] / 3600);
                break;
            case 13:
                obj = new DayTime((byte) 6, values[0] / 3600, values[0] / 60 % 60);
                break;
            case 14:
                obj = new DayTime((byte) 7, values[0] / 3600, values[0] / 60 % 60, values[0] % 60, values[1]);
                break;
            case 15:
                obj = new DayTime((byte) 2, values[0] / 60);
                break;
            case 16:
                obj = new DayTime((byte) 3, values[0] / 60, values[0] % 60, values[1]);
                break;
            case 17:
                obj = new DayTime((byte) 1, values[0], values[1]);
                break;
            default:
                obj = null;
            }
        } catch (IllegalArgumentException e) {
            // A constructor rejecting the fields gives null instead of an exception.
            obj = null;
        }
        return obj;
    }

    public synchronized int[] executeBatchEx() throws DbcpException
    {
        throw DbcpException.exception(6);
    }

    /**
     * Runs the statement and keeps the reply in msg for the getters; it returns true only for mode
     * 1, where a result set is waiting.
     */
    protected boolean executeEx() throws DbcpException
    {
        msg = executeMessage(0);
        boolean moreResults;
        // Mode 3 means the reply carries output parameters, read in parameter order.
        switch (getMode(msg))
        {
        case 1:
            moreResults = true;
            break;
        case 3:
            if (using != null)
            {
                for (int i = 0; i < using.length; i++)
                {
                    // Flags with bit 4 or 8 mark output parameters; reading stops quietly once the
                    // reply runs out of data.
                    if ((usingFlags[i] & 0xc) != 0 && msg.more())
                    {
                        Object obj = msg.getData();
                        // Bit 8 always takes the value; otherwise a value is taken only into an
                        // item that already holds one.
                        if ((usingFlags[i] & 8) != 0 || using[i].obj != null)
                        {
                            using[i].mark = msg.mark;
                            using[i].type = msg.type;
                            using[i].subType = msg.subType;
                            // Class 0 values with subType 4 or 5 are handles to server-side
                            // statements and are wrapped in new objects.
                            if ((msg.type & ~0xf) == 0)
                                switch (msg.subType)
                                {
                                case 4:
                                    // The returned statement shares this reply and can't be
                                    // executed itself; statementReturn makes its getMode skip the
                                    // handle.
                                    DbcpStatement statement = connect.makeStatement();
                                    statement.statementId = ((Number) msg.getData()).intValue();
                                    statement.msg = msg;
                                    statement.sql = "";
                                    statement.setNoExecute(true);
                                    statement.setStatementReturn(true);
                                    obj = statement;
                                    break;
                                case 5:
                                    // The handle statement exists only for its result set, so
                                    // closing that set closes the statement too.
                                    statement = connect.makeStatement();
                                    statement.statementId = ((Number) msg.getData()).intValue();
                                    statement.setResultSetOnly(true);
                                    // Skips one value between the id and the rows that
                                    // makeResultSet reads.
                                    msg.getData();
                                    DbcpResultSet results = connect.makeResultSet(statement, msg);
                                    results.getStatement = false;
                                    statement.setResults(results);
                                    obj = results;
                                    break;
                                // Other class-0 values are stored as null with subType 0 and mark
                                // 2.
                                default:
                                    using[i].subType = 0;
                                    obj = null;
                                    using[i].mark = 2;
                                }
                            using[i].obj = obj;
                        }
                    }
                }
            }
            moreResults = false;
                break;
        default:
            moreResults = false;
            break;
        }
        return moreResults;
    }

    /**
     * Sends the statement id, msgType, then every parameter item; using must already be set by
     * prepare or the loop fails on null.
     */
    protected LinkMessage executeMessage(int msgType) throws DbcpException
    {
        // Statements created for returned handles are refused with code 7.
        if (noExecute)
            throw DbcpException.exception(7);
        if (statementId != 0)
        {
            LinkMessage message = connect.newMessage((short) 34, statementId);
            // The first value tells the server the call type: 0 for execute, 1 for query, 2 for
            // update.
            message.putData((byte) 112, (byte) 0, new Long(msgType), 0);
            for (int i = 0; i < using.length; i++)
            {
                DbcpItem item =  using[i];
                message.putData(item.type, item.mark, item.obj, item.subType);
            }
            try {
                LinkMessage result = connect.request(message, (short) 35, ((long) queryTimeout) * 1000);
                if (result.id != 0)
                    throw DbcpException.exception(result);
                return result;
            } catch(DbcpException exc)
            {
                // On timeout (SQLState HYT00) a cancel is attempted, its own failure ignored, and
                // the original exception rethrown.
                if (exc.getSQLState().equals("HYT00"))
                {
                    try {
                        cancelEx();
                    } catch(DbcpException e) {}
                }
                throw exc;
            }
        }
        else
            throw DbcpException.exception(5, "No current statement");
    }

    /**
     * Skips the mode value so the result set starts reading at its data, and records it as the
     * current result.
     */
    protected DbcpResultSet executeQueryEx() throws DbcpException
    {
        LinkMessage result;
        result = executeMessage(1);
        result.getData();
        results = makeResultSet(result);
        return results;
    }

    protected int executeUpdateEx() throws DbcpException
    {
        LinkMessage result;
        result = executeMessage(2);
        result.getData();
        // Returns the count that follows the mode, or -1 when the reply ends after the mode.
        return result.more() ? ((Number) result.getData()).intValue() : -1;
    }

    /**
     * Asks for the next block of rows; reply id 16 returns null to the caller instead of throwing,
     * other nonzero ids throw.
     */
    LinkMessage fetch() throws DbcpException
    {
        LinkMessage result;
        LinkMessage message = connect.newMessage((short) 36, statementId);
        result = connect.request(message, (short) 37, ((long) queryTimeout) * 1000);
        switch (result.id)
        {
        case 0:
            break;
        case 16:
            result = null;
            break;
        default:
            throw DbcpException.exception(result);
        }
        return result;
    }

    /**
     * Closes the statement on the server when the object is collected.
     */
    public void finalize() throws DbcpException
    {
        closeEx();
    }

    public DbcpConnection getConnectionEx() throws DbcpException
    {
        connect.chkClosed();
        return connect;
    }

    public int getFetchDirectionEx() throws DbcpException
    {
        return dir;
    }

    public int getFetchSizeEx() throws DbcpException
    {
        return fetchSize;
    }

    /**
     * Takes a count whose remainder by 12 picks the month and whose quotient is the year, and
     * returns that month's seconds; for 2000*12+1 it gives 29 days, 2505600.
     */
    protected int getLastDay(int days)
    {
        int day = lastDayTab[days % 12];
        if (day == 28 && days / 12 % 4 == 0 && (days / 12 % 100 != 0 || days / 12 % 400 == 0))
            day += 1;
        return day * 24 * 60 * 60;
    }

    public int getMaxFieldSizeEx() throws DbcpException
    {
        return 0;
    }

    public int getMaxRowsEx() throws DbcpException
    {
        return 0;
    }

    /**
     * Rewinds the reply before reading, so it can be called again on the same msg.
     */
    protected int getMode(LinkMessage result)
    {
        result.reset();
        int mode = ((Number) result.getData()).intValue();
        if (statementReturn && mode == 3)
        {
            result.getData();
            // A returned statement's reply starts with mode 3 and a class-0 subType-4 handle;
            // after skipping the handle and one more value, the real mode is read.
            if ((result.type & ~0xf) == 0 && result.subType == 4)
            {
                result.getData();
                mode = ((Number) result.getData()).intValue();
            }
        }
        return mode;
    }

    /**
     * Needs sql set and msg either consumed or from an earlier call with op 84; otherwise it
     * throws code 5.
     */
    public boolean getMoreResultsEx() throws DbcpException
    {
        connect.chkClosed();
        boolean moreResults;
        if ((msg == null || msg.op == 84) && sql != null)
        {
            if (msg == null)
                msg = connect.request(connect.newMessage((short) 83, statementId), (short) 84, ((long) queryTimeout) * 1000);
            // A new request is sent only when msg is null; an op-84 msg from a previous call is
            // evaluated again without a round trip.
            results = null;
            switch (msg.id)
            {
            case 0:
                moreResults = getMode(msg) == 1;
                break;

            // Reply id 16 ends the results; clearing sql makes further calls throw.
            case 16:
                sql = null;
                moreResults = false;
                break;

            default:
                // msg is cleared before throwing so the failed reply isn't evaluated again.
                DbcpException exc = DbcpException.exception(msg);
                msg = null;
                throw exc;
            }
        }
        else
            throw DbcpException.exception(5);
        return moreResults;
    }

    protected boolean getNoExecute()
    {
        return noExecute;
    }

    public int getQueryTimeoutEx() throws DbcpException
    {
        return queryTimeout;
    }

    public int getResultSetConcurrency()
    {
        // ResultSet.CONCUR_READ_ONLY
        return 1007;
    }

    /**
     * Builds a result set only for mode 1 and otherwise returns null; either way msg is consumed,
     * so a second call throws.
     */
    public DbcpResultSet getResultSetEx() throws DbcpException
    {
        connect.chkClosed();
        if (msg != null)
        {
            if (getMode(msg) == 1)
                results = makeResultSet(msg);
            else
                results = null;
        }
        else
            throw DbcpException.exception(5, "No current statement");
        msg = null;
        return results;
    }

    protected boolean getResultSetOnly()
    {
        return resultSetOnly;
    }

    public int getResultSetType()
    {
        // ResultSet.TYPE_FORWARD_ONLY
        return 1003;
    }

    protected boolean getStatementReturn()
    {
        return statementReturn;
    }

    /**
     * Mode 2 gives the count that follows, mode 3 gives 0 and other modes -1; msg is consumed as
     * in getResultSetEx.
     */
    public int getUpdateCountEx() throws DbcpException
    {
        connect.chkClosed();
        int count;
        if (msg != null)
        {
            switch (getMode(msg))
            {
            case 2:
                count = ((Number) msg.getData()).intValue();
                break;
            case 3:
                count = 0;
                break;
            default:
                count = -1;
            }
        }
        else
            throw DbcpException.exception(5, "No current statement");
        msg = null;
        return count;
    }

    public DbcpWarning getWarningsEx() throws DbcpException
    {
        return null;
    }

    /**
     * True only while the given set is this statement's current result.
     */
    boolean isActive(DbcpResultSet set) throws DbcpException
    {
        connect.chkClosed();
        return results == set;
    }

    protected DbcpResultSet makeResultSet(LinkMessage result)
    {
        return connect.makeResultSet(this, result);
    }

    /**
     * Releases any earlier statement first, then sends the SQL, an Integer 0 and options; a
     * nonzero reply id becomes the new statementId.
     */
    protected void prepare(String sql) throws DbcpException
    {
        connect.chkClosed();
        closeEx();
        this.sql = sql;
        LinkMessage message = connect.newMessage((short) 32, connect.getId());
        message.putString(sql);
        message.putData((byte) 80, (byte) 0, new Integer(0), 0);
        message.putData((byte) 112, (byte) 0, options, 0);
        LinkMessage result = connect.request(message, (short) 33, ((long) queryTimeout) * 1000);
        // The six parameter arrays are read in this order and must all have the same length as
        // usingType.
        if (result.id != 0)
        {
            statementId = result.id;
            usingType = (int[]) result.getArr();
            usingSubType = (int[]) result.getArr();
            usingFlags = (int[]) result.getArr();
            usingLen = (int[]) result.getArr();
            usingScale = (int[]) result.getArr();
            usingTypeName = (String[]) result.getArr();
            using = new DbcpItem[usingType.length];
            // Each parameter starts with an empty item for the caller to fill before execution.
            for (int i = 0; i < using.length; i++)
                using[i] = new DbcpItem();
        }
        else
        {
            statementId = 0;
            // The failed reply has id 0, so it is given code 15 before the exception is built from
            // it.
            result.id = 15;
            throw DbcpException.exception(result);
        }
    }

    public void setCursorNameEx(String name) throws DbcpException
    {
    }

    public void setEscapeProcessingEx(boolean enable) throws DbcpException
    {
    }

    /**
     * The direction is validated but only stored for getFetchDirectionEx.
     */
    public void setFetchDirectionEx(int dir) throws DbcpException
    {
        checkFetchDirection(dir);
        this.dir = dir;
    }

    /**
     * Validated against maxRows before being stored.
     */
    public void setFetchSizeEx(int fetchSize) throws DbcpException
    {
        checkFetchSize(fetchSize);
        this.fetchSize = fetchSize;
    }

    /**
     * Only 0, meaning no limit, is accepted; any other value throws code 6.
     */
    public void setMaxFieldSizeEx(int fieldSize) throws DbcpException
    {
        if (fieldSize != 0)
            throw DbcpException.exception(6);
    }

    public void setMaxRowsEx(int rows) throws DbcpException
    {
        if (rows != 0)
            throw DbcpException.exception(6);
    }

    protected void setNoExecute(boolean noExecute)
    {
        this.noExecute = noExecute;
    }

    /**
     * Taken in seconds, with no range check; each request multiplies it by 1000.
     */
    public void setQueryTimeoutEx(int seconds) throws DbcpException
    {
        queryTimeout = seconds;
    }

    protected void setResultSetOnly(boolean resultSetOnly)
    {
        this.resultSetOnly = resultSetOnly;
    }

    /**
     * Used for handle statements so isActive and close(DbcpResultSet) recognise their result set.
     */
    protected void setResults(DbcpResultSet set)
    {
        results = set;
    }

    protected void setStatementReturn(boolean statementReturn)
    {
        this.statementReturn = statementReturn;
    }
}
