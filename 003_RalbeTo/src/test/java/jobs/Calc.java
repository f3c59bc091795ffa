package jobs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Java methods called from SQL: a function, and a procedure that queries through the in-engine connection. */
public class Calc {

	public static int plus(int a, int b) {
		return a + b;
	}

	/** The number of rows of a table, through the facade's connection. */
	public static int rows(String table) throws SQLException {
		return count(COM.RalbeTo.Dbcp.Database.getConnection(), table);
	}

	/** The number of rows of a table, through the driver's in-engine connection. */
	public static int driverRows(String table) throws SQLException {
		return count(DriverManager.getConnection(""), table);
	}

	static int count(Connection c, String table) throws SQLException {
		Statement s = c.createStatement();
		// the class loader of the database's classes has no StringBuilder: no + on strings
		ResultSet r = s.executeQuery("SELECT COUNT(*) FROM ".concat(table));
		r.next();
		int n = r.getInt(1);
		s.close();
		return n;
	}
}
