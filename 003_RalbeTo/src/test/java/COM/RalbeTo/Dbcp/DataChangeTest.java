/*
 * Checks INSERT, UPDATE and DELETE, the constraint errors they raise, referential actions and
 * column types read back over JDBC. Before each test one connection is opened from the TestDb rule
 * and kept in c; it is closed after the test. q runs a query through TestDb.rows, l builds the
 * expected list, and refused requires the statement to fail with both the given vendor code and
 * SQLState.
 */
package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.TestDb.rows;
import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Data changes, the constraints they meet, and the column types stored and read back. */
public class DataChangeTest {

	@Rule
	public TestDb db = new TestDb();

	Connection c;

	@Before
	public void connect() throws Exception {
		c = db.demo();
	}

	@After
	public void close() throws Exception {
		c.close();
	}

	List<String> q(String sql) throws SQLException {
		return rows(c, sql);
	}

	static List<String> l(String... rows) {
		return Arrays.asList(rows);
	}

	void refused(String sql, int code, String state) {
		try {
			update(c, sql);
			fail(sql);
		} catch (SQLException e) {
			assertEquals(e.getMessage(), code, e.getErrorCode());
			assertEquals(e.getMessage(), state, e.getSQLState());
		}
	}

	@Test
	public void insertUpdateDelete() throws Exception {
		update(c, "CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(10), qty INT, price DECIMAL(6,2))");
		// The columns are named out of table order; qty and price are not given and stay null,
		// shown later as 1|nut|null|null.
		assertEquals(1, update(c, "INSERT INTO item (name, id) VALUES ('nut', 1)"));
		update(c, "INSERT INTO item VALUES (2, 'bolt', 5, 1.50)");
		update(c, "INSERT INTO item VALUES (3, 'gear', 2, 10)");
		update(c, "CREATE TABLE old (id INT, name VARCHAR(10))");
		// The count is the number of rows copied by the SELECT, here ids 2 and 3.
		assertEquals(2, update(c, "INSERT INTO old SELECT id, UPPER(name) FROM item WHERE id > 1"));
		assertEquals(l("2|BOLT", "3|GEAR"), q("SELECT * FROM old"));
		// Only rows with non-null qty change: bolt 5*2+1 = 11 and 1.50+0.5 = 2.00, gear 2*2+1 = 5
		// and 10+0.5 = 10.50.
		assertEquals(2, update(c, "UPDATE item SET qty = qty * 2 + 1, price = price + 0.5 WHERE qty IS NOT NULL"));
		// After the update only gear (id 3) costs more than 5, so old loses row 3 and keeps
		// 2|BOLT.
		assertEquals(1, update(c, "DELETE FROM old WHERE id IN (SELECT id FROM item WHERE price > 5)"));
		assertEquals(l("2|BOLT"), q("SELECT * FROM old"));
		assertEquals(l("1|nut|null|null", "2|bolt|11|2.00", "3|gear|5|10.50"), q("SELECT * FROM item"));
	}

	@Test
	public void constraintsRefuse() throws Exception {
		update(c, "CREATE TABLE dept (id INT PRIMARY KEY, dname VARCHAR(10) UNIQUE)");
		update(c, "CREATE TABLE emp (id INT PRIMARY KEY, dept INT REFERENCES dept)");
		update(c, "INSERT INTO dept VALUES (1, 'a')");
		update(c, "INSERT INTO dept VALUES (2, 'b')");
		update(c, "INSERT INTO emp VALUES (1, 1)");
		// Both key errors, on the primary key and then on the UNIQUE dname, give code 4, while the
		// foreign key errors that follow give code 16; all share state 23000.
		refused("INSERT INTO dept VALUES (1, 'c')", 4, "23000");
		refused("UPDATE dept SET dname = 'a' WHERE id = 2", 4, "23000");
		refused("INSERT INTO emp VALUES (2, 9)", 16, "23000");
		refused("UPDATE emp SET dept = 9", 16, "23000");
		// The delete is refused because emp row 1 still refers to dept 1 and the foreign key has
		// no ON DELETE action.
		refused("DELETE FROM dept WHERE id = 1", 16, "23000");
		// the engine's CHECK: a view WITH CHECK OPTION
		update(c, "CREATE VIEW adept AS SELECT id, dname FROM dept WHERE dname < 'm' WITH CHECK OPTION");
		// 'x' fails the view condition dname < 'm', so the check option gives code 8; 'c' below
		// passes and lands in dept.
		refused("INSERT INTO adept VALUES (3, 'x')", 8, "23000");
		refused("UPDATE adept SET dname = 'z' WHERE id = 2", 8, "23000");
		update(c, "INSERT INTO adept VALUES (3, 'c')");
		assertEquals(l("1|a", "2|b", "3|c"), q("SELECT * FROM dept"));
		assertEquals(l("1|1"), q("SELECT * FROM emp"));
	}

