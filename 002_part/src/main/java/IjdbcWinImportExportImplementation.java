/*
 * Builds and drives the Import and Export tabs of the main window, using the import and export
 * controls taken from the factory. setPanels, makeLayer and addPanels add the two tabs only when a
 * control exists. The setImport and setExport methods build each form once, and later calls only
 * re-check whether its Execute button may be enabled. Button clicks come through actionPerformed:
 * they pick files, open the format dialog, or run processImport or processExport. Those two write
 * their progress into the window's results text and then switch to the results tab. setFormat
 * loads one format URL into both controls and finds the folder to use for format files.
 */
import COM.RalbeTo.tools.ExportCtl;
import COM.RalbeTo.tools.ImportCtl;
import COM.RalbeTo.tools.ImportExport;
import COM.RalbeTo.tools.ImportExportCtl;
import COM.RalbeTo.tools.ImportExportException;

import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;
import java.util.Vector;

/**
 * Generic FirstSQL import/export implementation.
 **/

class IjdbcWinImportExportImplementation extends IjdbcWinImportExport implements TextListener, ActionListener
{
   protected IjdbcWin win;
   /**
    * Format URL last passed to setFormat. It is stored before either control loads it, so a
    * failing load still leaves it updated.
    */
   protected String             formatUrl;
   /**
    * Folder derived from formatUrl by urlDir. It falls back to the window's home directory when no
    * existing parent folder can be found.
    */
   protected File               formatDir;

   protected ImportCtl          importCtl = null;
   /**
    * True once setImport has built the import form. textValueChanged relies on this so it only
    * refreshes a form that exists.
    */
   private boolean              importSet = false;
   /**
    * Starting folder for the import file dialog. It is seeded in setImport from the "import.dir"
    * property or the home directory, and updated after each pick.
    */
   protected File               importDir;
   protected TextField          importUrl;
   protected TextField          importTab;
   protected Button             importBrowse;
   protected Button             importExec;
   protected Button             importFormat;
   protected CheckboxGroup         importReplaceGroup;
   protected Checkbox              importReplace;
   protected Checkbox              importAppend;
   protected Checkbox              importFail;

   protected ExportCtl          exportCtl = null;
   /**
    * True once setExport has built the export form.
    */
   private boolean              exportSet = false;
   protected TextField          exportUrl;
   protected TextField          exportTab;
   protected Button             exportBrowse;
   protected Button             exportExec;
   protected Button             exportFormat;
   /**
    * Starting folder for the export file dialog, seeded from "export.dir" or the home directory.
    */
   protected File               exportDir;

   /**
    * A control the factory returns as null turns off its tab, because hasImport and hasExport only
    * test for null.
    */
   public IjdbcWinImportExportImplementation()
   {
      importCtl = ImportExport.getImportCtl();
      exportCtl = ImportExport.getExportCtl();
   }

   public void actionPerformed(ActionEvent evt)
   {
      FileDialog fileDialog;

      // The source is matched by identity against the buttons built in setImport and setExport. A
      // browse button exists only after its form is built, and building the form also sets
      // importDir or exportDir.
      Object obj = evt.getSource();
      if (obj == importBrowse) {
         fileDialog =
            new FileDialog(win, "Select Import File", FileDialog.LOAD);
         fileDialog.setDirectory(importDir.getPath());
         fileDialog.show();
         String fileName = fileDialog.getFile();
         fileDialog.dispose();
         // FileDialog.getFile returns null when the dialog is cancelled, so the URL field and
         // directory are left unchanged.
         if (fileName != null) {
            importDir = new File(fileDialog.getDirectory());
            // The file goes into the URL with its directory, which importDir also keeps for the
            // next browse.
            importUrl.setText("file:" + new File(importDir, fileName).getPath());
         }
      }
      else if (obj == importExec) {
         processImport(importExec);
      }
      else if (obj == importFormat) {
         // The format dialog gets this object and the import control. The export branch below
         // passes the export control instead.
         IjdbcWinImportExportDialog.showDialog(this, importCtl);
      }
      else if (obj == exportBrowse) {
         fileDialog =
            new FileDialog(win, "Select Export File", FileDialog.SAVE);
         fileDialog.setDirectory(exportDir.getPath());
         fileDialog.show();
         String fileName = fileDialog.getFile();
         fileDialog.dispose();
         if (fileName != null) {
            exportDir = new File(fileDialog.getDirectory());
            exportUrl.setText("file:" + new File(exportDir, fileName).getPath());
         }
      }
      else if (obj == exportExec) {
         processExport(exportExec);
      }
      else if (obj == exportFormat) {
         IjdbcWinImportExportDialog.showDialog(this, exportCtl);
      }
   }

