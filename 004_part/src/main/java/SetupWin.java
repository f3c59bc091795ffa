/*
 * Drives a windowed installer from one AWT frame. The constructor loads saved settings from a
 * properties file in the user's home directory. exec then builds a fixed header and shows either
 * the home screen or a sub-system chooser. Each button press in actionPerformed removes the
 * current center panel and builds another screen: home, license, path entry, change, uninstall or
 * progress. Every builder reassigns panel, mainPanel and constraints, and the grid helper
 * add(comp, x, y, w, h) places components using whatever those fields hold at the time;
 * operationLabel, installPath and dbMode carry the user's choices between screens. Start leads to
 * process, which runs run() on a new thread to perform a delete pass and then an install pass
 * through tree.execute, reporting through progress; shutdown saves parameters, window bounds and
 * the install path before exiting.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

/**
 * Setup program for the installable components
 */
public class SetupWin extends Frame implements ActionListener, SetupProgress, Runnable, SetupExec, SetupCtl
{
    /** Copyright message for SetupWin */
    public static final String COPYRIGHT =
	"Copyright 2002  ExampleDB Corp.  All Rights Reserved Worldwide";

    /** Install label */
    public static final String INSTALL_NEW =
	"New Installation";

    /** Install label */
    public static final String INSTALL_CHANGE =
	"Change Existing Installation (install/uninstall components)";

    /** Install label */
    public static final String INSTALL_UPGRADE =
	"Upgrade (Replace) Existing Installation";

    /** Install label */
    public static final String INSTALL_REMOVE =
	"Remove Existing Installation (Uninstall)";

    /** Install label */
    public static final String INSTALL_REPAIR =
	"Repair Incomplete Installation";

    /** Component label for new installation */
    public static final String COMPONENT_INSTALL = "Install";

    /** Component label for installation refresh (replacement) */
    public static final String COMPONENT_REPLACE = "Replace";

    /** Component label for deinstallation */
    public static final String COMPONENT_UNINSTALL = "Uninstall";

    /** Config button label */
    public static final String CONFIG_STANDARD = "Standard";

    /** Config button label */
    public static final String CONFIG_MINIMAL = "Minimal";

    /** Config button label */
    public static final String CONFIG_CUSTOM = "Custom";

    static final int SERIAL_RETRIES = 3;

    /** Grid bag constraint */
    GridBagConstraints constraints;

    /** Size of text in panels */
    FontMetrics textMetrics;

    /** Font for text in panels */
    Font textFont = new Font("Monospaced", Font.PLAIN, 10);
 
    /** Install Path textfield */
    TextField path;

    /** Panel buttons */
    Button homeButton, existing, start, stop, accept, reject, cont, quit;

    /** Panel buttons */
    Button details, abort, finish, back, readme, parms;

    /**
     * Readme lines built by initText through makeText(1); null when the archive supplies no such
     * text, in which case setView creates no ReadMe button.
     */
    String [] readmeText = null;

    /** Panel buttons */
    Button license;

    /**
     * License lines from makeText(0); null hides the License view button the same way.
     */
    String [] licenseText = null;

    /** Panel buttons */
    Button support;

    /**
     * Support lines from makeText(2); null hides the Support view button.
     */
    String [] supportText = null;

    /** Text panel */
    ScrollPane textPane;

    /** Common text panel */
    Panel textPanel;

    /** Files progress message */
    Label progressFiles;

    /** Installation path component */
    SetupPath installPath = null;

    /** Pre-existing DB mode */
    int dbMode;

    /** Home path component */
    SetupPath homePath;

    /** System driving object */
    SetupSystem system = null;

    /** Jar file tree */
    SetupTree tree;

    /** Basic panel */
    Panel panel;

    /** Change flag */
    boolean change = false;

    /** Main panel */
    SetupWinPanel mainPanel;

    /** Header label */
    Label headerLabel;

    /** Checkbox group */
    CheckboxGroup operation;

    /** Checkbox items */
    Checkbox homeChoice, installDB;

    /** Current operation */
    String operationLabel = INSTALL_NEW;

    /** Current configuration */
    SetupConfiguration config;

    /** Properties file */
    File propFile;

    /** Setup properties */
    Properties setupProp = new Properties();

    /** Output trace */
    PrintWriter traceOut = null;

    /** Background color */
    Color backgroundColor =
	new Color(228, 223, 212);

    /**
     * Stays true until the first paint records textMetrics. shutdown writes properties back only
     * once this is false, so a run that exits before the window is painted saves nothing.
     */
    protected boolean firstTime = true;

    /**
     * Maps taken from the chosen configuration in setConfig. Either may be null, so every use
     * checks for null before probing, enabling or disabling it.
     */
    protected SetupMap db;
    protected SetupMap home;
    /**
     * Serial values from the configuration. getCurrent clears element 1 and hands the whole array
     * to the byte filter, and process passes it to the serial dialog.
     */
    protected String[] serials;

    protected String zipName;

    /** Initialize display */
    public SetupWin()
    {
	// A missing or unreadable properties file is ignored and setupProp stays empty, so every later
	// getInt call returns its default and setConfig finds no saved install path.
	try
	{
	    propFile = new File(System.getProperty("user.home"), "setupwin.prop");

	    InputStream props = new FileInputStream(propFile);

	    try
	    {
		setupProp.load(props);
	    }
	    catch (IOException bad) {}

	    props.close();
	}
	catch (IOException io) {}

	// A "trace" property names an output file; without it traceOut stays null and trace() discards
	// every message.
	String debug = setupProp.getProperty("trace");

	if (debug != null)
	{
	    try
	    {
		// Autoflush is on, so each trace line reaches the file even though the process ends
		// through System.exit.
		traceOut = new PrintWriter(new FileOutputStream(debug), true);
	    }
	    catch (IOException tfail) {}
	}

	trace("setupProp="+setupProp+"  java.home="+
	      System.getProperty("java.home"));
    }

