package COM.RalbeTo.Dbcp;

/**
 * Error of the server side. It carries the error codes, the category they belong to, two
 * positions and the message arguments, and travels to the client through put(LinkMessage), where
 * DbcpException.exception(LinkMessage) reads it back.
 * <p>
 * Categories (see DBConnect.dbException): 1 SQL compile error (codes = DTException.flags(): code,
 * line, column), 2 database error (codes = {DBException code}), 3 other checked exception, 4
 * request argument error (3 no open connection, 20 argument must not be null), 5 DDL error (codes
 * = DDException.flags()).
 */
public class ServerException extends Exception
{
	protected int[] codes;
	protected int category;
	protected int point;
	protected int column;
	protected String[] args;
	/**
	 * Set when the error breaks the session (a fatal server state or a killed session).
	 */
	protected boolean breakFlag = false;

	public ServerException(int[] codes, int category, int point, int column, String[] args)
	{
		// The message is built from the same parts that text() gets again on the client, so both
		// sides show the same text.
		super(text(category, codes, point, column, args));
		this.codes = codes;
		this.category = category;
		this.point = point;
		this.column = column;
		this.args = args;
	}

	/**
	 * Marks the error as breaking the session; the server then drops the connection.
	 */
	public void setBreak()
	{
		breakFlag = true;
	}

	public boolean isBreak()
	{
		return breakFlag;
	}

	/**
	 * Writes the error into the reply, replacing what the reply held: the op becomes 69 (error
	 * reply) and the id 15 (error items follow); the items are INT category, INT point, INT column,
	 * the int[] codes and the String[] arguments. sess and flag are kept, so the reply still
	 * matches its request.
	 */
	public void put(LinkMessage reply)
	{
		// clear drops the request's items. op and id are overwritten below, but sess and flag are
		// untouched.
		reply.clear();
		reply.op = 69;
		reply.id = 15;
		reply.putData(ServerValue.INT, (byte) 0, new Long(category), 0);
		reply.putData(ServerValue.INT, (byte) 0, new Long(point), 0);
		reply.putData(ServerValue.INT, (byte) 0, new Long(column), 0);
		// Null codes go as an empty array, so a reader can take codes.length. Null args go as a
		// null item, which text() accepts.
		reply.putArr(ServerValue.INT, codes != null ? codes : new int[0], 0);
		reply.putArr(ServerValue.VCHAR, args, 0);
	}

	/**
	 * Message text of a server error, built from its parts.
	 */
	static String text(int category, int[] codes, int point, int column, String[] args)
	{
		// The first code, or 0 when there are none, picks the message.
		int code = (codes != null && codes.length > 0) ? codes[0] : 0;
		StringBuffer sb = new StringBuffer();
		switch (category) {
		case 1:
			sb.append("SQL error ").append(code);
			break;
		case 2:
			String what = databaseError(code);
			// For example, code 4 gives "Duplicate key (4)", and code 999 gives "Database error
			// (999)".
			sb.append(what != null ? what : "Database error").append(" (").append(code).append(')');
			break;
		case 4:
			sb.append(code == 3 ? "No open connection"
				: code == 20 ? "Argument must not be null" : "Invalid request argument");
			sb.append(" (").append(code).append(')');
			break;
		case 5:
			sb.append("DDL error ").append(code);
			break;
		// Category 3 and unknown categories get the plain server error text.
		default:
			sb.append("Server error ").append(code);
			break;
		}
		// compile and DDL errors carry line and column after the code
		if ((category == 1 || category == 5) && codes != null && codes.length >= 3
			&& (codes[1] != 0 || codes[2] != 0))
			sb.append(" at line ").append(codes[1]).append(", column ").append(codes[2]);
		// The positions are shown only if one is non-zero; point 4, column 7 appends " [4,7]".
		if (point != 0 || column != 0)
			sb.append(" [").append(point).append(',').append(column).append(']');
		// Null and empty arguments are skipped. The first is preceded by ": ", later ones by ", ";
		// for example, {"T", "", "C"} appends ": T, C".
		if (args != null) {
			String sep = ": ";
			for (int i = 0; i < args.length; i++) {
				if (args[i] != null && args[i].length() > 0) {
					sb.append(sep).append(args[i]);
					sep = ", ";
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Meaning of a DBException code (COM.RalbeTo.DBSystem.DBException), null when unknown.
	 */
	static String databaseError(int code)
	{
		switch (code) {
		case 1:		return "Unexpected end of file";
		case 4:		return "Duplicate key";
		case 5:		return "Lock not available";
		case 6:		return "Transaction rolled back";
		case 7:		return "Cancelled";
		case 8:		return "Check condition failed";
		case 9:		return "Substring out of range";
		case 10:	return "Trim error";
		case 11:	return "Datetime value out of range";
		case 12:	return "Interval field out of range";
		case 16:	return "Restricted";
		case 32:	return "Null value not allowed";
		case 64:	return "Locked";
		case 100:	return "File not available";
		case 101:	return "Cache not available";
		case 102:	return "Database upgrade required";
		case 103:	return "Statement cancelled";
		case 104:	return "Session killed";
		case 105:	return "Out of memory";
		case 127:	return "Aborted";
		case 128:	return "Single user access";
		case 129:	return "Database file error";
		case 130:	return "Index error";
		case 131:	return "Recovery error";
		case 132:	return "Statements still active";
		case 133:	return "Query error";
		case 134:	return "Unknown user";
		case 135:	return "Wrong password";
		case 136:	return "Unknown database";
		case 137:	return "Corrupt database file";
		case 138:	return "Invalid locator";
		case 139:	return "Cannot connect to catalog";
		case 140:	return "Java method exception";
		case 141:	return "Java method error";
		case 142:	return "Object exception";
		case 143:	return "Java cast exception";
		case 144:	return "Corrupt database catalog";
		case 145:	return "Object invalid";
		case 146:	return "Transaction forced to roll back";
		case 147:	return "Engine error";
		case 148:	return "Database file closed";
		case 149:	return "Database file dropped";
		case 150:	return "DDL failure";
		case 255:	return "Not implemented";
		}
		return null;
	}
}
