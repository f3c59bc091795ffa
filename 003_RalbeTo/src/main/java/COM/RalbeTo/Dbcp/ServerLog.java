/*
 * Turns numeric log events into one-line text and prints them to a PrintWriter. A line is built as
 * the date, then a domain name with up to three nonzero ids, then a message chosen from the log
 * type, message type and value, with any remaining data appended in braces. The static formatLog
 * overloads nest in that order, and log and response write the finished line with the current
 * time.
 */
package COM.RalbeTo.Dbcp;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Defines the format for all log messages.
 * 
 */

public class ServerLog {
	// constants ===========================================================

	public final static int LOG_FAIL = 8;
	public final static int LOG_ADM = 5;
	public final static int LOG_CTL = 6;
	public final static int LOG_DBS = 4;
	public final static int LOG_REQUEST = 3;
	public final static int LOG_MSG_ERROR = 2;
	public final static int LOG_LINK_FAIL = 1;

	/**
	 * LOG_DIRECT is a log type; LOG_DIRECT_BASE and LOG_DIRECT_VALUE are its message types, and
	 * LOG_OFF shares the value 1 with LOG_DIRECT_BASE and LOG_LINK_FAIL.
	 */
	public final static int LOG_DIRECT = 7;
	public final static int LOG_DIRECT_BASE = 1;
	public final static int LOG_OFF = 1;

	public final static int ID_DBDIALOG_SQL = 1;
	public final static int ID_DBDIALOG_ADM = 2;
	public final static int ID_DBPUSH_ADM = 3;

	public final static int LOG_DIRECT_VALUE = 2;

	/**
	 * Message types for LOG_ADM start above LOG_ADM_BASE, so they never clash with the LOG_DBS
	 * codes 257 to 279.
	 */
	public final static int LOG_ADM_BASE = 512;
	public final static int LOG_STARTUP = 513;
	public final static int LOG_SHUTDOWN = 514;
	public final static int LOG_ACQUIRE_CATALOG = 515;
	public final static int LOG_RELEASE_CATALOG = 516;
	public final static int LOG_START_PORT = 517;
	public final static int LOG_STOP_PORT = 518;
	public final static int LOG_ROLLBACK_SESSION = 519;
	public final static int LOG_CANCEL_SESSION = 520;
	public final static int LOG_ACQUIRE_DEADLOCK = 521;
	public final static int LOG_RELEASE_DEADLOCK = 522;
	public final static int LOG_RECOVERY_REQUIRED = 523;
	public final static int LOG_SERVER_FATAL = 524;

	// fields
	// ================================================================

	protected PrintWriter out;
	/**
	 * DateFormat holds mutable state, so this shared instance is used only inside formatDate,
	 * which is synchronized on the class.
	 */
	private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(
			DateFormat.SHORT, DateFormat.MEDIUM);

	// constructors
	// ================================================================

	public ServerLog(PrintWriter writer) {
		out = writer;
	}

	// implementation
	// ========================================================

	public synchronized static String formatDate(Date date) {
		// The colon follows the date with no space, and the caller appends the domain right after
		// it.
		return dateFormat.format(date) + ":";
	}

	public static String formatId(String domain, long id1, long id2, long id3) {
		StringBuffer buf = new StringBuffer(domain);
		// Ids are added only while each is nonzero and the domain is nonempty: ("db", 5, 0, 7)
		// gives "db:5", dropping 7, and ("", 5, 6, 7) gives an empty string.
		if (domain.length() > 0 && id1 != 0) {
			buf.append(':').append(id1);
			if (id2 != 0) {
				buf.append(':').append(id2);
				if (id3 != 0)
					buf.append(':').append(id3);
			}
		}
		return buf.toString();
	}

