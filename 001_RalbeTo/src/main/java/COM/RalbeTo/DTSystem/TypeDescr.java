/*
 * Describes a typed value and maps between its one-byte type codes and Java classes; the value
 * carries a code, length, scale, width, flags and an id, plus a DTClass when the code is 2. Bits
 * 4-7 of a code pick a group row and bits 0-3 pick a column in the javaClass and javaClassMatch
 * tables. Both tables are built once during static initialization, which loads wrapper, SQL and
 * interval classes by name through classForName and caches them in static Class fields. java2Sql
 * maps the other way, from a Java class name to a code. getDBClass, getJavaClass,
 * getJavaClassMatch and setClass treat code 2 separately, reading or writing obj instead of the
 * tables.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Value;

import java.util.Hashtable;

/**
 * Equality depends on type, len, scale, id and obj only, never on flag or width.
 */
public
class TypeDescr
extends Copiable
{

	  /**
	   * Type code: bits 4-7 select the group and bits 0-3 the column in the lookup tables, e.g. 19
	   * (0x13) is group 1, column 3, which maps to int. Code 2 means a class reference held in
	   * obj.
	   */
	  public byte type;
	  public int flag;
	  /**
	   * Fed to computeWidth when no width is given, and printed by toString for groups 3 and 4
	   * when positive.
	   */
	  public int len;
	  /**
	   * Either the positive width passed to the constructor or one derived by computeWidth.
	   */
	  public int width;
	  public int scale;
	  /**
	   * Printed by toString only for code 8, and compared by equals for every code.
	   */
	  public long id;

  // Flags
  public static final int DESC = 1;
  /**
   * Bit values OR-ed into flag; INPUT_OUTPUT is 24, both bits set. toString prints only NOMARK,
   * OUTPUT, RETURN and DESC.
   */
  public static final int NOMARK = 2;
  public static final int CONSTANT = 4;
  public static final int INPUT = 8;
  public static final int OUTPUT = 16;
  public static final int INPUT_OUTPUT = INPUT | OUTPUT;
  public static final int RETURN = 64;
  public static final int EXACT = 32;
  public static final int NOACCESS = 128;

  public static final int DBF = 0x4000;

  /**
   * Read by getDBClass, getJavaClass and getJavaClassMatch only when type is 2, and setClass
   * stores it only then; equals and hashCode consult it for every code.
   */
  public DTClass obj = null;

  public TypeDescr(
	byte tType,
	int tFlag,
	int tWidth,
	int tLen,
	int tScale,
	long tId
	)
  { super();
	type = tType;
	flag = tFlag;
	// A positive tWidth is kept as given; zero or negative derives it, e.g. code 49 with tLen 10
	// and tScale 2 gives 10+2+1 = 13. This reads the type field, so type must be assigned before
	// this line.
	width =	(tWidth > 0 ? tWidth : computeWidth(type, tLen, tScale));
	len = tLen;
	scale = tScale;
	id = tId;
  }

// Loads a class by name, rethrowing a missing class as NoClassDefFoundError
  static Class classForName(String name) {
	try {
		return Class.forName(name);
	} catch (ClassNotFoundException cnfe) {
		// The error is unchecked, so the calls can sit in static field initializers; a missing
		// class, e.g. one of the Dbcp interval classes, makes initialization of TypeDescr itself
		// fail.
		throw new NoClassDefFoundError(cnfe.getMessage());
	}
  }

  // Class references, loaded by name on first use
  static Class longClass;
  /**
   * These fields have no initializer, and static initializers run in textual order, so each is set
   * by the first array initializer that needs it and reused by every later ternary and by the
   * static block.
   */
  static Class doubleClass;
  static Class stringClass;
  static Class byteClass;
  static Class shortClass;
  static Class integerClass;
  static Class floatClass;
  static Class bigDecimalClass;
  static Class sqlDateClass;
  static Class sqlTimeClass;
  static Class sqlTimestampClass;
  static Class yearMonthClass;
  static Class dayTimeClass;

  /**
   * A single row of exact names for long, reused as a row by the int and long entries of
   * javaClassMatch; doubleExact plays the same part for float and double.
   */
  protected static final String longExact[] = {
	long.class.getName(),
	((longClass != null) ? longClass :
		(longClass = classForName("java.lang.Long")))
		.getName()};
  protected static final String doubleExact[] = {
	double.class.getName(),
	((doubleClass != null) ? doubleClass :
		(doubleClass = classForName("java.lang.Double")))
		.getName()};

  /**
   * Laid out like javaClass: [group][column] gives rows of class names. Row 0 lists exact matches,
   * and an optional row 1 lists wider types that are also accepted, e.g. code 17 (byte) accepts
   * byte and Byte exactly, then short, int, long and their wrappers. A null marks a code with no
   * mapping, and VOID column 9 holds an empty array.
   */
  protected static final String
		javaClassMatch[][][][] = {
	/* VOID */{null, null, null, null, null, null, null, null, null, new String[0][] },
	/* INTEGER */{null,
		{{byte.class.getName(),
		  ((byteClass != null) ? byteClass :
			(byteClass = classForName("java.lang.Byte")))
						.getName()
		}, {short.class.getName(),
			((shortClass != null) ? shortClass :
			(shortClass = classForName("java.lang.Short")))
				.getName(),
			int.class.getName(),
			(integerClass != null ? integerClass :
				(integerClass = classForName("java.lang.Integer")))
				.getName(),
			long.class.getName(),
			(longClass != null ? longClass :
				(longClass = classForName("java.lang.Long")))
				.getName()
		}},
		{{short.class.getName(),
		  ((shortClass != null) ? shortClass :
			(shortClass = classForName("java.lang.Short")))
				.getName() },
		{int.class.getName(),
			(integerClass != null ? integerClass :
			(integerClass = classForName("java.lang.Integer")))
										.getName(),
			long.class.getName(),
			(longClass != null ? longClass :
				(longClass = classForName("java.lang.Long")))
										.getName()}},
		{{ int.class.getName(),
		   ((integerClass != null) ? integerClass :
			(integerClass = classForName("java.lang.Integer")))
				.getName() }, longExact},
		{longExact}},
	/* FLOAT */{null,
		{{float.class.getName(),
		  ((floatClass != null) ? floatClass :
			(floatClass = classForName("java.lang.Float")))
				.getName()}, doubleExact},
		{doubleExact}},
	/* DECIMAL */{null,
		{{((bigDecimalClass != null) ? bigDecimalClass :
			(bigDecimalClass = classForName("java.math.BigDecimal")))
				.getName()}}},
	/* STRING */{null,
		{{((stringClass != null) ? stringClass :
			(stringClass = classForName("java.lang.String")))
				.getName()}},
		{{((stringClass != null) ? stringClass :
			(stringClass = classForName("java.lang.String")))
				.getName()}},
		{{((stringClass != null) ? stringClass :
			(stringClass = classForName("java.lang.String")))
				.getName()}},
		{{((stringClass != null) ? stringClass :
			(stringClass = classForName("java.lang.String")))
				.getName()}},
		{{((stringClass != null) ? stringClass :
			(stringClass = classForName("java.lang.String")))
				.getName()}},
		{{((stringClass != null) ? stringClass :
			(stringClass = classForName("java.lang.String")))
				.getName()}}},
	/* DATE */{null,
		{{((sqlDateClass != null) ? sqlDateClass :
			(sqlDateClass = classForName("java.sql.Date")))
				.getName()}}},
	/* TIME */{null,
		{{((sqlTimeClass != null) ? sqlTimeClass :
			(sqlTimeClass = classForName("java.sql.Time")))
				.getName()}},
		{{((sqlTimeClass != null) ? sqlTimeClass :
			(sqlTimeClass = classForName("java.sql.Time")))
				.getName()}}},
	/* TIMESTAMP */{null,
		{{((sqlTimestampClass != null) ? sqlTimestampClass :
			(sqlTimestampClass = classForName("java.sql.Timestamp")))
				.getName()}},
		{{((sqlTimestampClass != null) ? sqlTimestampClass :
			(sqlTimestampClass = classForName("java.sql.Timestamp")))
				.getName()}}},
		{/* YEAR-MONTH INTERVAL */null,
	{{((yearMonthClass != null) ? yearMonthClass :
			(yearMonthClass = classForName("COM.RalbeTo.Dbcp.YearMonth")))
				.getName()}},
		{{((yearMonthClass != null) ? yearMonthClass :
			(yearMonthClass = classForName("COM.RalbeTo.Dbcp.YearMonth")))
				.getName()}},
		{{((yearMonthClass != null) ? yearMonthClass :
			(yearMonthClass = classForName("COM.RalbeTo.Dbcp.YearMonth")))
				.getName()}},
		{{((yearMonthClass != null) ? yearMonthClass :
			(yearMonthClass = classForName("COM.RalbeTo.Dbcp.YearMonth")))
				.getName()}}},
		{/* DAY-TIME INTERVAL */null,
	{{((dayTimeClass != null) ? dayTimeClass :
			(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")))
				.getName()}},
		{{((dayTimeClass != null) ? dayTimeClass :
			(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")))
				.getName()
		}},
		{{((dayTimeClass != null) ? dayTimeClass :
			(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")))
				.getName()
		}},
		{{((dayTimeClass != null) ? dayTimeClass :
			(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")))
								.getName()}}, null,
		{{((dayTimeClass != null) ? dayTimeClass :
									(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")))
				.getName()
		}},
		{{((dayTimeClass != null) ? dayTimeClass :
			(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")))
				.getName()
		}},
		{{((dayTimeClass != null) ? dayTimeClass :
			(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")))
								.getName()}}, null, null, null,
		{{((dayTimeClass != null) ? dayTimeClass :
							 (dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")))
				.getName()}}, null,
		{{((dayTimeClass != null) ? dayTimeClass :
			(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")))
					   .getName()}},
		{{((dayTimeClass != null) ? dayTimeClass :
			(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")))
								.getName()}}}
  };

  /**
   * One Class per code in the same [group][column] layout. Group 0 holds boolean at column 1 and
   * void at column 7, and the null entries inside the day-time row leave those codes unmapped.
   */
  protected static final Class
		javaClass[][] = {
   {null, boolean.class, null, null, null, null, null, void.class},
   {null, byte.class, short.class, int.class, long.class},
   {null, float.class, double.class},
   {null, bigDecimalClass != null ? bigDecimalClass :
		(bigDecimalClass = classForName("java.math.BigDecimal"))},
														/* ALL CHARACTERS */
   {null, stringClass != null ? stringClass :
		(stringClass = classForName("java.lang.String")),
		stringClass != null ? stringClass :
		(stringClass = classForName("java.lang.String")),
		stringClass != null ? stringClass :
		(stringClass = classForName("java.lang.String")),
		stringClass != null ? stringClass :
		(stringClass = classForName("java.lang.String")),
		stringClass != null ? stringClass :
		(stringClass = classForName("java.lang.String")),
		stringClass != null ? stringClass :
		(stringClass = classForName("java.lang.String"))
   },
   {null, sqlDateClass != null ? sqlDateClass :
					(sqlDateClass = classForName("java.sql.Date"))},
   {null, sqlTimeClass != null ? sqlTimeClass :
	(sqlTimeClass = classForName("java.sql.Time")),
	sqlTimeClass != null ? sqlTimeClass :
	(sqlTimeClass = classForName("java.sql.Time"))},
   {null, sqlTimestampClass != null ? sqlTimestampClass :
	(sqlTimestampClass = classForName("java.sql.Timestamp")),
	sqlTimestampClass != null ? sqlTimestampClass :
	(sqlTimestampClass = classForName("java.sql.Timestamp"))},
   {null, yearMonthClass != null ? yearMonthClass :
	(yearMonthClass = classForName("COM.RalbeTo.Dbcp.YearMonth")),
	yearMonthClass != null ? yearMonthClass :
	(yearMonthClass = classForName("COM.RalbeTo.Dbcp.YearMonth")),
	yearMonthClass != null ? yearMonthClass :
	(yearMonthClass = classForName("COM.RalbeTo.Dbcp.YearMonth")),
	yearMonthClass != null ? yearMonthClass :
	(yearMonthClass = classForName("COM.RalbeTo.Dbcp.YearMonth"))
   },
   {null,
	dayTimeClass != null ? dayTimeClass :
	(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")),
	(dayTimeClass != null) ? dayTimeClass :
	(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")),
	(dayTimeClass != null) ? dayTimeClass :
	(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")),
	(dayTimeClass != null) ? dayTimeClass :
	(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")), null,
	(dayTimeClass != null) ? dayTimeClass :
	(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")),
	(dayTimeClass != null) ? dayTimeClass :
	(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")),
	(dayTimeClass != null) ? dayTimeClass :
	(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")), null, null, null,
	(dayTimeClass != null) ? dayTimeClass :
	(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")), null,
	(dayTimeClass != null) ? dayTimeClass :
	(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")),
	(dayTimeClass != null) ? dayTimeClass :
	(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime"))}
  };

//Type code widths
  public static int computeWidth(
	byte type,
	int length,
	int scale
  )
  {
    // Fixed widths for listed codes, otherwise derived from length: code 49 gives length+2 plus
    // one when scale > 0 (length 5, scale 0 gives 7), code 67 gives length*2+1 (length 4 gives 9),
    // and any unlisted code gives length+1. The negative cases are group 8 and 9 codes as signed
    // bytes, e.g. -127 is 0x81.
    int width = 0;
	switch (type) {
	case 17: width = 2; break;
	case 18: width = 3; break;
	case 19: width = 5; break;
	case 20: width = 9; break;
	case 33: width = 5; break;
	case 34: width = 9; break;
	case 49: width = length + 2; if (scale > 0) ++width; break;
	case 67: width = length * 2 + 1; break;
	case -127: case -126: case -125: case -110: case -108:
	case -106: case -104: case -100: case -98: width = 5; break;
	case 2: case 66: case 68: case 69: case 70: width =10; break;
    case -111: case -109: case -105: case -97:
	case 81: case 97: width =9; break;
	case 114: width = 17; break;
	case 98: case 113: width =13; break;
	default: width = length + 1; break;
	}
	return width;
  }

  /**
   * Maps a class name, for a primitive and for its wrapper, to the code whose javaClass entry is
   * that type, e.g. int and java.lang.Integer both map to 19. String maps to 69, though codes 65
   * to 70 all resolve to String.
   */
  protected static Hashtable java2Sql = new Hashtable();

  static {
	// Runs after the tables above, so most Class fields are already cached here; each key is
	// getName() of the class.
	java2Sql.put(((stringClass != null) ? stringClass :
				 (stringClass = classForName("java.lang.String")))
								.getName(),
								new Byte((byte) 69));
	java2Sql.put(byte.class.getName(), new Byte((byte) 17));
	java2Sql.put(((byteClass != null) ? byteClass :
				 (byteClass = classForName("java.lang.Byte")))
				 .getName(),
								new Byte((byte) 17));
	java2Sql.put(short.class.getName(), new Byte((byte) 18));
	java2Sql.put(((shortClass != null) ? shortClass :
				  (shortClass = classForName("java.lang.Short")))
					.getName(),
								 new Byte((byte) 18));
	java2Sql.put(int.class.getName(), new Byte((byte) 19));
	java2Sql.put(((integerClass != null) ? integerClass :
				 (integerClass = classForName("java.lang.Integer")))
								.getName(),
								new Byte((byte) 19));
	java2Sql.put(long.class.getName(), new Byte((byte) 20));
	java2Sql.put(((longClass != null) ? longClass :
				  (longClass = classForName("java.lang.Long")))
					.getName(),
								  new Byte((byte) 20));
	java2Sql.put(float.class.getName(), new Byte((byte) 33));
	java2Sql.put(((floatClass != null) ? floatClass :
				  (floatClass = classForName("java.lang.Float")))
					.getName(),
								  new Byte((byte) 33));
	java2Sql.put(double.class.getName(), new Byte((byte) 34));
	java2Sql.put(((doubleClass != null) ? doubleClass :
				  (doubleClass = classForName("java.lang.Double")))
								.getName(),
								new Byte((byte) 34));
	java2Sql.put(((bigDecimalClass != null) ? bigDecimalClass :
				  (bigDecimalClass = classForName("java.math.BigDecimal")))
								.getName(),
								new Byte((byte) 49));
	java2Sql.put(((sqlDateClass != null) ? sqlDateClass :
				  (sqlDateClass = classForName("java.sql.Date")))
								.getName(),
								new Byte((byte) 81));
	java2Sql.put(((sqlTimeClass != null) ? sqlTimeClass :
				  (sqlTimeClass = classForName("java.sql.Time")))
								.getName(),
								new Byte((byte) 97));
	java2Sql.put(((sqlTimestampClass != null) ? sqlTimestampClass :
				(sqlTimestampClass = classForName("java.sql.Timestamp")))
								.getName(),
								new Byte((byte) 113));
	java2Sql.put(((yearMonthClass != null) ? yearMonthClass :
				(yearMonthClass = classForName("COM.RalbeTo.Dbcp.YearMonth")))
									.getName(),
									 new Byte((byte) -125));
	java2Sql.put(((dayTimeClass != null) ? dayTimeClass :
				(dayTimeClass = classForName("COM.RalbeTo.Dbcp.DayTime")))
									.getName(),
									 new Byte((byte) -97));
	// void maps to 7, the column of void.class in group 0 of javaClass.
	java2Sql.put(void.class.getName(), new Byte((byte) 7));
  }

  /**
   * The lookup is by class name, so any class missing from java2Sql, including application
   * classes, yields 2, the class-reference code.
   */
  public static byte getJava2Sql(Class jc) {
    Byte sqlTypeCode = (Byte) TypeDescr.java2Sql
	.get(jc.getName());
	return sqlTypeCode != null ? sqlTypeCode.byteValue() : (byte) 2;
  }

  /**
   * Returns the name of obj for code 2 and null for every other code; it dereferences obj, so for
   * code 2 setClass must have stored a class first.
   */
  public String getDBClass() {
	return (type == 2)	   // Only supports one CLASS reference!
				? obj.getName() : null;
  }

  /**
   * For code 2 it returns obj itself; otherwise it wraps the table entry in a new DTClass on each
   * call, e.g. code 34 (0x22) gives group 2, column 2, double. A group or column beyond the table
   * yields null.
   */
  public DTClass getJavaClass() {
	DTClass jc = null;
	// The shift sign-extends a negative byte and the mask keeps four bits, so -127 (0x81) still
	// gives group 8 and column 1.
	int groupCode = (type >> 4) & 0x0F;
	if (type == 2) {
		jc = obj;
	} else if (groupCode < javaClass.length) {
		Class[] jcArr = javaClass[groupCode];
		int typeCode = type & 0x0F;
		if (jcArr != null && typeCode  < jcArr.length) {
			jc = new DTClass(jcArr[typeCode]);
		}
	}
	return jc;
  }

  /**
   * Returns the shared table rows themselves, not copies, so a caller that writes into them
   * changes the answer for every descriptor with that code.
   */
  public String[][] getJavaClassMatch() {	// Supports all types
	String[][] jcArr = null;
	if (type == 2) {
		String[] supers;
		try {
			supers = obj.getSupers();
		} catch (DTException dte) {
			// If the superclass names can't be obtained, the second row is empty, leaving only the
			// exact class name in row 0.
			supers = new String[0];
		}
		jcArr = new String[][] { {obj.getClassReference().getName()}, supers };
	} else {
		int groupCode = (type >> 4) & 0x0F;
		if (groupCode < javaClassMatch.length) {
			String[][][] jcArrGroup = javaClassMatch[groupCode];
			int typeCode = type & 0x0F;
			if (jcArrGroup != null && typeCode < jcArrGroup.length) {
				jcArr = jcArrGroup[typeCode];
			}
		}
	}
	return jcArr;
  }

  /**
   * Calls on any code other than 2 leave obj unchanged.
   */
  public void setClass(DTClass jc) {	// Only supports one CLASS reference!
	if (type == 2) {
		obj = jc;
	}
  }

  /**
   * Starts from Value.typeName(type) and adds a suffix chosen by group: the decimal group prints
   * "(len,scale)", e.g. (10,2), and the string group "(len)", each only when len is positive. Flag
   * words follow in a fixed order, so NOMARK|OUTPUT (18) adds " not null output".
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer(Value.typeName(type));
    // type is widened to a signed int here, so codes of groups 8 and 9 keep their high bits, match
    // no case and get no suffix.
    switch (type & ~0x0F) {
    case 0x00:
		switch (type) {
		case 2:
			buffer.append("("+obj+")" );
			break;
		case 8:
			buffer.append("("+id+")" );
			break;
		}
		break;
    case 0x30:
		if (len > 0)
			buffer.append("("+len+","+scale+")");
		break;
    case 0x40:
		if (len > 0)
			buffer.append("("+len+")");
		break;
    }
    if ((flag & NOMARK) != 0)
		buffer.append(" not null");
    if ((flag & OUTPUT) != 0)
		buffer.append(" output");
    if ((flag & RETURN) != 0)
		buffer.append(" return");
    if ((flag & DESC) != 0)
		buffer.append(" desc");
    return buffer.toString();
  }

  /**
   * flag and width are ignored, so, for example, an input and an output descriptor with the same
   * type, len, scale, id and obj are equal.
   */
  public boolean equals(Object oo) {
	if (!(oo instanceof TypeDescr))
		return false;
	TypeDescr zz = (TypeDescr) oo;
	return
		type == zz.type
		&& len == zz.len
		&& scale == zz.scale
		&& id == zz.id
		&& (obj == null ? zz.obj == null : obj.equals(zz.obj));
  }

  /**
   * Uses only fields that equals compares, so equal descriptors share a hash as long as DTClass
   * keeps its own equals and hashCode consistent. Without obj the fields are OR-ed, e.g. type 19,
   * len 10, scale 0, id 0 gives 27; the cast keeps only the low 32 bits of the result.
   */
  public int hashCode() {
	if (obj != null)
		return obj.hashCode();
	return (int) (type
		| len
		| scale
		| id);
  }

}
