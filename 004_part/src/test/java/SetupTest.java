/*
 * Runs the installer archive's programs in child JVMs through SetupConsole, each with a temporary
 * folder as the user's home. One test performs a console install, checks the installed files,
 * scripts, properties file and database, then uninstalls in a second run. Another runs a window
 * install through SetupWinRun, and a third checks that malformed serials are refused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SetupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String read(File f) throws Exception {
		// Uses the platform's default charset.
		return new String(Files.readAllBytes(f.toPath()));
	}

	/** The console Standard install from the built archive, then a second run that uninstalls it. */
	@Test
	public void consoleInstallThenUninstall() throws Exception {
		File home = tmp.newFolder("home");
		// The install directory is not created beforehand; the installer creates it.
		File dir = new File(tmp.getRoot(), "inst");

		// SetupConsole sets user.home to home, so IjdbcWin.prop is written and later removed
		// there.
		SetupConsole run = new SetupConsole(home, SetupConsole.JAR.getPath(), "Setup");
		run.answer("Run GUI version of Setup (y/n)?", "n");
		run.answer("change the install directory (y/n)?", "y");
		run.answer("Enter install directory path:", dir.getPath());
		run.answer("Accept the License Agreement", "y");
		run.answer("Enter choice (1 to 3):", "1");
		run.answer("Continue (y/n)?", "y");
		// input ends with the last answer, as piped answers do; the install still runs to its end
		assertTrue(run.finish().contains("Install Complete!"));

		for (String name : new String[] { "lib/fsjclasses.jar", "lib/ijdbc.jar", "recovery.sh", "import.sh",
				"export.sh", "ijdbcwin.sh", "doc/license.txt", "doc/readme.txt", "doc/index.html", "sql/tables.sql", "wrapper.sh",
				"src/Import.java" })
			assertTrue(name, new File(dir, name).isFile());
		assertFalse(new File(dir, "recovery.bat").exists());
		// The script text must match exactly, with the install directory substituted both as
		// install.root and in the jar path.
		assertEquals("#!/bin/sh\n\"java\" -Dinstall.root=\"" + dir + "\" -cp \"" + dir + "/lib/fsjclasses.jar\" Recovery \"$@\"\n",
				read(new File(dir, "recovery.sh")));
		assertTrue(read(new File(dir, "doc/index.html")).contains("<li><a href=\"readme.txt\">Read Me</a>"));
		Properties prop = new Properties();
		FileInputStream in = new FileInputStream(new File(home, "IjdbcWin.prop"));
		prop.load(in);
		in.close();
		assertEquals("COM.RalbeTo.Dbcp.DbcpDriver", prop.getProperty("driver"));
		assertEquals("jdbc:dbcp://local;user=demo", prop.getProperty("url"));
		assertEquals(dir.getPath(), prop.getProperty("import.dir"));

		// the installed database, its header stamped with the installer's serial, opens and serves
		String header = read(new File(dir, "db/" + COM.RalbeTo.Dbcp.LocalEnvironment.LOCAL_NAME + ".hdr"));
		// The header must contain the second serial of the configuration.
		assertTrue(header.contains(new SetupProfessionalConfiguration().getSerials()[1]));
		Class.forName("COM.RalbeTo.Dbcp.DbcpDriver");
		Connection c = DriverManager.getConnection("jdbc:dbcp://local;user=demo;database.path=" + dir + "/db");
		c.createStatement().executeUpdate("CREATE TABLE t (id INT, name VARCHAR(10))");
		c.createStatement().executeUpdate("INSERT INTO t VALUES (1, 'x')");
		c.close();
		// the installed export script finds the installed database by itself
		File out = new File(tmp.getRoot(), "t.txt");
		Process export = new ProcessBuilder("sh", new File(dir, "export.sh").getPath(), "jdbc:dbcp://local;user=demo", "t",
				out.getPath()).redirectErrorStream(true).start();
		// There is no timeout here; the file check below depends on the script having ended.
		export.waitFor();
		// The exported row is written as its column values joined by commas, one line per row.
		assertEquals("1,x\n", read(out));

		run = new SetupConsole(home, SetupConsole.JAR.getPath(), "Setup");
		run.answer("Run GUI version of Setup (y/n)?", "n");
		run.answer("change the install directory (y/n)?", "y");
		run.answer("Enter install directory path:", dir.getPath());
		// The second run must recognise the directory as already installed before it offers to
		// uninstall.
		run.expect("already Installed.");
		run.answer("Do you wish to Uninstall", "y");
		run.answer("Continue (y/n)?", "y");
		run.expect("Uninstall Complete!");
		run.finish();
		// The uninstall removes the installed files and the properties file in home.
		assertFalse(new File(dir, "lib/fsjclasses.jar").exists());
		assertFalse(new File(dir, "recovery.sh").exists());
		assertFalse(new File(home, "IjdbcWin.prop").exists());
	}

	/** The window's New Installation, under a display, runs to its end. */
	@Test
	public void windowNewInstallation() throws Exception {
		File home = tmp.newFolder("home");
		// The test classes directory, found from SetupWinRun's code source, joins the archive on
		// the class path so that the child can load SetupWinRun.
		String testClasses = new File(SetupWinRun.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		SetupConsole run = new SetupConsole(home, SetupConsole.JAR + File.pathSeparator + testClasses, "SetupWinRun",
				"Continue", "Accept Terms of License", "Start Install", "-wait", "Setup Complete!", "Finish");
		run.expect("press: Finish");
		run.finish();
		assertEquals(0, run.process.exitValue());
		// Without a chosen directory, the install lands in a folder under home; exactly one folder
		// with recovery.sh must exist.
		File[] installed = home.listFiles(f -> new File(f, "recovery.sh").isFile());
		assertEquals(1, installed.length);
		assertTrue(new File(installed[0], "lib/fsjclasses.jar").isFile());
	}

	/** The serial rule refuses malformed serials and leaves the list as it was. */
	@Test
	public void serialRuleRefusesMalformed() {
		SetupProfessionalConfiguration config = new SetupProfessionalConfiguration();
		String before = config.getSerials()[1];
		for (String bad : new String[] { "", "0000001aa0b", "00000013aa0c", "00000012aa0b", "0000000xaa0b",
				"00000003aa0b", "-0000013aa0b" })
			assertFalse(bad, config.acceptSerial(bad));
		// Refused serials leave the second entry of the list as it was.
		assertEquals(before, config.getSerials()[1]);
	}
}
