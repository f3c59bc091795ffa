package COM.RalbeTo.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Vector;

/**
 * Import of a delimited text file into an existing table, one record a processRow, all in one
 * transaction (committed by commit and processEnd(true), rolled back by processEnd(false)).
 **/
public class ImportCtl extends ImportExportCtl
{
   /** Import file of the current run */
   private PushbackReader in;

   /** INSERT of the current run */
   private PreparedStatement insert;

   /**
    * Start an import on a connection of its own (command line).
    **/
   public void startImport(String dbUrl, String driverClass, String tabSpec, String importUrl,
      boolean replace) throws ImportExportException
   {
      parseTabSpec(tabSpec);
      start(connect(dbUrl, driverClass), true, importUrl, replace);
   }

   /**
    * Start an import on the given connection (window), which stays open.
    **/
   public void startImport(Connection conn, String dbUrl, String tabSpec, String importUrl,
      boolean replace) throws ImportExportException
   {
      parseTabSpec(tabSpec);
      start(conn, false, importUrl, replace);
   }

   /**
    * Open the table and the file; with replace, delete the rows in the same transaction.
    **/
   private void start(Connection c, boolean own, String importUrl, boolean replace)
      throws ImportExportException
   {
      // ok becomes true only once the INSERT is prepared. Any earlier failure ends the half-opened
      // run through processEnd(false), which rolls back a DELETE already done and closes the file
      // and an owned connection.
      boolean ok = false;
      try {
         open(c, own);
         in = new PushbackReader(new BufferedReader(new InputStreamReader(openInput(importUrl), "UTF-8")));
         // Saved before auto-commit is turned off, so closeConnection can restore it on a given
         // connection. processEnd commits or rolls back only once this is set.
         autoCommit = Boolean.valueOf(conn.getAutoCommit());
         conn.setAutoCommit(false);
         if (replace) {
            Statement s = conn.createStatement();
            try {
               // With auto-commit off, the delete belongs to the run's transaction, so
               // processEnd(false) brings the old rows back.
               s.executeUpdate("DELETE FROM " + table);
            } finally {
               s.close();
            }
         }
         StringBuffer sql = new StringBuffer("INSERT INTO " + table);
         if (columns != null)
            sql.append(" (" + columns + ")");
         sql.append(" VALUES (");
         // One placeholder per column read by open; three columns give "VALUES (?, ?, ?)".
         for (int i = 0; i < types.length; ++i)
            sql.append(i > 0 ? ", ?" : "?");
         sql.append(")");
         insert = conn.prepareStatement(sql.toString());
         ok = true;
      } catch (SQLException e) {
         throw error(e);
      } catch (IOException e) {
         throw error(e);
      } finally {
         if (!ok) {
            try {
               processEnd(false);
            } catch (ImportExportException e) {
               ;  // ignore - the open failure is reported
            }
         }
      }
   }

   /**
    * Insert the next record: true if one row was inserted, false at the end of input. A failed
    * record is consumed, so the next call goes on with the record after it.
    **/
   public boolean processRow() throws ImportExportException
   {
      // insert is null before start and again after processEnd.
      if (insert == null)
         throw new ImportExportException("No import started");
      try {
         String fields[] = readRecord();
         if (fields == null)
            return false;
         // The record has already been read to its end, so a field count mismatch fails only this
         // row.
         if (fields.length != types.length)
            throw new ImportExportException("Row has " + fields.length + " fields, " +
               types.length + " expected");
         for (int i = 0; i < types.length; ++i)
            setValue(i, fields[i]);
         insert.executeUpdate();
         return true;
      } catch (SQLException e) {
         throw error(e);
      } catch (IOException e) {
         throw error(e);
      }
   }

   /**
    * Commit the rows inserted so far.
    **/
   public void commit() throws ImportExportException
   {
      try {
         if (conn != null)
            conn.commit();
      } catch (SQLException e) {
         throw error(e);
      }
   }

   /**
    * Commit (true) or roll back (false), then close the statement, the file, and the connection
    * if the run opened it.
    **/
   public void processEnd(boolean commit) throws ImportExportException
   {
      Exception failure = null;
      try {
         if (conn != null && autoCommit != null) {
            if (commit)
               conn.commit();
            else
               conn.rollback();
         }
      } catch (SQLException e) {
         failure = e;
      }
      try {
         if (insert != null)
            insert.close();
      } catch (SQLException e) {
         if (failure == null)
            failure = e;
      }
      insert = null;
      try {
         if (in != null)
            in.close();
      } catch (IOException e) {
         if (failure == null)
            failure = e;
      }
      in = null;
      closeConnection(failure);
   }

