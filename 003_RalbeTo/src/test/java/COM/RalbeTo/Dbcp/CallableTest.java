package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.Rule;
import org.junit.Test;

import jdbcprocs.Counter;

/** Java methods called through CallableStatement: IN, OUT and INOUT parameters, a result set. */
public class CallableTest {

	@Rule
	public TestDb db = new TestDb();

	/**
	 * CREATE CLASS for classes of the jdbcprocs package. The engine reads a class file from the
	 * working directory (package folders under it), so the compiled class is put there for the
	 * statement and removed after.
	 */
	static void createClasses(Connection c, String... names) throws Exception {
		// A path relative to the working directory, where the engine reads class files.
		File dir = new File("jdbcprocs");
		dir.mkdir();
		try {
			for (String name : names) {
				File f = new File(dir, name + ".class");
				try (InputStream in = CallableTest.class.getResourceAsStream("/jdbcprocs/" + name + ".class")) {
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				try {
					// The SQL class name is the lower-case simple name; the class file goes in
					// finally, even when CREATE CLASS fails.
					update(c, "CREATE CLASS " + name.toLowerCase() + " FROM 'jdbcprocs." + name + "'");
				} finally {
					f.delete();
				}
			}
		} finally {
			// The folder is empty by now, since each class file was deleted after its statement.
			dir.delete();
		}
	}

	/**
	 * Registering the parameter as output and reading it must fail with the given code.
	 */
	static void refused(CallableStatement cs, int param, int code) {
		try {
			cs.registerOutParameter(param, Types.INTEGER);
			cs.getInt(param);
			fail("parameter " + param + " read");
		} catch (SQLException e) {
			assertEquals(e.getMessage(), code, e.getErrorCode());
		}
	}

	@Test
	public void returnValueInAndInOutParameters() throws Exception {
		try (Connection c = db.demo()) {
			createClasses(c, "Counter", "Calc");

			CallableStatement cs = c.prepareCall("{? = call calc.twice(?)}");
			cs.registerOutParameter(1, Types.INTEGER);
			cs.setInt(2, 21);
			assertFalse(cs.execute());
			assertEquals(42, cs.getInt(1));
			// The output parameter stays registered for the second execute.
			cs.setInt(2, 3); // again with another value
			cs.execute();
			// One INTEGER output read through each getter; getBoolean gives true for 6.
			assertEquals("6|6|6|6|6.0|true|6", cs.getInt(1) + "|" + cs.getLong(1) + "|" + cs.getShort(1) + "|"
				+ cs.getString(1) + "|" + cs.getDouble(1) + "|" + cs.getBoolean(1) + "|" + cs.getObject(1));

			cs = c.prepareCall("{? = call calc.greet(?)}");
			cs.registerOutParameter(1, Types.VARCHAR);
			cs.setString(2, "bob");
			cs.execute();
			assertEquals("hello bob", cs.getString(1));

			cs = c.prepareCall("{? = call calc.firstOf(?, ?)}");
			cs.registerOutParameter(1, Types.DATE);
			cs.setInt(2, 2020);
			cs.setInt(3, 5);
			cs.execute();
			assertEquals(Date.valueOf("2020-05-01"), cs.getDate(1));

			// a Java object parameter is INOUT: the changed object comes back
			cs = c.prepareCall("{call calc.bump(?, ?)}");
			Counter k = new Counter(40);
			cs.setObject(1, k);
			cs.setInt(2, 2);
			cs.registerOutParameter(1, Types.OTHER);
			assertFalse(cs.execute());
			assertEquals(42, ((Counter) cs.getObject(1)).n);
			// The returned object is another one: 40 + 2 = 42 there, while the object passed in
			// keeps 40.
			assertEquals(40, k.n);
		}
	}

	@Test
	public void procedureReturnsResultSet() throws Exception {
		try (Connection c = db.demo()) {
			createClasses(c, "Counter", "Calc");
			update(c, "CREATE TABLE nums (id INT)");
			for (int i = 1; i <= 4; i++)
				update(c, "INSERT INTO nums VALUES (" + i + ")");
			// Ids above 2 out of 1 to 4 are 3 and 4, hence "34".
			CallableStatement cs = c.prepareCall("{? = call calc.above(?)}");
			cs.registerOutParameter(1, Types.OTHER);
			cs.setInt(2, 2);
			cs.execute();
			ResultSet rs = (ResultSet) cs.getObject(1);
			StringBuilder ids = new StringBuilder();
			while (rs.next())
				ids.append(rs.getInt(1));
			assertEquals("34", ids.toString());
			rs.close();
		}
	}

	@Test
	public void callsRefused() throws Exception {
		try (Connection c = db.demo()) {
			createClasses(c, "Counter", "Calc");
			// Code 8: an IN parameter cannot be read as output.
			refused(c.prepareCall("{call calc.twice(?)}"), 1, 8); // an IN parameter is no output
			// no such method, a void method with a return target, no such class
			String[] calls = {"{call calc.nosuch(?)}", "{? = call calc.bump(?, ?)}", "{call nosuch.twice(?)}"};
			// Codes in the order of calls; each error comes from prepareCall, before any execute.
			int[] codes = {114, 125, 111};
			for (int i = 0; i < calls.length; i++)
				try {
					c.prepareCall(calls[i]);
					fail(calls[i]);
				} catch (SQLException e) {
					assertEquals(calls[i] + ": " + e.getMessage(), codes[i], e.getErrorCode());
				}
		}
	}
}
