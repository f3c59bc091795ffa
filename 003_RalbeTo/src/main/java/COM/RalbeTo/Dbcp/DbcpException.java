package COM.RalbeTo.Dbcp;

import java.sql.SQLException;

/**
 * Client side error of the driver. The static exception methods build it either from one of the
 * driver's own error codes or from the error reply of the server (see ServerException.put).
 * <p>
 * The SQLState is never null: every driver code and every server error maps to a state, and
 * anything unknown is reported as "HY000". For a driver code the vendor code is the driver code
 * itself; for a server error it is the first server code (the DBException code for database
 * errors, the compile error number for SQL errors).
 */
public class DbcpException extends SQLException
{
	/**
	 * Driver error codes with their default message and SQLState. The index is the code; codes
	 * without an entry use the message "Driver error" and state "HY000".
	 */
	private static final String[][] CODES = new String[34][];
	static {
		CODES[1] = new String[] {"Connection to the database failed", "08001"};
		// Recovery stops silently on 28000: a missing user name is an authorization failure.
		CODES[2] = new String[] {"Invalid connect parameter", "28000"};
		CODES[3] = new String[] {"ResultSet is closed", "24000"};
		CODES[4] = new String[] {"Unexpected reply from server", "HY000"};
		CODES[5] = new String[] {"No current statement", "HY010"};
		CODES[6] = new String[] {"Feature not supported", "0A000"};
		CODES[7] = new String[] {"Data type or operation not supported", "HYC00"};
		CODES[8] = new String[] {"Invalid parameter index", "07009"};
		CODES[9] = new String[] {"Invalid data conversion", "22018"};
		// A refused connect (unknown user, wrong password) is an authorization failure too.
		CODES[12] = new String[] {"Connection refused", "28000"};
		CODES[13] = new String[] {"Database needs recovery, connect with recover=yes", "08004"};
		CODES[28] = new String[] {"Connection is closed", "08003"};
		CODES[29] = new String[] {"Column not found", "42S22"};
		CODES[33] = new String[] {"Invalid fetch direction or size", "HY024"};
	}

	/**
	 * Builds an exception with the given message, SQLState and vendor code.
	 */
	public DbcpException(String reason, String sqlState, int vendorCode)
	{
		// A null state becomes "HY000", so getSQLState never returns null, as the class promises.
		super(reason, sqlState != null ? sqlState : "HY000", vendorCode);
	}

	/**
	 * Returns the next exception of the chain when it is a DbcpException, else null.
	 */
	public DbcpException getNextException()
	{
		SQLException next = super.getNextException();
		// A plain SQLException in the chain yields null, so walking the chain with this method
		// stops there even if more links follow.
		return next instanceof DbcpException ? (DbcpException) next : null;
	}

	/**
	 * Exception for a driver code with its default message.
	 */
	public static DbcpException exception(int code)
	{
		// The vendor code is the driver code itself.
		return exception(code, code, null);
	}

	/**
	 * Exception for a driver code with the given message (the default one when null).
	 */
	public static DbcpException exception(int code, String msg)
	{
		return exception(code, code, msg);
	}

	/**
	 * Exception for a driver code with the given vendor code and message. The SQLState comes from
	 * the driver code.
	 */
	public static DbcpException exception(int code, int vendorCode, String msg)
	{
		// Only codes 1 to 33 that have an entry find one. Code 0, negative codes and codes without
		// an entry get "Driver error <code>" and "HY000"; for example, code 20 gives "Driver error
		// 20".
		String[] entry = (code > 0 && code < CODES.length) ? CODES[code] : null;
		if (msg == null)
			msg = entry != null ? entry[0] : "Driver error " + code;
		return new DbcpException(msg, entry != null ? entry[1] : "HY000", vendorCode);
	}

