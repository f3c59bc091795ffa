/*
 * Turns catalog requests carried in a LinkMessage into SQL over the definition_schema system
 * tables, runs that SQL on the shared ServerConnect, and writes the result's column descriptors
 * back into the same message. Each prepareXxx method reads its string arguments with metaList,
 * clears the message and sets its reply op, and builds conditions with the search helpers and
 * stringize. It then calls metaPrepare, which goes through metaPrepareCover and prepare and
 * registers the statement with SqlServer, before cloning the descriptors and adjusting their bit-1
 * flags. The fields are filled only by init, so init must run, from the constructor or directly,
 * before any request method or getTypeValues. ServerException failures are written into the
 * message instead of being thrown to the caller.
 */
package COM.RalbeTo.Dbcp;

import java.lang.reflect.Method;

/** common metadata request subroutines */
public abstract class MetaSubs implements ClientSession {

/** reference to parent SqlServer */
SqlServer sqlServer;

/** reference to common ServerConnect */
ServerConnect connect;

/** connection identifier from SqlServer */
int connectId;

/** bitmap of supported option flags */
long infoFlags;

/** special metadata type definition values */
MetaTypes metaTypes;

/** construct from SqlServer token */
public MetaSubs(SqlServer sqlServer) {
    // A null SqlServer skips init and leaves every field unset: prepare then rejects requests
    // because connect is null, and getTypeValues throws NullPointerException on metaTypes until
    // init is called.
    if (sqlServer != null) {
	// init expects the SqlServer at index 0 of an Object array, so the single argument is wrapped
	// in a one-element array.
	Object args[] = new Object[1];
	args[0] = sqlServer;
	init(args);
    }
} //MetaSubs()


//SUBROUTINES

/** append relation to link string */
protected static void appendWhere(StringBuffer s, String pattern) {
    // The choice depends only on whether the buffer is empty. An empty buffer gets " WHERE "; a
    // buffer that already holds text, such as a full SELECT with its own WHERE, gets " AND ". For
    // example, two calls on an empty buffer give " WHERE a AND b".
    s.append((s.length() > 0) ? " AND " : " WHERE ");
    s.append(pattern);
} //appendWhere()

/** duplicate descriptor */
protected static LocalDescr[] cloneDescr(ServerDescr src[]) {
    return cloneDescr(src, src.length);
} //cloneDescr()

/**
 * Builds a new LocalDescr from each of the first length entries of src, and the callers edit flags
 * on these copies. A length above src.length throws ArrayIndexOutOfBoundsException, and a length
 * of zero gives an empty array.
 */
protected static LocalDescr[] cloneDescr(ServerDescr src[], int length) {
    LocalDescr dest[] = new LocalDescr[length];
    for (int i = 0; i < length; i++) {
	dest[i] = new LocalDescr(src[i]);
    }
    return dest;
} //cloneDescr()

/** duplicate values */
protected static ServerValue[] cloneValue(ServerValue src[]) {
    ServerValue dest[] = new ServerValue[src.length];
    for (int i = 0; i < dest.length; i++) {
	dest[i] = new LocalValue(src[i]);
    }
    return dest;
} //cloneValue()

/** from Java method definition */
static ServerDescr[] getProcedureColumns(ServerConnect connect, Method m) {
    // The return value, when there is one, takes slot 0, and the parameters follow in declaration
    // order, shifted by offset. For example, long f(String, int) gives a return descriptor named
    // "" at 0, then param_1 and param_2 at 1 and 2. A void method with the same parameters gives
    // only param_1 and param_2, at 0 and 1.
    Class p[] = m.getParameterTypes();
    int offset = 0;
    if (hasReturn(m)) {
	offset++;
    }
    ServerDescr d[] = new ServerDescr[offset + p.length];
    if (offset > 0) {
	// Only the return slot passes true as the third argument. A null from getJavaDescr abandons
	// the whole method, which returns null rather than a partial array.
	if ((d[0] = connect.getJavaDescr(m.getReturnType(), "", true)) == null) {
	    return null;
	}
    }
    for (int i = 0; i < p.length; i++) {
	if ((d[offset + i] = connect.getJavaDescr(p[i],
	  (new StringBuffer("param_")).append(i + 1).toString(), false)) == null) {
	    return null;
	}
    }
    return d;
} //getProcedureColumns()

/** get metadata types table */
protected ServerValue[][] getTypeValues() {
    // Each shared value is built once, and the same instance is placed in many rows. A change to
    // one of these objects would therefore show in every row that holds it.
    LocalValue oneNull =	new LocalValue((byte)32, (byte)0,
	(byte)2, null);
    // oneByte0 holds one byte with only its high bit set, and oneZero holds a single zero byte.
    // The three character types use oneByte0 in their eighth value, dec uses it in its eleventh,
    // and the rest use oneZero there.
    LocalValue oneByte0 =	new LocalValue((byte)-48, (byte)1,
	(byte)0, new byte[] { (byte)(1 << 7) });
    LocalValue oneZero =	new LocalValue((byte)-48, (byte)1,
	(byte)0, new byte[1]);
    LocalValue oneZeroLong =	new LocalValue((byte)96, new Long(0));
    LocalValue oneNineLong =	new LocalValue((byte)96, new Long(9));
    LocalValue oneZeroInt =	new LocalValue((byte)112, new Long(0));
    LocalValue oneTenInt =	new LocalValue((byte)112, new Long(10));
    LocalValue oneTwoInt =	new LocalValue((byte)112, new Long(2));
    // Every row shares oneOptional as its seventh value, and that value comes from metaTypes. This
    // is why init must have run before this method.
    LocalValue oneOptional =	new LocalValue((byte)112,
	metaTypes.getType(39));
    LocalValue oneApostrophe =	new LocalValue((byte)32, "'");
    LocalValue onePrecScale =	new LocalValue((byte)32, "precision,scale");
    LocalValue onePrecision =	new LocalValue((byte)32, "precision");
    LocalValue oneScale =	new LocalValue((byte)32, "scale");
    LocalValue oneDayTime =	new LocalValue((byte)32,
	"COM.RalbeTo.Dbcp.DayTime");
    LocalValue oneYearMonth =	new LocalValue((byte)32,
	"COM.RalbeTo.Dbcp.YearMonth");
    // Returns 29 rows of 18 values, ordered by type name. Each row holds the name, a metaTypes
    // code and a size, then two values that are an apostrophe for char, character varying and
    // varchar and null otherwise. Next come a string such as length, precision or precision,scale
    // (or null), oneOptional, a byte value, and getType(43) for the character types, getType(40)
    // for object, getType(42) elsewhere. After three single-byte values come a Java class name
    // (null for dec and object), two longs, two zero ints, and finally 2 for double and float or
    // 10 for every other type.
    return new ServerValue[][] {
	{
	    new LocalValue((byte)32, "bigint"),
	    new LocalValue((byte)96,   metaTypes.getType(4)),
	    new LocalValue((byte)112,    new Long(20)),
	    oneNull,
	    oneNull,
	    oneNull,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, "java.lang.Long"),
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "char"),
	    new LocalValue((byte)96,   metaTypes.getType(10)),
	    new LocalValue((byte)112,    new Long(16777216)),
	    oneApostrophe,
	    oneApostrophe,
	    new LocalValue((byte)32, "length"),
	    oneOptional,
	    oneByte0,
	    new LocalValue((byte)112,    metaTypes.getType(43)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, "java.lang.String"),
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "character varying"),
	    new LocalValue((byte)96,   metaTypes.getType(11)),
	    new LocalValue((byte)112,    new Long(2147483647)),
	    oneApostrophe,
	    oneApostrophe,
	    new LocalValue((byte)32, "maximum length"),
	    oneOptional,
	    oneByte0,
	    new LocalValue((byte)112,    metaTypes.getType(43)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, "java.lang.String"),
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "date"),
	    new LocalValue((byte)96,   metaTypes.getType(13)),
	    new LocalValue((byte)112,    new Long(22)),
	    oneNull,
	    oneNull,
	    oneNull,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, metaTypes.getClass(0)),
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "dec"),
	    new LocalValue((byte)96,   metaTypes.getType(8)),
	    new LocalValue((byte)112,    new Long(99)),
	    oneNull,
	    oneNull,
	    onePrecScale,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneByte0,
	    oneZero,
	    oneNull,
	    oneZeroLong,
	    new LocalValue((byte)96,   new Long(99)),
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "double"),
	    new LocalValue((byte)96,   metaTypes.getType(7)),
	    new LocalValue((byte)112,    new Long(56)),
	    oneNull,
	    oneNull,
	    oneNull,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, "java.lang.Double"),
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTwoInt
	},{
	    new LocalValue((byte)32, "float"),
	    new LocalValue((byte)96,   metaTypes.getType(5)),
	    new LocalValue((byte)112,    new Long(24)),
	    oneNull,
	    oneNull,
	    oneNull,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, "java.lang.Float"),
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTwoInt
	},{
	    new LocalValue((byte)32, "int"),
	    new LocalValue((byte)96,   metaTypes.getType(3)),
	    new LocalValue((byte)112,    new Long(10)),
	    oneNull,
	    oneNull,
	    oneNull,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, "java.lang.Integer"),
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval day"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(10)),
	    oneNull,
	    oneNull,
	    onePrecision,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneDayTime,
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval day to hour"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(10)),
	    oneNull,
	    oneNull,
	    onePrecision,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneDayTime,
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval day to minute"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(10)),
	    oneNull,
	    oneNull,
	    onePrecision,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneDayTime,
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval day to second"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(10)),
	    oneNull,
	    oneNull,
	    onePrecScale,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneDayTime,
	    oneZeroLong,
	    oneNineLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval hour"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(10)),
	    oneNull,
	    oneNull,
	    onePrecision,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneDayTime,
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval hour to minute"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(10)),
	    oneNull,
	    oneNull,
	    onePrecision,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneDayTime,
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval hour to second"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(10)),
	    oneNull,
	    oneNull,
	    onePrecScale,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneDayTime,
	    oneZeroLong,
	    oneNineLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval minute"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(10)),
	    oneNull,
	    oneNull,
	    onePrecision,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneDayTime,
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval minute to second"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(10)),
	    oneNull,
	    oneNull,
	    onePrecScale,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneDayTime,
	    oneZeroLong,
	    oneNineLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval month"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(6)),
	    oneNull,
	    oneNull,
	    onePrecision,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneYearMonth,
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval second"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(10)),
	    oneNull,
	    oneNull,
	    onePrecScale,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneDayTime,
	    oneZeroLong,
	    oneNineLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval year"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(4)),
	    oneNull,
	    oneNull,
	    onePrecision,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneYearMonth,
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "interval year to month"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(6)),
	    oneNull,
	    oneNull,
	    onePrecision,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneYearMonth,
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "object"),
	    new LocalValue((byte)96,   metaTypes.getType(20)),
	    new LocalValue((byte)112,    new Long(0)),
	    oneNull,
	    oneNull,
	    oneNull,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(40)),
	    oneZero,
	    oneZero,
	    oneZero,
	    oneNull,
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "smallint"),
	    new LocalValue((byte)96,   metaTypes.getType(2)),
	    new LocalValue((byte)112,    new Long(5)),
	    oneNull,
	    oneNull,
	    oneNull,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, "java.lang.Short"),
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "time"),
	    new LocalValue((byte)96,   metaTypes.getType(14)),
	    new LocalValue((byte)112,    new Long(0)),
	    oneNull,
	    oneNull,
	    oneScale,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, metaTypes.getClass(1)),
	    oneZeroLong,
	    oneNineLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "time with time zone"),
	    new LocalValue((byte)96,   metaTypes.getType(14)),
	    new LocalValue((byte)112,    new Long(0)),
	    oneNull,
	    oneNull,
	    oneScale,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, metaTypes.getClass(1)),
	    oneZeroLong,
	    oneNineLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "timestamp"),
	    new LocalValue((byte)96,   metaTypes.getType(15)),
	    new LocalValue((byte)112,    new Long(0)),
	    oneNull,
	    oneNull,
	    oneScale,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, metaTypes.getClass(2)),
	    oneZeroLong,
	    oneNineLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "timestamp with time zone"),
	    new LocalValue((byte)96,   metaTypes.getType(15)),
	    new LocalValue((byte)112,    new Long(0)),
	    oneNull,
	    oneNull,
	    oneScale,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, metaTypes.getClass(2)),
	    oneZeroLong,
	    oneNineLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "tinyint"),
	    new LocalValue((byte)96,   metaTypes.getType(1)),
	    new LocalValue((byte)112,    new Long(3)),
	    oneNull,
	    oneNull,
	    oneNull,
	    oneOptional,
	    oneZero,
	    new LocalValue((byte)112,    metaTypes.getType(42)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, "java.lang.Byte"),
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	},{
	    new LocalValue((byte)32, "varchar"),
	    new LocalValue((byte)96,   metaTypes.getType(11)),
	    new LocalValue((byte)112,    new Long(2147483647)),
	    oneApostrophe,
	    oneApostrophe,
	    new LocalValue((byte)32, "maximum length"),
	    oneOptional,
	    oneByte0,
	    new LocalValue((byte)112,    metaTypes.getType(43)),
	    oneZero,
	    oneZero,
	    oneZero,
	    new LocalValue((byte)32, "java.lang.String"),
	    oneZeroLong,
	    oneZeroLong,
	    oneZeroInt,
	    oneZeroInt,
	    oneTenInt
	}
    };
} //getTypeValues()

