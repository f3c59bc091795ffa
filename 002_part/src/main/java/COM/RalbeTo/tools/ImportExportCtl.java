package COM.RalbeTo.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Shared part of the import and export controls: the format properties, URLs, the tab-spec and
 * the connection of a run.
 *
 * The format is delimited text in UTF-8, one record a line. A field that holds the delimiter, the
 * quote, a line break, or the null text is quoted, with quotes doubled inside; an unquoted field
 * equal to the null text is SQL NULL.
 **/
public abstract class ImportExportCtl
{
   /** Format property names, defaults and meanings */
   static final String PROPERTIES[][] = {
      { "delimiter", ",", "field delimiter, one character (\\t for tab)" },
      { "quote", "\"", "quote character, doubled inside quotes (empty for no quoting)" },
      { "null", "", "unquoted field text that stands for SQL NULL" }
   };

   /** Field delimiter */
   protected char delimiter = ',';

   /** Quote character, -1 for none */
   protected int quote = '"';

   /** Text of SQL NULL */
   protected String nullText = "";

   /** Connection of the current run, null between runs */
   protected Connection conn;

   /** True when the run opened the connection itself (command line) and closes it */
   protected boolean ownConnection;

   /** Auto-commit state of a given connection, restored at the end; null if not changed */
   protected Boolean autoCommit;

   /** Table name of the current run, as SQL text */
   protected String table;

   /** Column list of the current run, as SQL text ("a, b"), or null for all columns */
   protected String columns;

   /** Column types (java.sql.Types) and names of the current run */
   protected int types[];
   protected String names[];

   /**
    * Parse state of parseTabSpec: the text and the index of the next character.
    */
   private String spec;
   private int pos;

   /**
    * Load the format properties from a URL; null means the defaults. On failure the previous
    * format stays.
    **/
   public void setProperties(String formatUrl) throws ImportExportException
   {
      // Without a URL the empty Properties yields every default, so a null URL resets the format.
      Properties p = new Properties();
      if (formatUrl != null) {
         InputStream is = openInput(formatUrl);
         try {
            p.load(is);
         } catch (IOException e) {
            throw error(e);
         } finally {
            try {
               is.close();
            } catch (IOException e) {
               ;  // ignore - already read
            }
         }
      }

      String d = p.getProperty(PROPERTIES[0][0], PROPERTIES[0][1]);
      String q = p.getProperty(PROPERTIES[1][0], PROPERTIES[1][1]);
      String n = p.getProperty(PROPERTIES[2][0], PROPERTIES[2][1]);
      // Backslash-t also means tab, the same form showProperties prints.
      if (d.equals("\\t"))
         d = "\t";
      // All checks run before any field changes, so a rejected format leaves the previous one
      // whole.
      if (d.length() != 1 || d.equals("\r") || d.equals("\n"))
         throw new ImportExportException("delimiter must be one character: " + d);
      // An empty quote turns quoting off; the quote cannot equal the delimiter or a line break, or
      // fields could not be split.
      if (q.length() > 1 || q.equals(d) || q.equals("\r") || q.equals("\n"))
         throw new ImportExportException("quote must be one character other than the delimiter: " + q);
      // The null text must survive an unquoted field, so it cannot hold characters that end or
      // start quoting a field.
      if (n.indexOf(d) >= 0 || (q.length() > 0 && n.indexOf(q) >= 0) ||
          n.indexOf('\r') >= 0 || n.indexOf('\n') >= 0)
         throw new ImportExportException("null must not hold the delimiter, the quote or a line break: " + n);

      delimiter = d.charAt(0);
      // -1 never equals a character read, so no field counts as quoted.
      quote = q.length() > 0 ? q.charAt(0) : -1;
      nullText = n;
   }

   /**
    * List the format properties with their current values and meanings.
    **/
   public void showProperties(PrintWriter out)
   {
      String values[] = {
         delimiter == '\t' ? "\\t" : String.valueOf(delimiter),
         quote < 0 ? "" : String.valueOf((char) quote),
         nullText
      };
      for (int i = 0; i < PROPERTIES.length; ++i) {
         StringBuffer line = new StringBuffer("    " + PROPERTIES[i][0] + "=" + values[i]);
         // Always at least one space, padding up to column 20 so the meanings line up when
         // name=value is short.
         do
            line.append(' ');
         while (line.length() < 20);
         out.println(line.append(PROPERTIES[i][2]));
      }
      out.flush();
   }

   /**
    * Local file name of a URL ("file:" + path, a plain path, or "/X:/..."), or null for any other
    * scheme.
    **/
   public String urlFileName(String url)
   {
      if (url == null)
         return null;
      String name = url;
      if (name.startsWith("file:")) {
         name = name.substring(5);
         if (name.startsWith("///"))
            name = name.substring(2);
      }
      else {
         // A scheme of two or more characters is a URL; one letter is a drive.
         int colon = name.indexOf(':');
         if (colon > 1 && Character.isLetter(name.charAt(0))) {
            int i = 1;
            while (i < colon && (Character.isLetterOrDigit(name.charAt(i)) || "+-.".indexOf(name.charAt(i)) >= 0))
               ++i;
            if (i == colon)
               return null;
         }
      }
      // On Windows "/C:/x" becomes "C:/x", a path FileInputStream accepts.
      if (File.separatorChar == '\\' && name.length() > 2 && name.charAt(0) == '/' &&
          Character.isLetter(name.charAt(1)) && name.charAt(2) == ':')
         name = name.substring(1);
      // An empty name, as from "file:", is handed to java.net.URL instead.
      return name.length() > 0 ? name : null;
   }