    /** Handle button presses */
    public void actionPerformed(ActionEvent ev)
    {
	// Buttons are matched by identity. Every screen builder reassigns these fields to new buttons,
	// so only the buttons of the screen currently shown can match.
	Object src = ev.getSource();
    
	// Stop, Reject, Quit, Abort and Finish all end the program through shutdown, which also saves
	// settings.
	if (src == stop || src == reject ||
	    src == quit || src == finish || src == abort)
	{
	    shutdown();
	}
	else
	if (src == accept)
	    install();
	else
	if (src == cont)
	{
	    // The selected radio label becomes the operation that every later screen and run() branch
	    // on. A new install continues to the license and the other operations continue to path
	    // entry.
	    operationLabel = operation.getSelectedCheckbox().getLabel();

	    if (operationLabel.equals(INSTALL_NEW))
		license();
	    else
		existing();
	}
	else
	if (src == start)
	{
	    // For a new install, the typed path is probed first. A mode of 2 is reported as already
	    // installed, any other positive mode as partial, and a mode of zero or below proceeds to
	    // processing.
	    if (operationLabel.equals(INSTALL_NEW))
	    {
		// check installPath

		int mode = getCurrent(path.getText());

		// The install is refused here, so the user has to run the uninstall operation before
		// installing at the same path.
		if (mode > 0)
		{
		    SetupWinDialog.showDialog(this, system.getTitle() +
					  " -- Already Installed",
					  system.getTitle() + " is " +
					  ((mode == 2) ? "Already" : "Partially") +
					  " Installed at " + installPath +
					  " (Use Uninstall)");
		}
		else
		    process(false, false);
	    }
	    else
	    if (operationLabel.equals(INSTALL_UPGRADE))
		process(!installDB.getState(), false);
	    else
		process(false, operationLabel.equals(INSTALL_REMOVE) &&
			homeChoice != null && homeChoice.getState());
	}
	else
	if (src == homeButton)
	    home();
	else
	if (src == existing)
	{
	    // Probing the path also updates installPath, dbMode and serials as side effects, which the
	    // following screens rely on.
	    int mode = getCurrent(path.getText());

	    trace("path="+installPath+" "+
		  installPath.getPath().isDirectory() +
		  " mode="+mode);
		    
	    // Runs an existence probe over the home map; any positive count means common files are
	    // present, which later decides whether the "Leave common files" option is enabled.
	    boolean homeExists = tree.execute(new SetupExists(new SetupCriteria(home, 1, null, false)),
				      true) > 0;

	    trace("mode`="+mode+" home="+homeExists);

	    // Upgrade goes straight to the install screen without checking the mode found at the path.
	    if (operationLabel.equals(INSTALL_UPGRADE))
		install();
	    else
	    if (mode > 0)
	    {
		// check mode against selected operation (could be minimal)

		if (operationLabel.equals(INSTALL_REMOVE))
		    uninstall(mode, homeExists);
		else
		if (operationLabel.equals(INSTALL_CHANGE))
		{
		    // A partial installation (mode 1) must be repaired or removed through the repair
		    // dialog before any change; only a complete one (mode 2) reaches the change screen.
		    if (mode == 1)
			repairDialog();
		    else
			change();
		}
	    }
	    else
		SetupWinDialog.showDialog(this, system.getTitle() +
				      " -- Installation not Found",
				      system.getTitle() + " is not installed at " +
				      installPath);
	}
	else
	if (src == back)
	{
	    // From the install screen, Back returns to the license for a new install; license() itself
	    // skips ahead to install() when there is no license text.
	    if (operationLabel.equals(INSTALL_NEW))
		license();
	    else
		home();
	}
	else
	if (src == readme)
	{
	    // The three view buttons work as a toggle: the button for the text now shown is disabled
	    // and the others are enabled. The null checks are needed because setView creates only the
	    // buttons whose text exists.
	    setText(readmeText);

	    readme.setEnabled(false);

	    if (support != null)
		support.setEnabled(true);

	    if (license != null)
		license.setEnabled(true);
	}
	else
	if (src == support)
	{
	    setText(supportText);

	    support.setEnabled(false);

	    if (readme != null)
		readme.setEnabled(true);

	    if (license != null)
		license.setEnabled(true);
	}
	else
	if (src == license)
	{
	    setText(licenseText);

	    license.setEnabled(false);

	    if (support != null)
		support.setEnabled(true);

	    if (readme != null)
		readme.setEnabled(true);
	}
	else
	if (src == details)
	{
	    // This local array hides the details button field inside this branch; when the system has
	    // no description, a three-line fallback of title, blank line and notice is shown.
	    String[] details = system.getDescription();

	    if (details == null)
		details = new String [] {system.getTitle(),
					 "", "No Details Available"};

	    SetupWinTextDialog.showDialog(this, "About "+system.getTitle(), details);
	}
	else
	if (src == parms)
	    SetupWinParameters.showDialog(this, system.getParameters());
    }

    /** Insert gridbag component */
    public void add(Component comp, int x, int y, int w, int h)
    {
	// Sets only position and span, so fill, anchor, insets and weights keep whatever the caller
	// set last. gridx and gridy stay changed afterwards, which is why later code can use
	// constraints.gridy as the row just written.
	constraints.gridx = x;
	constraints.gridy = y;
	constraints.gridwidth = w;
	constraints.gridheight = h;
	panel.add(comp, constraints);
    }

    /** Request changes to existing install */
    public void change()
    {
	// change = true makes run() take its deletion list from system.getFull() rather than
	// system.getUnits().
	change = true;

	// The old screen is detached before the new panel replaces it in the Center slot; panel and
	// mainPanel both point to the new panel so that add() fills it.
	remove(mainPanel);

	panel = mainPanel = new SetupWinPanel();

	constraints = new GridBagConstraints();

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 5;

	constraints.fill = GridBagConstraints.BOTH;
	constraints.anchor = GridBagConstraints.WEST;

	Font f = new Font("SansSerif", Font.BOLD, 14);

	Label msg = new Label(operationLabel);

	msg.setFont(f);
	msg.setAlignment(Label.CENTER);

	add(msg, 0, 0, 7, 1);

	f = new Font("SansSerif", Font.BOLD, 12);

	msg = new Label(system.getTitle() + " is installed @ " + installPath);

	msg.setFont(f);
	msg.setAlignment(Label.LEFT);

	add(msg, 0, 1, 7, 1);

	constraints.fill = GridBagConstraints.NONE;

	Label compLabel = new Label("Select Installation Changes:");

	compLabel.setFont(f);
	add(compLabel, 0, 2, 4, 1);

	Label statusLabel = new Label("Status");

	statusLabel.setFont(f);
	statusLabel.setAlignment(Label.CENTER);

	constraints.anchor = GridBagConstraints.CENTER;
	add(statusLabel, 4, 2, 1, 1);

	Label kbLabel = new Label("KB");

	kbLabel.setFont(f);
	kbLabel.setAlignment(Label.RIGHT);

	constraints.anchor = GridBagConstraints.EAST;
	add(kbLabel, 5, 2, 1, 1);

	constraints.gridy++;

	start = new Button("Start");

	// The system's size, existence and action state is refreshed here, before makeChange builds
	// the selectable rows from the system.
	system.setSize(tree, true);
	system.setExists(tree, system.getFull());
	system.setAction(2);

	SetupEntity ent =
	    SetupEntity.makeChange(this, null, system, 2, start);

	// The button row below uses constraints.gridy exactly as layout leaves it, so the entity rows
	// sit above the buttons.
	ent.layout(panel, constraints, 0);

	homeButton = new Button("Back");

	homeButton.addActionListener(this);
	constraints.anchor = GridBagConstraints.WEST;
	add(homeButton, 0, constraints.gridy, 2, 1);

	start.addActionListener(this);
	constraints.anchor = GridBagConstraints.EAST;
	add(start, 2, constraints.gridy, 1, 1);

	// Start begins disabled unless the entity already reports a selection.
	start.setEnabled(ent.getSelected());

	parms = new Button("Setup Parameters");

	parms.addActionListener(this);
	parms.setEnabled(system.getParameters() != null);

	constraints.anchor = GridBagConstraints.EAST;
	add(parms, 3, constraints.gridy, 2, 1);

	stop = new Button("Cancel Install");

	stop.addActionListener(this);
	constraints.anchor = GridBagConstraints.EAST;
	add(stop, 5, constraints.gridy, 2, 1);

	// The extra warning row appears only when the system has setup parameters, one row below the
	// buttons because of the pre-increment.
	if (system.getParameters() != null)
	{
	    Label warning = new Label("(Please Check Setup Parameters before Continuing)");

	    warning.setAlignment(Label.CENTER);
	    warning.setFont(new Font("SansSerif", Font.ITALIC, 12));

	    constraints.anchor = GridBagConstraints.NORTH;
	    add(warning, 0, ++constraints.gridy, 7, 1);
	}

	// This is the container's own two-argument add with a BorderLayout position, not the grid
	// helper. validate is required because the frame is already visible.
	add(mainPanel, "Center");
	validate();
    }