/** returns true if method has return value */
static boolean hasReturn(Method m) {
    // Class names are compared rather than Class objects. Only a declared void return gives false;
    // every other type, primitive or not, gives true.
    return !(m.getReturnType().getName().equals(void.class.getName()));
} //hasReturn()

/** set SqlServer in token */
public void init(Object p[]) {
    // p[0] must be a SqlServer, otherwise a ClassCastException is thrown. connect is fetched
    // before getInfo because infoFlags is read from it. A second call replaces all five fields.
    sqlServer = (SqlServer)p[0];
    connect = sqlServer.getConnect();
    connectId = sqlServer.getConnectId();
    infoFlags = connect.getInfo();
    metaTypes = sqlServer.ctl.getMetaTypes();
} //init()

/** read list of strings from message */
protected static String[] metaList(LinkMessage m, int length) {
    // Reads exactly length strings in message order, with p[0] the first one read. This must
    // happen before the caller's mr.clear(), which is why every caller reads its arguments first.
    String s[] = new String[length];
    for (int i = 0; i < length; i++) {
	s[i] = m.getString();
    }
    return s;
} //metaList()

/** prepare statement and describe output */
protected ServerDescr[] metaPrepare(String script, int qid,
  LinkMessage m) {
    ServerDescr d[];
    // Descriptors come only from a statement that was both prepared and executed. The statement is
    // registered with sqlServer.addStnt before getInto is read. A null result means prepare or
    // metaPrepareCover has already put the error into m.
    ServerStatement o = metaPrepareCover(script, qid, m);
    if (o != null) {
	sqlServer.addStnt(o);
	d = o.getInto();
    } else {
	d = null;
    }
    return d;
} //metaPrepare()

