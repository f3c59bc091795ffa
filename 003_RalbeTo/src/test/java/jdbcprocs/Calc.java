package jdbcprocs;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import COM.RalbeTo.Dbcp.Database;

/**
 * Java methods the tests call from SQL and as procedures once CREATE CLASS has stored this class.
 * Code run in the database may load only the classes the engine allows (no StringBuilder: no
 * string +).
 */
public class Calc {

	public static int plus(int a, int b) {
		return a + b;
	}

	public static int twice(int x) {
		return 2 * x;
	}

	public static String greet(String name) {
		// concat rather than +, since + needs StringBuilder, which code run in the database may
		// not load.
		return "hello ".concat(name);
	}

	public static Date firstOf(int year, int month) {
		// Month 3 gives the text year-3-01, with no leading zero; Date.valueOf accepts a one-digit
		// month.
		return Date.valueOf(String.valueOf(year).concat("-").concat(String.valueOf(month)).concat("-01"));
	}

	/** An INOUT parameter: the caller's object comes back changed. */
	public static void bump(Counter c, int by) {
		c.n += by;
	}

	/** A result set from the caller's own connection. */
	public static ResultSet above(int min) throws SQLException {
		PreparedStatement p = Database.getConnection().prepareStatement("SELECT id FROM nums WHERE id > ?");
		p.setInt(1, min);
		// The statement is left open so that the returned result set can still be read.
		return p.executeQuery();
	}

	/** The number of rows of a table, through the facade's connection. */
	public static int rows(String table) throws SQLException {
		return count(Database.getConnection(), table);
	}

	/** The number of rows of a table, through the driver's in-engine connection. */
	public static int driverRows(String table) throws SQLException {
		return count(DriverManager.getConnection(""), table);
	}

	static int count(Connection c, String table) throws SQLException {
		Statement s = c.createStatement();
		ResultSet r = s.executeQuery("SELECT COUNT(*) FROM ".concat(table));
		// COUNT(*) always yields exactly one row, so next() is not checked.
		r.next();
		int n = r.getInt(1);
		// Closing the statement also closes its result set.
		s.close();
		return n;
	}
}
