/*
 * Declares integer keys for SQL type values, table index kinds, best-row scopes, nullability,
 * foreign-key rules, type searchability and procedure column roles, plus a separate small range
 * for date and time representations, and lookups that turn a key into a value. MetaServer passes
 * these keys to getType and concatenates the returned Long into the SQL text of its catalog
 * queries, so the keys themselves are not what the database sees.
 */
package COM.RalbeTo.Dbcp;

public interface MetaTypes
{
    /*
    SQL type values.
    */

    public static final int BIT = 0;
    /**
     * Keys in this first range run without gaps from 0 for BIT up to 50 for procedureNoNulls, so
     * no two of them share a value, even across groups.
     */
    public static final int TINYINT = 1;
    public static final int SMALLINT = 2;
    public static final int INTEGER = 3;
    public static final int BIGINT = 4;
    public static final int FLOAT = 5;
    public static final int REAL = 6;
    public static final int DOUBLE = 7;
    public static final int NUMERIC = 8;
    public static final int DECIMAL = 9;
    public static final int CHAR = 10;
    public static final int VARCHAR = 11;
    public static final int LONGVARCHAR = 12;
    public static final int DATE = 13;
    public static final int TIME = 14;
    public static final int TIMESTAMP = 15;
    public static final int BINARY = 16;
    public static final int VARBINARY = 17;
    public static final int LONGVARBINARY = 18;
    public static final int NULL = 19;
    public static final int OTHER = 20;
    public static final int JAVA_OBJECT = 21;
    public static final int DISTINCT = 22;
    public static final int STRUCT = 23;
    public static final int ARRAY = 24;
    public static final int BLOB = 25;
    public static final int CLOB = 26;
    public static final int REF = 27;

    /**
     * The index, best-row, nullability, foreign-key, type and procedure groups continue the type
     * numbering rather than restarting, which keeps a key such as tableIndexOther distinct from
     * every type key when both go through getType.
     */
    public static final int tableIndexStatistic = 28;
    public static final int tableIndexOther = 29;

    public static final int bestRowSession = 30;
    public static final int bestRowNotPseudo = 31;

    public static final int columnNullable = 32;
    public static final int columnNoNulls = 33;

    public static final int importedKeyCascade = 34;
    public static final int importedKeySetNull = 35;
    public static final int importedKeyNoAction = 36;
    public static final int importedKeySetDefault = 37;
    public static final int importedKeyNotDeferrable = 38;

    public static final int typeNullable = 39;
    public static final int typePredNone = 40;
    public static final int typePredChar = 41;
    public static final int typePredBasic = 42;
    public static final int typeSearchable = 43;

    public static final int procedureReturnsResult = 44;
    public static final int procedureNoResult = 45;
    public static final int procedureColumnIn = 46;
    public static final int procedureColumnReturn = 47;
    public static final int procedureColumnInOut = 48;
    public static final int procedureNullable = 49;
    public static final int procedureNoNulls = 50;

    /*
    Internal represenation of date and time data types.
    */

    public static final int DATE_CLASS = 0;
    /**
     * These date and time keys restart at 0, so DATE_CLASS, TIME_CLASS and TIMESTAMP_CLASS share
     * their values with BIT, TINYINT and SMALLINT; a key from this range has meaning only where a
     * date or time representation is expected.
     */
    public static final int TIME_CLASS = 1;
    public static final int TIMESTAMP_CLASS = 2;

    int getInt(int key);

    /**
     * MetaServer appends the result by string concatenation inside CAST(... AS SMALLINT), so the
     * decimal text of this Long is exactly what each query contains.
     */
    Long getType(int key);

    String getClass(int type);

    long getLong(int key);
}
