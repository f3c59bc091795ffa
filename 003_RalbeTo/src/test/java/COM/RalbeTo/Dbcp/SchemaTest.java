/*
 * Runs schema statements through the driver against a fresh database copy for each test, then
 * checks the results in definition_schema catalog tables and the engine's error codes. refused
 * runs a statement that must fail and compares its error code. Header lowers the catalog level in
 * the database header so that a later connection must upgrade it.
 */
package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.TestDb.rows;
import static COM.RalbeTo.Dbcp.TestDb.sorted;
import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import COM.RalbeTo.DBSystem.CatalogHeader;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** Schema jobs through the driver: tables and their constraints, indexes, views, schemas, the catalog upgrade. */
public class SchemaTest {

	@Rule
	public TestDb db = new TestDb();

	/** The statement fails with the error code. */
	static void refused(Connection c, String sql, int code) {
		// fail throws an AssertionError rather than an SQLException, so it escapes the catch and
		// reports a statement that succeeded.
		try {
			Statement s = c.createStatement();
			try {
				s.executeUpdate(sql);
			} finally {
				// The statement is closed even when executeUpdate throws.
				s.close();
			}
			fail("no error: " + sql);
		} catch (SQLException e) {
			// The message carries the SQL and the engine's own text, so a wrong code shows which
			// statement gave it.
			assertEquals(sql + ": " + e.getMessage(), code, e.getErrorCode());
		}
	}

	@Test
	public void tableConstraintsAndDrops() throws Exception {
		Connection c = db.demo();
		// DEFAULT and CHECK are accepted; the engine keeps neither (syscolumns.column_default stays null, nothing enforces them)
		update(c, "CREATE TABLE dept (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL UNIQUE,"
			+ " budget DECIMAL(10,2) DEFAULT 100 CHECK (budget >= 0),"
			+ " CHECK (budget < 1000000))");
		// this dialect writes the match type without MATCH: FULL, PARTIAL
		update(c, "CREATE TABLE emp (id INT PRIMARY KEY,"
			+ " dept INT REFERENCES dept FULL ON DELETE CASCADE ON UPDATE CASCADE)");
		// id is not nullable through PRIMARY KEY and name through NOT NULL; only budget allows
		// nulls.
		assertEquals(Arrays.asList("budget|1", "id|0", "name|0"), sorted(rows(c,
			"SELECT column_name, is_nullable FROM definition_schema.syscolumns WHERE table_name = 'dept'")));
		// The foreign key appears as index f1_emp whose parent is dept, next to the entry named
		// after emp itself.
		assertEquals(Arrays.asList("emp|null", "f1_emp|dept"), sorted(rows(c,
			"SELECT index_name, parent_name FROM definition_schema.sysindexes WHERE table_name = 'emp'")));
		update(c, "INSERT INTO dept VALUES (1, 'sales', 10)");
		update(c, "INSERT INTO dept VALUES (2, 'dev', 20)");
		// NOT NULL is enforced on both INSERT and UPDATE, with the same code.
		refused(c, "INSERT INTO dept VALUES (3, NULL, 1)", 32);
		refused(c, "UPDATE dept SET name = NULL WHERE id = 1", 32);
		update(c, "INSERT INTO emp VALUES (10, 1)");
		update(c, "INSERT INTO emp VALUES (11, 2)");

		// RESTRICT is refused while emp still references dept.
		refused(c, "DROP TABLE dept RESTRICT", -21);
		update(c, "DROP FOREIGN KEY ON TABLE emp REFERENCES dept");
		// With the foreign key gone, dept 9 is accepted even though no such dept exists.
		update(c, "INSERT INTO emp VALUES (12, 9)");
		update(c, "DROP TABLE dept RESTRICT");
		// CASCADE drops what depends on the table: the referencing table and the view
		update(c, "CREATE TABLE boss (id INT PRIMARY KEY, emp INT REFERENCES emp)");
		update(c, "CREATE VIEW staff AS SELECT id FROM emp");
		refused(c, "DROP TABLE emp RESTRICT", -21);
		update(c, "DROP TABLE emp CASCADE");
		// Nothing is left in schema demo: dept was dropped earlier, and emp went with boss through
		// CASCADE.
		assertEquals(Arrays.asList(), rows(c,
			"SELECT table_name FROM definition_schema.systables WHERE table_schema = 'demo'"));
		c.close();
	}