   /**
    * Open a URL for reading: a local file, else through java.net.URL.
    **/
   protected InputStream openInput(String url) throws ImportExportException
   {
      try {
         String name = urlFileName(url);
         if (name != null)
            return new FileInputStream(name);
         return new URL(url).openStream();
      } catch (IOException e) {
         throw error(e);
      }
   }

   /**
    * Open a connection from a URL, first loading the driver class (a missing class is not fatal
    * when a registered driver accepts the URL).
    **/
   protected static Connection connect(String dbUrl, String driverClass) throws ImportExportException
   {
      try {
         Class.forName(driverClass);
      } catch (ClassNotFoundException e) {
         ;  // ignore - DriverManager reports a URL no driver accepts
      }
      try {
         return DriverManager.getConnection(dbUrl);
      } catch (SQLException e) {
         throw error(e);
      }
   }

   /**
    * Start a run on a connection: read the column names and types of the tab-spec's table.
    **/
   protected void open(Connection c, boolean own) throws ImportExportException
   {
      if (c == null)
         throw new ImportExportException("Not connected");
      conn = c;
      ownConnection = own;
      try {
         Statement s = conn.createStatement();
         try {
            // "WHERE 1 = 0" returns no rows, but the metadata still gives the column count, types
            // and names in tab-spec order.
            ResultSet rs = s.executeQuery(selectSql() + " WHERE 1 = 0");
            ResultSetMetaData md = rs.getMetaData();
            types = new int[md.getColumnCount()];
            names = new String[types.length];
            for (int i = 0; i < types.length; ++i) {
               // ResultSetMetaData columns count from 1.
               types[i] = md.getColumnType(i + 1);
               names[i] = md.getColumnName(i + 1);
            }
            rs.close();
         } finally {
            s.close();
         }
      } catch (SQLException e) {
         throw error(e);
      }
   }

   /**
    * SELECT of the tab-spec's columns (or all) from its table.
    **/
   protected String selectSql()
   {
      return "SELECT " + (columns != null ? columns : "*") + " FROM " + table;
   }

   /**
    * End a run's connection: close it when the run opened it, else restore auto-commit. Then
    * report the first failure of the run's end, the one given or this one.
    **/
   protected void closeConnection(Exception failure) throws ImportExportException
   {
      // The fields are cleared before the close, so even a failing close leaves the control
      // between runs.
      Connection c = conn;
      Boolean restore = autoCommit;
      conn = null;
      autoCommit = null;
      types = null;
      names = null;
      try {
         if (c != null) {
            // A given connection only gets its auto-commit state back, and only if start changed
            // it.
            if (ownConnection)
               c.close();
            else if (restore != null)
               c.setAutoCommit(restore.booleanValue());
         }
      } catch (SQLException e) {
         if (failure == null)
            failure = e;
      }
      if (failure != null)
         throw error(failure);
   }

   /**
    * Parse a tab-spec, [ [ catalog . ] schema . ] table [ ( column , ... ) ], into table and
    * columns. Regular identifiers stay as typed; delimited ones are quoted again.
    **/
   protected void parseTabSpec(String tabSpec) throws ImportExportException
   {
      spec = tabSpec != null ? tabSpec : "";
      pos = 0;
      table = identifier();
      // parts counts the names read so far; a fourth is refused.
      for (int parts = 1; next() == '.'; ++parts) {
         if (parts == 3)
            throw new ImportExportException("Table name has more than three parts: " + spec);
         ++pos;
         table += "." + identifier();
      }
      columns = null;
      if (next() == '(') {
         ++pos;
         columns = identifier();
         while (next() == ',') {
            ++pos;
            columns += ", " + identifier();
         }
         if (next() != ')')
            throw new ImportExportException("Expected ',' or ')' in tab-spec: " + spec);
         ++pos;
      }
      // The whole spec must be used up; trailing blanks are allowed.
      if (next() != -1)
         throw new ImportExportException("Unexpected text in tab-spec: " + spec.substring(pos));
   }

   /**
    * Next character after blanks, -1 at the end (not consumed).
    **/
   private int next()
   {
      while (pos < spec.length() && Character.isWhitespace(spec.charAt(pos)))
         ++pos;
      return pos < spec.length() ? spec.charAt(pos) : -1;
   }

   /**
    * One regular or delimited identifier, as SQL text.
    **/
   private String identifier() throws ImportExportException
   {
      int c = next();
      int start = pos;
      if (c == '"') {
         StringBuffer name = new StringBuffer();
         while (true) {
            if (++pos >= spec.length())
               throw new ImportExportException("Missing closing quote in tab-spec: " + spec);
            if (spec.charAt(pos) == '"') {
               // A doubled quote is one quote in the name; a single one closes it.
               if (pos + 1 >= spec.length() || spec.charAt(pos + 1) != '"')
                  break;
               ++pos;
            }
            name.append(spec.charAt(pos));
         }
         ++pos;
         if (name.length() == 0)
            throw new ImportExportException("Empty name in tab-spec: " + spec);
         // The text "a""b" parses to a"b and is written back as "a""b".
         return "\"" + name.toString().replace("\"", "\"\"") + "\"";
      }
      // A regular identifier starts with a letter and goes on with letters, digits and
      // underscores; its case is kept as typed.
      if (c == -1 || !Character.isLetter((char) c))
         throw new ImportExportException("Expected a name at " + (pos + 1) + " in tab-spec: " + spec);
      while (pos < spec.length() && (Character.isLetterOrDigit(spec.charAt(pos)) || spec.charAt(pos) == '_'))
         ++pos;
      return spec.substring(start, pos);
   }

   /**
    * Exception from a caught one, keeping its message.
    **/
   static ImportExportException error(Exception e)
   {
      String message = e.getMessage();
      // When the message is null, toString still gives the class name.
      return new ImportExportException(message != null ? message : e.toString(), e);
   }
}
