/*
 * Declares an interface extending MetaTypes that holds only two public constant arrays and no
 * methods, so any implementing class sees them as inherited constants. TYPES begins with 28
 * java.sql.Types codes boxed as Long, from BIT to REF, followed by 23 further small Long values,
 * for 51 entries in all. CLASSES names three java.sql date and time classes by their fully
 * qualified names.
 */
package COM.RalbeTo.Dbcp;

/**
 * Interface <b>JdbcMetaTypes</b> contains the supported JDBC SQL Types
 * and the corresponding java classes.
 */
public interface JdbcMetaTypes extends MetaTypes
{
    /*  
     * JDBC type codes, followed by additional per-type metadata values.
     */
    public static Long[] TYPES =
    {
        new Long(java.sql.Types.BIT), new Long(java.sql.Types.TINYINT), new Long(java.sql.Types.SMALLINT),
        new Long(java.sql.Types.INTEGER), new Long(java.sql.Types.BIGINT), new Long(java.sql.Types.FLOAT),
        new Long(java.sql.Types.REAL), new Long(java.sql.Types.DOUBLE), new Long(java.sql.Types.NUMERIC),
        new Long(java.sql.Types.DECIMAL), new Long(java.sql.Types.CHAR), new Long(java.sql.Types.VARCHAR),
        new Long(java.sql.Types.LONGVARCHAR), new Long(java.sql.Types.DATE), new Long(java.sql.Types.TIME),
        new Long(java.sql.Types.TIMESTAMP), new Long(java.sql.Types.BINARY), new Long(java.sql.Types.VARBINARY),
        new Long(java.sql.Types.LONGVARBINARY), new Long(java.sql.Types.NULL), new Long(java.sql.Types.OTHER),
        new Long(java.sql.Types.JAVA_OBJECT), new Long(java.sql.Types.DISTINCT), new Long(java.sql.Types.STRUCT),
        new Long(java.sql.Types.ARRAY), new Long(java.sql.Types.BLOB), new Long(java.sql.Types.CLOB),
        new Long(java.sql.Types.REF), new Long(0), new Long(3),
        new Long(2), new Long(1), new Long(1),
        new Long(0), new Long(0), new Long(2),
        new Long(3), new Long(4), new Long(7),
        new Long(1), new Long(0), new Long(1),
        new Long(2), new Long(3), new Long(2),
        new Long(1), new Long(1), new Long(5),
        new Long(2), new Long(1), new Long(0)       
    };
    
    /**
     * Fully qualified class names, listed in the same order as DATE, TIME and TIMESTAMP appear in
     * TYPES (zero-based indices 13, 14 and 15).
     */
    public static String[] CLASSES =
    {
        "java.sql.Date",
        "java.sql.Time",
        "java.sql.Timestamp"
    };
}