	@Test
	public void indexes() throws Exception {
		Connection c = db.demo();
		update(c, "CREATE TABLE part (id INT PRIMARY KEY, code VARCHAR(10), qty INT)");
		update(c, "INSERT INTO part VALUES (1, 'a', 10)");
		update(c, "INSERT INTO part VALUES (2, 'b', 10)");
		update(c, "CREATE UNIQUE INDEX part_code ON part (code)");
		update(c, "CREATE INDEX part_qty ON part (qty DESC)");
		// Both existing rows have qty 10, so a unique index over qty cannot be built.
		refused(c, "CREATE UNIQUE INDEX part_qty2 ON part (qty)", -68);
		assertEquals(Arrays.asList("part_code|1", "part_qty|0", "part|129"), sorted(rows(c,
			"SELECT index_name, index_mode FROM definition_schema.sysindexes WHERE table_name = 'part'")));
		// Code 'a' is already taken, so the unique index part_code rejects the row.
		refused(c, "INSERT INTO part VALUES (3, 'a', 5)", 4);
		update(c, "INSERT INTO part VALUES (3, 'c', 5)");
		update(c, "REINDEX part_qty");
		// REINDEX accepts an index name or a table name.
		update(c, "REINDEX part");
		assertEquals(Arrays.asList("1", "2"), sorted(rows(c, "SELECT id FROM part WHERE qty = 10")));
		assertEquals(Arrays.asList("3|c"), rows(c, "SELECT id, code FROM part WHERE code = 'c'"));
		update(c, "DROP INDEX part_code");
		// Once part_code is dropped, a second 'a' is accepted.
		update(c, "INSERT INTO part VALUES (4, 'a', 5)");
		assertEquals(Arrays.asList("part", "part_qty"), sorted(rows(c,
			"SELECT index_name FROM definition_schema.sysindexes WHERE table_name = 'part'")));
		// more keys than an index page holds: an index kept by the inserts and rebuilt, then one
		// built over the rows
		update(c, "CREATE TABLE many (id INT PRIMARY KEY, k INT)");
		update(c, "CREATE INDEX many_k ON many (k)");
		PreparedStatement p = c.prepareStatement("INSERT INTO many VALUES (?, ?)");
		// 100 rows with k = i % 40, so k = 5 for i = 5, 45 and 85; sorted as strings these read
		// "45", "5", "85".
		for (int i = 0; i < 100; i++) {
			p.setInt(1, i);
			p.setInt(2, i % 40);
			p.executeUpdate();
		}
		update(c, "REINDEX many_k");
		assertEquals(Arrays.asList("45", "5", "85"), sorted(rows(c, "SELECT id FROM many WHERE k = 5")));
		update(c, "DROP INDEX many_k");
		// The recreated index is built from the existing rows rather than kept up by inserts, and
		// must find the same three ids.
		update(c, "CREATE INDEX many_k ON many (k)");
		assertEquals(Arrays.asList("45", "5", "85"), sorted(rows(c, "SELECT id FROM many WHERE k = 5")));
		c.close();
	}

