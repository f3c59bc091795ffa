package COM.RalbeTo.DBSystem;

/**
 * Character functions; the op code selects the function and how many operands it pops (the last
 * one on top). Strings come back as type 66, counts and positions as int; a marked operand gives a
 * marked result. Positions count from 1 as in SQL.
 */
public class StackString extends StackOp
{
	public static final byte CONCAT = 1;	// (a, b)
	public static final byte UPPER = 2;	// (s)
	public static final byte LOWER = 3;	// (s)
	public static final byte SUBSTR = 4;	// (s, from)
	public static final byte SUBSTRLEN = 5;	// (s, from, length)
	public static final byte LEADING = 6;	// (trim character, s)
	public static final byte TRAILING = 7;	// (trim character, s)
	public static final byte BOTH = 8;	// (trim character, s)
	public static final byte POSITION = 9;	// (needle, s)
	public static final byte CHARLEN = 10;	// (s)
	public static final byte OCTLEN = 11;	// (s)

	/**
	 * Any code not listed, unknown codes included, pops two operands before exec throws
	 * DBNOTIMPLEMENTED.
	 */
	static int operands(byte op)
	{
		switch (op)
		{
		case UPPER:
		case LOWER:
		case CHARLEN:
		case OCTLEN:
			return 1;
		case SUBSTRLEN:
			return 3;
		default:
			return 2;
		}
	}

	public void exec(ValueStack stack) throws DBException
	{
		Value[] a = new Value[operands(op)];
		byte mark = 0;
		// Filled from the end, so a[0] is the deepest operand and the top of the stack lands in
		// the last slot.
		for (int i = a.length; i-- > 0;)
		{
			a[i] = stack.popValue();
			// The highest mark among the operands becomes the mark of the result.
			if (a[i].getMark() > mark)
				mark = a[i].getMark();
		}
		boolean count = op == POSITION || op == CHARLEN || op == OCTLEN;
		byte type = count ? Value.DBLONG : Value.DBVCHAR;
		if (mark != 0)
		{
			stack.pushValue(type, mark);
			return;
		}
		// s is the string worked on: the only operand, the first for SUBSTR and SUBSTRLEN, else
		// the second (CONCAT's right side, the trimmed or searched string).
		String s = a[a.length == 1 || op == SUBSTR || op == SUBSTRLEN ? 0 : 1].toString();
		if (s == null)
		{
			stack.pushValue(type, Value.AMARK);
			return;
		}
		switch (op)
		{
		case CONCAT:
			stack.pushValue(type, a[0].toString() + s);
			break;
		case UPPER:
			stack.pushValue(type, s.toUpperCase());
			break;
		case LOWER:
			stack.pushValue(type, s.toLowerCase());
			break;
		case SUBSTR:
		case SUBSTRLEN:
			stack.pushValue(type, substring(s, a[1].toLong(),
				op == SUBSTRLEN ? a[2].toLong() : null));
			break;
		case LEADING:
		case TRAILING:
		case BOTH:
			stack.pushValue(type, trim(a[0].toString(), s));
			break;
		case POSITION:
		{
			String needle = a[0].toString();
			// An empty needle is found at 1; a missing one gives indexOf -1 + 1 = 0.
			stack.pushValue(type, new Long(needle.length() == 0 ? 1 : s.indexOf(needle) + 1));
			break;
		}
		case CHARLEN:
			stack.pushValue(type, new Long(s.length()));
			break;
		case OCTLEN:
		{
			// Wide character types hold two bytes a character.
			switch (a[0].getType())
			{
			case Value.DBWCHAR:
			case Value.DBVWCHAR:
			case Value.DBWCHARV:
				stack.pushValue(type, new Long(2L * s.length()));
				break;
			default:
				stack.pushValue(type, new Long(s.length()));
				break;
			}
			break;
		}
		default:
			throw new DBException(DBException.DBNOTIMPLEMENTED, "StackString(" + op + ")");
		}
	}

	/**
	 * SUBSTRING(s FROM from [FOR length]): the characters at positions from to from + length - 1
	 * that exist; a negative length is a data error.
	 */
	static String substring(String s, Long from, Long length) throws DBException
	{
		if (from == null)
			return "";
		// SUBSTRING('abcde' FROM 0 FOR 3): end = min(6, 0 + 3) = 3, start rises to 1, result "ab".
		long start = from.longValue();
		long end = s.length() + 1L;
		if (length != null)
		{
			if (length.longValue() < 0)
				throw new DBException(DBException.DBDATA_SUBSTR, s);
			// Both casts below stay in range: end never exceeds s.length() + 1, and start is used
			// only when it is below end.
			end = Math.min(end, start + length.longValue());
		}
		start = Math.max(start, 1L);
		return start >= end ? "" : s.substring((int)start - 1, (int)end - 1);
	}

	/**
	 * Removes the trim character from the start (LEADING), the end (TRAILING) or both; the trim
	 * character must be exactly one character.
	 */
	String trim(String c, String s) throws DBException
	{
		if (c == null || c.length() != 1)
			throw new DBException(DBException.DBDATA_TRIM, c);
		char t = c.charAt(0);
		int b = 0;
		int e = s.length();
		// The e > b bound stops at an empty result when s holds only the trim character.
		if (op != TRAILING)
			while (b < e && s.charAt(b) == t)
				b++;
		if (op != LEADING)
			while (e > b && s.charAt(e - 1) == t)
				e--;
		return s.substring(b, e);
	}

	public String toString()
	{
		return "StackString(" + op + ")";
	}
}
