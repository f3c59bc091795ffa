package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.SchemaTest.refused;
import static COM.RalbeTo.Dbcp.TestDb.rows;
import static COM.RalbeTo.Dbcp.TestDb.sorted;
import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/**
 * Java classes in the database (test classes of jobs and jdbcprocs): CREATE CLASS, object columns,
 * methods, NEW, EVALUATE, INHERITS, procedures. CREATE CLASS reads 'pkg.Class' as the file
 * pkg/Class.class under the engine's working directory, so the test puts the class files there.
 */
public class JavaClassTest {

	@Rule
	public TestDb db = new TestDb();

	/**
	 * Every class file a test may put; the After method removes them all.
	 */
	static final String[] CLASSES = {"jobs.Point", "jobs.Point3", "jdbcprocs.Calc", "COM.RalbeTo.Dbcp.DayTime"};

	/**
	 * The path is relative to the working directory: "jobs.Point" gives jobs/Point.class.
	 */
	static File file(String className) {
		return new File(className.replace('.', '/') + ".class");
	}

	static void put(String className) throws Exception {
		file(className).getParentFile().mkdirs();
		// The same relative path is read from the test classpath; a class missing there gives a
		// null stream and the copy fails.
		InputStream in = JavaClassTest.class.getResourceAsStream("/" + file(className).getPath());
		Files.copy(in, file(className).toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
	}

	/** Deletes the class file and the folders it leaves empty. */
	static void remove(String className) {
		// Stops at the first delete that fails, so a folder still holding another class file
		// stays; after the top folder the parent is null.
		for (File f = file(className); f != null && f.delete(); f = f.getParentFile()) { }
	}

	@After
	public void removeClassFiles() {
		// Runs after failing tests too; deleting a file that is already gone just returns false.
		for (String name : CLASSES)
			remove(name);
	}

	@Test
	public void classesObjectsAndMethods() throws Exception {
		Connection c = db.demo();
		put("jobs.Point");
		put("jobs.Point3");
		update(c, "CREATE CLASS Point FROM 'jobs.Point'");
		// INHERITS names an existing class, so Point has to be created first.
		update(c, "CREATE CLASS Point3 FROM 'jobs.Point3' INHERITS Point");
		// their bytes are in the catalog now; an EXTERNAL class stays in its file
		remove("jobs.Point");
		remove("jobs.Point3");
		put("jdbcprocs.Calc");
		// Calc is EXTERNAL, so its file is left in place until the After method removes it.
		update(c, "CREATE CLASS Calc FROM 'jdbcprocs.Calc' EXTERNAL");
		// Names are kept in lower case; super_name is null for a class created without INHERITS.
		assertEquals(Arrays.asList("calc|null|jdbcprocs.Calc", "point3|point|jobs.Point3", "point|null|jobs.Point"),
			sorted(rows(c, "SELECT domain_name, super_name, class_name FROM definition_schema.sysdomains")));
		// the engine's own classes are refused
		put("COM.RalbeTo.Dbcp.DayTime");
		refused(c, "CREATE CLASS DayTime FROM 'COM.RalbeTo.Dbcp.DayTime'", -45);

		update(c, "CREATE TABLE shape (id INT PRIMARY KEY, p Point)");
		update(c, "INSERT INTO shape VALUES (1, NEW Point(1, 2))");
		update(c, "INSERT INTO shape VALUES (2, NEW Point3(3, 4, 5))");
		// move runs on the object in each row, and the count is the number of rows updated.
		assertEquals(2, update(c, "UPDATE shape s EVALUATE s.p.move(10, 20)"));
		// Point (1, 2) moved by (10, 20) has x 11; plus gives id + 100.
		assertEquals(Arrays.asList("1|11|101", "2|13|102"),
			sorted(rows(c, "SELECT id, p.getX(), demo.Calc.plus(id, 100) FROM shape")));
		assertEquals(Arrays.asList("2"), rows(c, "SELECT id FROM shape WHERE p INHERITS Point3"));
		c.close();

		// A new connection reads the moved objects back: (1, 2) became (11, 22), and Point3 keeps
		// z = 5.
		c = db.demo();
		assertEquals(Arrays.asList("1|11,22", "2|13,24,5"), sorted(rows(c, "SELECT id, p FROM shape")));
		// a class in use by a column or a subclass stays
		refused(c, "DROP CLASS Point", -49);
		// Dependents are dropped first: the table, then the subclass, then Point.
		update(c, "DROP TABLE shape");
		update(c, "DROP CLASS Point3");
		update(c, "DROP CLASS Point");
		update(c, "DROP CLASS Calc");
		assertEquals(Arrays.asList(), rows(c, "SELECT domain_name FROM definition_schema.sysdomains"));
		c.close();
	}

	/**
	 * The SQL must have its result as the first parameter.
	 */
	static int call(Connection c, String sql) throws Exception {
		CallableStatement cs = c.prepareCall(sql);
		cs.registerOutParameter(1, Types.INTEGER);
		cs.execute();
		int n = cs.getInt(1);
		cs.close();
		return n;
	}

	@Test
	public void proceduresUseTheInEngineConnection() throws Exception {
		Connection c = db.demo();
		put("jdbcprocs.Calc");
		update(c, "CREATE CLASS Calc FROM 'jdbcprocs.Calc'");
		update(c, "CREATE TABLE item (id INT)");
		update(c, "INSERT INTO item VALUES (1)");
		update(c, "INSERT INTO item VALUES (2)");
		// Calc.rows counts through COM.RalbeTo.Dbcp.Database.getConnection(), inside the statement
		assertEquals(2, call(c, "EXECUTE ? = demo.Calc.rows('item')"));
		// No commit comes between the two calls, and the count of 3 includes this row.
		update(c, "INSERT INTO item VALUES (3)");
		// and Calc.driverRows through DriverManager.getConnection("")
		assertEquals(3, call(c, "{? = call demo.Calc.driverRows('item')}"));
		c.close();
	}
}
