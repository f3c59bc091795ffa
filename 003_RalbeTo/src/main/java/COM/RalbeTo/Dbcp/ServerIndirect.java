/*
 * Keeps one process-wide JDBC connection and an enable flag behind a single class lock.
 * getConnection returns a fresh wrapper whose close leaves the connection open, but only while
 * enabled and a connection is set; resetConnection clears both only when given the stored
 * connection, and setEnable returns the previous flag.
 */
package COM.RalbeTo.Dbcp;

import java.sql.Connection;

/**
 * Container class to contain JDBC connect instances.
 */

public class ServerIndirect {
	// fields =================================================================

	private static boolean enable = false;
	private static Connection connection = null;

	// implementation ========================================================

	static synchronized Connection getConnection() {
		return enable && connection != null ? new ServerEmbeddedConnection(
				connection) : null;
	}

	static synchronized void resetConnection(Connection conn) {
		if (conn == connection) {
			connection = null;
			enable = false;
		}
	}

	static synchronized void setConnection(Connection conn) {
		connection = conn;
	}

	static synchronized boolean setEnable(boolean state) {
		boolean active = enable;
		enable = state;
		return active;
	}

}