/** metaPrepare() for inheritance */
protected ServerStatement metaPrepareCover(String script, int qid, LinkMessage m) {
    boolean directSave = false;
    ServerStatement o = null;
    if ((o = prepare(script, qid, 0, 0, m)) != null) {
	try {
	    // The value returned by setDirectConnect(true) is kept so that the finally block restores
	    // the controller's previous setting, whether execute succeeds or throws.
	    directSave = sqlServer.getCtl().setDirectConnect(true);
	    // Runs the statement once, with arguments 1 and null, before metaPrepare reads its output
	    // description.
	    o.execute(1, null);
	} catch (ServerException e) {
	    // An execution failure is written into m and the statement is dropped, so metaPrepare
	    // returns null and never registers it. Unlike a failure in prepare, this path leaves m.id
	    // at the newly assigned statement id.
	    e.put(m);
	    o = null;
	} finally {
	    sqlServer.getCtl().setDirectConnect(directSave);
	}
    }
    return o;
} //metaPrepareCover()

/** prepare statement and put output description in message */
protected boolean metaPrepareDirect(String script,
  int qid, LinkMessage m) {
    // Returns true only when descriptors were produced and written into m. On false, m already
    // holds the error.
    ServerDescr d[];
    if ((d = metaPrepare(script, qid, m)) != null) {
	sqlServer.putIntoDescr(m, d);
    }
    return (d != null);
} //metaPrepareDirect()