   /**
    * Add panels, if necessary.
    **/
   public void addPanels()
   {
      // The cards are named "Import" and "Export", the same names makeLayer gives the two tabs.
      if (hasImport() || hasExport()) {
         win.cardPanel.add(win.panels[5], "Import");
         win.cardPanel.add(win.panels[6], "Export");
      }
   }

   /**
    * Export a table to a URL (not implemented).
    */
   public void exportTable(String tableName, String url)
   {
   }

   /**
    * Run import/export format dialog (not implemented).
    */
   public void formatDialog()
   {
   }

   /**
    * Get tabspec syntax.
    **/
   public String getTabSpec()
   {
      return "[ [ catalog . ] schema . ] table [ ( column , ... ) ]";
   }

   /**
    * Has export.
    **/
   public boolean hasExport()
   {
      return exportCtl != null;
   }

   /**
    * Has import.
    **/
   public boolean hasImport()
   {
      return importCtl != null;
   }

   /**
    * Import a table from a URL (not implemented).
    */
   public void importTable(String tableName, String url, boolean replace, boolean append)
   {
   }

   /**
    * Initialize.
    **/
   protected void init(IjdbcWin w, String format)
   {
      this.win = w;
      try {
         // A format that fails to load is ignored here. The controls keep whatever properties they
         // already had.
         setFormat(format);
      } catch (ImportExportException ee) {
         ;  // ignore - keep default format
      }
   }

   /**
    * Create layer with import/export panels, if necessary.
    **/
   public IjdbcWinTabLayer makeLayer(String panelNames[], CardLayout cardLayout)
   {
      // The names array grows by two, and the new names are placed at IjdbcWin.IMPORT_PANEL and
      // IjdbcWin.EXPORT_PANEL. Those indices must fall inside the enlarged array.
      if (hasImport() || hasExport()) {
         String newPanelNames[] = new String[panelNames.length + 2];
         System.arraycopy(panelNames, 0, newPanelNames, 0, panelNames.length);
         newPanelNames[IjdbcWin.IMPORT_PANEL] = "Import";
         newPanelNames[IjdbcWin.EXPORT_PANEL] = "Export";
         panelNames = newPanelNames;
      }

      IjdbcWinTabLayer y = new IjdbcWinTabLayer(panelNames, win, cardLayout);

      // Both tabs are added if either control exists. The tab whose control is null is then
      // disallowed.
      if (hasImport() || hasExport()) {
         if (!hasImport())
            y.disallow(IjdbcWin.IMPORT_PANEL);
         if (!hasExport())
            y.disallow(IjdbcWin.EXPORT_PANEL);
      }

      return y;
   }

   /**
    * Process export (uses win).
    **/
   protected void processExport(Component button)
   {
      // The wait cursor is turned off at the end of the method. A fresh results vector and opened
      // text collect the log lines that setResults then shows.
      win.setWaitCursor(button, true);

      win.resultsVector = new Vector();
      win.openText();
      win.writeText("Exporting " + exportTab.getText() + " ...");
      win.writeText("");

      try {
         // An open failure skips the row loop, the close and the summary, and only the failure
         // message is written.
         exportCtl.startExport(win.connect, win.urlText.getText(), exportTab.getText(), exportUrl.getText());

         long row = 0;

         try {
            // The first row exception ends the loop. The count of rows written before it is still
            // reported, and the export is still closed.
            while (exportCtl.processRow()) {
               ++row;
            }
         } catch (ImportExportException ee) {
            win.writeText("**Row(" + row + ")** " + ee.getMessage());
         }

         try {
            exportCtl.processEnd();
         } catch (ImportExportException ee) {
            win.writeText("**Close failure: " + ee.getMessage());
         }

         win.writeText("");
         win.writeText("  Rows Processed: " + row);

      } catch (ImportExportException ee) {
         win.writeText("**Open failure: " + ee.getMessage());
      }

      win.setResults();
      win.tabLayer.show(IjdbcWinTabLayer.RESULT_TAB);
      win.setWaitCursor(button, false);
   }

