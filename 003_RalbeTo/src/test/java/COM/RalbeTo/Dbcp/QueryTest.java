/*
 * Runs SQL through the driver against two small tables, dept and emp, which the @Before method
 * builds on a demo connection that every test shares and the @After method closes. q runs a query
 * and returns its rows joined by '|', and l builds the expected list. The lists are compared in
 * order, so where a query has no ORDER BY the expected order is the order the engine returns.
 * refused checks that a statement fails with a given code and SQLState 42000.
 */
package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.TestDb.rows;
import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Queries through the driver on the initial database: each job checks the rows it returns. */
public class QueryTest {

	@Rule
	public TestDb db = new TestDb();

	/**
	 * Opened by tables and closed by close, so each test starts with the same rows on a connection
	 * of its own.
	 */
	Connection c;

	/** dept 3 has nobody; eve has no dept, salary or boss. */
	@Before
	public void tables() throws Exception {
		c = db.demo();
		update(c, "CREATE TABLE dept (id INT PRIMARY KEY, dname VARCHAR(20))");
		update(c, "CREATE TABLE emp (id INT PRIMARY KEY, name VARCHAR(20), dept INT, salary DECIMAL(8,2), boss INT)");
		for (String v : new String[] { "1, 'sales'", "2, 'dev'", "3, 'empty'" })
			update(c, "INSERT INTO dept VALUES (" + v + ")");
		// bob and cid report to ann and dan to cid; the salaries of dept 1 add to 180.50 and those
		// of dept 2 to 210.
		for (String v : new String[] { "1, 'ann', 1, 100, NULL", "2, 'bob', 1, 80.50, 1",
				"3, 'cid', 2, 120, 1", "4, 'dan', 2, 90, 3", "5, 'eve', NULL, NULL, NULL" })
			update(c, "INSERT INTO emp VALUES (" + v + ")");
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

	@Test
	public void whereConditions() throws Exception {
		assertEquals(l("ann"), q("SELECT name FROM emp WHERE dept = 1 AND salary > 90"));
		// cid comes from salary > 100 alone, and eve's nulls make both conditions unknown, so she
		// is excluded.
		assertEquals(l("ann", "bob", "cid"), q("SELECT name FROM emp WHERE dept = 1 OR salary > 100"));
		// eve's null dept makes dept = 1 unknown, and NOT of unknown is still unknown, so only cid
		// and dan remain.
		assertEquals(l("cid", "dan"), q("SELECT name FROM emp WHERE NOT dept = 1"));
		assertEquals(l("ann", "cid", "dan", "eve"), q("SELECT name FROM emp WHERE id <> 2"));
		assertEquals(l("ann"), q("SELECT name FROM emp WHERE id < 2"));
		assertEquals(l("ann", "bob"), q("SELECT name FROM emp WHERE id <= 2"));
		assertEquals(l("eve"), q("SELECT name FROM emp WHERE id > 4"));
		assertEquals(l("dan", "eve"), q("SELECT name FROM emp WHERE id >= 4"));
		assertEquals(l("bob", "cid"), q("SELECT name FROM emp WHERE id BETWEEN 2 AND 3"));
		assertEquals(l("ann", "cid", "eve"), q("SELECT name FROM emp WHERE id IN (1, 3, 5)"));
		// '_a%' requires 'a' as the second letter, which only dan has.
		assertEquals(l("dan"), q("SELECT name FROM emp WHERE name LIKE '_a%'"));
		assertEquals(l("eve"), q("SELECT name FROM emp WHERE dept IS NULL"));
		assertEquals(l("ann", "bob", "cid", "dan"), q("SELECT name FROM emp WHERE dept IS NOT NULL"));
		update(c, "INSERT INTO dept VALUES (4, 'r_d')");
		// dname 'r_d' is added so the escaped '!_' has a literal underscore to match.
		assertEquals(l("r_d"), q("SELECT dname FROM dept WHERE dname LIKE '%!_%' ESCAPE '!'"));
	}

	@Test
	public void missingValueMarks() throws Exception {
		update(c, "INSERT INTO emp (id, name, dept) VALUES (6, 'fay', A_MARK)");
		update(c, "INSERT INTO emp (id, name, dept) VALUES (7, 'gus', I_MARK)");
		// IS MISSING matches eve's NULL and both marks; IS A_MARKED (751) also matches eve, so a
		// plain NULL counts as an A mark here.
		assertEquals(l("eve", "fay", "gus"), q("SELECT name FROM emp WHERE dept IS MISSING"));
		assertEquals(l("eve", "fay"), q("SELECT name FROM emp WHERE dept IS A_MARKED"));
		assertEquals(l("gus"), q("SELECT name FROM emp WHERE dept IS I_MARKED"));
		// MAYBE keeps rows whose condition is unknown, which are the three rows with a missing
		// dept.
		assertEquals(l("eve", "fay", "gus"), q("SELECT name FROM emp WHERE MAYBE dept = 1"));
		// A subquery row whose condition is unknown makes EXISTS unknown (three-valued logic).
		assertEquals(l(), q("SELECT dname FROM dept d WHERE NOT EXISTS (SELECT * FROM emp e WHERE e.dept = d.id)"));
		// MAYBE turns the unknown result for dept 3 into a match, while depts 1 and 2, where NOT
		// EXISTS is false, stay out.
		assertEquals(l("empty"), q("SELECT dname FROM dept d WHERE MAYBE (NOT EXISTS (SELECT * FROM emp e WHERE e.dept = d.id))"));
	}

	@Test
	public void joins() throws Exception {
		// The inner join drops eve, whose dept is null.
		assertEquals(l("ann|sales", "bob|sales", "cid|dev", "dan|dev"),
			q("SELECT e.name, d.dname FROM emp e, dept d WHERE e.dept = d.id"));
		// Each employee is joined to their boss and then to the boss's department, so ann, who has
		// no boss, is not listed.
		assertEquals(l("bob|ann|sales", "cid|ann|sales", "dan|cid|dev"),
			q("SELECT e.name, b.name, d.dname FROM emp e, emp b, dept d WHERE e.boss = b.id AND b.dept = d.id"));
		// The outer join keeps dept 3 with a null name, and the RIGHT OUTER form with the tables
		// swapped (767) gives the same rows.
		assertEquals(l("sales|ann", "sales|bob", "dev|cid", "dev|dan", "empty|null"),
			q("SELECT d.dname, e.name FROM dept d LEFT OUTER JOIN emp e ON e.dept = d.id"));
		assertEquals(l("sales|ann", "sales|bob", "dev|cid", "dev|dan", "empty|null"),
			q("SELECT d.dname, e.name FROM emp e RIGHT OUTER JOIN dept d ON e.dept = d.id"));
		assertEquals(l("cid", "dan"), q("SELECT x.name FROM (SELECT name FROM emp WHERE dept = 2) x"));
	}

	/** Both columns of a table joined to itself stay apart when grouped, made distinct or ordered. */
	@Test
	public void selfJoin() throws Exception {
		assertEquals(l("bob|ann", "cid|ann", "dan|cid"), q("SELECT e.name, b.name FROM emp e, emp b WHERE e.boss = b.id"));
		// Pairs of (employee dept, boss dept): bob (1, 1), cid (2, 1) and dan (2, 2), each counted
		// once.
		assertEquals(l("1|1|1", "2|1|1", "2|2|1"),
			q("SELECT e.dept, b.dept, COUNT(*) FROM emp e, emp b WHERE e.boss = b.id GROUP BY e.dept, b.dept"));
		// b.dept DESC puts (2, 2) first, and then e.dept ascending orders the two pairs where the
		// boss is in dept 1.
		assertEquals(l("2|2", "1|1", "2|1"),
			q("SELECT DISTINCT e.dept, b.dept FROM emp e, emp b WHERE e.boss = b.id ORDER BY b.dept DESC, e.dept"));
		// The (employee, boss) pairs are (2,1), (3,1) and (4,3); boss 3 sorts first, and then ids
		// 2 and 3.
		assertEquals(l("4|3", "2|1", "3|1"), q("SELECT e.id, b.id FROM emp e, emp b WHERE e.boss = b.id ORDER BY 2 DESC, 1"));
	}

	@Test
	public void groupByHaving() throws Exception {
		update(c, "INSERT INTO emp (id, name) VALUES (6, 'fay')");
		// null keys make one group
		assertEquals(l("1|2|180.50|90.250000|80.50|100.00", "2|2|210.00|105.000000|90.00|120.00", "null|2|null|null|null|null"),
			q("SELECT dept, COUNT(*), SUM(salary), AVG(salary), MIN(salary), MAX(salary) FROM emp GROUP BY dept"));
		// The dept sums are 180.50 and 210.00, so only dept 2 passes HAVING > 200.
		assertEquals(l("2|210.00"), q("SELECT dept, SUM(salary) FROM emp GROUP BY dept HAVING SUM(salary) > 200"));
		// COUNT(dept) skips the two null depts, which gives 4 of 6, and SUM skips the null
		// salaries: 100 + 80.50 + 120 + 90 = 390.50.
		assertEquals(l("6|4|390.50|ann|fay"), q("SELECT COUNT(*), COUNT(dept), SUM(salary), MIN(name), MAX(name) FROM emp"));
		// Without GROUP BY the whole table is one group of 6, and 6 > 6 is false, so no row is
		// returned.
		assertEquals(l(), q("SELECT COUNT(*) FROM emp HAVING COUNT(*) > 6"));
		// grouped under NOT: the having slot
		assertEquals(l("sales", "empty"),
			q("SELECT dname FROM dept WHERE NOT id IN (SELECT dept FROM emp WHERE dept > 1 GROUP BY dept HAVING COUNT(*) > 1)"));
	}

	@Test
	public void distinct() throws Exception {
		// fay's salary of 90 repeats dan's, so the distinct salaries are 80.50, 90, 100 and 120: 4
		// values, sum 390.50, average 97.625, while COUNT(*) is 6.
		update(c, "INSERT INTO emp VALUES (6, 'fay', 2, 90, NULL)");
		// 90 twice; the sort puts the equal values together, with and without groups
		assertEquals(l("4|390.50|97.625000|80.50|120.00|6"),
			q("SELECT COUNT(DISTINCT salary), SUM(DISTINCT salary), AVG(DISTINCT salary), MIN(DISTINCT salary), MAX(DISTINCT salary), COUNT(*) FROM emp"));
		// Swapping cid to 90 and dan to 120 leaves dept 2 with 90, 120 and 90, so it has 2
		// distinct salaries in 3 rows; in the null group the NULL is not counted, so 50 and 50
		// give 1.
		update(c, "UPDATE emp SET salary = 210 - salary WHERE id IN (3, 4)");
		update(c, "INSERT INTO emp VALUES (7, 'gus', NULL, 50, NULL)");
		update(c, "INSERT INTO emp VALUES (8, 'hal', NULL, 50, NULL)");
		assertEquals(l("1|2|2", "2|2|3", "null|1|3"),
			q("SELECT dept, COUNT(DISTINCT salary), COUNT(*) FROM emp GROUP BY dept"));
		// DISTINCT treats the two null depts as one value.
		assertEquals(l("1", "2", "null"), q("SELECT DISTINCT dept FROM emp"));
	}

	@Test
	public void orderBy() throws Exception {
		// Null sorts as the largest value: first under DESC here, and last under the ascending
		// ORDER BY at 816.
		assertEquals(l("eve|null", "cid|2", "dan|2", "ann|1", "bob|1"), q("SELECT name, dept FROM emp ORDER BY dept DESC, name ASC"));
		assertEquals(l("eve", "dan", "cid", "bob", "ann"), q("SELECT name FROM emp ORDER BY name DESC"));
		assertEquals(l("eve|null", "cid|120.00", "ann|100.00", "dan|90.00", "bob|80.50"), q("SELECT name, salary FROM emp ORDER BY 2 DESC"));
		// The alias s can be used in ORDER BY; 80.50 × 2 gives 161.00 and keeps the scale.
		assertEquals(l("bob|161.00", "dan|180.00", "ann|200.00", "cid|240.00", "eve|null"),
			q("SELECT name, salary * 2 AS s FROM emp ORDER BY s"));
	}

	@Test
	public void indexGivesTheRowsOfAScan() throws Exception {
		update(c, "CREATE INDEX emp_dept ON emp (dept)");
		// dept + 0 wraps the column in an expression, and the plain comparison on the indexed
		// column must return the same list.
		List<String> scan = q("SELECT name FROM emp WHERE dept + 0 = 2 ORDER BY name");
		assertEquals(l("cid", "dan"), scan);
		assertEquals(scan, q("SELECT name FROM emp WHERE dept = 2 ORDER BY name"));
		assertEquals(l("cid|dev", "dan|dev"), q("SELECT e.name, d.dname FROM dept d, emp e WHERE e.dept = d.id AND e.dept = 2"));
	}

	@Test
	public void unions() throws Exception {
		// UNION removes the duplicate 1 and 2, while UNION ALL keeps emp's 1, 2 followed by dept's
		// 1, 2, 3.
		assertEquals(l("1", "2", "3"), q("SELECT id FROM emp WHERE dept = 1 UNION SELECT id FROM dept"));
		assertEquals(l("1", "2", "1", "2", "3"), q("SELECT id FROM emp WHERE dept = 1 UNION ALL SELECT id FROM dept"));
	}

	@Test
	public void subqueries() throws Exception {
		// The boss values 1, 1 and 3 match ann and cid, and the nulls in the subquery do not block
		// those matches.
		assertEquals(l("ann", "cid"), q("SELECT name FROM emp WHERE id IN (SELECT boss FROM emp)"));
		// id + 1 must be one of 1, 2 or 3, so ids 1 and 2 match.
		assertEquals(l("ann", "bob"), q("SELECT name FROM emp WHERE id + 1 IN (SELECT id FROM dept)"));
		assertEquals(l("cid", "dan"), q("SELECT name FROM emp WHERE EXISTS (SELECT * FROM dept WHERE dept.id = emp.dept AND dname = 'dev')"));
		// The scalar subquery finds no dept for eve and gives null.
		assertEquals(l("ann|sales", "eve|null"), q("SELECT name, (SELECT dname FROM dept WHERE dept.id = emp.dept) FROM emp WHERE id IN (1, 5)"));
		// The average of the four non-null salaries is 97.625, so ann (100) and cid (120) are
		// above it.
		assertEquals(l("ann", "cid"), q("SELECT name FROM emp WHERE salary > (SELECT AVG(salary) FROM emp)"));
		// dept 1's salaries are 100 and 80.50, and only cid's 120 exceeds both.
		assertEquals(l("cid"), q("SELECT name FROM emp WHERE salary > ALL (SELECT salary FROM emp WHERE dept IS NOT NULL AND dept = 1)"));
		// dept 2's salaries are 120 and 90, so anything above 90 matches: ann and cid.
		assertEquals(l("ann", "cid"), q("SELECT name FROM emp WHERE salary > ANY (SELECT salary FROM emp WHERE dept = 2)"));
		assertEquals(l("cid", "dan"), q("SELECT name FROM emp WHERE salary = SOME (SELECT salary FROM emp WHERE dept = 2)"));
		// The correlated averages are 90.25 for dept 1 and 105 for dept 2; eve's null dept gives a
		// null average, so she does not match.
		assertEquals(l("ann", "cid"), q("SELECT name FROM emp e WHERE salary > (SELECT AVG(salary) FROM emp x WHERE x.dept = e.dept)"));
		try {
			// The subquery returns three rows where one value is needed, so the statement fails
			// with 128.
			q("SELECT name FROM emp WHERE dept = (SELECT id FROM dept)");
			fail("two rows for one value");
		} catch (SQLException e) {
			assertEquals(128, e.getErrorCode());
		}
	}

	@Test
	public void expressions() throws Exception {
		// For id 3, id / 2 is integer division and gives 1, and 120 / 4 keeps the decimal scale as
		// 30.00.
		assertEquals(l("5|1|9|1|30.00|-3|cid-dev"),
			q("SELECT id + 2, id - 2, id * 3, id / 2, salary / 4, -id, name || '-' || dname FROM emp, dept WHERE emp.id = 3 AND dept.id = emp.dept"));
		// The searched CASE has no ELSE, so eve's null salary gives null, while the simple CASE
		// gives her 'other'.
		assertEquals(l("ann|one|high", "bob|one|low", "cid|two|high", "dan|two|low", "eve|other|null"),
			q("SELECT name, CASE dept WHEN 1 THEN 'one' WHEN 2 THEN 'two' ELSE 'other' END,"
				+ " CASE WHEN salary > 95 THEN 'high' WHEN salary > 0 THEN 'low' END FROM emp"));
		// eve has neither dept nor boss, so COALESCE falls back to -1.
		assertEquals(l("1", "1", "2", "2", "-1"), q("SELECT COALESCE(dept, boss, -1) FROM emp"));
		// digit runs beyond the range of long, and a time whose seconds end with a point
		assertEquals(l("0.1234567890123456789012|12345678901234567891|10:11:12"),
			q("SELECT 0.1234567890123456789012, 12345678901234567890 + 1, CAST('10:11:12.' AS TIME) FROM dept WHERE id = 1"));
		// For bob, CAST(80.50 AS INT) gives 80, CAST(12.345 AS NUMERIC(5,1)) gives 12.3, and CAST
		// of a DATE to TIMESTAMP adds midnight.
		assertEquals(l("80|2|12|2020-01-02|2.00|80.5|2020-01-02 00:00:00.0|12.3"),
			q("SELECT CAST(salary AS INT), CAST(id AS VARCHAR(5)), CAST('12' AS INT), CAST('2020-01-02' AS DATE),"
				+ " CAST(id AS DECIMAL(5,2)), CAST(salary AS DOUBLE), CAST(DATE '2020-01-02' AS TIMESTAMP),"
				+ " CAST(12.345 AS NUMERIC(5,1)) FROM emp WHERE id = 2"));
		// For 'ann', SUBSTRING from 2 gives 'nn', TRIM LEADING 'a' gives 'nn', TRIM TRAILING 'n'
		// gives 'a', and POSITION of 'n' is 2.
		assertEquals(l("nn|n|x|nn|a|ANN|abc|2|3|3"),
			q("SELECT SUBSTRING(name FROM 2), SUBSTRING(name FROM 2 FOR 1), TRIM('  x  '), TRIM(LEADING 'a' FROM name),"
				+ " TRIM(TRAILING 'n' FROM name), UPPER(name), LOWER('AbC'), POSITION('n' IN name), CHAR_LENGTH(name),"
				+ " OCTET_LENGTH(name) FROM emp WHERE id = 1"));
		assertEquals(l("2020|3|4|10|11|12|demo|5|4.0"),
			q("SELECT EXTRACT(YEAR FROM DATE '2020-03-04'), EXTRACT(MONTH FROM DATE '2020-03-04'), EXTRACT(DAY FROM DATE '2020-03-04'),"
				+ " EXTRACT(HOUR FROM TIME '10:11:12'), EXTRACT(MINUTE FROM TIME '10:11:12'), EXTRACT(SECOND FROM TIME '10:11:12'),"
				+ " USER, math.abs(-5), math.sqrt(CAST(16 AS DOUBLE)) FROM dept WHERE id = 1"));
		// The clock values are only compared with each other or with fixed bounds, so the row is
		// returned whatever day the test runs.
		assertEquals(l("true"), q("SELECT 'true' FROM dept WHERE id = 1 AND CURRENT_DATE = CAST(CURRENT_TIMESTAMP AS DATE)"
			+ " AND CURRENT_TIME <= TIME '23:59:59' AND CURRENT_DATE > DATE '2020-01-01'"));
	}

	@Test
	public void dateTimeArithmetic() throws Exception {
		// Adding a day to Jan 31 gives Feb 1, subtracting a month gives Dec 31, and adding 90
		// minutes to 10:00 gives 11:30.
		assertEquals(l("2020-02-01|2019-12-31|2020-01-01 11:30:00.0|12:00:00"),
			q("SELECT DATE '2020-01-31' + INTERVAL '1' DAY, DATE '2020-01-31' - INTERVAL '1' MONTH,"
				+ " TIMESTAMP '2020-01-01 10:00:00' + INTERVAL '90' MINUTE, TIME '10:00:00' + INTERVAL '2' HOUR FROM dept WHERE id = 1"));
		// February 2020 has 29 days, the two timestamps differ by 1 day 1:30:0, and Jan 2020 to
		// Mar 2021 is 1 year 2 months.
		assertEquals(l("29|1 1:30:0|1-2|10"),
			q("SELECT (DATE '2020-03-01' - DATE '2020-02-01') DAY, (TIMESTAMP '2020-01-02 10:00:00' - TIMESTAMP '2020-01-01 08:30:00') DAY TO SECOND,"
				+ " (DATE '2021-03-01' - DATE '2020-01-01') YEAR TO MONTH, INTERVAL '5' DAY * 2 FROM dept WHERE id = 1"));
		// a sum or difference of intervals has the fields of both
		assertEquals(l("1 2|1 2|0-11"), q("SELECT INTERVAL '1' DAY + INTERVAL '2' HOUR, INTERVAL '2' HOUR + INTERVAL '1' DAY,"
			+ " INTERVAL '1' YEAR - INTERVAL '1' MONTH FROM dept WHERE id = 1"));
	}

	/**
	 * Expects the query to fail with the given engine code and SQLState 42000.
	 */
	static void refused(Connection c, String sql, int code) {
		try {
			rows(c, sql);
			fail(sql);
		} catch (SQLException e) {
			assertEquals(e.getMessage(), code, e.getErrorCode());
			assertEquals(e.getMessage(), "42000", e.getSQLState());
		}
	}

	@Test
	public void errorsLeaveTheConnectionUsable() throws Exception {
		// Missing table, missing column, type mismatch and syntax error give codes 53, 52, 56 and
		// 1; the final query shows that the connection still works.
		refused(c, "SELECT * FROM nosuch", 53);
		refused(c, "SELECT nosuch FROM emp", 52);
		refused(c, "SELECT name FROM emp WHERE name = 1", 56);
		refused(c, "SELEC name FROM emp", 1);
		assertEquals(l("ann"), q("SELECT name FROM emp WHERE id = 1"));
	}
}