/** create message with corresponding SqlStatement.id */
public LinkMessage newMessage(short op, int size) {
    return sqlServer.newMessage(op, size);
} //newMessage()

/**
 * Same as the two-argument form, but also passes id through to sqlServer.newMessage.
 */
public LinkMessage newMessage(short op, int id, int size) {
    return sqlServer.newMessage(op, id, size);
} //newMessage()

/** prepare subordinate SqlStatement from request parameters */
protected ServerStatement prepare(String script, int qid,
  int otype, long key, LinkMessage m) {
    ServerStatement o = null;
    try {
	// Every prepareXxx caller passes mr.id as qid, so only a message arriving with id 1 is
	// accepted. Any other id, or a session without a connection, raises a ServerException that is
	// turned into an error in m below.
	if (connect == null || qid != 1) {
	    throw new ServerException(new int[] { 3 }, 4, 0, 0, null);
	}
	// m.id is replaced by a fresh statement id before connect.prepare, so the new statement and
	// the reply message share that id.
	m.id = sqlServer.nextStntId();
	o = connect.prepare(script, m.id, otype, key);
    } catch (ServerException e) {
	e.put(m);
	// m.op is read after e.put(m) has written the error. When it is 69, the id becomes 15;
	// otherwise it becomes 0.
	m.id = (m.op == 69) ? 15 : 0;
	o = null;
    }
    return o;
} //prepare()

