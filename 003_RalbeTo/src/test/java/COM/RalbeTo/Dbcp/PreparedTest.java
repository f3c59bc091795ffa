/*
 * Creates a table with one column of each engine type, including a counter object column, and
 * fills it through one reused INSERT statement: two full rows in a loop, then a third row made
 * mostly of nulls. A reused UPDATE checks update counts with new parameter values, and a query
 * checks the result metadata and the values read back by the typed getters.
 */
package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Rule;
import org.junit.Test;

import jdbcprocs.Counter;

/** PreparedStatement parameters of each type, executed again with other values. */
public class PreparedTest {

	@Rule
	public TestDb db = new TestDb();

	@Test
	public void parametersOfEachTypeAndResultMetaData() throws Exception {
		try (Connection c = db.demo()) {
			// The counter class created here is the type of column k and lets a Counter be passed
			// through setObject.
			CallableTest.createClasses(c, "Counter");
			update(c, "CREATE TABLE t (i INT PRIMARY KEY, l BIGINT, d DECIMAL(10,3), f DOUBLE, s VARCHAR(20) NOT NULL,"
				+ " dt DATE, tm TIME, ts TIMESTAMP, k counter)");
			// Parameters keep their values between executions, so the third row changes only what
			// it sets again.
			PreparedStatement p = c.prepareStatement("INSERT INTO t VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");
			for (int n = 1; n <= 2; n++) {
				p.setInt(1, n);
				// For n = 2 the long is 20000000000, which is beyond int range, so BIGINT must
				// hold it whole.
				p.setLong(2, 10000000000L * n);
				p.setBigDecimal(3, new BigDecimal("1.125").multiply(BigDecimal.valueOf(n)));
				p.setDouble(4, 0.5 * n);
				// The quote inside "s'1" is sent as a parameter value, so no SQL escaping is
				// needed and 568 reads back s'2.
				p.setString(5, "s'" + n);
				p.setDate(6, Date.valueOf("2020-01-0" + n));
				p.setTime(7, Time.valueOf("10:00:0" + n));
				p.setTimestamp(8, Timestamp.valueOf("2021-02-03 04:05:0" + n + ".25"));
				p.setObject(9, new Counter(100 * n));
				assertEquals(1, p.executeUpdate());
			}
			// Row 3 sets i, an empty string for the NOT NULL column s, and explicit nulls
			// elsewhere; 573 shows the empty string read back as "" and not as null.
			p.setInt(1, 3);
			p.setString(5, "");
			p.setNull(2, Types.BIGINT);
			p.setNull(3, Types.DECIMAL);
			p.setNull(4, Types.DOUBLE);
			p.setNull(6, Types.DATE);
			p.setNull(7, Types.TIME);
			p.setNull(8, Types.TIMESTAMP);
			p.setObject(9, null);
			assertEquals(1, p.executeUpdate());
			try {
				p.setBoolean(1, true); // the engine has no boolean type
				fail("boolean parameter");
			} catch (SQLException e) {
				assertEquals(6, e.getErrorCode());
			}

			// First run (10, 2): rows 2 and 3 match, row 2's f goes from 1.0 to 10.0, and row 3's
			// null f is still counted. Second run (0, 3): only row 3 matches.
			PreparedStatement u = c.prepareStatement("UPDATE t SET f = f * ? WHERE i >= ?");
			u.setInt(1, 10);
			u.setInt(2, 2);
			assertEquals(2, u.executeUpdate());
			u.setInt(1, 0);
			u.setInt(2, 3);
			assertEquals(1, u.executeUpdate());

			PreparedStatement q = c.prepareStatement("SELECT * FROM t WHERE i >= ? ORDER BY i");
			q.setInt(1, 2);
			ResultSet rs = q.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			StringBuilder cols = new StringBuilder();
			for (int i = 1; i <= md.getColumnCount(); i++)
				cols.append(md.getColumnName(i)).append(' ').append(md.getColumnType(i)).append(' ')
					.append(md.getPrecision(i)).append(',').append(md.getScale(i)).append(' ')
					.append(md.isNullable(i)).append(';');
			// DOUBLE reports precision 56, TIMESTAMP scale 6 and BIGINT type -5 with precision 19;
			// isNullable is 0 for the primary key i and the NOT NULL s.
			assertEquals("i 4 10,0 0;l -5 19,0 1;d 3 10,3 1;f 8 56,0 1;s 12 20,0 0;dt 91 0,0 1;tm 92 0,0 1;"
				+ "ts 93 0,6 1;k 1111 0,0 1;", cols.toString());
			rs.next();
			// DECIMAL(10,3) keeps scale 3, so 1.125 × 2 reads as 2.250, and the Counter stored for
			// row 2 returns n = 200.
			assertEquals("2|20000000000|2.250|10.0|s'2|2020-01-02|10:00:02|2021-02-03 04:05:02.25|200",
				rs.getInt(1) + "|" + rs.getLong(2) + "|" + rs.getBigDecimal(3) + "|" + rs.getDouble(4) + "|"
				+ rs.getString(5) + "|" + rs.getDate(6) + "|" + rs.getTime(7) + "|" + rs.getTimestamp(8) + "|"
				+ ((Counter) rs.getObject(9)).n);
			rs.next();
			assertEquals("3|null|null|null||null|null|null|null", rs.getInt(1) + "|" + rs.getObject(2) + "|"
				+ rs.getBigDecimal(3) + "|" + rs.getObject(4) + "|" + rs.getString(5) + "|" + rs.getDate(6) + "|"
				+ rs.getTime(7) + "|" + rs.getTimestamp(8) + "|" + rs.getObject(9));
		}
	}
}
