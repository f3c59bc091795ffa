/*
 * Runs the driver's JDBC surface against the database that the TestDb rule supplies, checking each
 * outcome as rows joined by '|', as update counts, or as the error code and SQLState of a refused
 * call. escapes sends ODBC/JDBC escape syntax inside ordinary SQL. dataSourceAndItsReference
 * configures a DbcpDataSource, writes through it, then rebuilds it from its JNDI Reference and
 * reads the row back. statementAndConnectionControls uses one Statement for a multi-statement
 * execute, a cancelled query and a re-run, then checks commit, rollback and the settings the
 * driver refuses. refused takes each failing action as an anonymous Call.
 */
package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.TestDb.rows;
import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.Reference;
import javax.sql.DataSource;

import org.junit.Rule;
import org.junit.Test;

/** The ODBC/JDBC escapes, the DataSource, and statement and connection controls. */
public class JdbcTest {

	/**
	 * The rule provides both db.demo() connections and the directory db.dir; JUnit runs its setup
	 * and teardown around each test method.
	 */
	@Rule
	public TestDb db = new TestDb();

	/**
	 * One action that may throw SQLException, so refused can run code that is expected to fail;
	 * the tests below implement it with anonymous classes.
	 */
	interface Call {
		void run() throws SQLException;
	}

	/** The call fails with the driver's error code and state. */
	static void refused(Call call, int code, String state) {
		// fail throws an AssertionError, not an SQLException, so it passes through the catch and
		// the test fails if the call succeeds.
		try {
			call.run();
			fail("not refused");
		} catch (SQLException e) {
			// The driver's message is used as the assertion text, so a wrong code or state also
			// shows why the call failed.
			assertEquals(e.getMessage(), code, e.getErrorCode());
			assertEquals(e.getMessage(), state, e.getSQLState());
		}
	}

	@Test
	public void escapes() throws Exception {
		try (Connection c = db.demo()) {
			update(c, "CREATE TABLE e (id INT, name VARCHAR(20), d DATE, t TIME, ts TIMESTAMP, x DOUBLE)");
			// Row 1 has a half second in its timestamp and row 2 has none, so the strict ts
			// comparison at 175 separates them.
			update(c, "INSERT INTO e VALUES (1, 'Ab_c', {d '2020-01-02'}, {t '10:11:12'}, {ts '2021-02-03 04:05:06.5'}, -2.5)");
			update(c, "INSERT INTO e VALUES (2, 'xyz', {d '2020-03-04'}, {t '01:02:03'}, {ts '2021-02-03 04:05:06'}, 4)");
			update(c, "CREATE TABLE f (id INT, v VARCHAR(5))");
			update(c, "INSERT INTO f VALUES (1, 'one')");
			// Only row 1 meets all three conditions: its date matches, 10:11:12 is after 10:00:00,
			// and 04:05:06.5 is after 04:05:06; row 2 already fails the date.
			assertEquals(Arrays.asList("1|2020-01-02|10:11:12|2021-02-03 04:05:06.5"),
				rows(c, "SELECT id, d, t, ts FROM e WHERE d = {d '2020-01-02'} AND t > {t '10:00:00'}"
					+ " AND ts > {ts '2021-02-03 04:05:06'}"));
			// For 'Ab_c' the positions are 1-based: substring(name, 2, 2) gives "b_", locate finds
			// 'b' at 2, and length is 4.
			assertEquals(Arrays.asList("AB_C|ab_c|4|Ab_cQ|b_|2|a|a"),
				rows(c, "SELECT {fn ucase(name)}, {fn lcase(name)}, {fn length(name)}, {fn concat(name, 'Q')},"
					+ " {fn substring(name, 2, 2)}, {fn locate('b', name)}, {fn ltrim('  a')}, {fn rtrim('a  ')} FROM e WHERE id = 1"));
			assertEquals(Arrays.asList("2020|1|2|10|11|12"), rows(c, "SELECT {fn year(d)}, {fn month(d)}, {fn day(d)},"
				+ " {fn hour(t)}, {fn minute(t)}, {fn convert({fn second(t)}, SQL_INTEGER)} FROM e WHERE id = 1"));
			// With x = -2.5, ceiling gives -2.0 and floor gives -3.0; the numeric functions return
			// doubles, so power(2, 3) prints as 8.0.
			assertEquals(Arrays.asList("2.5|2.0|-2.0|-3.0|8.0|0.0|1.0"), rows(c, "SELECT {fn abs(x)}, {fn sqrt(4.0)},"
				+ " {fn ceiling(x)}, {fn floor(x)}, {fn power(2, 3)}, {fn atan2(0, 1)}, {fn cos(0)}"
				+ " FROM e WHERE id = 1"));
			// The {oj} left join keeps e's row 2, which has no match in f, so ifnull supplies
			// 'none'; ORDER BY 2 sorts on the converted id.
			assertEquals(Arrays.asList("one|1|12|demo|demo", "none|2|12|demo|demo"), rows(c, "SELECT {fn ifnull(f.v, 'none')},"
				+ " {fn convert(e.id, SQL_VARCHAR)}, {fn convert('12', SQL_INTEGER)}, {fn user()}, {fn database()}"
				+ " FROM {oj e LEFT OUTER JOIN f ON e.id = f.id} ORDER BY 2"));
			// timestampdiff counts how much later the second time is than the first
			assertEquals(Arrays.asList("2021-02-06 04:05:06.5|33|2021-02-03 04:05:36.5"),
				rows(c, "SELECT {fn timestampadd(SQL_TSI_DAY, 3, ts)}, {fn timestampdiff(SQL_TSI_DAY,"
					+ " {ts '2021-01-01 00:00:00'}, ts)}, {fn timestampadd(SQL_TSI_SECOND, 30, ts)} FROM e WHERE id = 1"));
			// The clock functions are only compared with CURRENT_DATE, a fixed past timestamp or
			// NULL, so the row is returned whenever the test runs.
			assertEquals(Arrays.asList("1"), rows(c, "SELECT id FROM e WHERE {fn curdate()} = CURRENT_DATE AND id = 1"
				+ " AND {fn now()} > {ts '2020-01-01 00:00:00'} AND {fn curtime()} IS NOT NULL"));
			// With '!' as the escape character, '!_' matches a literal underscore, so 'Ab_c'
			// matches and 'xyz' does not.
			assertEquals(Arrays.asList("1"), rows(c, "SELECT id FROM e WHERE name LIKE 'Ab!_%' {escape '!'}"));
			// {call} and {? = call} are the procedure escapes (see CallableTest)
		}
	}