/** table columns */
protected void prepareColumns(LinkMessage mr) {
    String catalog, schema, table, column, p[];
    // Reads catalog, schema, table and column names. A null value adds no condition, leaving that
    // field unrestricted.
    p = metaList(mr, 4);
    catalog = p[0];
    schema  = p[1];
    table   = p[2];
    column  = p[3];
    // The request message is cleared and reused as the reply with op 100, so all arguments must
    // already have been read.
    mr.clear();
    mr.op = 100;
    StringBuffer script = new StringBuffer();
    StringBuffer clause = new StringBuffer();
    script.append(
      "SELECT table_catalog\"TABLE_CAT\",table_schema\"TABLE_SCHEM\",table_name\"");
    script.append("TABLE_NAME\",column_name\"COLUMN_NAME\",");
    // DATA_TYPE maps each known data_type name to a metaTypes code. For example, an 'int' column
    // gets getType(3), both varchar spellings get getType(11), and the time zone variants share
    // the codes of time and timestamp. Any other name, including a null data_type, falls through
    // to getType(20).
    script.append("CAST(CASE data_type WHEN'char'THEN ");
    script.append(metaTypes.getType(10));
    script.append(" WHEN'int'THEN ");
    script.append(metaTypes.getType(3));
    script.append(" WHEN'float'THEN ");
    script.append(metaTypes.getType(5));
    script.append(" WHEN'double'THEN ");
    script.append(metaTypes.getType(7));
    script.append(" WHEN'dec'THEN ");
    script.append(metaTypes.getType(9));
    script.append(" WHEN'varchar'THEN ");
    script.append(metaTypes.getType(11));
    script.append(" WHEN'character varying'THEN ");
    script.append(metaTypes.getType(11));
    script.append(" WHEN'bigint'THEN ");
    script.append(metaTypes.getType(4));
    script.append(" WHEN'smallint'THEN ");
    script.append(metaTypes.getType(2));
    script.append(" WHEN'date'THEN ");
    script.append(metaTypes.getType(13));
    script.append(" WHEN'time'THEN ");
    script.append(metaTypes.getType(14));
    script.append(" WHEN'timestamp'THEN ");
    script.append(metaTypes.getType(15));
    script.append(" WHEN'tinyint'THEN ");
    script.append(metaTypes.getType(1));
    script.append(" WHEN'time with time zone'THEN ");
    script.append(metaTypes.getType(14));
    script.append(" WHEN'timestamp with time zone'THEN ");
    script.append(metaTypes.getType(15));
    script.append(" ELSE ");
    script.append(metaTypes.getType(20));
    script.append(" END AS SMALLINT)\"DATA_TYPE\",");
    // When data_type is null, TYPE_NAME uses the class_name of the column's domain from
    // sysdomains, matched on the domain catalog, schema and name of the outer row c.
    script.append("CASE WHEN data_type IS NULL THEN ");
    script.append("(SELECT class_name FROM definition_schema.sysdomains d");
    script.append(" WHERE d.domain_catalog=c.domain_catalog AND ");
    script.append("d.domain_schema=c.domain_schema AND ");
    script.append("d.domain_name=c.domain_name)ELSE data_type END");
    script.append("\"TYPE_NAME\",data_precision\"COLUMN_SIZE\",");
    script.append("0\"BUFFER_LENGTH\",data_scale");
    script.append("\"DECIMAL_DIGITS\",10");
    // NULLABLE gives getType(32) when is_nullable is 1 and getType(33) otherwise. IS_NULLABLE
    // below gives 'YES' or 'NO' from the same test.
    script.append("\"NUM_PREC_RADIX\",CASE is_nullable WHEN 1 THEN ");
    script.append(metaTypes.getType(32));
    script.append(" ELSE ");
    script.append(metaTypes.getType(33));
    script.append(" END\"NULLABLE\",CAST(''AS VARCHAR(254))");
    script.append("\"REMARKS\",");
    script.append("column_default\"COLUMN_DEF\",0\"SQL_DATA_TYPE\",");
    // CHAR_OCTET_LENGTH repeats data_precision for the three character types and is 0 for all
    // other types.
    script.append("0\"SQL_DATETIME_SUB\",CASE data_type WHEN'char'THEN ");
    script.append("data_precision WHEN'character varying'THEN ");
    script.append("data_precision WHEN'varchar'THEN ");
    script.append("data_precision ELSE 0 END\"CHAR_OCTET_LENGTH\",");
    script.append("ordinal_position\"ORDINAL_POSITION\",CASE is_nullable ");
    script.append("WHEN 1 THEN'YES'ELSE'NO'END\"IS_NULLABLE\"");
    // The LEFT OUTER JOIN keeps columns that have no sysdatatypes row. The derived table is
    // aliased c so that the sysdomains subquery above can refer to it.
    script.append("FROM(SELECT*FROM definition_schema.syscolumns c LEFT ");
    script.append(" OUTER JOIN definition_schema.sysdatatypes d ON ");
    script.append("table_catalog=table_or_domain_catalog AND ");
    script.append("table_schema=table_or_domain_schema AND ");
    script.append("table_name=table_or_domain_name AND ");
    script.append("c.column_name=d.column_name)c");
    // The catalog must match exactly, while schema, table and column may use % or _ wildcards. The
    // clause buffer starts empty, so its first condition gets WHERE.
    searchString(clause, "table_catalog", catalog);
    searchPattern(clause, "table_schema", schema);
    searchPattern(clause, "table_name", table);
    searchPattern(clause, "column_name", column);
    script.append(clause);
    // With 18 select items, positions 2, 3 and 17 sort by TABLE_SCHEM, TABLE_NAME and
    // ORDINAL_POSITION.
    script.append(" ORDER BY 2,3,17");

ServerDescr tmpDescr[] = null;
LocalDescr tmpDescr2[];
tmpDescr = metaPrepare(script.toString(), mr.id, mr);
/* get column descr and just modify it */
if (tmpDescr != null) {
    // The edits address result columns by position, from 0 (TABLE_CAT) to 17 (IS_NULLABLE), so
    // adding or reordering select items shifts them. Bit 1 is set on TABLE_CAT and
    // CHAR_OCTET_LENGTH. It is cleared on TABLE_SCHEM, DATA_TYPE, TYPE_NAME, BUFFER_LENGTH,
    // DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE, SQL_DATA_TYPE, SQL_DATETIME_SUB and IS_NULLABLE.
    tmpDescr2= cloneDescr(tmpDescr);
    tmpDescr2[0].flags  |= 1;
    tmpDescr2[1].flags  &= ~1;
    tmpDescr2[4].flags  &= ~1;
    tmpDescr2[5].flags  &= ~1;
    tmpDescr2[7].flags  &= ~1;
    tmpDescr2[8].flags  &= ~1;
    tmpDescr2[9].flags  &= ~1;
    tmpDescr2[10].flags  &= ~1;
    tmpDescr2[13].flags  &= ~1;
    tmpDescr2[14].flags &= ~1;
    tmpDescr2[15].flags |= 1;
    tmpDescr2[17].flags  &= ~1;
    sqlServer.putIntoDescr(mr, tmpDescr2);
}
return;
} //prepareColumns()

