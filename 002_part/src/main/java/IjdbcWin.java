import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 * Window of the import/export tools: a Connection tab (URL field and Connect), a Results tab, and
 * the Import and Export tabs of IjdbcWinImportExportImplementation.
 *
 * Usage: java IjdbcWin [db-url [format-url]]
 **/
public class IjdbcWin extends Frame implements ActionListener
{
   /** Panel (and tab) index of Import */
   static final int IMPORT_PANEL = 5;

   /** Panel (and tab) index of Export */
   static final int EXPORT_PANEL = 6;

   /** Tab of the connection panel */
   static final int CONNECT_TAB = 0;

   /** Names of the base tabs; 2-4 have no content and are disallowed */
   static final String PANEL_NAMES[] = { "Connection", "Results", "Unused 2", "Unused 3", "Unused 4" };

   /** JDBC driver class, loaded by name */
   static final String DRIVER = "COM.RalbeTo.Dbcp.DbcpDriver";

   /** Panels, one a tab */
   Container panels[] = new Container[EXPORT_PANEL + 1];

   /** Panel holding the panels as cards named by tab name */
   Container cardPanel;

   /** Tab buttons */
   IjdbcWinTabLayer tabLayer;

   /** Output lines of the last run */
   Vector resultsVector = new Vector();

   /** Open connection, null when not connected */
   Connection connect = null;

   /** URL connect was opened with */
   String connectUrl = null;

   /** Database URL field */
   TextField urlText;

   /** Properties from IjdbcWin.prop in the home directory */
   Properties prop = new Properties();

   /** Home directory */
   String homeDir;

   /** Label font */
   Font labelFont = new Font("SansSerif", Font.BOLD, 12);

   /** Import/export hook */
   IjdbcWinImportExport importExport;

   private Button connectButton;
   private TextArea resultsText;