	@Test
	public void views() throws Exception {
		Connection c = db.demo();
		update(c, "CREATE TABLE stock (id INT PRIMARY KEY, qty INT)");
		update(c, "INSERT INTO stock VALUES (1, 5)");
		update(c, "INSERT INTO stock VALUES (2, -1)");
		// WITH CHECK OPTION is recorded as cascaded, and the view is marked updatable.
		update(c, "CREATE VIEW instock (item, n) AS SELECT id, qty FROM stock WHERE qty > 0 WITH CHECK OPTION");
		assertEquals(Arrays.asList("instock|cascaded|1"),
			rows(c, "SELECT table_name, check_option, is_updatable FROM definition_schema.sysviews"));
		// Row 2 has qty -1 and fails qty > 0, so the view hides it.
		assertEquals(Arrays.asList("1|5"), rows(c, "SELECT item, n FROM instock"));
		assertEquals(1, update(c, "INSERT INTO instock VALUES (3, 7)"));
		assertEquals(1, update(c, "UPDATE instock SET n = 8 WHERE item = 1"));
		refused(c, "INSERT INTO instock VALUES (4, -7)", 8);
		// qty > 0 is strict, so setting n to 0 would move the row out of the view and is refused.
		refused(c, "UPDATE instock SET n = 0 WHERE item = 3", 8);
		// The base table holds the row inserted through the view, the updated quantity and the
		// hidden row, unchanged.
		assertEquals(Arrays.asList("1|8", "2|-1", "3|7"), sorted(rows(c, "SELECT * FROM stock")));
		update(c, "DROP VIEW instock");
		assertEquals(Arrays.asList(), rows(c, "SELECT table_name FROM definition_schema.sysviews"));
		// A dropped view gives the same code as an unknown table.
		refused(c, "SELECT * FROM instock", 53);
		c.close();
	}

	@Test
	public void schemas() throws Exception {
		Connection c = db.demo();
		update(c, "CREATE TABLE note (id INT PRIMARY KEY)");
		update(c, "INSERT INTO note VALUES (7)");
		// Only SELECT is granted, which is all that adm does with note below.
		update(c, "GRANT SELECT ON note TO adm");
		c.close();
		// database= names the schema unqualified names resolve in
		c = db.connect("user=adm;database=demo");
		assertEquals(Arrays.asList("demo|adm|7"), rows(c, "SELECT DATABASE, CURRENT_USER, id FROM note"));
		c.close();
		c = db.connect("user=adm");
		// Without database=, the unqualified name is looked up outside demo and is not found, yet
		// demo.note still resolves, and DATABASE reports adm.
		refused(c, "SELECT * FROM note", 53);
		assertEquals(Arrays.asList("adm|7"), rows(c, "SELECT DATABASE, id FROM demo.note"));
		// a table is created in the user's own schema
		update(c, "CREATE TABLE memo (id INT)");
		// adm may not create a table in demo's schema.
		refused(c, "CREATE TABLE demo.memo (id INT)", -31);
		assertEquals(Arrays.asList("adm"), rows(c,
			"SELECT table_schema FROM definition_schema.systables WHERE table_name = 'memo'"));
		c.close();
		ConnectTest.refused(db, "user=adm;database=nosuch", 136, "28000");
	}

	/** Writes a lower catalog level into the header, as an older database has it. */
	static class Header extends CatalogHeader {
		void lower(File dir) {
			assertEquals(true, read(dir));
			// & binds tighter than |, so the level bits are cleared first and BETA1 is set in
			// their place; all other mode bits keep their values.
			int mode = getRawCatalogMode() & ~HDR_MODE_LEVEL_MASK | HDR_MODE_LEVEL_BETA1;
			// The lowered mode goes into the header through lock, and unlock releases it; each
			// must return 1.
			assertEquals(1, lock(dir, LocalEnvironment.LOCAL_NAME, "test", mode, true));
			assertEquals(1, unlock());
		}
	}

	@Test
	public void olderCatalogUpgradedOnConnect() throws Exception {
		// twice: a later upgrade in the same process runs on its own catalog tables
		for (int i = 0; i < 2; i++) {
			Header h = new Header();
			h.lower(db.dir);
			h.read(db.dir);
			// getUpgrade shows the lowered level before any connection.
			assertEquals(CatalogHeader.HDR_MODE_LEVEL_BETA1, h.getUpgrade());
			Connection c = db.demo();
			assertEquals(Arrays.asList("adm", "demo"),
				sorted(rows(c, "SELECT user_name FROM definition_schema.sysusers")));
			c.close();
			h.read(db.dir);
			// After the connection the header reports BETA2, so connecting performed the upgrade.
			assertEquals(CatalogHeader.HDR_MODE_LEVEL_BETA2, h.getUpgrade());
		}
	}
}
