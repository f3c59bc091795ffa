/*
 * Builds the installer's Professional configuration. init picks the OS, creates every file map,
 * selection rule, component unit and install configuration, and wraps them in one SetupSystem; the
 * getters then hand out those objects. Every field except serials is assigned only inside init, so
 * getDbMap, getHomeMap, getHomePath, getInstallPath and getSystem return null until init has run.
 * The parameter table taken from the new SetupSystem is shared by reference with the text and
 * properties filters attached to the shell and home maps, so entries that SetupSystem.open adds
 * later still reach those filters. acceptSerial checks a candidate serial and stores it in the
 * same array that init hands to the byte filter on the database files.
 */
import java.io.File;
import java.util.Hashtable;

public class SetupProfessionalConfiguration implements SetupConfiguration {

	/**
	 * Default install folder, set by init to a "firstsql" folder under the user's home directory;
	 * every map except home resolves under it.
	 */
	protected SetupPath installPath;
	/**
	 * Set by init to the user's home directory itself; only the home map uses it.
	 */
	protected SetupPath homePath;

	protected SetupSystem system;
	/**
	 * One map per bundle directory, each named by its directory plus the bundle extension; the
	 * same names are the keys of the map table given to SetupSystem.
	 */
	protected SetupMap db;
	protected SetupMap lib;
	protected SetupMap doc;
	protected SetupMap src;
	protected SetupMap sql;
	protected SetupMap template;
	protected SetupMap shell;
	protected SetupMap home;
	protected SetupMap wrapper;

	/**
	 * A single criteria object for shell scripts with the current OS extension, shared by every
	 * shell block built in init and also handed to SetupSystem.
	 */
	protected SetupCriteria shellCriteria;

	/**
	 * Live array: getSerials returns it without copying, acceptSerial overwrites index 1, and init
	 * gives it to the byte filter on the database header files.
	 */
	protected String[] serials = { "00000003aa0b", "00000013aa0b" };

	/**
	 * Verifies a candidate serial number. Returns true if the serial is
	 * acceptable: it must be 12 characters long, end with "aa0b", have the
	 * same character at index 7 as the built-in serial number, and its first
	 * 8 characters must form a decimal number of at least 10. An accepted
	 * serial replaces the second entry of the serial list.
	 */

	public boolean acceptSerial(String testSerial) {

		// Each check runs only if the earlier ones passed, so a short string never reaches
		// substring(8) or charAt(7); a null argument throws NullPointerException here.
		boolean retcode = testSerial.length() == 12;
		if (retcode) {
			retcode &= testSerial.substring(8).equals("aa0b");
		}
		if (retcode) {
			retcode &= (testSerial.charAt(7) == serials[0].charAt(7));
		}
		if (retcode) {
			try {
				// Integer division makes this test the same as value >= 10: "00000009" parses to
				// 9, and 9 / 10 = 0, so it is rejected; "00000010" parses to 10, giving 1, so it
				// passes. Negative values also fail, and non-numeric text lands in the catch.
				retcode = (Integer.parseInt(testSerial.substring(0, 8)) / 10) > 0;
			} catch (NumberFormatException ex) {
				retcode = false;
			}
		}
		// Only a fully accepted serial replaces index 1; index 0, which the index-7 check compares
		// against, is never changed here.
		if (retcode)
			serials[1] = testSerial;

		return retcode;
	}

	public SetupMap getDbMap() {
		return db;
	}

	public SetupMap getHomeMap() {
		return home;
	}

	public SetupPath getHomePath() {
		return homePath;
	}

	public SetupPath getInstallPath() {
		return installPath;
	}

	public String getPrefix() {
		return "local";
	}

	public String[] getSerials() {
		return serials;
	}

	public SetupSystem getSystem() {
		return system;
	}