   public IjdbcWin(String dbUrl, String formatUrl)
   {
      super("IjdbcWin");

      homeDir = System.getProperty("user.home");
      // A missing or unreadable properties file leaves the properties empty.
      try {
         InputStream is = new FileInputStream(new File(homeDir, "IjdbcWin.prop"));
         try {
            prop.load(is);
         } finally {
            is.close();
         }
      } catch (IOException e) {
         ;  // ignore - no properties
      }

      importExport = new IjdbcWinImportExportImplementation();
      importExport.init(this, formatUrl);

      // Only the base panels are made here; slots 5 and 6 are left for the import/export hook.
      for (int i = 0; i < PANEL_NAMES.length; ++i)
         panels[i] = new Panel();

      // Connection

      panels[CONNECT_TAB].setLayout(new GridBagLayout());
      GridBagConstraints g = new GridBagConstraints();
      g.insets = new Insets(10, 10, 0, 0);
      g.anchor = GridBagConstraints.NORTHWEST;
      g.weightx = 50;
      g.weighty = 50;
      Label label = new Label("Database URL");
      label.setFont(labelFont);
      add(CONNECT_TAB, label, g, 0, 0, 1, 1);
      // A URL argument wins over the url property; with neither, the field starts empty.
      urlText = new TextField(dbUrl != null ? dbUrl : prop.getProperty("url", ""), 40);
      add(CONNECT_TAB, urlText, g, 1, 0, 1, 1);
      connectButton = new Button("Connect");
      connectButton.addActionListener(this);
      add(CONNECT_TAB, connectButton, g, 2, 0, 1, 1);

      // Results

      panels[IjdbcWinTabLayer.RESULT_TAB].setLayout(new BorderLayout());
      resultsText = new TextArea(20, 80);
      resultsText.setEditable(false);
      resultsText.setFont(new Font("Monospaced", Font.PLAIN, 12));
      panels[IjdbcWinTabLayer.RESULT_TAB].add(resultsText, BorderLayout.CENTER);

      // Called after the base panels exist and before the card panel is built, so the hook can
      // fill its own slots.
      importExport.setPanels();

      CardLayout cardLayout = new CardLayout();
      cardPanel = new Panel(cardLayout);
      for (int i = 0; i < PANEL_NAMES.length; ++i)
         cardPanel.add(panels[i], PANEL_NAMES[i]);
      // The hook's cards are added only now, once cardPanel exists.
      importExport.addPanels();

      tabLayer = importExport.makeLayer(PANEL_NAMES, cardLayout);
      for (int i = 2; i < PANEL_NAMES.length; ++i)
         tabLayer.disallow(i);

      setLayout(new BorderLayout());
      add(tabLayer, BorderLayout.NORTH);
      add(cardPanel, BorderLayout.CENTER);

      // The connection is closed before the window goes and the program exits.
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent evt)
         {
            disconnect();
            dispose();
            System.exit(0);
         }
      });

      setSize(720, 480);
   }

   public static void main(String args[])
   {
      IjdbcWin win = new IjdbcWin(args.length > 0 ? args[0] : null, args.length > 1 ? args[1] : null);
      win.setVisible(true);
      // Called after setVisible, so the window opens on the Connection tab.
      win.tabLayer.show(CONNECT_TAB);
   }

   /**
    * Connect pressed.  [ActionListener]
    **/
   public void actionPerformed(ActionEvent evt)
   {
      setWaitCursor(connectButton, true);
      // Each Connect starts a fresh output list.
      resultsVector = new Vector();
      openText();
      // The old connection is closed even if the new one fails, so a failed Connect leaves none
      // open.
      disconnect();
      String url = urlText.getText().trim();
      try {
         Class.forName(DRIVER);
      } catch (ClassNotFoundException e) {
         ;  // ignore - DriverManager reports a URL no driver accepts
      }
      try {
         connect = DriverManager.getConnection(url);
         // Set only on success; after a failure disconnect has already cleared it.
         connectUrl = url;
         writeText("Connected.");
      } catch (SQLException e) {
         writeText("**Connect failure: " + e.getMessage());
      }
      setResults();
      tabLayer.show(IjdbcWinTabLayer.RESULT_TAB);
      setWaitCursor(connectButton, false);
   }

   /**
    * Place a component in a panel's grid.
    **/
   void add(int panel, Component c, GridBagConstraints g, int x, int y, int w, int h)
   {
      g.gridx = x;
      g.gridy = y;
      g.gridwidth = w;
      g.gridheight = h;
      panels[panel].add(c, g);
   }

   /**
    * Close the connection, if any.
    **/
   void disconnect()
   {
      if (connect != null) {
         try {
            connect.close();
         } catch (SQLException e) {
            ;  // ignore - dropped anyway
         }
      }
      connect = null;
      connectUrl = null;
   }

   /**
    * Start output: clear the results.
    **/
   void openText()
   {
      resultsText.setText("");
   }

   /**
    * Show resultsVector in the Results panel.
    **/
   void setResults()
   {
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < resultsVector.size(); ++i)
         text.append(resultsVector.elementAt(i)).append('\n');
      resultsText.setText(text.toString());
   }

   /**
    * Wait cursor on the window with the component disabled, or both back.
    **/
   void setWaitCursor(Component c, boolean wait)
   {
      setCursor(Cursor.getPredefinedCursor(wait ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
      c.setEnabled(!wait);
   }

   /**
    * A tab was shown: Import and Export are set up (built on first show) and take the focus.
    **/
   void tabShown(int tab)
   {
      // Set-up runs before validate so components built on first show are laid out before focus is
      // requested.
      if (tab == IMPORT_PANEL)
         importExport.setImport();
      else if (tab == EXPORT_PANEL)
         importExport.setExport();
      validate();
      if (tab == IMPORT_PANEL)
         importExport.requestImportFocus();
      else if (tab == EXPORT_PANEL)
         importExport.requestExportFocus();
   }

   /**
    * Append one output line.
    **/
   void writeText(String line)
   {
      resultsVector.addElement(line);
   }
}