	@Test
	public void referentialActions() throws Exception {
		update(c, "CREATE TABLE dept (id INT PRIMARY KEY)");
		update(c, "CREATE TABLE emp (id INT PRIMARY KEY, d1 INT REFERENCES dept ON DELETE CASCADE ON UPDATE CASCADE,"
			+ " d2 INT REFERENCES dept ON DELETE SET NULL ON UPDATE SET NULL)");
		for (int i = 1; i <= 3; i++)
			update(c, "INSERT INTO dept VALUES (" + i + ")");
		update(c, "INSERT INTO emp VALUES (10, 1, 1)");
		update(c, "INSERT INTO emp VALUES (11, 2, 1)");
		update(c, "INSERT INTO emp VALUES (12, 3, 2)");
		// Emp 10 has d1 cascaded to 5 and d2 set to null; emp 11 loses only its d2 of 1; emp 12
		// does not refer to dept 1 and stays.
		update(c, "UPDATE dept SET id = 5 WHERE id = 1");
		assertEquals(l("10|5|null", "11|2|null", "12|3|2"), q("SELECT * FROM emp"));
		// Deleting dept 2 removes emp 11 through the d1 cascade and sets emp 12's d2 to null.
		update(c, "DELETE FROM dept WHERE id = 2");
		assertEquals(l("10|5|null", "12|3|null"), q("SELECT * FROM emp"));
	}

	@Test
	public void columnTypes() throws Exception {
		update(c, "CREATE TABLE ty (i INTEGER, s SMALLINT, d DECIMAL(7,3), n NUMERIC(5,1), f FLOAT, r REAL,"
			+ " dp DOUBLE PRECISION, c CHAR(4), v VARCHAR(10), dt DATE, tm TIME, ts TIMESTAMP, tmz TIME WITH TIME ZONE,"
			+ " tsz TIMESTAMP WITH TIME ZONE, iym INTERVAL YEAR TO MONTH, ids INTERVAL DAY TO SECOND)");
		update(c, "INSERT INTO ty VALUES (2147483647, -32768, 1234.567, 1234.5, 1.5, 2.25, 3.125, 'ab', 'xyz',"
			+ " DATE '2021-02-03', TIME '04:05:06', TIMESTAMP '2021-02-03 04:05:06.789', TIME '04:05:06',"
			+ " TIMESTAMP '2021-02-03 04:05:06', INTERVAL '1-2' YEAR TO MONTH, INTERVAL '3 04:05:06' DAY TO SECOND)");
		update(c, "INSERT INTO ty (i) VALUES (1)");
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery("SELECT * FROM ty");
		rs.next();
		assertEquals(2147483647, rs.getInt(1));
		assertEquals(-32768, rs.getShort(2));
		assertEquals(new BigDecimal("1234.567"), rs.getBigDecimal(3));
		assertEquals(new BigDecimal("1234.5"), rs.getBigDecimal(4));
		assertEquals(1.5, rs.getDouble(5), 0);
		assertEquals(2.25f, rs.getFloat(6), 0);
		assertEquals(3.125, rs.getDouble(7), 0);
		// CHAR(4) pads 'ab' with two spaces; VARCHAR keeps 'xyz' as stored.
		assertEquals("ab  ", rs.getString(8));
		assertEquals("xyz", rs.getString(9));
		assertEquals(Date.valueOf("2021-02-03"), rs.getDate(10));
		assertEquals(Time.valueOf("04:05:06"), rs.getTime(11));
		assertEquals(Timestamp.valueOf("2021-02-03 04:05:06.789"), rs.getTimestamp(12));
		assertEquals(Time.valueOf("04:05:06"), rs.getTime(13));
		assertEquals(Timestamp.valueOf("2021-02-03 04:05:06"), rs.getTimestamp(14));
		assertEquals("1-2", rs.getString(15));
		// The day-to-second interval reads back without leading zeros: '3 04:05:06' becomes "3
		// 4:5:6".
		assertEquals("3 4:5:6", rs.getString(16));
		rs.next();
		assertEquals(1, rs.getInt(1));
		// The second row set only i, so each of columns 2 to 16 must read as null with wasNull
		// true.
		for (int i = 2; i <= 16; i++) {
			assertEquals(null, rs.getObject(i));
			assertEquals(true, rs.wasNull());
		}
		rs.close();
		s.close();
	}
}