    /** Initialize display */
    public void exec(SetupTree tree,
		     SetupConfiguration[] configs)
    {
	// The tree is stored first, because setConfig, getCurrent and run all execute actions against
	// it.
	this.tree = tree;

	zipName = tree.getName();

	setLayout(new BorderLayout());

	constraints = new GridBagConstraints();

	panel = new SetupWinPanel();

	panel.setBackground(backgroundColor);

	// The header panel occupies North for the life of the window; screens swap only the mainPanel
	// in Center, even though panel is later reassigned to each screen.
	add(panel, "North");

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 5;

	constraints.fill = GridBagConstraints.NONE;
	constraints.anchor = GridBagConstraints.CENTER;

	setBackground(backgroundColor);

	addWindowListener(new SetupWinCloser(this));

	// line 1

	headerLabel = new Label("ExampleDB Corp. Setup Utility");

	headerLabel.setFont(new Font("SansSerif", Font.BOLD, 20));
	headerLabel.setForeground(Color.red);
	headerLabel.setAlignment(Label.CENTER);
	headerLabel.setBackground(backgroundColor);

	add(headerLabel, 0, 0, 6, 1);

	// Saved bounds override the defaults of 510 by 470 at (30, 5); a missing, non-numeric or
	// negative saved value falls back to the default.
	setSize(getInt(setupProp, "bounds.width", 510),
		getInt(setupProp, "bounds.height", 470));

	setLocation(getInt(setupProp, "bounds.x", 30),
		    getInt(setupProp, "bounds.y", 5));

	setTitle("ExampleDB Setup 1.01");

	// With a single configuration no chooser is shown. If setConfig fails, shutdown exits the
	// process, so home is never reached.
	if (configs.length == 1)
	{
	    if (!setConfig(configs[0]))
		shutdown();

	    // The one-argument form is used because there is no earlier screen to remove, and show()
	    // performs the layout.
	    home("New Installation");
	}
	else
	    subSystem(configs);

	show();
    }

    /** Enter path of an existing installation */
    public void existing()
    {
	// The operation chosen on the home screen is shown as the heading of the path-entry screen.
	remove(mainPanel);

	panel = mainPanel = new SetupWinPanel();

	constraints = new GridBagConstraints();

	constraints.fill = GridBagConstraints.BOTH;
	constraints.anchor = GridBagConstraints.NORTH;

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 10;	

	Font f = new Font("SansSerif", Font.BOLD, 14);

	Label msg = new Label(operationLabel);

	msg.setFont(f);
	msg.setAlignment(Label.CENTER);

	add(msg, 0, 0, 3, 1);

	f = new Font("SansSerif", Font.BOLD, 12);

	Label pathLabel = new Label("Enter Path to Existing Installation:");

	pathLabel.setFont(f);

	add(pathLabel, 0, 1, 1, 1);

	path = new TextField(24);

	// The field is prefilled with the current install path and fully selected, so typing replaces
	// the whole path.
	path.setText(installPath.toString());

	add(path, 1, 1, 2, 1);

	path.setSelectionStart(0);
	path.setSelectionEnd(path.getText().length());

	constraints.fill = GridBagConstraints.NONE;

	homeButton = new Button("Back to Beginning");

	homeButton.addActionListener(this);
	add(homeButton, 0, 2, 1, 1);

	existing = new Button("Continue");

	existing.addActionListener(this);
	add(existing, 1, 2, 1, 1);

	quit = new Button("Exit Setup");

	quit.addActionListener(this);
	add(quit, 2, 2, 1, 1);


	add(mainPanel, "Center");
	validate();

	path.requestFocus();
    }