   /**
    * Process import (uses win).
    **/
   protected void processImport(Component button)
   {
      win.setWaitCursor(button, true);

      win.resultsVector = new Vector();
      win.openText();
      win.writeText("Importing " + importTab.getText() + " ...");
      win.writeText("");

      try {
         // importReplace carries the mode: true replaces the table contents, false adds to them.
         // Because importReplace and importAppend share one CheckboxGroup, only one of them can be
         // selected.
         importCtl.startImport(win.connect, win.connectUrl, importTab.getText(), importUrl.getText(), importReplace.getState());

         long row = 0;
         long errCount = 0;
         boolean rollback = false;

         boolean failAbort = importFail.getState();

         // Periodic commits apply only in continue-on-failure mode. They come from the
         // "import.commit" property, and a missing or non-numeric value leaves commitCount at 0,
         // which means no periodic commits.
         int commitCount = 0;
         if (!failAbort) {
            try {
               commitCount = Integer.parseInt(win.prop.getProperty("import.commit", "0"));
            } catch(NumberFormatException ee) {
               ;  // ignore - NaN
            }
         }

         // A row exception adds to errCount. In continue mode the outer loop calls processRow
         // again. In abort mode rollback is set and the loop ends. The Row number counts both the
         // rows that succeeded and the rows that failed.
         while (true) {
            try {
               while (importCtl.processRow()) {
                  ++row;
                  // With commitCount 100 and 250 good rows, commits happen at rows 100 and 200.
                  // The remaining 50 are reported below and committed by processEnd(true).
                  if ((commitCount > 0) && ((row % commitCount) == 0)) {
                     importCtl.commit();
                     win.writeText("  Committing " + commitCount + " rows");
                  }

               }
            } catch (ImportExportException ee) {
               ++errCount;
               win.writeText("**Row(" + (row + errCount) + ")** " + ee.getMessage());
               if (!failAbort)
                  continue;  // skip the failed row and keep going
               rollback = true;
            }
            break;
         }

         try {
            // Passing !rollback asks processEnd to commit normally, or not to commit after an
            // abort.
            importCtl.processEnd(!rollback);
         } catch (ImportExportException ee) {
            win.writeText("**Close failure: " + ee.getMessage());
         }

         // After a rollback no summary is printed. Otherwise the total is row + errCount, for
         // example 8 succeeded and 2 failed gives 10.
         if (!rollback) {
            if ((commitCount > 0) && ((row % commitCount) != 0)) {
                  win.writeText("  Committing " + ((row) % commitCount) + " rows");
            }
            win.writeText("");
            win.writeText("  Rows Processed: " + (row+errCount) +
                     "  Succeed: " + row + "  Fail: " + errCount);
         }

      } catch (ImportExportException ee) {
         win.writeText("**Open failure: " + ee.getMessage());
      }

      win.setResults();
      win.tabLayer.show(IjdbcWinTabLayer.RESULT_TAB);
      win.setWaitCursor(button, false);
   }

   /**
    * Request focus in export fields.
    **/
   public void requestExportFocus()
   {
      exportUrl.requestFocus();
   }

   /**
    * Request focus in import fields.
    **/
   public void requestImportFocus()
   {
      importUrl.requestFocus();
   }