	/**
	 * Must run before the getters return anything useful. Each call rebuilds every map, unit and
	 * the system from scratch, so objects taken from an earlier call are not updated.
	 */
	public void init(SetupBundle bundle) {
		int os;
		String shellExt;
		// A backslash separator selects Windows and .bat scripts; every other separator selects
		// Unix and .sh. The chosen os is passed to SetupSystem, whose open sets the "$" parameter
		// to "%" or "$" to match.
		if (File.separator.equals("\\")) { // Windows
			os = SetupSystem.OS_WINDOWS;
			shellExt = ".bat";
		} else {
			os = SetupSystem.OS_UNIX;
			shellExt = ".sh";
		}

		// The extension is appended to every map name and to the jar names below, and its first
		// character is dropped for the "jar" parameter.
		String bundleExt = bundle.getExtension();

		// Setup defaults for user home/install locations.

		File userDir = new File(System.getProperty("user.home"));
		// For example, a user.home of /u gives an install folder of /u/firstsql.
		installPath = new SetupPath("install.path", "Install Folder", null, 1);
		installPath.setPath(new File(userDir, "firstsql"));
		homePath = new SetupPath("home.path", null, null, 2);
		homePath.setPath(userDir);

		db = new SetupMap("db" + bundleExt, installPath);
		lib = new SetupMap("lib" + bundleExt, installPath);
		doc = new SetupMap("doc" + bundleExt, installPath);
		src = new SetupMap("src" + bundleExt, installPath);
		sql = new SetupMap("sql" + bundleExt, installPath);
		template = new SetupMap("template" + bundleExt, installPath);
		shell = new SetupMap("shell" + bundleExt, installPath, null, false,
				"scripts");
		home = new SetupMap("home" + bundleExt, homePath, null, false);
		wrapper = new SetupMap("wrapper" + bundleExt, installPath, null, false);

		Hashtable parms = new Hashtable();

		// Setup criteria for bundle actions.

		SetupBlock clientCriteria;
		SetupAction[] setupActions;

		// Five doc criteria are grouped into one block and passed, with the template and doc maps
		// and "index.html", to the client SetupExtract, which SetupSystem receives as its extract.
		setupActions = new SetupAction[5];
		setupActions[0] = new SetupCriteria(doc, 2, "fsjmain", false);
		setupActions[1] = new SetupCriteria(doc, 2, "ijdbc", false);
		setupActions[2] = new SetupCriteria(doc, 2, "impexp", false);
		setupActions[3] = new SetupCriteria(doc, 3, "txt", false);
		setupActions[4] = new SetupCriteria(doc, 2, "recovery", false);
		clientCriteria = new SetupBlock(setupActions, true, false);

		// Client Extractions.

		SetupExtract clientExt = new SetupExtract(null, template, doc,
				"index.html", "client", clientCriteria);

		// Define map hashtable.

		Hashtable mapHash = new Hashtable();
		// Keys must equal the names given to the maps above, because SetupSystem.open passes this
		// table to the tree and getMap looks maps up by these keys.
		mapHash.put("db" + bundleExt, db);
		mapHash.put("lib" + bundleExt, lib);
		mapHash.put("doc" + bundleExt, doc);
		mapHash.put("src" + bundleExt, src);
		mapHash.put("sql" + bundleExt, sql);
		mapHash.put("home" + bundleExt, home);
		mapHash.put("shell" + bundleExt, shell);
		mapHash.put("template" + bundleExt, template);
		mapHash.put("wrapper" + bundleExt, wrapper);

		// Built with the OS extension chosen above; SetupSystem.open later calls setShellCriteria
		// with ".sh" or ".bat", derived from the same os value.
		shellCriteria = new SetupCriteria(shell, 3, shellExt, false);

		// Setup the install description.

		String[] full = new String[] {

		"             FirstSQL/J Professional ORDBMS",
				"",
				"FirstSQL/J Professional is a Standalone ORDMS featuring:",
				"",
				"+  SQL 92",
				"",
				"+  JDBC",
				"",
				"+  Java Objects in the Database",
				"",
				"+  Stored Procedures",
				"",
				"+  JDK 1.1 Compatibility" };

		String[] standard = new String[] {

		"               Standard Configuration",
				"",
				"The Standard Install is the recommended configuration.",
				"It includes the ORDBMS and the following components:",
				"",
				"+  Documentation -- full user documentation in HTML",
				"",
				"+  Utilities -- client utilities for database access",
				"",
				"+  SQL Examples -- example scripts for catalog query",
				"",
				"+  Java Source -- source for client classes" };

		String[] minimum = new String[] {

		"                Minimal Configuration", "",
				"The Minimal Install is the smallest configuration. It",
				"contains:", "",
				"+  DBMS Engine",
				"",
				"+  Initial Database and Catalog",
				"",
				"+  JDBC Driver" };

		String[] customAction = new String[] {

		"                 Custom Configuration",
				"",
				"The Custom Install allows selection of optional components:",
				"",
				"+  Documentation -- full user documentation in HTML",
				"",
				"+  Utilities -- client utilities for database access",
				"",
				"+  SQL Examples -- example scripts for catalog query",
				"",
				"+  Java Source -- source for client classes" };

		String[] docDescr = new String[] {

		"               Documentation Component",
				"",
				"Full user documentation in HTML format, viewable with",
				"any standard browser. The User Reference Manual documents:",
				"",
				"+  Installation and Operation of the DBMS",
				"",
				"+  SQL and JDBC Support",
				"",
				"+  Using Java Objects in the Database",
				"",
				"The documentation component includes support and license",
				"information." };

		String[] srcDescr = new String[] {

		"                Java Sources Component",
				"",
				"+  Java source files for client classes:",
				"",
				"   -  SQL92 Datetime Interval Values",
				"",
				"   -  Database Access for Client Objects in Server",
				"",
				"   See the Documentation Component for Javadocs on each",
				"   client class.", "",
				"+  Java source for Recovery utility", };

		String[] toolsDescr = new String[] {

		"                 Utilities Component",
				"",
				"This component consists of client utilities for SQL",
				"execution and import/export",
				"",
				"+  Ijdbc -- command-line SQL execution",
				"",
				"+  IjdbcWin -- GUI SQL execution plus import/export",
				"",
				"+  Import, Export -- command-line import/export",
				"",
				"The utilities include class files, documentation,",
				"source, plus shell scripts to execute the utilities." };

		String[] sqlDescr = new String[] {

		"               SQL Examples Component",
				"",
				"A set of script files that demonstrate queries on the",
				"database catalog. Each file contains a SQL query on",
				"specific catalog objects -- tables, columns, privileges,",
				"views, ...",
				"",
				"The script files are formatted for use with the Ijdbc",
				"and IjdbcWin utilities." };

		// Help text for the "jre" parameter that is added once the system is built.
		String[] pathDescr = new String[] {

		"                  Java (JVM) Path",
				"",
				"The operating system path to invoke the Java Virtual",
				"Machine (JVM). This is used in shell scripts to run",
				"system utilities/servers.",
				"",
				"If the PATH environment variable has been set, it",
				"could simply be:",
				"",
				"    java",
				"",
				"or a full path specification may be needed",
				"",
				"    /jdk1.2.2/bin/java" };

		// Components of the install.

		setupActions = new SetupAction[] {
				new SetupCriteria(db, 1, null, false, false),
				new SetupCriteria(lib, 4, "fsjclasses" + bundleExt, false),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "recovery", false),
						shellCriteria }, true, true),
				new SetupCriteria(wrapper, 1, null, false) };
		// The System core (db, the fsjclasses jar, the recovery script block and wrapper) is
		// repeated in the standard, minimal and custom System lists below, so a change to the core
		// must be made in all four. Only this copy passes an extra false to the db criteria.
		SetupUnit fullUnit = new SetupUnit(new SetupBlock(setupActions, true,
				false), "sys", "System", null, true);

		// Documentation and utilities both name the ijdbc and impexp doc entries; here the last
		// argument is true, while in utilities it is false.
		setupActions = new SetupAction[] {
				new SetupCriteria(doc, 2, "ijdbc", true),
				new SetupCriteria(doc, 2, "impexp", true) };
		SetupUnit docUnit = new SetupUnit(new SetupBlock(setupActions, true,
				true), "documentation", "Documentation", docDescr, false);

		// Each script block pairs a named shell criteria with the shared shellCriteria.
		setupActions = new SetupAction[] {
				new SetupCriteria(lib, 4, "ijdbc" + bundleExt, false),
				new SetupCriteria(home, 1, null, false, true),
				new SetupCriteria(src, 2, "Ijdbc", false),
				new SetupCriteria(doc, 2, "ijdbc", false),
				new SetupCriteria(doc, 2, "impexp", false),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "ijdbc", false),
						shellCriteria }, true, true),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "import", false),
						shellCriteria }, true, true),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "export", false),
						shellCriteria }, true, true) };
		SetupUnit toolsUnit = new SetupUnit(new SetupBlock(setupActions, true,
				false), "utilities", "Utilities", toolsDescr, false);

		SetupUnit clientUnit = new SetupUnit(new SetupCriteria(src, 2,
				"Ijdbc", true), "source", "Java Source", srcDescr, false);

		SetupUnit sqlUnit = new SetupUnit(new SetupCriteria(sql, 1, null,
				false), "sql", "SQL Examples", sqlDescr, false);

		// These component units go to SetupSystem separately from the configs array of selectable
		// install configurations.
		SetupUnit[] allUnits = { fullUnit, docUnit, toolsUnit, clientUnit,
				sqlUnit };

		// Configurations of the install.

		setupActions = new SetupAction[] {
				new SetupCriteria(db, 1, null, false),
				new SetupCriteria(lib, 4, "fsjclasses" + bundleExt, false),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "recovery", false),
						shellCriteria }, true, true),
				new SetupCriteria(wrapper, 1, null, false),
				new SetupCriteria(doc, 1, null, false),
				new SetupCriteria(lib, 4, "ijdbc" + bundleExt, false),
				new SetupCriteria(home, 1, null, false),
				new SetupCriteria(src, 1, null, false),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "ijdbc", false),
						shellCriteria }, true, true),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "import", false),
						shellCriteria }, true, true),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "export", false),
						shellCriteria }, true, true),
				new SetupCriteria(sql, 1, null, false) };
		// Standard takes the whole doc, src and sql maps with null names instead of the named
		// entries the component units list. It adds the core, the ijdbc jar, home and all three
		// tool scripts.
		SetupUnit standardUnit = new SetupUnit(new SetupBlock(setupActions,
				true, false), "Standard", "Standard", standard, false, 1, true);

		setupActions = new SetupAction[] {
				new SetupCriteria(db, 1, null, false),
				new SetupCriteria(lib, 4, "fsjclasses" + bundleExt, false),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "recovery", false),
						shellCriteria }, true, true),
				new SetupCriteria(wrapper, 1, null, false) };
		// Minimal holds exactly the System core.
		SetupUnit minimalUnit = new SetupUnit(new SetupBlock(setupActions,
				true, false), "Minimal", "Minimal", minimum, false, 1);

		// Selectable parts of the custom configuration.

		setupActions = new SetupAction[] {
				new SetupCriteria(db, 1, null, false),
				new SetupCriteria(lib, 4, "fsjclasses" + bundleExt, false),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "recovery", false),
						shellCriteria }, true, true),
				new SetupCriteria(wrapper, 1, null, false) };
		// The custom units largely repeat the component units above with extra trailing arguments,
		// so a change to one list should be checked against its twin.
		SetupUnit customSysUnit = new SetupUnit(new SetupBlock(setupActions,
				true, false), "sys", "System", null, true, 1);

		setupActions = new SetupAction[] {
				new SetupCriteria(doc, 2, "ijdbc", true),
				new SetupCriteria(doc, 2, "impexp", true) };
		SetupUnit customDocUnit = new SetupUnit(new SetupBlock(setupActions,
				true, true), "documentation", "Documentation", docDescr, false,
				1, true);

		setupActions = new SetupAction[] {
				new SetupCriteria(lib, 4, "ijdbc" + bundleExt, false),
				new SetupCriteria(home, 1, null, false),
				new SetupCriteria(src, 2, "Ijdbc", false),
				new SetupCriteria(doc, 2, "ijdbc", false),
				new SetupCriteria(doc, 2, "impexp", false),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "ijdbc", false),
						shellCriteria }, true, true),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "import", false),
						shellCriteria }, true, true),
				new SetupBlock(new SetupAction[] {
						new SetupCriteria(shell, 2, "export", false),
						shellCriteria }, true, true) };
		SetupUnit customToolsUnit = new SetupUnit(new SetupBlock(setupActions,
				true, false), "utilities", "Utilities", toolsDescr, false, 1,
				true);

		setupActions = new SetupAction[] { new SetupCriteria(src, 2, "Ijdbc",
				true) };
		SetupUnit customClientUnit = new SetupUnit(new SetupBlock(
				setupActions, true, false), "source", "Java Source", srcDescr,
				false, 1, true);

		SetupUnit customSqlUnit = new SetupUnit(new SetupCriteria(sql, 1,
				null, false), "sql", "SQL Examples", sqlDescr, false, 1, true);

		// Custom is a SetupGroup of the five custom units, so it sits beside standard and minimal
		// as the third configuration.
		SetupGroup customGroup = new SetupGroup(new SetupUnit[] {
				customSysUnit, customDocUnit, customToolsUnit,
				customClientUnit, customSqlUnit }, "Custom", "Custom",
				customAction, false, true, 1);

		SetupUnit[] configs = { standardUnit, minimalUnit, customGroup };

		// System definition.

		system = new SetupSystem(configs, "system",
				"FirstSQL/J Professional Lite", full, allUnits,
				new SetupAction[] {
						new SetupCriteria(doc, 4, "license.txt", false),
						new SetupCriteria(doc, 4, "readme.txt", false) }, true,
				clientExt, mapHash, new SetupPath[] { installPath, homePath },
				"dbcp://local", shellCriteria, os);

		// Define the system parameters.

		parms = system.getParms();
		// From here on parms is the system's own table; SetupSystem.open later adds "/", ":",
		// "cr", "$" and one entry per install/home path to it. substring(1) drops the extension's
		// first character and needs an extension at least one character long.
		parms.put("jar", bundleExt.substring(1));

		// These entries become the {name} tokens that SetupTextFilter substitutes: a token with no
		// entry is dropped, and "{{" writes a single "{".
		parms.put("user.name", "demo");
		parms.put("host.name", "local");
		parms.put("client.jar", "fsjclasses");
		parms.put("driver.class", "COM.RalbeTo.Dbcp.DbcpDriver");

		system.setParameters(new SetupParameter[] { new SetupParameter(parms,
				"jre", "local", "Java (JVM) Path", 4, pathDescr, "java") });

		// SetupModule-specific filters for text files.

		SetupTextFilter textFilter = new SetupTextFilter(parms);
		// Each filter name is built from shellExt, so only scripts with the current OS extension
		// get substitution; one textFilter instance serves all five.
		shell.putFilter("ijdbc" + shellExt, textFilter);
		shell.putFilter("ijdbcwin" + shellExt, textFilter);
		shell.putFilter("import" + shellExt, textFilter);
		shell.putFilter("export" + shellExt, textFilter);
		shell.putFilter("recovery" + shellExt, textFilter);

		// Merge serials into the DB header file and its backup file.
		SetupByteFilter serialFilter = new SetupByteFilter(serials);
		// Both database files share one filter built on the live serials array.
		db.putFilter("firstsql.hdr", serialFilter);
		db.putFilter("firstsql.bak", serialFilter);

		// Setup Properties Files
		home.putFilter("IjdbcWin.prop", new SetupPropFilter(parms,
				"IjdbcWin Properties"));

	}

	public boolean needSerial() {
		return false;
	}

}