/** foreign key information */
protected void prepareForeignKeys(LinkMessage mr) {
    long lword;
    int kind, j;
    String p[];
    // The request carries a Long whose low 32 bits, after the int cast, give the kind. Kind 3
    // carries six strings, primary table first; other kinds carry three.
    lword = ((Long)(mr.getData())).longValue();
    kind = (int) lword;
    p = metaList(mr, (kind == 3) ? 6 : 3);
    mr.clear();
    mr.op = 104;
    StringBuffer script = new StringBuffer();
    // The whole statement is built in clause, which already contains a WHERE, so the helpers below
    // add only AND conditions; script stays empty until clause is appended. px is an index with
    // index_type 1 and pk its key columns, fx is an index whose parent is px's table and fk its
    // keys, and the key columns pair up by ordinal_position.
    StringBuffer clause = new StringBuffer(
      "SELECT px.table_catalog\"PKTABLE_CAT\",px.table_schema\"PKTABLE_SCHEM\",px.table_name\"PKTABLE_NAME\",pk.key_name\"PKCOLUMN_NAME\",fx.table_catalog\"FKTABLE_CAT\",fx.table_schema\"FKTABLE_SCHEM\",fx.table_name\"FKTABLE_NAME\",fk.key_name\"FKCOLUMN_NAME\",fk.ordinal_position\"KEY_SEQ\",CAST(CASE(fx.index_mode-fx.index_mode/16*16)/2 WHEN 1 THEN ");
    // UPDATE_RULE takes index_mode modulo 16 and halves it; DELETE_RULE takes it modulo 128 and
    // divides by 16. For index_mode 37: 37 mod 16 = 5 and 5/2 = 2, giving getType(34); 37 mod 128
    // = 37 and 37/16 = 2, also getType(34). A result outside 1 to 4 has no WHEN branch and comes
    // out null.
    clause.append(metaTypes.getType(36)).append(" WHEN ").append(2)
	  .append(" THEN ").append(metaTypes.getType(34))
	  .append(" WHEN ").append(3).append(" THEN ").append(metaTypes.getType(35))
	  .append(" WHEN ").append(4).append(" THEN ").append(metaTypes.getType(37))
	  .append(" END AS SMALLINT)\"UPDATE_RULE\",CAST(CASE(fx.index_mode-fx.index_mode/")
	  .append("128*128)/16").append(" WHEN ").append(1).append(" THEN ").append(metaTypes.getType(36))
	  .append(" WHEN ").append(2).append(" THEN ").append(metaTypes.getType(34))
	  .append(" WHEN ").append(3).append(" THEN ").append(metaTypes.getType(35))
	  .append(" WHEN ").append(4).append(" THEN ").append(metaTypes.getType(37))
	  .append(" END AS SMALLINT)\"DELETE_RULE\",fx.index_name\"FK_NAME\",")
	  .append("px.index_name\"PK_NAME\",")
	  .append("CAST(").append(metaTypes.getType(38))
	  .append(" AS SMALLINT)\"DEFERRABILITY\"")
	  .append("FROM definition_schema.sysindexes px,")
	  .append("definition_schema.sysindkeys pk,")
	  .append("definition_schema.sysindexes fx,")
	  .append("definition_schema.sysindkeys fk")
	  .append(" WHERE px.table_catalog=fx.parent_catalog")
	  .append(" AND px.table_schema=fx.parent_schema")
	  .append(" AND px.table_name=fx.parent_name")
	  .append(" AND px.index_catalog=pk.index_catalog")
	  .append(" AND px.index_schema=pk.index_schema")
	  .append(" AND px.index_name=pk.index_name")
	  .append(" AND fx.index_catalog=fk.index_catalog")
	  .append(" AND fx.index_schema=fk.index_schema")
	  .append(" AND fx.index_name=fk.index_name")
	  .append(" AND px.index_type=").append(1)
	  .append(" AND pk.ordinal_position=fk.ordinal_position");
    try {
	/* kind 1 restricts the foreign table, 2 the primary table, 3 both */
	if (kind == 1) {
	    j = 0;
	} else {
	    // A null catalog leaves that column unrestricted. A null schema or table throws from
	    // searchStringNotNull; the exception is caught below, after mr has already been cleared
	    // and given op 104.
	    searchString(clause, "px.table_catalog", p[0]);
	    searchStringNotNull(clause, "px.table_schema", p[1]);
	    searchStringNotNull(clause, "px.table_name", p[2]);
	    // j is the index in p where the foreign table's three strings start: 0 when only the
	    // foreign table is given, and 3 when they follow the primary table's.
	    j = 3;
	}
	if (kind != 2) {
	    searchString(clause, "fx.table_catalog", p[j]);
	    searchStringNotNull(clause, "fx.table_schema", p[j + 1]);
	    searchStringNotNull(clause, "fx.table_name", p[j + 2]);
	}
	// Rows sort by PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME and KEY_SEQ.
	clause.append(" ORDER BY 1,2,3,9");
	script.append(clause);
	ServerDescr tmpDescr[] = null;
	LocalDescr tmpDescr2[];
	tmpDescr = metaPrepare(script.toString(), mr.id, mr);
	/* get column descr and just modify it */
	if (tmpDescr != null) {
	    tmpDescr2= cloneDescr(tmpDescr);
	    // Positions follow the 14 select items, from 0 (PKTABLE_CAT) to 13 (DEFERRABILITY). Bit 1
	    // is set on both catalog columns, FK_NAME and PK_NAME, and cleared on KEY_SEQ,
	    // UPDATE_RULE, DELETE_RULE and DEFERRABILITY.
	    tmpDescr2[0].flags |= 1;
	    tmpDescr2[4].flags |= 1;

	    tmpDescr2[8].flags &= ~1;
	    tmpDescr2[9].flags &= ~1;
	    tmpDescr2[10].flags &= ~1;
	    tmpDescr2[11].flags |= 1;
	    tmpDescr2[12].flags |= 1;
	    tmpDescr2[13].flags &= ~1;
	    sqlServer.putIntoDescr(mr, tmpDescr2);
	}
    } catch (ServerException e) {
	e.put(mr);
	// Same error reply as in prepare: the id becomes 15 when the op after put is 69, and 0
	// otherwise.
	mr.id = (mr.op == 69) ? 15 : 0;
    }
    return;
} //prepareForeignKeys()