    /**
     * Classifies what lies at the given path and returns it as a mode. The result is -1 when the
     * path is not a directory; otherwise it is system.getRequired's value, which callers read as 2
     * for complete, other positive values for partial, and zero or below for absent. It also
     * updates installPath, dbMode and serials[1], which later screens read.
     */
    public int getCurrent(String path)
    {
	// set path

	int mode = -1;

	// installPath is changed on every probe, even when the caller then refuses to continue, and
	// shutdown saves whatever path is current.
	installPath.setPath(tree.makePath(path));
	    
	if (installPath.getPath().isDirectory())
	{
	    // prevent home check (may be set from main install)

	    boolean homeEnabled = home != null && home.getEnabled();

	    // The home map is switched off while getRequired runs so that common files do not count
	    // toward the mode, and it is switched back on only if it was on before.
	    if (homeEnabled)
		home.setEnabled(false);

	    mode = system.getRequired(tree);

	    if (homeEnabled)
		home.setEnabled(true);

	    trace("homeEnabled:" + homeEnabled);
	}

	trace("setPath(" + path + ") " + installPath + " mode=" + mode);

	// Slot 1 is cleared before each probe so that a value from an earlier path does not carry
	// over.
	if (config.needSerial())
	    serials[1] = null;

	if (mode > 0)
	{
	    // dbMode is -1 without a database map; otherwise it is the count returned by the existence
	    // probe over that map, which install() compares against 2.
	    dbMode = db == null ? -1 : tree.execute(new SetupExists(new SetupCriteria(db, 1, null, false)), true);

	    if (config.needSerial() && dbMode > 0)
	    {
		InputStream dbStream = null;

		try
		{
		    File dbPath = db.getPath().getPath();
		    String pathName = db.getPathName();

		    // The database directory may carry an extra subdirectory name under the map's path.
		    if (pathName != null)
			dbPath = new File(dbPath, pathName);

		    dbStream = new FileInputStream(new File(dbPath, "firstsql.hdr"));

		    ByteArrayOutputStream serialByte = new ByteArrayOutputStream();
		    SetupByteFilter filter = new SetupByteFilter(serials);

		    // A negative filter result, any read failure, or a failure on close all downgrade both
		    // mode and dbMode to 1, so the installation is then treated as partial.
		    if (filter.filter(dbStream, serialByte) < 0)
			dbMode = mode = 1;
		}
		catch (IOException bad) { dbMode = mode = 1; }
		finally
		{
		    if (dbStream != null)
		    {
			try
			{
			    dbStream.close();
			}
			catch (IOException bad) { dbMode = mode = 1; }
		    }
		}
	    }
	}
	else
	    dbMode = mode;

	trace("getRequired " + mode + "  dbMode=" + dbMode + " serials[1]=" + serials[1]);

	return mode;
    }

    /** Get integer property */
    protected int getInt(Properties props, String key, int def)
    {
	// Examples: "480" gives 480, "abc" gives def, "-5" gives def, and a missing key gives def.
	int value = def;
	String valueStr = props.getProperty(key);

	if (valueStr != null)
	{
	    try
	    {
		value = Integer.parseInt(valueStr);
	    }
	    catch (NumberFormatException bad) {}
	}

	return value < 0 ? def : value;
    }

    /** Enter home screen */
    public void home()
    {
	// Rebuilds the home screen with the last operation preselected; validate is needed because the
	// frame is already showing.
	remove(mainPanel);
	home(operationLabel);
	validate();
	cont.requestFocus();
    }

    /** Enter homescreen */
    public void home(String option)
    {
	// Builds the screen and places it in Center without validating; the caller must validate or
	// show the frame.
	panel = mainPanel = new SetupWinPanel();

	constraints = new GridBagConstraints();

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 10;	

	constraints.fill = GridBagConstraints.NONE;
	constraints.anchor = GridBagConstraints.WEST;

	Font f = new Font("SansSerif", Font.BOLD, 12);

	Label installLabel = new Label("Select Operation:");

	installLabel.setFont(f);
	installLabel.setBackground(backgroundColor);

	add(installLabel, 0, 2, 3, 1);

	operation = new CheckboxGroup();

	// Each box starts selected only when its label equals option. An option that matches none of
	// the four, such as the repair label, leaves every box unselected.
	add(new Checkbox(INSTALL_NEW, operation,
			 INSTALL_NEW.equals(option)),
	    0, 3, 3, 1);

	add(new Checkbox(INSTALL_CHANGE, operation,
			 INSTALL_CHANGE.equals(option)),
	    0, 4, 3, 1);

	add(new Checkbox(INSTALL_UPGRADE, operation,
			 INSTALL_UPGRADE.equals(option)),
	    0, 5, 3, 1);

	add(new Checkbox(INSTALL_REMOVE, operation,
			 INSTALL_REMOVE.equals(option)),
	    0, 6, 3, 1);

	constraints.fill = GridBagConstraints.NONE;
	constraints.anchor = GridBagConstraints.WEST;

	cont = new Button("Continue");

	add(cont, 0, 7, 1, 1);
	cont.addActionListener(this);

	quit = new Button("Quit");

	add(quit, 1, 7, 1, 1);

	quit.addActionListener(this);

	details = new Button("Details");

	add(details, 2, 7, 1, 1);
	details.addActionListener(this);

	constraints.fill = GridBagConstraints.NONE;

	f = new Font("SansSerif", Font.ITALIC, 12);

	Label copyrightLabel = new Label(COPYRIGHT);
        
	copyrightLabel.setFont(f);
	copyrightLabel.setBackground(backgroundColor);
	copyrightLabel.setAlignment(Label.CENTER);
	constraints.anchor = GridBagConstraints.NORTH;
	add(copyrightLabel, 0, 8, 3, 1);

	add(mainPanel, "Center");
    }

    public void initText()
    {
	// All three texts are built before the progress screen, so setView can decide which view
	// buttons exist.
	readmeText = makeText(1);
	supportText = makeText(2);
	licenseText = makeText(0);

	textPanel = new Panel();

	textPanel.setLayout(new BorderLayout());

	String [] initialText;

	// The first text shown is the readme, then support, then license; when all three are absent,
	// null is passed on to setText.
	if (readmeText != null)
	    initialText = readmeText;
	else
	if (supportText != null)
	    initialText = supportText;
	else
	    initialText = licenseText;

	// The new textPanel holds no pane yet, so clearing the field stops setText from trying to
	// remove a pane belonging to an earlier panel.
	textPane = null;

	setText(initialText);
    }

