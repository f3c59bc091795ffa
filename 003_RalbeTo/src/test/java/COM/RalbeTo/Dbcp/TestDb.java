package COM.RalbeTo.Dbcp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.rules.TemporaryFolder;

/**
 * Test helper: a copy of the build's initial database (target/db) in a temporary folder, and
 * connections to it through the driver as a caller makes them.
 */
public class TestDb extends TemporaryFolder {

	/**
	 * The db.dir system property overrides the path; the default target/db is relative to the
	 * working directory.
	 */
	static final File INITIAL = new File(System.getProperty("db.dir", "target/db"));

	public File dir;

	/** The connections a test opened; closed after it, so that a failed test leaves no locks. */
	final List<Connection> opened = new ArrayList<Connection>();

	protected void before() throws Throwable {
		super.before();
		dir = newFolder("db");
		// The initial database must exist: listFiles gives null for a missing directory, and the
		// loop then throws.
		for (File f : INITIAL.listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Loaded before any connect call, for DriverManager to find the driver.
		Class.forName("COM.RalbeTo.Dbcp.DbcpDriver");
	}

	protected void after() {
		// Close errors are ignored so that every connection gets its close and the folder is still
		// removed.
		for (Connection c : opened)
			try {
				c.close();
			} catch (SQLException e) {
			}
		super.after();
	}

	public String url(String options) {
		return "jdbc:dbcp://local;database.path=" + dir + (options.isEmpty() ? "" : ";" + options);
	}

	public Connection connect(String options) throws SQLException {
		Connection c = DriverManager.getConnection(url(options));
		opened.add(c);
		return c;
	}

	public Connection demo() throws SQLException {
		return connect("user=demo");
	}

	/** The rows of a query, each as its columns' strings joined by '|'. */
	public static List<String> rows(Connection c, String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery(sql);
		int n = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			StringBuilder b = new StringBuilder();
			for (int i = 1; i <= n; i++)
				b.append(i > 1 ? "|" : "").append(rs.getString(i));
			rows.add(b.toString());
		}
		rs.close();
		s.close();
		return rows;
	}

	public static List<String> sorted(List<String> rows) {
		// Sorts in place and returns the same list.
		Collections.sort(rows);
		return rows;
	}

	public static int update(Connection c, String sql) throws SQLException {
		Statement s = c.createStatement();
		int n = s.executeUpdate(sql);
		s.close();
		return n;
	}
}