   /**
    * Set up export.
    **/
   public void setExport()
   {
      // The form is built only on the first call. Each call, including those from
      // textValueChanged, then re-checks the Execute button.
      if (!exportSet) {
         exportSet = true;

         exportDir = new File(win.prop.getProperty("export.dir", win.homeDir));

         win.panels[IjdbcWin.EXPORT_PANEL].setLayout(new GridBagLayout());
         Insets insets = new Insets(10, 10, 0, 0);  // label indent
         GridBagConstraints g = new GridBagConstraints();
         g.insets = insets;
         g.anchor = g.NORTHWEST;
         g.weighty = 50;
         g.weightx = 50;

         // Export URL

         Component label = new Label("Export URL");
         label.setFont(win.labelFont);
         win.add(IjdbcWin.EXPORT_PANEL, label, g, 0, 0, 1, 1);

         exportUrl = new TextField(34);
         exportUrl.addTextListener(this);
         win.add(IjdbcWin.EXPORT_PANEL, exportUrl, g, 1, 0, 2, 1);

         exportBrowse = new Button("File Browse");
         exportBrowse.addActionListener(this);
         win.add(IjdbcWin.EXPORT_PANEL, exportBrowse, g, 3, 0, 1, 1);

         Font helpFont = new Font("SansSerif", Font.ITALIC, 12);

         label =
            new Label("When using drive letters, prefix with '/' or with 'file:'");
         label.setFont(helpFont);
         win.add(IjdbcWin.EXPORT_PANEL, label, g, 1, 1, 3, 1);

         // Table Spec

         label = new Label("Table Spec");
         label.setFont(win.labelFont);
         win.add(IjdbcWin.EXPORT_PANEL, label, g, 0, 2, 1, 1);

         exportTab = new TextField(34);
         exportTab.addTextListener(this);
         win.add(IjdbcWin.EXPORT_PANEL, exportTab, g, 1, 2, 3, 1);

         label = new Label("Syntax:");
         label.setFont(helpFont);
         win.add(IjdbcWin.EXPORT_PANEL, label, g, 0, 3, 1, 1);

         label = new Label(getTabSpec());
         label.setFont(helpFont);
         win.add(IjdbcWin.EXPORT_PANEL, label, g, 1, 3, 3, 1);

         // Execute Export

         exportExec = new Button("Execute Export");
         exportExec.addActionListener(this);
         win.add(IjdbcWin.EXPORT_PANEL, exportExec, g, 0, 6, 2, 1);

         // Edit Format

         exportFormat = new Button("Edit Format");
         exportFormat.addActionListener(this);
         win.add(IjdbcWin.EXPORT_PANEL, exportFormat, g, 3, 6, 1, 1);

         win.panels[IjdbcWin.EXPORT_PANEL].doLayout();
      }

      // Execute Export is enabled only when the URL and the table spec are both non-blank after
      // trimming. A field holding only spaces disables it.
      boolean enable = exportUrl.getText().trim().length() > 0 &&
                       exportTab.getText().trim().length() > 0;
      exportExec.setEnabled(enable);
 }

   /**
    * Set import/export format properties.
    **/
   protected void setFormat(String fu) throws ImportExportException
   {
      // Both controls load the same format. When both exist, ctl ends up as the export control,
      // and only ctl is used to resolve the folder.
      formatUrl = fu;

      ImportExportCtl ctl = null;
      if (importCtl != null) {
         ctl = importCtl;
         importCtl.setProperties(formatUrl);
      }
      if (exportCtl != null) {
         ctl = exportCtl;
         exportCtl.setProperties(formatUrl);
      }

      // formatDir is reset before being derived, so an unresolvable URL falls back to the home
      // directory and never keeps a stale folder.
      formatDir = null;
      if (formatUrl != null && ctl != null)
         formatDir = urlDir(ctl, formatUrl);
      if (formatDir == null)
         formatDir = new File(win.homeDir);
   }