	/**
	 * Decodes the reply of a failed request. A missing reply is a link failure; a reply that
	 * carries a server error (ServerException.put) gives that error; an op 1 reply without one
	 * gives the generic error of its id.
	 */
	public static DbcpException exception(LinkMessage reply)
	{
		if (reply == null)
			return new DbcpException("No reply from server", "08S01", 1);
		// This runs before the op check because an op 1 reply can still carry error items
		// (SqlServer sends op 1 id 19 with them). Such a reply is reported as that server error,
		// not by its id.
		DbcpException ex = serverError(reply);
		if (ex != null)
			return ex;
		// An op 1 reply with no error items lands here. Ids other than 1, 3 and 5 fall through to
		// the generic message, with the id as vendor code.
		if (reply.op == 1) {
			// Generic error replies of the server: the id is the reason.
			switch (reply.id) {
			case 1:
				return new DbcpException("Request not supported by server", "0A000", 1);
			case 3:
				return new DbcpException("No open connection for this request", "08003", 3);
			case 5:
				return new DbcpException("Statement not found on server", "26000", 5);
			}
		}
		return new DbcpException("Server error " + reply.id + " (reply " + reply.op + ")",
			"HY000", reply.id);
	}

	/**
	 * Exception for a reply with an unexpected op. When that reply is an error reply of the
	 * server, the server's error is returned instead, since it says why the request failed.
	 */
	public static DbcpException exception(int code, LinkMessage reply)
	{
		// Op 1 and op 69 are the server's error replies, so they are decoded as errors. Any other
		// op is only unexpected.
		if (reply == null || reply.op == 1 || reply.op == 69)
			return exception(reply);
		return exception(code, "Unexpected reply " + reply.op + " from server");
	}

	/**
	 * Reads the error written by ServerException.put: INT category, INT point, INT column, the
	 * int[] codes and the String[] arguments. Returns null when the reply holds no such error.
	 */
	static DbcpException serverError(LinkMessage reply)
	{
		int category, point, column;
		int[] codes;
		String[] args;
		try {
			// The rewind makes reading start at the first item whatever was read before. The
			// rewind in finally leaves the reply at its start for the caller, but type, subType
			// and mark keep the values of the last item read.
			reply.reset();
			// A reply with no items, such as a plain op 1 failure, is not a server error.
			if (!reply.more())
				return null;
			// If the first items are not in the error layout, the cast fails and the catch returns
			// null.
			category = ((Number) reply.getData()).intValue();
			point = ((Number) reply.getData()).intValue();
			column = ((Number) reply.getData()).intValue();
			codes = (int[]) reply.getArr();
			args = (String[]) reply.getArr();
		} catch (RuntimeException e) {
			// not an error layout (ClassCastException, NullPointerException, no more items)
			return null;
		} finally {
			reply.reset();
		}
		// Empty or null codes give vendor code 0, which maps to "HY000" in every category.
		int first = (codes != null && codes.length > 0) ? codes[0] : 0;
		return new DbcpException(ServerException.text(category, codes, point, column, args),
			serverState(category, first), first);
	}

	/**
	 * SQLState of a server error by category and first code.
	 */
	static String serverState(int category, int code)
	{
		// Category 3 (other checked exception) and unknown categories give "HY000".
		switch (category) {
		case 1:		// SQL compile error
		case 5:		// DDL error
			return "42000";
		case 2:		// database error (DBException code)
			switch (code) {
			case 4:		// duplicate
			case 8:		// check condition
			case 16:	// restricted (a reference)
			case 32:	// not null
				return "23000";
			case 5:		// no lock
			case 64:	// locked
				return "40001";
			case 6:		// rollback
			case 146:	// forced rollback
				return "40000";
			case 7:		// cancel
			case 103:	// cancel statement
				return "HY008";
			case 9:		// substring
				return "22011";
			case 10:	// trim
				return "22027";
			case 11:	// datetime overflow
				return "22008";
			case 12:	// interval overflow
				return "22015";
			case 104:	// session killed
				return "08006";
			case 134:	// unknown user
			case 135:	// wrong password
				return "28000";
			case 136:	// unknown database
				return "3F000";
			case 139:	// unknown catalog
				return "3D000";
			case 255:	// not implemented
				return "0A000";
			}
			return "HY000";
		case 4:		// request argument error
			switch (code) {
			case 3:		// no open connection
				return "08003";
			case 20:	// argument must not be null
				return "HY009";
			}
			return "HY000";
		}
		return "HY000";
	}
}