    /** Do an installation (new or upgrade) */
    public void install()
    {
	// The upgrade flag decides the layout; every other operation reaching this method gets the
	// editable path screen.
	boolean upgrade = operationLabel.equals(INSTALL_UPGRADE);

	// change = false makes run() delete only system.getUnits() rather than the full list.
	change = false;

	remove(mainPanel);

	panel = mainPanel = new SetupWinPanel();

	constraints = new GridBagConstraints();

	constraints.fill = GridBagConstraints.BOTH;
	constraints.anchor = GridBagConstraints.WEST;

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 2;

	Font f = new Font("SansSerif", Font.BOLD, 12);

	Label pathLabel;

	// An upgrade shows the fixed installPath found earlier, while a new install offers an editable
	// path field that the Start handler probes again.
	if (upgrade)
	{
	    f = new Font("SansSerif", Font.BOLD, 14);

	    Label msg = new Label(operationLabel);

	    msg.setFont(f);
	    msg.setAlignment(Label.CENTER);

	    add(msg, 0, 0, 7, 1);

	    f = new Font("SansSerif", Font.BOLD, 12);

	    Label op = new Label("Installing ExampleDB/J Upgrade @ " + installPath);

	    op.setFont(f);
	    op.setAlignment(Label.LEFT);

	    add(op, 0, 1, 7, 1);

	    constraints.anchor = GridBagConstraints.NORTH;
	    constraints.fill = GridBagConstraints.NONE;
	}
	else
	{
	    f = new Font("SansSerif", Font.BOLD, 12);

	    Panel pathPanel = new Panel();

	    pathPanel.setLayout(new BorderLayout());

	    pathLabel = new Label("Enter Installation Path:");

	    pathLabel.setFont(f);
	    pathPanel.add(pathLabel, "West");

	    path = new TextField(24);

	    path.setText(installPath.toString());

	    path.setSelectionStart(0);
	    path.setSelectionEnd(path.getText().length());

	    pathPanel.add(path, "East");

	    constraints.fill = GridBagConstraints.NONE;

	    Label warning = new Label("(It is recommended that you use the default installation path)");

	    warning.setAlignment(Label.CENTER);
	    warning.setFont(new Font("SansSerif", Font.ITALIC, 12));

	    constraints.anchor = GridBagConstraints.NORTH;

	    pathPanel.add(warning, "South");

	    add(pathPanel, 0, 0, 7, 1);
	}

	constraints.gridy++;

	pathLabel = new Label("Select Installation Mode:");

	pathLabel.setFont(f);
	add(pathLabel, 0, constraints.gridy, 5, 1);

	Label kbLabel = new Label("KB");

	kbLabel.setFont(f);
	kbLabel.setAlignment(Label.RIGHT);

	constraints.anchor = GridBagConstraints.EAST;
	add(kbLabel, 5, constraints.gridy, 1, 1);

	constraints.gridy++;

	// Sizes and action are set on the system before makeInstall lays out its mode rows, and the
	// rows advance constraints.gridy for the buttons below.
	system.setSize(tree, false);
	system.setAction(1);
	SetupEntity.makeInstall(this, null, system, 2).layout(panel, constraints, 0);

	constraints.fill = GridBagConstraints.NONE;
	constraints.anchor = GridBagConstraints.WEST;

	if (upgrade)
	{
	    // The box starts ticked and is enabled only when getCurrent found dbMode == 2; when
	    // disabled it stays ticked, so Start passes upgrade = false to process.
	    installDB = new Checkbox("Replace existing database", true);

	    installDB.setEnabled(dbMode == 2);
	    add(installDB, 0, constraints.gridy, 7, 1);

	    constraints.gridy++;
	}

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 5;


	back = new Button("Back");
	back.addActionListener(this);
	add(back, 0, constraints.gridy, 1, 1);

	start = new Button("Start " + (upgrade ? "Upgrade" : "Install"));
	start.addActionListener(this);
	constraints.anchor = GridBagConstraints.EAST;
	add(start, 2, constraints.gridy, 1, 1);

	parms = new Button("Setup Parameters");

	parms.addActionListener(this);
	parms.setEnabled(system.getParameters() != null);

	constraints.anchor = GridBagConstraints.EAST;
	add(parms, 3, constraints.gridy, 2, 1);

	stop = new Button("Cancel " + (upgrade ? "Upgrade" : "Install"));
	stop.addActionListener(this);
	constraints.anchor = GridBagConstraints.EAST;
	add(stop, 5, constraints.gridy, 2, 1);

	if (system.getParameters() != null)
	{
	    Label warning = new Label("(Please Check Setup Parameters before Continuing)");

	    warning.setAlignment(Label.CENTER);
	    warning.setFont(new Font("SansSerif", Font.ITALIC, 12));

	    constraints.anchor = GridBagConstraints.NORTH;
	    add(warning, 0, ++constraints.gridy, 7, 1);
	}

	add(mainPanel, "Center");
	validate();

	// Focus goes to Start on an upgrade and to the path field on a new install, since only the
	// latter has a path field on this screen.
	if (upgrade)
	    start.requestFocus();
	else
	    path.requestFocus();
    }

    /** Show license agreement */
    public void license()
    {
	// With no license text the license screen is skipped entirely.
	if (system.getLicense() == null)
	{
	    install();
	    return;
	}

	remove(mainPanel);

	panel = mainPanel = new SetupWinPanel();

	Panel licensePanel = new Panel();

	licensePanel.setLayout(new BorderLayout());

	Label label = new Label(system.getTitle() + " License Agreement");

	label.setFont(new Font("SansSerif", Font.BOLD, 14));
	label.setBackground(backgroundColor);
	label.setAlignment(Label.CENTER);

	licensePanel.add(label, "North");

	ScrollPane text = new ScrollPane();

	// The canvas is sized from textMetrics captured at the first paint, and the scroll pane is set
	// to the same size.
	Canvas licWin = makeWinText(0);

	Dimension size = licWin.getSize();

	text.add(licWin);
	text.setSize(size);

	licensePanel.add(text, "Center");

	Panel south = new Panel();

	south.setLayout(new GridBagLayout());

	constraints = new GridBagConstraints();

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 10;	

	constraints.fill = GridBagConstraints.NONE;
	constraints.anchor = GridBagConstraints.CENTER;

	label = new Label("Please read the license agreement before proceeding");

	label.setAlignment(Label.CENTER);

	label.setFont(new Font("SansSerif", Font.BOLD, 12));
	label.setBackground(backgroundColor);

	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.gridwidth = 3;
	constraints.gridheight = 1;

	south.add(label, constraints);

	homeButton = new Button("Back to Beginning");

	homeButton.addActionListener(this);
	constraints.gridy = 2;
	constraints.gridwidth = 1;
	south.add(homeButton, constraints);

	accept = new Button("Accept Terms of License");

	accept.addActionListener(this);
	constraints.gridx = 1;

	south.add(accept, constraints);

	reject = new Button("Exit Install");

	reject.addActionListener(this);
	constraints.gridx = 2;

	south.add(reject, constraints);

	licensePanel.add(south, "South");

	// Fresh constraints with equal weights of 25 are used for the single cell that holds the
	// license panel in mainPanel's grid.
	constraints = new GridBagConstraints();

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 10;	

	constraints.fill = GridBagConstraints.NONE;
	constraints.weightx = constraints.weighty = 25;

	add(licensePanel, 0, 0, 1, 1);

	add(mainPanel, "Center");

	validate();

	accept.requestFocus();
    }

    /**
     * Creates the window, then lets the tree locate the setup archive through this class file. A
     * null result prints a message and exits; nothing is saved because the window was never
     * painted.
     */
    public static void main(String [] args) throws IOException
    {
	SetupWin win = new SetupWin();

	SetupTree tree = new SetupTree(win);
	SetupConfiguration[] configs = tree.open("SetupWin.class");

	if (configs != null)
	    win.exec(tree, configs);
	else
	{
	    System.out.println("\nUnable to find setup zip file. It should be in the classpath.");
	    win.shutdown();
	}
    }