   /**
    * Set up import.
    **/
   public void setImport()
   {
      // Like setExport, the form is built once, and every call re-checks whether Execute Import
      // may be enabled.
      if (!importSet) {
         importSet = true;

         importDir = new File(win.prop.getProperty("import.dir", win.homeDir));

         win.panels[IjdbcWin.IMPORT_PANEL].setLayout(new GridBagLayout());
         Insets insets = new Insets(10, 10, 0, 0);  // label indent
         GridBagConstraints g = new GridBagConstraints();
         g.weighty = 50;
         g.weightx = 50;
         g.insets = insets;
         g.anchor = g.NORTHWEST;

         // Import URL

         Component label = new Label("Import URL");
         label.setFont(win.labelFont);
         win.add(IjdbcWin.IMPORT_PANEL, label, g, 0, 0, 1, 1);

         importUrl = new TextField(34);
         importUrl.addTextListener(this);
         win.add(IjdbcWin.IMPORT_PANEL, importUrl, g, 1, 0, 2, 1);

         importBrowse = new Button("File Browse");
         importBrowse.addActionListener(this);
         win.add(IjdbcWin.IMPORT_PANEL, importBrowse, g, 3, 0, 1, 1);

         Font helpFont = new Font("SansSerif", Font.ITALIC, 12);

         label =
            new Label("When using drive letters, prefix with '/' or with 'file:'");
         label.setFont(helpFont);
         win.add(IjdbcWin.IMPORT_PANEL, label, g, 1, 1, 3, 1);

         // Table Spec

         label = new Label("Table Spec");
         label.setFont(win.labelFont);
         win.add(IjdbcWin.IMPORT_PANEL, label, g, 0, 2, 1, 1);

         importTab = new TextField(34);
         importTab.addTextListener(this);
         win.add(IjdbcWin.IMPORT_PANEL, importTab, g, 1, 2, 3, 1);

         label = new Label("Syntax:");
         label.setFont(helpFont);
         win.add(IjdbcWin.IMPORT_PANEL, label, g, 0, 3, 1, 1);

         label = new Label(getTabSpec());
         label.setFont(helpFont);
         win.add(IjdbcWin.IMPORT_PANEL, label, g, 1, 3, 3, 1);

         // Replace and Add share this group, so they act as two radio choices, with Replace
         // selected at the start.
         importReplaceGroup = new CheckboxGroup();

         // Replace Table Content

         importReplace = new Checkbox("Replace Table Contents", importReplaceGroup, true);
         win.add(IjdbcWin.IMPORT_PANEL, importReplace, g, 0, 4, 3, 1);

         // Add to Table

         importAppend = new Checkbox("Add to Table", importReplaceGroup, false);
         win.add(IjdbcWin.IMPORT_PANEL, importAppend, g, 3, 4, 1, 1);


         // Failure rollback

         importFail = new Checkbox("On failure, abort and rollback", false);
         win.add(IjdbcWin.IMPORT_PANEL, importFail, g, 0, 5, 4, 1);

         // Execute Import

         importExec = new Button("Execute Import");
         importExec.addActionListener(this);
         win.add(IjdbcWin.IMPORT_PANEL, importExec, g, 0, 6, 2, 1);

         // Edit Format

         importFormat = new Button("Edit Format");
         importFormat.addActionListener(this);
         win.add(IjdbcWin.IMPORT_PANEL, importFormat, g, 3, 6, 1, 1);

         win.panels[IjdbcWin.IMPORT_PANEL].doLayout();
      }

      boolean enable = importUrl.getText().trim().length() > 0 &&
                       importTab.getText().trim().length() > 0;
      importExec.setEnabled(enable);
 }

   /**
    * Create panels, if necessary.
    **/
   public void setPanels()
   {
      if (hasImport() || hasExport()) {
         // Both panel slots are filled whenever either control exists, which matches makeLayer
         // adding both tab names.
         win.panels[IjdbcWin.IMPORT_PANEL] = new IjdbcWinPanel();
         win.panels[IjdbcWin.EXPORT_PANEL] = new IjdbcWinPanel();
      }
   }

   /**
    * Text value changed.  [TextListener]
    **/
   public void textValueChanged(TextEvent evt)
   {
      // Typing only refreshes forms that already exist, because setImport and setExport would
      // otherwise build their form on this event.
      if (importSet)
         setImport();
      if (exportSet)
         setExport();
   }

   /**
    * Extract file directory from URL.
    **/
   public File urlDir(ImportExportCtl ctl, String url)
   {
      File file = null;

      // The control turns the URL into a file name. If that gives null, or no existing parent
      // directory is found, the result is null. For example, "/data/fmt.properties" yields the
      // folder "/data" if that folder exists.
      String fileName = ctl.urlFileName(url);

      if (fileName != null) {
         File folder = new File(fileName);
         File parent = folder.getParentFile();
         if (parent != null) {
            file = new File(parent.getPath());
            if (!file.exists() || !file.isDirectory())
               file = null;
         }
      }

      return file;
   }
}
