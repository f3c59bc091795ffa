package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.TestDb.rows;
import static COM.RalbeTo.Dbcp.TestDb.sorted;
import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** The cache modes of the connect option mode= (flash, transient, jit) on the initial database. */
public class CacheModeTest {

	@Rule
	public TestDb db = new TestDb();

	static List<String> l(String... rows) {
		return Arrays.asList(rows);
	}

	/**
	 * The statement must fail with exactly this error code.
	 */
	static void refused(Connection c, String sql, int code) {
		try {
			update(c, sql);
			fail("no error: " + sql);
		} catch (SQLException e) {
			assertEquals(sql + ": " + e.getMessage(), code, e.getErrorCode());
		}
	}

	/** Create, insert, select on the key, update, delete, commit; then changes rolled back. */
	static void job(Connection c) throws SQLException {
		// The fruit table must not exist yet when job runs.
		update(c, "CREATE TABLE fruit (id INT PRIMARY KEY, name VARCHAR(20))");
		for (String v : new String[] { "1, 'apple'", "2, 'pear'", "3, 'plum'" })
			assertEquals(1, update(c, "INSERT INTO fruit VALUES (" + v + ")"));
		assertEquals(l("2|pear"), rows(c, "SELECT * FROM fruit WHERE id = 2"));
		assertEquals(1, update(c, "UPDATE fruit SET name = 'fig' WHERE id = 1"));
		assertEquals(1, update(c, "DELETE FROM fruit WHERE id = 2"));
		c.commit();
		update(c, "INSERT INTO fruit VALUES (4, 'kiwi')");
		// Key 3 moves to 5 and is rolled back, so afterwards 3 is found and 5 is not.
		update(c, "UPDATE fruit SET id = 5, name = 'lime' WHERE id = 3");
		update(c, "DELETE FROM fruit WHERE id = 1");
		c.rollback();
		assertEquals(l("1|fig", "3|plum"), sorted(rows(c, "SELECT * FROM fruit")));
		// the key index is rolled back with the rows; a key that is not there finds no row
		assertEquals(l("3|plum"), rows(c, "SELECT * FROM fruit WHERE id = 3"));
		// Key 2 was deleted before the commit and stays deleted.
		assertEquals(l(), rows(c, "SELECT * FROM fruit WHERE id = 2"));
		assertEquals(l(), rows(c, "SELECT * FROM fruit WHERE id = 5"));
		// The rollback brought key 1 back, so a second key 1 is refused with code 4.
		refused(c, "INSERT INTO fruit VALUES (1, 'twice')", 4);
	}

	/** Flash: no password check, every table in memory, nothing written, nothing kept. */
	@Test
	public void flash() throws Exception {
		// The file list before the flash session, to show that the session writes no file.
		List<String> files = sorted(new ArrayList<String>(Arrays.asList(db.dir.list())));
		// A wrong password is accepted in flash mode.
		Connection c = db.connect("user=demo;password=wrong;mode=flash");
		job(c);
		c.close();
		c = db.connect("user=demo;mode=flash");
		// Code 53 for a table that does not exist: the table of the last flash session is gone.
		refused(c, "SELECT * FROM fruit", 53);
		c.close();
		assertEquals(files, sorted(new ArrayList<String>(Arrays.asList(db.dir.list()))));
		// The default mode does not see it either.
		c = db.demo();
		refused(c, "SELECT * FROM fruit", 53);
		c.close();
	}

	/**
	 * Transient: the catalog and the base tables are loaded from their files, only the base tables
	 * are stored back; a table made in the session is not in the catalog after it.
	 */
	@Test
	public void transientStoresBackTheBaseTables() throws Exception {
		Connection c = db.demo();
		update(c, "CREATE TABLE stock (id INT PRIMARY KEY, qty INT)");
		update(c, "INSERT INTO stock VALUES (1, 10)");
		update(c, "INSERT INTO stock VALUES (2, 20)");
		c.close();
		c = db.connect("user=demo;mode=transient");
		assertEquals(l("1|10", "2|20"), sorted(rows(c, "SELECT * FROM stock")));
		update(c, "CREATE INDEX stock_qty ON stock (qty)");
		assertEquals(l("2"), rows(c, "SELECT id FROM stock WHERE qty = 20"));
		// Besides the new index, the primary key index is listed under the table name.
		assertEquals(l("stock", "stock_qty"), sorted(rows(c,
			"SELECT index_name FROM definition_schema.sysindexes WHERE table_name = 'stock'")));
		// The fruit table is made in this session, so the catalog does not keep it.
		job(c);
		update(c, "UPDATE stock SET qty = 11 WHERE id = 1");
		update(c, "DELETE FROM stock WHERE id = 2");
		update(c, "INSERT INTO stock VALUES (3, 30)");
		c.close();
		c = db.connect("user=demo;mode=transient");
		// Not in the catalog after the transient session.
		refused(c, "SELECT * FROM fruit", 53);
		// made again, it starts empty although its file kept the rows of the last session
		update(c, "CREATE TABLE fruit (id INT PRIMARY KEY, name VARCHAR(20))");
		assertEquals(l(), rows(c, "SELECT * FROM fruit"));
		c.close();
		c = db.demo();
		// Changes to the base table in the transient session were stored back.
		assertEquals(l("1|11", "3|30"), sorted(rows(c, "SELECT * FROM stock")));
		// The key index was stored back with the rows.
		assertEquals(l("3|30"), rows(c, "SELECT * FROM stock WHERE id = 3"));
		c.close();
	}

	/** Jit: each table stays in the mode it is made with, file tables as in the default mode. */
	@Test
	public void jit() throws Exception {
		Connection c = db.connect("user=demo;mode=jit");
		job(c);
		c.close();
		c = db.demo();
		// A table made in jit mode is seen with its committed rows in the default mode.
		assertEquals(l("1|fig", "3|plum"), sorted(rows(c, "SELECT * FROM fruit")));
		c.close();
	}

	/**
	 * A cascade on one foreign key keeps the old key of another foreign key of the same table,
	 * whichever of the two runs first: each one changes a row that has another value in the other.
	 */
	@Test
	public void cascadesOfTwoForeignKeysOfOneTable() throws Exception {
		Connection c = db.demo();
		update(c, "CREATE TABLE dept (id INT PRIMARY KEY)");
		update(c, "CREATE TABLE emp (id INT PRIMARY KEY, c INT REFERENCES dept ON UPDATE CASCADE,"
			+ " n INT REFERENCES dept ON UPDATE SET NULL)");
		update(c, "INSERT INTO dept VALUES (1)");
		update(c, "INSERT INTO dept VALUES (2)");
		update(c, "INSERT INTO emp VALUES (10, 1, 2)");
		update(c, "INSERT INTO emp VALUES (11, 2, 1)");
		// Row 10 has c = 1, which cascades to 5 while n = 2 stays; row 11 has n = 1, which becomes
		// null while c = 2 stays.
		update(c, "UPDATE dept SET id = 5 WHERE id = 1");
		assertEquals(l("10|5|2", "11|2|null"), sorted(rows(c, "SELECT * FROM emp")));
		c.close();
	}
}
