/*
 * Modal Edit Format dialog over the main window. The user types or browses for a format URL, and
 * Load passes it to the implementation's setFormat. The status line then shows the outcome, and a
 * read-only text area lists the control's current format properties. showDialog builds and shows
 * the dialog in one call. The constructor lays out four grid rows on one shared
 * GridBagConstraints.
 */
import COM.RalbeTo.tools.ImportExportCtl;
import COM.RalbeTo.tools.ImportExportException;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Edit Format: the format URL shared by import and export, loaded through setFormat, and the
 * current format properties.
 **/
class IjdbcWinImportExportDialog extends Dialog implements ActionListener
{
   private IjdbcWinImportExportImplementation ie;
   private ImportExportCtl ctl;
   private TextField formatText;
   private Button browse, load, close;
   private Label status;
   private TextArea propText;

   /**
    * Run the modal dialog.
    **/
   static void showDialog(IjdbcWinImportExportImplementation ie, ImportExportCtl ctl)
   {
      new IjdbcWinImportExportDialog(ie, ctl).setVisible(true);
   }

   private IjdbcWinImportExportDialog(IjdbcWinImportExportImplementation ie, ImportExportCtl ctl)
   {
      // The third argument makes the dialog modal, so setVisible in showDialog returns only after
      // the dialog is disposed.
      super(ie.win, "Edit Format", true);
      this.ie = ie;
      this.ctl = ctl;

      setLayout(new GridBagLayout());
      GridBagConstraints g = new GridBagConstraints();
      g.insets = new Insets(10, 10, 0, 10);
      g.anchor = GridBagConstraints.NORTHWEST;

      Label label = new Label("Format URL");
      label.setFont(ie.win.labelFont);
      add(label, g, 0, 0, 1);
      formatText = new TextField(ie.formatUrl != null ? ie.formatUrl : "", 34);
      add(formatText, g, 1, 0, 1);
      browse = new Button("File Browse");
      add(browse, g, 2, 0, 1);
      load = new Button("Load");
      add(load, g, 3, 0, 1);

      // Only the status label and the property text, each spanning all four columns, are stretched
      // across; fill is reset afterwards so the Close button keeps its own width.
      g.fill = GridBagConstraints.HORIZONTAL;
      status = new Label("");
      add(status, g, 0, 1, 4);
      propText = new TextArea(5, 70);
      propText.setEditable(false);
      add(propText, g, 0, 2, 4);
      g.fill = GridBagConstraints.NONE;
      // The last row alone also gets a bottom margin, keeping Close off the dialog's edge.
      g.insets = new Insets(10, 10, 10, 10);
      close = new Button("Close");
      add(close, g, 0, 3, 1);

      browse.addActionListener(this);
      load.addActionListener(this);
      close.addActionListener(this);
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent evt)
         {
            dispose();
         }
      });

      // Fills the text area once on opening, before pack sizes the dialog.
      showProperties();
      pack();
      setLocationRelativeTo(ie.win);
   }

   /**
    * Button pressed.  [ActionListener]
    **/
   public void actionPerformed(ActionEvent evt)
   {
      Object obj = evt.getSource();
      if (obj == browse) {
         FileDialog fileDialog = new FileDialog(this, "Select Format File", FileDialog.LOAD);
         if (ie.formatDir != null)
            fileDialog.setDirectory(ie.formatDir.getPath());
         fileDialog.setVisible(true);
         String fileName = fileDialog.getFile();
         // The chosen file becomes a "file:" URL, which ImportExportCtl.urlFileName reads back as
         // a local path; a cancelled chooser returns null and leaves the field as it was.
         if (fileName != null)
            formatText.setText("file:" + new File(fileDialog.getDirectory(), fileName).getPath());
         fileDialog.dispose();
      }
      else if (obj == load) {
         String url = formatText.getText().trim();
         try {
            // A blank field is passed as null rather than an empty URL.
            ie.setFormat(url.length() > 0 ? url : null);
            status.setText("Format loaded");
         } catch (ImportExportException ee) {
            status.setText("**" + ee.getMessage());
         }
         // The listing is refreshed after either outcome, so it shows whatever format ctl holds
         // now.
         showProperties();
      }
      else if (obj == close) {
         dispose();
      }
   }

   /**
    * Place a component in the grid.
    **/
   private void add(Component c, GridBagConstraints g, int x, int y, int w)
   {
      // The constraints object is reused for every component; GridBagLayout keeps its own copy on
      // add, so changing it afterwards does not move earlier components.
      g.gridx = x;
      g.gridy = y;
      g.gridwidth = w;
      add(c, g);
   }

   /**
    * List the current format properties.
    **/
   private void showProperties()
   {
      StringWriter text = new StringWriter();
      // ImportExportCtl.showProperties flushes the writer, so the StringWriter holds the full
      // listing when it is read on the next line.
      ctl.showProperties(new PrintWriter(text));
      propText.setText(text.toString());
   }
}