   /**
    * Bind one field with the setter for its column's type; null is SQL NULL.
    **/
   private void setValue(int i, String v) throws SQLException, ImportExportException
   {
      // JDBC parameters count from 1.
      int n = i + 1;
      if (v == null) {
         insert.setNull(n, types[i]);
         return;
      }
      try {
         switch (types[i]) {
            case Types.TINYINT :
            case Types.SMALLINT :
            case Types.INTEGER :
               // Numeric, boolean, date and binary text is trimmed so padded values parse; the
               // default string case keeps its spaces.
               insert.setInt(n, Integer.parseInt(v.trim()));
               break;
            case Types.BIGINT :
               insert.setLong(n, Long.parseLong(v.trim()));
               break;
            case Types.DECIMAL :
            case Types.NUMERIC :
               insert.setBigDecimal(n, new BigDecimal(v.trim()));
               break;
            case Types.REAL :
            case Types.FLOAT :
            case Types.DOUBLE :
               insert.setDouble(n, Double.parseDouble(v.trim()));
               break;
            case Types.BIT :
            case Types.BOOLEAN :
               insert.setBoolean(n, parseBoolean(v.trim()));
               break;
            case Types.DATE :
               insert.setDate(n, Date.valueOf(v.trim()));
               break;
            case Types.TIME :
               insert.setTime(n, Time.valueOf(v.trim()));
               break;
            case Types.TIMESTAMP :
               insert.setTimestamp(n, Timestamp.valueOf(v.trim()));
               break;
            case Types.BINARY :
            case Types.VARBINARY :
            case Types.LONGVARBINARY :
            case Types.BLOB :
               insert.setBytes(n, parseHex(v.trim()));
               break;
            default :
               insert.setString(n, v);
         }
      } catch (IllegalArgumentException e) {
         throw new ImportExportException("Column " + names[i] + ": bad value '" + v + "'", e);
      }
   }

   /**
    * true/false (any case) or 1/0.
    **/
   private static boolean parseBoolean(String v)
   {
      if (v.equalsIgnoreCase("true") || v.equals("1"))
         return true;
      if (v.equalsIgnoreCase("false") || v.equals("0"))
         return false;
      throw new IllegalArgumentException(v);
   }

   /**
    * Bytes from hexadecimal text, two digits a byte.
    **/
   private static byte[] parseHex(String v)
   {
      if (v.length() % 2 != 0)
         throw new IllegalArgumentException(v);
      byte b[] = new byte[v.length() / 2];
      for (int i = 0; i < b.length; ++i) {
         int hi = Character.digit(v.charAt(2 * i), 16);
         int lo = Character.digit(v.charAt(2 * i + 1), 16);
         if (hi < 0 || lo < 0)
            throw new IllegalArgumentException(v);
         // Two hex digits make one byte; "0aFF" gives 10 and (byte) 255, which is -1.
         b[i] = (byte) (hi * 16 + lo);
      }
      return b;
   }

   /**
    * Read one record, null at the end of input. A record ends at a line break outside quotes.
    * A blank line holds no record unless the table spec has one column (it is then one empty
    * field). A malformed record is read to its end before the exception.
    **/
   private String[] readRecord() throws IOException, ImportExportException
   {
      int c = in.read();
      // With one column a blank line is an empty field, so line breaks are skipped only for wider
      // tables. With the default null text "" that blank line inserts NULL.
      if (types.length > 1) {
         while (lineEnd(c))
            c = in.read();
      }
      if (c == -1)
         return null;

      Vector fields = new Vector();
      StringBuffer field = new StringBuffer();
      String failure = null;
      while (true) {
         boolean quoted = false;
         field.setLength(0);
         // A field is quoted only when its first character is the quote; a quote later in an
         // unquoted field is plain text.
         if (quote >= 0 && c == quote) {
            quoted = true;
            while (true) {
               c = in.read();
               if (c == -1) {
                  failure = "Missing closing quote";
                  break;
               }
               if (c == quote) {
                  // A doubled quote stands for one quote in the field.
                  c = in.read();
                  if (c != quote)
                     break;  // closing quote, c is the character after it
               }
               field.append((char) c);
            }
            // Only a delimiter, line break or end may follow the closing quote. The rest is
            // skipped so reading stays in step with the fields.
            if (failure == null && !fieldEnd(c)) {
               failure = "Text after closing quote";
               while (!fieldEnd(c))
                  c = in.read();
            }
         }
         else {
            while (!fieldEnd(c)) {
               field.append((char) c);
               c = in.read();
            }
         }
         String v = field.toString();
         // A quoted field is never NULL, so a quoted empty field stays an empty string even when
         // the null text is "".
         fields.addElement(!quoted && v.equals(nullText) ? null : v);
         if (c != delimiter)
            break;
         c = in.read();
      }
      // Consumes the line break ending the record, including a CR LF pair, so the next read starts
      // on the next line.
      lineEnd(c);

      // Thrown only after the whole record is read, so the next processRow starts at the following
      // record.
      if (failure != null)
         throw new ImportExportException(failure);
      String record[] = new String[fields.size()];
      fields.copyInto(record);
      return record;
   }

   /**
    * True at a delimiter, a line break or the end of input.
    **/
   private boolean fieldEnd(int c)
   {
      return c == delimiter || c == '\r' || c == '\n' || c == -1;
   }

   /**
    * True at a line break; a CR also takes the LF after it.
    **/
   private boolean lineEnd(int c) throws IOException
   {
      if (c == '\r') {
         int n = in.read();
         // A lone CR still counts as one line break. -1 is not pushed back, since unread would
         // store it as a character.
         if (n != '\n' && n != -1)
            in.unread(n);
         return true;
      }
      return c == '\n';
   }
}