    /**
     * Streams the text chunk of the given type through the tree into a byte buffer, then splits
     * the bytes into lines using the platform default charset. It returns null when there is no
     * chunk or the chunk yields no lines, so an empty text is treated the same as a missing one.
     */
    public String[] makeText(int textType)
    {
	Vector text = new Vector();
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	SetupAction chunk = system.getText(textType);

	if (chunk != null)
	{
	    tree.execute(new SetupStream(chunk, bytes),
			 true);

	    try
	    {
		BufferedReader tin = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes.toByteArray())));
		String line;

		while ((line = tin.readLine()) != null)
		    text.addElement(line);
	    }
	    catch (IOException bad) {}
	}

	String[] finText;

	if (text.size() > 0)
	{
	    finText = new String [text.size()];
	    text.copyInto(finText);
	}
	else
	    finText = null;

	return finText;
    }

    /**
     * Wraps makeText in a text canvas using the shared font and the metrics recorded by paint.
     */
    public Canvas makeWinText(int textType)
    {
	return new SetupWinText(this, makeText(textType), textFont, textMetrics);
    }

    /** Paint screen */
    public void paint(Graphics gr)
    {
	// On the first paint only, the metrics of textFont are recorded for the text canvases and the
	// window is raised once.
	super.paint(gr);

	if (firstTime)
	{
	    gr.setFont(textFont);

	    textMetrics = gr.getFontMetrics();

	    firstTime = false;

	    toFront();
	}
    }

    /** Start processing thread */
    public void process()
    {
	// run() executes on its own thread so that the event thread that called this stays free while
	// files are copied and removed.
	new Thread(this).start();
    }

    /** Show processing screen */
    public void process(boolean upgrade, boolean uninstall)
    {
	// The serial dialog is shown only for a new install, or for an upgrade that replaces the
	// database, when the configuration needs a serial. If the dialog returns false, this returns
	// before any screen change, so the current screen remains.
	if (!upgrade &&
	    (operationLabel.equals(INSTALL_UPGRADE) ||
	     operationLabel.equals(INSTALL_NEW)) &&
	    config.needSerial() &&
	    !SetupWinSerial.showDialog(this, serials))
	    return;

	// initText must run before setView, because setView checks the text arrays and adds its bar to
	// the textPanel created there.
	initText();

	remove(mainPanel);

	panel = mainPanel = new SetupWinPanel();
	setView();

	Container regionPanel;

	regionPanel = new Panel();
	regionPanel.setLayout(new GridBagLayout());

	constraints = new GridBagConstraints();

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 5;	

	constraints.gridy = constraints.gridx = 0;
	constraints.gridheight = 1;

	constraints.fill = GridBagConstraints.BOTH;

	Font f = new Font("SansSerif", Font.BOLD, 14);

	constraints.anchor = GridBagConstraints.WEST;
	constraints.gridwidth = 4;

	Label msg = new Label(operationLabel);

	msg.setFont(f);
	regionPanel.add(msg, constraints);

	progressFiles = new Label("");

	constraints.gridy++;
	constraints.anchor = GridBagConstraints.WEST;
	regionPanel.add(progressFiles, constraints);

	constraints.fill = GridBagConstraints.NONE;
	constraints.anchor = GridBagConstraints.WEST;

	abort = new Button("Stop Install");

	abort.addActionListener(this);
	constraints.gridy++;
	constraints.gridwidth = 1;

	regionPanel.add(abort, constraints);

	constraints.anchor = GridBagConstraints.EAST;

	finish = new Button("Finish");

	finish.addActionListener(this);
	// Finish stays disabled until progress receives a null operation at the end of run().
	finish.setEnabled(false);

	constraints.gridx = 3;

	regionPanel.add(finish, constraints);

	// The progress area goes below the text; setView has already put the view buttons above it.
	textPanel.add(regionPanel, "South");

	constraints = new GridBagConstraints();

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 10;	

	constraints.fill = GridBagConstraints.NONE;
	constraints.weightx = constraints.weighty = 25;

	add(textPanel, 0, 0, 1, 1);

	add(mainPanel, "Center");

	validate();

	// The database and home maps are disabled before process() starts the thread, so run()
	// executes with them switched off.
	if (upgrade && db != null)
	    db.setEnabled(false);

	if (uninstall && home != null)
	    home.setEnabled(false);

	process();
    }

    /** Notify GUI of progress */
    public boolean progress(String op, File zipPath, int type,
			    long pos, long len)
    {
	// The five-argument form reports as an install.
	return progress(op, zipPath, type, pos, len, true);
    }

    /** Notify GUI of progress */
    public boolean progress(String op, File zipPath, int type,
			    long pos, long len, boolean install)
    {
	// A null op marks completion and turns Stop off and Finish on. With a non-null op and a null
	// zipPath, a Loading or Removing message is shown; calls with a path change nothing. The
	// method returns true in every case.
	if (op == null)
	{
	    abort.setEnabled(false);

	    finish.setEnabled(true);

	    progressFiles.setText("Setup Complete!");
	}
	else
	if (zipPath == null)
	{
	    progressFiles.setText((install ? "Loading": "Removing") + ": " + op + "....");
	    trace("... "+progressFiles.getText());
	}

	return true;
    }

    /** Show repair dialog */
    public void repairDialog()
    {
	// The dialog result selects the action: -1 uninstalls, 1 runs a repair, and 0 does nothing
	// further.
	int ans = SetupWinRepair.showDialog(this, installPath);

	trace("repair mode="+ans);

	// Any non-zero answer refreshes existence state on the full unit list before the uninstall
	// screen is built.
	if (ans != 0)
	    system.setExists(tree, system.getFull());

	if (ans == -1) // Uninstall
	{
	    // determine if home exists

	    boolean homeExists = tree.execute(new SetupExists(new SetupCriteria(home, 1, null, false)), true) > 0;

	    operationLabel = INSTALL_REMOVE;

	    uninstall(1, homeExists);
	}
	else
	if (ans == 1) // Repair uninstall
	{
	    operationLabel = INSTALL_REPAIR;

	    // A repair goes through the uninstall screen with the repair label and without the home
	    // option.
	    uninstall(1, false);
	}
    }

    /** Copy thread */
    public void run()
    {
	// The unit list used for deletions is the full list after a change or uninstall screen, and
	// the selected units otherwise.
	SetupUnit[] deletes = change ? system.getFull() : system.getUnits();

	if (traceOut != null)
	    SetupUnit.dump(deletes, traceOut, "");

	// The serial block is extracted before anything else; an IOException is only traced and the
	// run continues.
	SetupBlock serial = new SetupBlock(system.getCriteria(deletes, 3, true),
					   true, false);

	try
	{
	    system.extract(tree, serial);
	}
	catch (IOException ignore)
	{
	    trace(" ..... " + ignore);
	}

	SetupBlock dbDeletes =
	    new SetupBlock(system.getCriteria(deletes,
					      3, false),
			   true, false);

	// Upgrade and removal build their criteria from the full unit list through a separate
	// getCriteria overload, while the other operations use type 1 criteria from the deletion list.
	SetupAction[] criteria =
	    (operationLabel.equals(INSTALL_UPGRADE) ||
	     operationLabel.equals(INSTALL_REMOVE)) ? 
				    system.getCriteria(system.getFull(),
						       false, false) :
				    system.getCriteria(deletes, 1, false);

	SetupBlock cpInstalls =
	    new SetupBlock(criteria,
			   true, false);

	SetupBlock targetBlock = new SetupBlock(system.getTargets(), true, true);

	// targetBlock and serial are shared, through cpSubs, by both the delete map and the install
	// map.
	SetupBlock cpSubs = new SetupBlock(new SetupAction[] {targetBlock, serial}, true, true);

	SetupBlock instMap = new SetupBlock(new SetupAction[] {dbDeletes, cpSubs}, true, false);

	SetupBlock unMap = new SetupBlock(new SetupAction[] {cpInstalls, cpSubs}, true, false);

	trace("uninstall");

	// The delete pass always runs first; the install pass follows for every operation except
	// removal.
	SetupDelete d = new SetupDelete(unMap, true, true, this, false);
	int deletesDone = tree.execute(d, true);

	trace("uninstall=" + deletesDone);

	trace("install");

	if (!operationLabel.equals(INSTALL_REMOVE))
	{
	    SetupInstall install = new SetupInstall(instMap, this);
	    int copies = tree.execute(install, true);

	    trace("install=" + copies);
	}

	// The final null operation switches the progress screen to its finished state.
	progress(null, null, 0, 0, 0, !change);
    }

    /**
     * Copies the configuration's system, maps, paths and serials into fields, then opens the
     * system. It returns false if the open fails or throws. headerLabel must already exist, so
     * this is only valid after exec has built the header.
     */
    protected boolean setConfig(SetupConfiguration c)
    {
	config = c;
	system = config.getSystem();

	db = config.getDbMap();

	home = config.getHomeMap();

	installPath = config.getInstallPath();

	// The key is the configuration prefix, a dot, and the path's name; shutdown writes to the same
	// key, so the last used path is restored here.
	String path = setupProp.getProperty(config.getPrefix() + "." +
					    installPath.getName());

	if (path != null)
	    installPath.setPath(new File(path));

	homePath = config.getHomePath();

	serials = config.getSerials();

	try
	{
	    if (!system.open(tree))
		return false;
	}
	catch (IOException bad)
	{
	    trace("tree open "+bad);
	    return false;
	}

	system.setSelected(true);

	headerLabel.setText(system.getTitle() + " Setup");
	setTitle(system.getTitle() + " Setup");
	
	SetupParameter[] parms = system.getParameters();

	if (parms != null)
	{
	    // Each parameter takes its saved value from the properties, matching saveValue in
	    // shutdown.
	    for (int i = 0; i < parms.length; i++)
		parms[i].setValue(setupProp);
	}

	return true;
    }

    /** Set text in text panel */
    public void setText(String [] textLines)
    {
	// Replaces the previous pane instead of adding a second one to Center.
	if (textPane != null)
	    textPanel.remove(textPane);

	textPane = new ScrollPane();

	Canvas licWin = new SetupWinText(this, textLines, textFont, textMetrics);

	Dimension size = licWin.getSize();

	textPane.add(licWin);
	textPane.setSize(size);
	textPanel.add(textPane, "Center");
	textPanel.validate();
    }

    /** Set button viewer */
    public void setView()
    {
	// All three view buttons are reset to null first, so actionPerformed's null checks see only
	// the buttons of this progress screen.
	license = support = readme = null;

	if (readmeText != null ||
	    supportText != null ||
	    licenseText != null)
	{
	    Container viewPanel = new Panel();

	    viewPanel.setLayout(new FlowLayout());

	    Font f = new Font("SansSerif", Font.BOLD, 14);

	    Label viewLabel = new Label("View:");

	    viewLabel.setFont(f);
	    viewLabel.setAlignment(Label.CENTER);

	    viewPanel.add(viewLabel);

	    if (readmeText != null)
	    {
		readme = new Button("ReadMe");

		readme.addActionListener(this);
		viewPanel.add(readme);

		// ReadMe starts disabled because, whenever a readme exists, initText has already shown it.
		readme.setEnabled(false);
	    }

	    if (supportText != null)
	    {
		support = new Button("Support");

		support.addActionListener(this);
		viewPanel.add(support);
	    }

	    if (licenseText != null)
	    {
		license = new Button("License");

		license.addActionListener(this);
		viewPanel.add(license);
	    }
    
	    textPanel.add(viewPanel, "North");
	}
    }

    /**
     * Closes the tree, saves settings once the window has been painted, closes the trace file and
     * exits the JVM, so nothing runs after this call.
     */
    public void shutdown()
    {
	if (tree != null)
	{
	    try
	    {
		tree.close();
	    }
	    catch (IOException done) {}
	}

	if (!firstTime)
	{
	    try
	    {
		if (system != null)
		{
		    SetupParameter[] parms = system.getParameters();

		    if (parms != null)
		    {
			for (int i = 0; i < parms.length; i++)
			    parms[i].saveValue(setupProp);
		    }
		}

		Rectangle bounds = getBounds();

		setupProp.put("bounds.width", String.valueOf(bounds.width));
		setupProp.put("bounds.height", String.valueOf(bounds.height));
		setupProp.put("bounds.x", String.valueOf(bounds.x));
		setupProp.put("bounds.y", String.valueOf(bounds.y));

		// A non-null installPath is only set by setConfig, which also sets config, so getPrefix
		// can be called here.
		if (installPath != null)
		    setupProp.put(config.getPrefix() + "." +
				  installPath.getName(),
				  installPath.getPath().getPath());

		OutputStream props = new FileOutputStream(propFile);

		setupProp.save(props, "ExampleDB Setup Properties");

		props.close();
	    }
	    catch (IOException dead) {}
	}

	if (traceOut != null)
	    traceOut.close();

	System.exit(0);
    }

    /** Enter display for multiple subsystems */
    public void subSystem(SetupConfiguration[] configs)
    {
	panel = mainPanel = new SetupWinPanel();

	constraints = new GridBagConstraints();

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 10;	

	constraints.fill = GridBagConstraints.NONE;
	constraints.anchor = GridBagConstraints.WEST;

	Font f = new Font("SansSerif", Font.BOLD, 14);

	Label subLabel = new Label("Multiple sub-systems are available for Setup");

	subLabel.setFont(f);
	subLabel.setBackground(backgroundColor);

	add(subLabel, 0, 0, 4, 1);

	f = new Font("SansSerif", Font.BOLD, 12);

	subLabel = new Label("Choose a sub-system:");

	subLabel.setFont(f);
	subLabel.setBackground(backgroundColor);

	add(subLabel, 0, 1, 4, 1);

	// Each chooser entry is created with this window and its configuration; the objects are not
	// kept in any field here.
	for (int i = 0; i < configs.length; i++)
	    new SetupWinSubSystem(this, configs[i]);

	constraints.fill = GridBagConstraints.NONE;

	f = new Font("SansSerif", Font.BOLD, 12);

	Label warning = new Label("IMPORTANT: each sub-system should be installed in a separate directory");

	warning.setFont(f);
	warning.setForeground(Color.red);
	warning.setBackground(backgroundColor);
	constraints.anchor = GridBagConstraints.NORTH;
	add(warning, 0, constraints.gridy + 1, 4, 1);

	constraints.anchor = GridBagConstraints.WEST;
	quit = new Button("Exit Install");

	add(quit, 0, constraints.gridy + 1, 4, 1);
	quit.addActionListener(this);

	constraints.fill = GridBagConstraints.NONE;

	f = new Font("SansSerif", Font.ITALIC, 12);

	Label copyrightLabel = new Label(COPYRIGHT);
	copyrightLabel.setFont(f);
	copyrightLabel.setBackground(backgroundColor);
	copyrightLabel.setAlignment(Label.CENTER);
	constraints.anchor = GridBagConstraints.NORTH;
	add(copyrightLabel, 0, constraints.gridy + 1, 4, 1);

	add(mainPanel, "Center");
    }

    public void trace(String mssg)
    {
	if (traceOut != null)
	    traceOut.println(mssg);
    }

    /** Enter uninstall panel */
    public void uninstall(int mode, boolean homeExists)
    {
	// The same screen serves both removal and repair; which one is decided by operationLabel.
	remove(mainPanel);

	panel = mainPanel = new SetupWinPanel();

	constraints = new GridBagConstraints();

	constraints.fill = GridBagConstraints.BOTH;
	constraints.anchor = GridBagConstraints.NORTH;

	constraints.insets.left = 
	    constraints.insets.right =
	    constraints.insets.top =
	    constraints.insets.bottom = 10;

	// change = true makes run() delete using the full unit list.
	change = true;

	boolean repair = operationLabel.equals(INSTALL_REPAIR);
	// The column span is 4 for repair (Start, Parameters and Exit in columns 1 to 3) and 3
	// otherwise (Back, Start and Exit in columns 0 to 2).
	int buttons = repair ? 4 : 3;

	Font f = new Font("SansSerif", Font.BOLD, 14);

	Label msg = new Label(operationLabel);

	msg.setFont(f);
	msg.setAlignment(Label.CENTER);

	add(msg, 0, 0, buttons, 1);

	f = new Font("SansSerif", Font.BOLD, 12);

	Label attention = new Label(system.getTitle() + " is installed @ " + installPath);

	attention.setFont(f);
	attention.setAlignment(Label.LEFT);

	add(attention, 0, 1, buttons, 1);

	int yLoc = 2;

	// Any mode below 2 is reported as incomplete.
	if (mode < 2)
	{
	    Font f2 = new Font("SansSerif", Font.ITALIC, 12);
	    Label block = new Label("Note: This is an incomplete installation");
	    
	    block.setFont(f2);
	    block.setAlignment(Label.LEFT);

	    add(block, 0, yLoc++, buttons, 1);
	}

	// homeChoice is cleared so that a checkbox from an earlier screen cannot affect the uninstall
	// flag computed in actionPerformed.
	homeChoice = null;

	if (repair)
	{
	    // The database warning appears only when getCurrent found database content (dbMode above
	    // zero).
	    if (dbMode > 0)
	    {
		f = new Font("SansSerif", Font.BOLD, 12);

		Label dbWarning =
		    new Label("(Warning: this will reinitialize the database)");

		dbWarning.setFont(f);
		dbWarning.setAlignment(Label.CENTER);

		add(dbWarning, 0, yLoc++, 4, 1);
	    }

	    start = new Button("Start Repair");
	}
	else
	{
	    if (home != null)
	    {
		homeChoice = new Checkbox("Leave common files; there are other ExampleDB/J Installs", false);
	
		// The option can be ticked only when common files were found. Ticking it makes process
		// disable the home map, which leaves those files in place.
		homeChoice.setEnabled(homeExists);

		add(homeChoice, 0, yLoc++, 3, 1);
	    }

	    homeButton = new Button("Back to Beginning");

	    homeButton.addActionListener(this);
	    add(homeButton, 0, yLoc, 1, 1);

	    start = new Button("Start Uninstall");
	}

	constraints.fill = GridBagConstraints.NONE;

	start.addActionListener(this);
        add(start, 1, yLoc, 1, 1);
	
	int exitLoc = 2;

	if (repair)
	{
	    parms = new Button("Setup Parameters");

	    parms.addActionListener(this);
	    parms.setEnabled(system.getParameters() != null);

	    constraints.anchor = GridBagConstraints.EAST;
	    add(parms, 2, yLoc, 1, 1);
	    exitLoc = 3;
	}

	quit = new Button("Exit Setup");

	quit.addActionListener(this);
	add(quit, exitLoc, yLoc, 1, 1);

	if (repair && system.getParameters() != null)
	{
	    Label warning = new Label("(Please Check Setup Parameters before Continuing)");

	    warning.setAlignment(Label.CENTER);
	    warning.setFont(new Font("SansSerif", Font.ITALIC, 12));

	    constraints.anchor = GridBagConstraints.NORTH;
	    // The pre-increment places the warning one row below the button row, because add() left
	    // gridy at yLoc.
	    add(warning, 0, ++constraints.gridy, 4, 1);
	}

	add(mainPanel, "Center");
	validate();

	start.requestFocus();
    }
}

// end of SetupWin.java