	public static String formatLog(int logType, int msgType, long value,
			Object data) {
		String message = null;
		switch (logType) {
		case LOG_LINK_FAIL:
			message = "Link Failure";
			break;
		case LOG_MSG_ERROR:
			// data must be a non-null LinkMessage here; once a known text is found the message
			// object is dropped, otherwise it is printed in braces after the fallback code.
			LinkMessage msg = (LinkMessage) data;
			switch (msgType) {
			case 1:
				switch (msg.op) {
				case 3:
					message = "Invalid Sequence";
					break;
				default:
					message = "Invalid Command Sequence";
				}
				break;
			case 2:
				switch (msg.op) {
				case 13:
					message = "Reconnect not supported";
					break;
				case 118:
					message = "Link close with active sessions";
					break;
				}
				break;
			case 3:
				switch (msg.op) {
				case 6:
				case 7:
					message = "Invalid Protocol Type";
					break;
				}
				break;
			case 9:
				switch (msg.op) {
				case 6:
				case 7:
					message = "Invalid Protocol Version";
					break;
				}
				break;
			case 14:
				switch (msg.op) {
				case 6:
				case 7:
					message = "Protocol Data Mismatch";
					break;
				}
				break;
			}
			if (message != null)
				data = null;
			break;
		case LOG_REQUEST:
			if (data != null) {
				switch (((LinkMessage) data).op) {
				case 6:
				case 7:
					// For a set-protocol request, value picks the protocol name shown as data;
					// unknown values show none.
					switch ((int) value) {
					case 1:
						data = "Sql Commands";
						break;
					case 2:
						data = "Adm Commands";
						break;
					case 3:
						data = "Adm Log";
						break;
					default:
						data = null;
					}
					message = "Set Protocol";
					break;
				case 12:
				case 13:
					message = "Log In";
					// The logged value, not the message object, is shown after "Log In".
					data = Long.toString(value);
					break;
				}
			}
			break;
		case LOG_DBS:
			switch (msgType) {
			case 257:
				message = "Connect";
				break;
			case 258:
				message = "Disconnect";
				break;
			case 259:
				message = "Begin Transaction " + value;
				break;
			case 260:
				message = "Commit Transaction " + value;
				break;
			case 261:
				message = "Rollback Transaction " + value;
				break;
			case 262:
				message = "Begin Recovery";
				break;
			case 263:
				message = "End Recovery";
				break;
			case 264:
				message = "Deadlock Detected";
				break;
			case 265:
				message = "Deadlock Cleared";
				break;
			case 268:
				message = "Start Session";
				break;
			case 269:
				message = "End Session";
				break;
			case 276:
				message = "User Msg";
				break;
			case 277:
				message = "Abort Transaction " + value;
				break;
			case 278:
				message = "System Msg";
				break;
			case 279:
				message = "Internal Engine Error";
				break;
			}
			break;
		case LOG_ADM:
			switch (msgType) {
			case LOG_STARTUP:
				message = "System Startup";
				data = null;
				break;
			case LOG_SHUTDOWN:
				message = "System Shutdown";
				data = null;
				break;
			case LOG_ACQUIRE_CATALOG:
				message = "Acquire Catalog";
				break;
			case LOG_RELEASE_CATALOG:
				message = "Release Catalog";
				break;
			case LOG_START_PORT:
				message = "Start Server";
				break;
			case LOG_STOP_PORT:
				message = "Stop Server";
				break;
			case LOG_ROLLBACK_SESSION:
				message = "Rollback Session";
				break;
			case LOG_CANCEL_SESSION:
				message = "Cancel Session";
				break;
			case LOG_ACQUIRE_DEADLOCK:
				message = "Acquire Deadlock";
				data = Long.toString(value);
				break;
			case LOG_RELEASE_DEADLOCK:
				message = "Release Deadlock";
				data = Long.toString(value);
				break;
			case LOG_RECOVERY_REQUIRED:
				message = "Recovery Required";
				break;
			case LOG_SERVER_FATAL:
				// Value 105 has its own text; any other value is shown in parentheses.
				switch ((int) value) {
				case 105:
					message = "Server Fatal Error -- Out of Memory";
					break;
				default:
					message = "Server Fatal Error (" + value + ")";
				}
				break;
			default:
				message = null;
			}
			break;
		case LOG_CTL:
			switch (msgType) {
			case 1:
				message = "Log Out";
				data = Long.toString(value);
				break;
			}
			break;
		case LOG_DIRECT:
			// The caller's data becomes the message text: (LOG_DIRECT, LOG_DIRECT_VALUE, 42,
			// "Ready") gives "Ready {42}", while LOG_DIRECT_BASE shows "Ready" alone. Null data
			// falls to the numeric form.
			if (data != null) {
				switch (msgType) {
				case LOG_DIRECT_BASE:
					message = data.toString();
					data = null;
					break;
				case LOG_DIRECT_VALUE:
					message = data.toString();
					data = Long.toString(value);
					break;
				}
			}
			break;
		case LOG_FAIL:
			message = "Physical Failure";
			break;
		}
		// Unknown combinations still log their numbers, e.g. (LOG_DBS, 999, 3) gives "[4,999,3]",
		// followed by any data left.
		if (message == null)
			message = "[" + logType + "," + msgType + "," + value + "]";
		return formatLog(message, data);
	}

	public static String formatLog(String domain, long id1, long id2, long id3,
			int logType, int msgType, long value, Object data) {
		return formatId(domain, id1, id2, id3) + " "
				+ formatLog(logType, msgType, value, data);
	}

	public static String formatLog(String logMessage, Object data) {
		// Example: ("Connect", "x") gives "Connect {x}"; null data adds nothing.
		if (data != null)
			logMessage += " {" + data + "}";
		return logMessage;
	}

	public static String formatLog(Date date, String domain, long id1,
			long id2, long id3, int logType, int msgType, long value, Object data) {
		// Full line example: the date text, ":", "db:5", a space, then the message.
		return formatDate(date)
				+ formatLog(domain, id1, id2, id3, logType, msgType, value, data);
	}

	/**
	 * Synchronized on this ServerLog, so concurrent calls on it each print their whole line one
	 * after another.
	 */
	public synchronized void log(String domain, long id1, long id2, long id3,
			int logType, int msgType, long value, Object data) {
		out.println(formatLog(new Date(), domain, id1, id2, id3, logType,
				msgType, value, data));
	}

	public int response(String domain, long id1, long id2, long id3,
			int logType, int msgType, long value, Object data) {
		log(domain, id1, id2, id3, logType, msgType, value, data);
		// Always returns -1 after logging; the arguments have no effect on the result.
		return -1;
	}

}
