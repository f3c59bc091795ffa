import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 *  Command line interface to Setup process for installing the Server/Client,
 *  including accessories.
 */
public class Setup implements SetupProgress, Runnable, SetupCtl
{
  /**
   * Number of serial prompts allowed before the install gives up without performing it.
   */
  static final int SERIAL_RETRIES = 3;

  /**
   *  The user chosen SetupConfiguration (a sub-system for the product)
   */
  static SetupConfiguration config;
  /**
   *  The install directory of the chosen configuration
   */
  static SetupPath installPath;
  /**
   *  The home path of the chosen configuration
   */
  static SetupPath homePath;
  /**
   *  The sub-system of the chosen configuration
   */
  static SetupSystem system;
  /**
   *  The serial numbers of the chosen configuration
   */
  static String serials[];

  /**
   * Shared console reader; main, makeSelection, process and the pause prompt in progress all read
   * from it, so only one of them may be waiting on input at a time.
   */
  static BufferedReader reader;
  static PrintWriter out;

  /**
   * Volatile because the input loop in process sets it while the setup thread polls it in
   * progress.
   */
  static volatile boolean pause = false;
  /**
   * Single instance used both as the Runnable for the worker thread and as the progress and
   * shutdown callback.
   */
  static Setup setup = new Setup();
  static SetupTree tree;
  static boolean trace = false;
  static boolean zip = false;

  /**
   * Read by the worker thread in run; process sets it before starting that thread.
   */
  boolean install;

  /**
   *  Set to true when the user cancels the install/uninstall.
   */
  public boolean cancel = false;

  /**
   *  Prompts until a choice from 1 to the given count is entered.
   *
   *@param  subject  the number of choices
   *@return          the chosen number, or 0 at end of input
   *@exception  IOException  Thrown if read error
   */
  public static int chooseSelection(int subject) throws IOException
  {
    // Zero is also the value returned when input ends, so callers treat 0 as "no choice".
    int indx =  0;
    for (;;)
    {
      out.print("Enter choice (1 to " + subject + "):");
      out.flush();

      String input = reader.readLine();

      // End of input returns 0 instead of looping forever on a closed stream.
      if (input == null)
      {

        return 0;
      }

      // Non-numeric and out-of-range entries both fall through and prompt again.
      try
      {
        indx =  Integer.parseInt(input);
        if (indx > 0 && indx <= subject)
        {

          return indx;
        }
      }

      catch (NumberFormatException nfe)
      {}
    }
  }

