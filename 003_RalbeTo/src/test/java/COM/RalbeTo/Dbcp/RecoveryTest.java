/*
 * Checks recovery after a crash: a child JVM is killed while holding a connection to the test's
 * private database copy, new connections are then refused, and the Recovery program, run in a
 * second child JVM on the same directory, must leave only committed data, with table k's index
 * matching its rows.
 */
package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.TestDb.rows;
import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

/** Recovery of a database left locked by a killed process. */
public class RecoveryTest {

	@Rule
	public TestDb db = new TestDb();

	static Process java(String... args) throws Exception {
		// Three leading slots hold the java binary, -cp and this test's class path, so the child
		// loads the same classes; the given arguments follow.
		String[] cmd = new String[args.length + 3];
		cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	@Test
	public void recoveryUndoesTheKilledProcessWork() throws Exception {
		Process p = java(HoldConnection.class.getName(), db.url("user=demo"));
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Waiting for the first line "ready" makes the kill happen only after the child has
		// reached that point.
		assertEquals("ready", out.readLine());
		p.destroyForcibly().waitFor();

		try {
			db.demo().close();
			fail("the killed process's lock is still held");
		} catch (SQLException e) {
			assertEquals(13, e.getErrorCode());
		}

		Process r = java("-Ddatabase.path=" + db.dir, "Recovery");
		r.waitFor(60, TimeUnit.SECONDS);
		// exitValue throws if the child is still running after the 60 seconds.
		assertEquals(0, r.exitValue());

		Connection c = db.demo();
		assertEquals(Arrays.asList("1|committed"), rows(c, "SELECT * FROM log"));
		// k's index agrees with its rows
		assertEquals(Arrays.asList("1|one", "3|three", "5|five"), rows(c, "SELECT * FROM k ORDER BY id"));
		assertEquals(Arrays.asList("1|one"), rows(c, "SELECT * FROM k WHERE id = 1"));
		// Key 2 is free again, so the dead process's uncommitted row is gone.
		assertEquals(1, update(c, "INSERT INTO k VALUES (2, 'two again')"));
		try {
			update(c, "INSERT INTO k VALUES (1, 'one again')");
			fail("a committed key is taken twice");
		} catch (SQLException e) {
			assertEquals(4, e.getErrorCode());
		}
		c.close();
	}
}
