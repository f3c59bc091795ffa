/*
 * Tests the command-line Import and Export programs, and the window's panels, against the database
 * that TestDb provides for each test. Each test creates its tables over a demo connection, runs
 * Export or Import with their printed output captured in a string, then checks the reported counts
 * and compares table rows read back as strings. The window test runs IjdbcWinRun in a child JVM
 * and watches its output for the same counts.
 */
import static COM.RalbeTo.Dbcp.TestDb.rows;
import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import COM.RalbeTo.Dbcp.TestDb;

/** The command-line Import and Export on a copy of the initial database. */
public class ImportExportTest {

	/**
	 * A JUnit rule, so a new TestDb is set up around each test; its root folder holds the data
	 * files.
	 */
	@Rule
	public TestDb db = new TestDb();

	/**
	 * Covers text, decimal, floating, date, time and timestamp columns, so a round trip exercises
	 * each conversion.
	 */
	static final String COLUMNS = "(id INT PRIMARY KEY, name VARCHAR(20), price DECIMAL(8,2), ratio DOUBLE PRECISION,"
			+ " made DATE, tm TIME, stamp TIMESTAMP)";

	String url() {
		return db.url("user=demo");
	}

	void sql(String... statements) throws Exception {
		Connection c = db.demo();
		for (String s : statements)
			update(c, s);
		c.close();
	}

	List<String> select(String sql) throws Exception {
		Connection c = db.demo();
		List<String> r = rows(c, sql);
		c.close();
		return r;
	}

	/**
	 * Export and Import write to their static out field, so it is replaced before main runs;
	 * autoflush puts each printed line into the StringWriter.
	 */
	static String run(boolean export, String... args) throws Exception {
		StringWriter out = new StringWriter();
		if (export) {
			Export.out = new PrintWriter(out, true);
			Export.main(args);
		} else {
			Import.out = new PrintWriter(out, true);
			Import.main(args);
		}
		return out.toString();
	}

	/**
	 * Writes each line followed by a line separator, giving a data file with one row per line.
	 */
	File file(String name, String... lines) throws Exception {
		File f = new File(db.getRoot(), name);
		Files.write(f.toPath(), Arrays.asList(lines));
		return f;
	}

	/** A table exported and imported into an empty copy gives the same rows. */
	@Test
	public void exportThenImportRoundTrips() throws Exception {
		// Row 1 has a comma and quotes inside a value, and row 2 has an empty name where row 3 has
		// NULL, so the file must keep quoting and tell empty apart from null.
		sql("CREATE TABLE src " + COLUMNS, "CREATE TABLE dst " + COLUMNS,
				"INSERT INTO src VALUES (1, 'a,b \"q\"', 1.50, 0.25, DATE '2020-01-02', TIME '10:11:12', TIMESTAMP '2020-01-02 10:11:12')",
				"INSERT INTO src VALUES (2, '', 2.00, -3.5, NULL, NULL, NULL)",
				"INSERT INTO src VALUES (3, NULL, NULL, NULL, DATE '1999-12-31', TIME '00:00:00', TIMESTAMP '1999-12-31 23:59:59')");
		File f = new File(db.getRoot(), "src.txt");
		assertTrue(run(true, url(), "src", f.getPath()).contains("Rows Processed: 3"));
		assertTrue(run(false, url(), "dst", f.getPath()).contains("Rows Processed: 3  Succeed: 3  Fail: 0"));
		assertEquals(select("SELECT * FROM src"), select("SELECT * FROM dst"));
	}

	/** -a adds to the table, the default -r replaces its rows, both in named columns. */
	@Test
	public void appendKeepsReplaceClears() throws Exception {
		sql("CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(10))", "INSERT INTO t VALUES (1, 'old')");
		File f = file("t.txt", "2,new");
		// The -a flag keeps row 1; the target is schema-qualified with an explicit column list.
		run(false, "-a", url(), "demo.t(id, name)", f.getPath());
		assertEquals(Arrays.asList("1|old", "2|new"), select("SELECT * FROM t"));
		// With no flag the default replace removes the old row 1 first.
		run(false, url(), "t", f.getPath());
		assertEquals(Arrays.asList("2|new"), select("SELECT * FROM t"));
	}

	/** -c counts a bad row and goes on; -f stops at it and rolls everything back. */
	@Test
	public void continueOrFailOnABadRow() throws Exception {
		sql("CREATE TABLE t (id INT PRIMARY KEY, name VARCHAR(10))", "INSERT INTO t VALUES (9, 'before')");
		File f = file("t.txt", "1,a", "x,bad", "3,c");
		String out = run(false, "-f", url(), "t", f.getPath());
		assertTrue(out, out.contains("**Row(2)**"));
		assertFalse(out, out.contains("Rows Processed"));
		assertEquals(Arrays.asList("9|before"), select("SELECT * FROM t"));
		// With -c the bad row is counted and skipped; the default replace also removes 9|before.
		out = run(false, "-c", url(), "t", f.getPath());
		assertTrue(out, out.contains("**Row(2)**") && out.contains("Rows Processed: 3  Succeed: 2  Fail: 1"));
		assertEquals(Arrays.asList("1|a", "3|c"), select("SELECT * FROM t"));
	}

	/** A table that does not exist is refused by both, and export writes no file. */
	@Test
	public void missingTableRefused() throws Exception {
		File f = new File(db.getRoot(), "none.txt");
		assertTrue(run(true, url(), "nosuch", f.getPath()).contains("**Open failure"));
		// The test requires that a failed export creates no file.
		assertFalse(f.exists());
		assertTrue(run(false, url(), "nosuch", file("in.txt", "1").getPath()).contains("**Open failure"));
	}

	/** The window's export and import panels, under a display, move a table's rows out and back. */
	@Test
	public void windowPanelsExportAndImport() throws Exception {
		sql("CREATE TABLE src (id INT PRIMARY KEY, name VARCHAR(10))", "CREATE TABLE dst (id INT PRIMARY KEY, name VARCHAR(10))",
				"INSERT INTO src VALUES (1, 'one')", "INSERT INTO src VALUES (2, NULL)");
		File f = new File(db.getRoot(), "win.txt");
		// Runs IjdbcWinRun in a child JVM with the test class path and its own home folder,
		// passing the URL and file path.
		SetupConsole run = new SetupConsole(db.newFolder("home"), System.getProperty("java.class.path"), "IjdbcWinRun",
				url(), f.getPath());
		run.expect("Rows Processed: 2");
		run.expect("Rows Processed: 2  Succeed: 2  Fail: 0");
		run.finish();
		assertEquals(select("SELECT * FROM src"), select("SELECT * FROM dst"));
	}
}