/** primary key information */
protected void preparePrimaryKeys(LinkMessage mr) {
    String catalog, schema, table, p[];
    p = metaList(mr, 3);
    catalog = p[0];
    schema  = p[1];
    table   = p[2];
    mr.clear();
    mr.op = 102;
    // This SELECT already holds WHERE index_type=1, so each search helper appends AND conditions.
    StringBuffer script = new StringBuffer(
      "SELECT x.table_catalog\"TABLE_CAT\",x.table_schema\"TABLE_SCHEM\",x.table_name\"TABLE_NAME\",k.key_name\"COLUMN_NAME\",CAST(k.ordinal_position AS SMALLINT)\"KEY_SEQ\",x.index_name\"PK_NAME\"");
    script.append("FROM definition_schema.sysindexes x,");
    script.append("definition_schema.sysindkeys k WHERE index_type=1");
    script.append(" AND x.index_catalog=k.index_catalog ");
    script.append("AND x.index_schema=k.index_schema ");
    script.append("AND x.index_name=k.index_name");
    try {
	// Names here are compared with = only, without wildcard handling. A null schema or table ends
	// in the catch below.
	searchString(script, "x.table_catalog", catalog);
	searchStringNotNull(script, "x.table_schema", schema);
	searchStringNotNull(script, "x.table_name",  table);
	// Position 5 is KEY_SEQ, so keys come out in key order within each table.
	script.append(" ORDER BY 1,2,3,5");

	ServerDescr tmpDescr[] = null;
	LocalDescr tmpDescr2[];
	tmpDescr = metaPrepare(script.toString(), mr.id, mr);
	/* get column descr and just modify it */
	if (tmpDescr != null) {
	    tmpDescr2= cloneDescr(tmpDescr);
	    // Bit 1 is set on TABLE_CAT (0) and PK_NAME (5); the other four columns keep the flags
	    // from the statement.
	    tmpDescr2[0].flags |= 1;
	    tmpDescr2[5].flags |= 1;
	    sqlServer.putIntoDescr(mr, tmpDescr2);
	}

    } catch (ServerException e) {
	e.put(mr);
	mr.id = (mr.op == 69) ? 15 : 0;
    }
    return;
} //preparePrimaryKeys()

/** table or view descriptions */
protected void prepareTables(LinkMessage mr) {
    String catalog, schema, table, type[], p[];
    p = metaList(mr, 3);
    // The type array is read after the three strings and before clear(). A null or empty array
    // means no type filter.
    type = (String[])mr.getArr();
    catalog = p[0];
    schema  = p[1];
    table   = p[2];
    mr.clear();
    mr.op = 98;
    StringBuffer script = new StringBuffer();
    StringBuffer clause = new StringBuffer();
    script.append("select table_catalog\"TABLE_CAT\",table_schema");
    script.append("\"TABLE_SCHEM\",table_name");
    // TABLE_TYPE and REMARKS classify a row the same way. table_type 1 in definition_schema is a
    // system table, table_type 1 in any other schema is a table, and every other table_type is a
    // view.
    script.append("\"TABLE_NAME\",CAST(case table_type when ");
    script.append(1);
    script.append(" then case table_schema when'definition_schema'");
    script.append("then'SYSTEM TABLE'else'TABLE'end else'VIEW'end");
    script.append(" AS VARCHAR(128))\"TABLE_TYPE\",CAST(CASE ");
    script.append(" table_type WHEN ");
    script.append(1);
    script.append(" then case table_schema when'definition_schema'");
    script.append("then'FirstSQL System Table'else'FirstSQL Database Table'");
    script.append("end else'FirstSQL Database View'END AS VARCHAR(254))");
    script.append("\"REMARKS\"");
    script.append("from definition_schema.systables");
    searchString(clause, "table_catalog", catalog);
    searchPattern(clause, "table_schema", schema);
    searchPattern(clause, "table_name", table);
    /*if specify kind option */
    if (type != null && type.length > 0) {
	appendWhere(clause, "(");
	// mark records the length just after the opening "(", so " OR " goes only between
	// alternatives. Tags are compared ignoring case, and unrecognized tags are skipped. For
	// example, {"table","VIEW"} yields ((table_type=1 AND table_schema<>'definition_schema') OR
	// table_type=2).
	int mark = clause.length();
	for (int i = 0; i < type.length; i++) {
	    String tag  = type[i];
	    if ("TABLE".equalsIgnoreCase(tag)
	      || "SYSTEM TABLE".equalsIgnoreCase(tag)
	      || "VIEW".equalsIgnoreCase(tag)) {
		if (clause.length() > mark) clause.append(" OR ");
		if ("VIEW".equalsIgnoreCase(tag)) {
		    clause.append("table_type=");
		    clause.append(2);
		} else {
		    clause.append("(table_type=");
		    clause.append(1);
		    clause.append(" AND table_schema");
		    if ("TABLE".equalsIgnoreCase(tag)) {
			clause.append("<>");
		    } else {
			clause.append('=');
		    }
		    clause.append("'definition_schema')");
		}
	    }
	}
	// When no tag was recognized, the group would be empty. A condition that no row satisfies is
	// inserted instead, so the result is empty rather than invalid SQL.
	if (clause.length() == mark) clause.append("table_type<>table_type");
	clause.append(")");
    }
    script.append(clause);
    // Rows sort by TABLE_TYPE first, then by catalog, schema and name.
    script.append(" ORDER BY 4,1,2,3");
    ServerDescr tmpDescr[] = null;
    LocalDescr tmpDescr2[];
    tmpDescr = metaPrepare(script.toString(), mr.id, mr);
    /* get column descr and just modify it */
    if (tmpDescr != null) {
	tmpDescr2= cloneDescr(tmpDescr);
	// Bit 1 is set on TABLE_CAT and cleared on TABLE_SCHEM, TABLE_TYPE and REMARKS; TABLE_NAME
	// keeps its flag.
	tmpDescr2[0].flags |= 1;
	tmpDescr2[1].flags  &= ~1;
	tmpDescr2[3].flags  &= ~1;
	tmpDescr2[4].flags  &= ~1;
	sqlServer.putIntoDescr(mr, tmpDescr2);
    }
    return;
} //prepareTables()