	@Test
	public void dataSourceAndItsReference() throws Exception {
		// The options string points the engine at this test's database directory, so the source
		// and db.demo() use the same files.
		DbcpDataSource ds = new DbcpDataSource();
		ds.setServerName("local");
		ds.setDatabaseName("demo");
		ds.setUser("demo");
		ds.setOptions("database.path=" + db.dir);
		// Reading back 7 at 215 through a different connection shows that the rows written here
		// are visible after this connection closes.
		try (Connection c = ds.getConnection()) {
			update(c, "CREATE TABLE z (i INT)");
			update(c, "INSERT INTO z VALUES (7)");
		}

		// getReference captures the source's properties, and DbcpObjectFactory rebuilds a
		// DataSource from them as a JNDI lookup would; the name, context and environment arguments
		// are null.
		Reference ref = ds.getReference();
		DataSource rebuilt = (DataSource) new DbcpObjectFactory().getObjectInstance(ref, null, null, null);
		try (Connection c = rebuilt.getConnection()) {
			assertEquals(Arrays.asList("7"), rows(c, "SELECT i FROM z"));
			// Without credentials, the rebuilt source connects as the user that was set on the
			// original.
			assertEquals("demo", c.getMetaData().getUserName());
		}
		// Credentials given here take the place of the stored user, so the connection reports adm.
		try (Connection c = rebuilt.getConnection("adm", null)) {
			assertEquals("adm", c.getMetaData().getUserName());
		}
	}

	@Test
	public void statementAndConnectionControls() throws Exception {
		try (Connection c = db.demo()) {
			// The same Statement serves the batch, the cancelled query and the re-run, so each
			// step also checks that the statement is still usable.
			Statement s = c.createStatement();
			s.executeUpdate("CREATE TABLE m (i INT)");
			// a batch of statements: each result in turn
			boolean rs = s.execute("INSERT INTO m VALUES (1); INSERT INTO m VALUES (2); UPDATE m SET i = i + 10;"
				+ " SELECT i FROM m; DELETE FROM m WHERE i = 11");
			List<String> results = new ArrayList<String>();
			// This is the standard JDBC loop over several results: it ends only when no result set
			// remains and getUpdateCount returns -1.
			for (;;) {
				if (rs) {
					ResultSet r = s.getResultSet();
					StringBuilder b = new StringBuilder("rows");
					while (r.next())
						b.append(' ').append(r.getInt(1));
					results.add(b.toString());
				} else {
					int n = s.getUpdateCount();
					if (n == -1)
						break;
					results.add("count " + n);
				}
				rs = s.getMoreResults();
			}
			// Trace: the two inserts count 1 each, the update changes both rows to 11 and 12, the
			// select returns them, and the delete removes 11.
			assertEquals(Arrays.asList("count 1", "count 1", "count 2", "rows 11 12", "count 1"), results);
			assertNull(s.getWarnings());
			assertNull(c.getWarnings());

			// cancel: the statement stops at its next row
			ResultSet r = s.executeQuery("SELECT i FROM m");
			// The cancel comes after the query has started, so the next fetch fails with HY008
			// instead of returning a row.
			s.cancel();
			refused(new Call() {
				public void run() throws SQLException {
					r.next();
				}
			}, 7, "HY008");
			// After the cancel the statement runs a new query; only 12 is left after the batch's
			// delete.
			ResultSet again = s.executeQuery("SELECT i FROM m");
			assertTrue(again.next());
			assertEquals(12, again.getInt(1));

			// The inserted 99 is gone after rollback, which together with getAutoCommit at 267
			// shows that auto-commit is off.
			c.commit();
			s.executeUpdate("INSERT INTO m VALUES (99)");
			c.rollback();
			assertEquals(Arrays.asList("12"), rows(c, "SELECT i FROM m"));
			assertFalse(c.getAutoCommit());
			assertEquals("jdbc:dbcp://local", c.getMetaData().getURL());

			// what the driver does not do
			s.setMaxRows(0);
			// Like setMaxRows(0) before it, these calls keep settings the driver already has and
			// are accepted; the refusals below ask for other values and fail with 0A000.
			c.setAutoCommit(false);
			c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
			refused(new Call() {
				public void run() throws SQLException {
					s.setMaxRows(5);
				}
			}, 6, "0A000");
			refused(new Call() {
				public void run() throws SQLException {
					c.setAutoCommit(true);
				}
			}, 6, "0A000");
			refused(new Call() {
				public void run() throws SQLException {
					c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				}
			}, 6, "0A000");
			refused(new Call() {
				public void run() throws SQLException {
					// A new statement has nothing to cancel, so cancel is refused with HY010, the
					// function sequence state.
					c.createStatement().cancel();
				}
			}, 5, "HY010");
			c.close();
			// Once the connection is closed, even creating a statement is refused with 08003.
			refused(new Call() {
				public void run() throws SQLException {
					c.createStatement();
				}
			}, 28, "08003");
		}
	}
}
