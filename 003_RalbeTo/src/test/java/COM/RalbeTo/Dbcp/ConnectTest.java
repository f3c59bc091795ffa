/*
 * Runs first statements through the driver against the database the TestDb rule prepares: a table
 * is made, changed and committed, then a new connection shows what was kept; a second test checks
 * rollback, and a third a refused login. Each test gets its own TestDb rule instance and opens
 * connections with db.demo() or db.connect(options).
 */
package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.TestDb.rows;
import static COM.RalbeTo.Dbcp.TestDb.sorted;
import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** The first SQL through the driver on the initial database. */
public class ConnectTest {

	@Rule
	public TestDb db = new TestDb();

	@Test
	public void createInsertSelectUpdateDeleteCommit() throws Exception {
		Connection c = db.demo();
		update(c, "CREATE TABLE parts (id INT PRIMARY KEY, name VARCHAR(20), price DECIMAL(8,2), made DATE)");
		assertEquals(1, update(c, "INSERT INTO parts VALUES (1, 'bolt', 0.25, DATE '2020-01-02')"));
		assertEquals(1, update(c, "INSERT INTO parts VALUES (2, 'nut', 0.10, DATE '2021-03-04')"));
		assertEquals(1, update(c, "INSERT INTO parts VALUES (3, 'gear', 12.50, DATE '2022-05-06')"));
		assertEquals(Arrays.asList("nut"), rows(c, "SELECT name FROM parts WHERE id = 2"));
		// The filter keeps bolt (0.25) and gear (12.50) but not nut (0.10); sorted makes the check
		// independent of the order rows come back in.
		assertEquals(Arrays.asList("1|bolt", "3|gear"), sorted(rows(c, "SELECT id, name FROM parts WHERE price > 0.2")));
		assertEquals(1, update(c, "UPDATE parts SET price = 0.30 WHERE name = 'bolt'"));
		assertEquals(1, update(c, "DELETE FROM parts WHERE id = 3"));
		update(c, "COMMIT");
		c.close();

		// A new connection sees only what was committed: bolt's new price and the deleted gear
		// row, with DECIMAL(8,2) read back as 0.30 and 0.10.
		c = db.demo();
		assertEquals(Arrays.asList("1|bolt|0.30|2020-01-02", "2|nut|0.10|2021-03-04"), sorted(rows(c, "SELECT * FROM parts")));
		c.close();
	}

	@Test
	public void rollbackUndoesUncommittedWork() throws Exception {
		Connection c = db.demo();
		update(c, "CREATE TABLE notes (id INT PRIMARY KEY, text VARCHAR(10))");
		update(c, "INSERT INTO notes VALUES (1, 'kept')");
		c.commit();
		update(c, "INSERT INTO notes VALUES (2, 'lost')");
		update(c, "UPDATE notes SET text = 'changed' WHERE id = 1");
		c.rollback();
		assertEquals(Arrays.asList("1|kept"), rows(c, "SELECT * FROM notes"));
		update(c, "DELETE FROM notes WHERE id = 1");
		c.close(); // closing commits
		c = db.demo();
		// The DELETE after the rollback was kept by the close, so the table reads back empty.
		assertEquals(Arrays.asList(), rows(c, "SELECT * FROM notes"));
		c.close();
	}

	/**
	 * The connect must throw, and both the SQLState and the vendor code must match; a connection
	 * that does open is closed before the test fails.
	 */
	static void refused(TestDb db, String options, int code, String state) {
		try {
			db.connect(options).close();
			fail("connected with " + options);
		} catch (SQLException e) {
			assertEquals(e.getMessage(), state, e.getSQLState());
			assertEquals(e.getMessage(), code, e.getErrorCode());
		}
	}

	@Test
	public void loginsRefused() throws Exception {
		// A password with no user is refused with SQLState 28000 and code 2.
		refused(db, "password=secret", 2, "28000");
	}
}