/** not applicable */
public void remove() {}

/** abstract request() */
public abstract LinkMessage request(LinkMessage m);

public LinkMessage request(LinkMessage m, long batchSize) {
    // batchSize is ignored; every call goes to the one-argument request.
    return request(m);
} //request()

/** add LIKE relation if wildcards present */
protected static void searchPattern(StringBuffer s, String left, String right) {
    // A null value adds no condition. The scan sets like for any % or _ and sets skip for a
    // backslash followed by another character. ++i steps over that character, so an escaped
    // wildcard never sets like.
    if (right != null) {
	boolean like, skip;
	like = skip = false;
	int length = right.length();
	for (int i = 0; i < length; i++) {
	    switch (right.charAt(i)) {
	    case '%':
	    case '_':
		like = true;
		break;
	    case '\\':
		// a trailing backslash escapes nothing
		skip = (++i < length) || skip;
		break;
	    }
	}
	// When there are escapes but no live wildcard, = is used: each backslash that has a following
	// character is dropped. For example, a\_b becomes a_b. skip is then cleared so that no ESCAPE
	// is added.
	if (skip && !like) {
	    StringBuffer pattern = new StringBuffer();
	    int i = 0;
	    int mark;
	    do {
		mark = i;
		// The search stops at a backslash that is the last character; that backslash is then
		// copied along with the remaining text.
		if ((i = right.indexOf('\\', i)) < 0 || i + 1 >= length) break;
		// i++ moves past the dropped backslash, so the escaped character begins the next segment
		// and is copied unchanged.
		pattern.append(right.substring(mark, i++));
	    } while (true);
	    pattern.append(right.substring(mark, length));
	    right = pattern.toString();
	    skip = false;
	}
	appendWhere(s, left);
	// For example, the pattern emp% gives " WHERE table_name LIKE'emp%'", with the quotes added by
	// stringize.
	s.append(like ? " LIKE" : "=");
	stringize(s, right);
	// ESCAPE is added only when like and skip are both set, as in emp\_%, which gives
	// LIKE'emp\_%'ESCAPE'\'.
	if (skip) s.append("ESCAPE'\\'");
    }
    return;
} //searchPattern()

/** add EQUALS relation if not null */
protected static void searchString(StringBuffer s, String left, String right) {
    if (right != null) {
	appendWhere(s, left);
	s.append("=");
	stringize(s, right);
    }
    return;
} //searchString()

/** throw exception if null */
protected static void searchStringNotNull(StringBuffer s, String left, String right)
    throws ServerException {
    // Unlike searchString, a null value is an error here rather than no condition. Callers catch
    // the ServerException and put it into the message.
    if (right == null) {
	throw new ServerException(new int[] { 20 }, 4, 0, 0, null);
    }
    searchString(s, left, right);
} //searchStringNotNull()

/**
 * Does nothing and stores nothing; the controller is reached through sqlServer instead.
 */
public void setInterface(CtlInterface ctl) {}

/** add literal string constant */
protected static void stringize(StringBuffer s, String value) {
    // Wraps the value in single quotes and doubles each embedded quote; for example, it's becomes
    // 'it''s'. A null value throws NullPointerException at value.length().
    int i, j;
    s.append('\'');
    i = 0;
    int length = value.length();
    do {
	j = i;
	if ((i = value.indexOf('\'', i)) < 0) {
	    s.append(value.substring(j, length));
	    s.append('\'');
	    break;
	}
	// ++i includes the found quote in the copied segment and moves the search past it. The quote
	// appended next doubles it, and the same quote is never found twice.
	s.append(value.substring(j, ++i));
	s.append('\'');
    } while (true);
    return;
} //stringize()

} //MetaSubs