  /**
   *  The main entry point for the Setup command line program with a String array
   *  of command-line arguments.
   *
   *@param  args     The command line arguments
   *@exception  IOException     Thrown if file error
   *@exception  SecurityException  Thrown if security error
   */
  public static void main(String[] args) throws IOException, SecurityException
  {
    out = new PrintWriter(System.out, true);
    reader = new BufferedReader(new InputStreamReader(System.in));
    out.println("ExampleDB/J Setup V1.01 Copyright 2002, Example Software, Inc.");

    int ndx = 0;
    while (args.length > ndx && args[ndx].startsWith("-"))
    {
      // The appended space keeps charAt(1) valid for a bare "-" argument, which then reaches the
      // default branch.
      switch ((args[ndx++] + " ").charAt(1))
      {
        case 't':  //trace
          trace = true;
          break;

        case 'z':
          zip = true;
          break;

        case '?':
          out.println("java Setup [toggles]");
          out.println("  toggles:");
          out.println("    -z  force zip processing even if jar");
          out.println("    -?  usage");
          out.println("    -t  debugging trace (to System.err)");

          return;

        default:
          out.println("...Invalid Toggle: " + args[ndx - 1]);
          break;
      }
    }

    tree = new SetupTree(setup);
    SetupConfiguration configArry[] = tree.open("Setup.class");

    // A null result means no setup resources could be opened; there is nothing to offer, so the
    // program returns before any prompt.
    if (configArry == null)
    {
      out.println("");
      out.println("Unable to find setup zip file. It should be in the classpath.");

      return;
    }

    out.print("Run GUI version of Setup (y/n)?");
    out.flush();

    String input = reader.readLine();
    // shutdown calls System.exit, so the input.length() call below is never reached with null
    // input.
    if (input == null)
    {
      setup.shutdown();
    }

    // Only the first character counts, so "yes" and "Y" both choose the GUI.
    if (input.length() > 0 && input.substring(0, 1).equalsIgnoreCase("y"))
    {
      // Any Throwable, including a missing class or linkage error, falls back to the console flow
      // below.
      try
      {
        //create reflective reference to avoid compile problem w/o gui
        SetupExec execu = (SetupExec)Class.forName("SetupWin").newInstance();

        execu.exec(tree, configArry);
        out.println("");
        out.println("(WARNING: Window for GUI version may not be on top.)");

        return;
      }
      catch (java.lang.Throwable tt)
      {
        out.println("Unable to run GUI version of Setup.");
      }
    }

    int indx = 0;
    if (configArry.length > 1)
    {
      out.println("Choose a sub-system:");

      for (indx = 0; indx < configArry.length; indx++)
      {
        out.println("  " + (indx + 1) + "  " + configArry[indx].getSystem().getTitle());
      }

      out.println("(IMPORTANT: each sub-system should be installed in a separate directory)");

      // chooseSelection returns 1-based numbers; 0 means input ended and shutdown exits before the
      // index below is used.
      indx = chooseSelection(configArry.length);

      if (indx == 0)
      {
        setup.shutdown();
      }

      config = configArry[indx - 1];
    }
    else
    {
      config = configArry[0];
    }

    system = config.getSystem();
    installPath = config.getInstallPath();
    homePath = config.getHomePath();
    serials = config.getSerials();

    out.println("");
    out.println("Setup for " + system.getTitle());
    out.println("The default install directory is:");
    out.println("  " + installPath);
    out.print("Do you wish to change the install directory (y/n)?");
    out.flush();

    String inp = reader.readLine();

    if (inp == null)
    {
      setup.shutdown();
    }

    if (inp.length() > 0 && inp.substring(0, 1).equalsIgnoreCase("y"))
    {
      out.print("Enter install directory path:");
      out.flush();

      String iname = reader.readLine();
      if (iname != null)
      {
        // Trimming first means an all-blank path is treated the same as no path and ends setup.
        iname = iname.trim();
      }
      if (iname == null || iname.length() == 0)
      {
        out.println("");
        out.println("Setup Terminated.");
        setup.shutdown();
      }

      installPath.setPath(tree.makePath(iname));
    }

    if (trace)
    {
      setup.trace("installPath=" + installPath);
    }

    // choose a single install mode for the system
    system.multiple = false;
    // clear the selection of the first unit
    system.getUnits()[0].setSelected(false);

    boolean done = false;

    try
    {
      //open/verify zip/jar
      boolean opened = system.open(tree);
      if (!opened)
      {
        out.println("");
        out.println("Unable to access sub-system -- " + config.getSystem().getTitle());
        out.println("Setup Terminated.");
        setup.shutdown();
      }

      SetupMap map = config.getHomeMap();
      // The home map is disabled only while getRequired runs and is re-enabled afterwards, so its
      // entries are left out of the installed-state check.
      boolean en = map != null && map.getEnabled();
      if (en)
      {
        map.setEnabled(false);
      }

      indx = system.getRequired(tree);

      if (en)
      {
        map.setEnabled(true);
      }

      // getRequired values above 0 count as already installed; 2 is reported as "already", any
      // other positive value as "partially".
      boolean install = indx <= 0;

      if (!install)
      {
        out.println("");
        out.println(system.getTitle() + " " + (indx == 2 ? "already" : "partially") + " Installed.");
        out.print("Do you wish to Uninstall " + system.getTitle() + " (y/n)?");
        out.flush();

        inp = reader.readLine();
        // On end of input or any answer other than y, setup reports termination and runs no
        // uninstall.
        if (inp != null && inp.length() > 0 && inp.substring(0, 1).equalsIgnoreCase("y"))
        {
          out.println("Uninstall " + system.getTitle() + " at " + installPath);

          out.print("{Use return/enter to pause uninstall} Continue (y/n)?");
          out.flush();
          inp = reader.readLine();
          if (inp != null && inp.length() > 0 && inp.substring(0, 1).equalsIgnoreCase("y"))
          {
            process(false); //uninstall
            done = true;
          }
        }

        if (!done)
        {
          out.println("");
          out.println("Setup Terminated.");
        }
      }
      else
      {
        SetupAction action = system.getLicense();

        // The label lets a 'y' answer leave both the prompt loop and the enclosing if at once.
        loop:
        if (action != null)
        {
          for (;;)
          {
            out.print("Do You Accept the License Agreement (y/n or return to view)?");
            out.flush();

            inp = reader.readLine();

            if (inp == null)
            {
              setup.shutdown();
            }

            // An empty line shows the license; 'y' accepts it, 'n' exits, and any other input asks
            // again.
            if (inp.length() > 0)
            {
              char key = Character.toLowerCase(inp.charAt(0));
              if (key == 'n')
              {
                setup.shutdown();
              }

              if (key == 'y')
              {
                break loop;
              }
            }
            else
            {
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              // The license text is rendered into memory first, so it can be paged 19 lines at a
              // time.
              done = tree.execute(new SetupStream(action, baos), true) > 0;
              if (done)
              {
                BufferedReader inr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(baos.toByteArray())));

                do
                {
                  // After a full page inp holds the last line read and is not null, so the user is
                  // asked before the next page; it is null only when the text runs out.
                  for (indx = 0; indx < 19 && (inp = inr.readLine()) != null; indx++)
                  {
                    out.println(inp);
                  }

                  if (inp != null)
                  {
                    out.print(" ... Continue (y/n)?");
                    out.flush();
                    inp = reader.readLine();
                    if (inp != null && inp.length() > 0 && inp.substring(0, 1).equalsIgnoreCase("n"))
                    {
                      break;
                    }
                  }

                } while (inp != null);
              }
            }
          }
        }

        // Reset because the license display may have set done, and done here must mean that an
        // install ran.
        done = false;
        system.setSize(tree, false, false); //compute unit sizes

        if (makeSelection(system))
        {
          SetupUnit subs[] = system.getUnits();

          // The scan has no bound; it relies on makeSelection having selected at least one unit
          // when it returns true.
          for (indx = 0; !subs[indx].getSelected(); indx++)
          {
            ;
          }

          system.setSize(tree, false, true); //get selected sizes

          out.println(subs[indx].getTitle() + " install (" + subs[indx].getSize() + "KB) at " + installPath);

          // With no serial required the retry loop is skipped. An empty or missing entry stops
          // prompting with valid still false, so no install follows.
          boolean valid = !config.needSerial();

          for (indx = 0; !valid && indx < SERIAL_RETRIES; indx++)
          {

            out.print("Enter 12 character Product Serial #:");
            out.flush();

            String serial = reader.readLine();

            // The assignment inside the condition records whether acceptSerial accepted the entry
            // before the loop breaks.
            if (serial == null || serial.length() <= 0 || (valid = config.acceptSerial(serial)))
            {
              break;
            }

            out.println("Invalid serial number entered");
          }

          if (valid)
          {
            out.print("{Use return/enter to pause install} Continue (y/n)?");
            out.flush();

            inp = reader.readLine();

            if (inp != null && inp.length() > 0 && inp.substring(0, 1).equalsIgnoreCase("y"))
            {

              process(true); //install
              done = true;
            }
          }
        }

        if (!done)
        {
          out.println("");
          out.println(" ...  No Installation performed.");
        }
      }
    }
    catch (IOException ioe)
    {
      out.println("Unable to open zip/jar file -- " + ioe);
      if (trace)
      {
        ioe.printStackTrace(System.err);
      }
    }
    // should always close
    finally
    {
      // Runs on every path, including after a finished install or uninstall, so the tree is closed
      // and the JVM exits here.
      setup.shutdown();
    }
  }


  /**
   *  Recursive method to make interactive choices from a group
   *
   *@param  unit  The top setup unit from which to select sub-units
   *@return       true if sub-unit tree selected
   *@exception  IOException if read error
   */
  protected static boolean makeSelection(SetupUnit unit) throws IOException
  {
    boolean accept = true;
    // A unit marks itself selected before its children are offered, so choosing a group always
    // selects the group too.
    unit.setSelected(true);
    if (unit.isGroup())
    {
      SetupGroup gunit = (SetupGroup)unit;
      SetupUnit subs[] = gunit.getUnits();
      if (!gunit.getMultiple())
      {
        out.println("Choose " + gunit.getTitle() + " Install Mode:");

        for (int indx = 0; indx < subs.length; indx++)
        {
          subs[indx].setSelected(false); //clear current
          out.println("  " + (indx + 1) + "  " + subs[indx].getTitle() + "  " + subs[indx].getSize() + "KB");
        }

        int indx = chooseSelection(subs.length);
        // In single mode the chosen child is selected and searched recursively; a choice of 0 (end
        // of input) rejects the whole selection.
        accept = indx > 0 && makeSelection(subs[indx - 1]);
      }
      else
      {
        out.println("Choose Components for " + gunit.getTitle() + ":");

        for (int indx = 0; accept && indx < subs.length; indx++)
        {
          //do not ask about mandatory
          if (!subs[indx].getMandatory())
          {
            // Mandatory units keep their current selection; only optional ones are cleared and
            // offered.
            subs[indx].setSelected(false); //clear current
            out.print("Install " + subs[indx].getTitle() + " - " + subs[indx].getSize() + "KB (y/n)?");
            out.flush();
            String inp = reader.readLine();
            // The assignment makes end of input stop the loop and reject the selection; an answer
            // other than y only leaves that unit unselected.
            if (accept = inp != null)
            {
              if (inp.length() > 0 && inp.substring(0, 1).equalsIgnoreCase("y"))
              {
                accept = makeSelection(subs[indx]);
              }
            }
          }
        }
      }
    }

    return accept;
  }

  /**
   *  Starts the setup thread and watches the input for pause requests
   *
   *@param  install  Setup to install if true, else uninstall
   *@exception  IOException if read error
   */
  protected static void process(boolean install) throws IOException
  {
    // Worker thread does the work; this thread only watches input for pause requests.
    if (trace)
    {
      setup.trace("process install=" + install);
    }

    setup.install = install;

    Thread thr = new Thread(setup);
    thr.start();

    for (;;)
    {
      // A line read while not paused sets pause for the worker to act on. End of input while not
      // paused ends the loop. While paused the loop only yields, because the worker's progress
      // call reads the cancel answer itself.
      if (!pause && !(pause = reader.readLine() != null))
      {
        break;
      }

      Thread.yield(); //passive wait
    }

    try
    {
      thr.join();
    }
    catch (InterruptedException ie)
    {}
  }

  /**
   *  Callback for tree execution progress, using the current install mode.
   *  When done, path is null.
   *
   *@param  path   path of item handled
   *@param  file   file of item handled
   *@param  units  units of work (may be weighted) for current item
   *@param  prog   completed units of work in progress, including current item
   *@param  total  total units of work for the tree to be traversed
   *@return        true to continue processing, false to cancel without rollback
   */
  public boolean progress(String path,
    File file, int units, long prog, long total)
  {
    return progress(path, file, units, prog, total, install);
  }

  /**
   *  Callback for tree execution progress. When done, path is null.
   *
   *@param  path   path of item handled
   *@param  file   file of item handled
   *@param  units  units of work (may be weighted) for current item
   *@param  prog   completed units of work in progress, including current item
   *@param  total  total units of work for the tree to be traversed
   *@param  install  true if install zip/jar else uninstall
   *@return        true to continue processing, false to cancel without rollback
   */
  public boolean progress(String path, File file,
    int units, long prog, long total, boolean install)
  {
    boolean accept = true;
    // A null path is the end signal; shutdown then exits the JVM from the worker thread.
    if (path == null)
    {
      if (!cancel)
      {
        out.println("");
        out.println(" ...  " + (install ? "Install" : "Uninstall") + " Complete!");
      }
      shutdown();
    }
    else
    {
      if (pause)
      {
        out.print("Paused. Do you wish to cancel (y/n)?");
        out.flush();
        try
        {
          String inp = reader.readLine();
          // Cleared before the answer is checked, so the input loop in process resumes watching
          // after either choice.
          pause = false;
          // End of input while paused counts as a request to cancel.
          if (inp == null || inp.length() > 0 && inp.substring(0, 1).equalsIgnoreCase("y"))
          {
            out.println("");
            out.println(" ...  " + (install ? "Install" : "Uninstall") + " canceled (Incomplete)!");
            cancel = true;
            return false;
          }
        }
        catch (IOException e)
        {}
      }

      // A non-null path with no file announces a target directory; per-file calls print nothing.
      if (path != null && file == null)
      {
        out.println((install ? "Loading " : "Removing ") + path + " ... ");
      }
    }
    return accept;
  }


  /**
   *  Run method for starting Setup.
   */
  public void run()
  {
    if (trace)
    {
      setup.trace("run install=" + install);
    }

    int done = 0;

    if (install)
    {
      // criteria of the units
      SetupUnit units[] = system.getUnits();
      // The mode criteria pass true and the copy criteria false as the third argument; both are
      // built from the same units.
      SetupAction move[] = system.getCriteria(units, 3, true);
      SetupBlock modes = new SetupBlock(move, true, false);
      // An extract failure is only traced and the install continues with the remaining actions.
      try
      {
        system.extract(tree, modes);
      }
      catch (IOException ioe)
      {
        if (trace)
        {
          setup.trace(" ..... " + ioe);
        }
      }

      SetupAction full[] = system.getCriteria(units, 3, false);
      SetupBlock copies = new SetupBlock(full, true, false);

      // targets combined with the unit criteria
      SetupBlock actions = new SetupBlock(new SetupAction[] {new SetupBlock(system.getTargets(), true, true), modes}, true, true);

      // Copies come first in the outer block, and since force is true every item is offered to
      // both branches.
      actions = new SetupBlock(new SetupAction[] { copies, actions}, true, false);

      SetupInstall setupInstall = new SetupInstall(actions, this);
      done = tree.execute(setupInstall, true);

      setup.trace("install="+done);

    }
    else
    {
      // criteria of all units
      SetupUnit units[] = system.getFull();
      SetupAction full[] = system.getCriteria(units, false, false);
      SetupBlock delFileSet = new SetupBlock(full, true, false);

      SetupDelete setupUninstall = new SetupDelete(delFileSet, true, true, this, false);
      done = tree.execute(setupUninstall, true);

      setup.trace("uninstall="+done);
    }

    // signal end to client
    progress(null, null, 0, 0, 0, install);

    setup.trace("run complete");

  }

  /**
   *  Closes the tree and exits.
   */
  public synchronized void shutdown()
  {
    // Close errors are ignored; System.exit(0) follows either way, so the exit status is 0 even
    // after failures.
    if (tree != null)
    {
      try
      {
        tree.close();
      }
      catch (IOException ioe)
      {}

    }

    System.exit(0);
  }

  public void trace(String text)
  {
    if (trace)
    {
      System.err.println(text);
    }
  }
}
