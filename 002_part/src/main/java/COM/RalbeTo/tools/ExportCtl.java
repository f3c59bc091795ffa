package COM.RalbeTo.tools;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Export of an existing table to a delimited text file (a local file), one row a processRow.
 **/
public class ExportCtl extends ImportExportCtl
{
   /** Export file of the current run */
   private BufferedWriter out;

   /** Query of the current run */
   private Statement stmt;
   private ResultSet rs;

   /**
    * Start an export on a connection of its own (command line).
    **/
   public void startExport(String dbUrl, String driverClass, String tabSpec, String exportUrl)
      throws ImportExportException
   {
      parseTabSpec(tabSpec);
      start(connect(dbUrl, driverClass), true, exportUrl);
   }

   /**
    * Start an export on the given connection (window), which stays open.
    **/
   public void startExport(Connection conn, String dbUrl, String tabSpec, String exportUrl)
      throws ImportExportException
   {
      parseTabSpec(tabSpec);
      start(conn, false, exportUrl);
   }

   /**
    * Run the query, then create the file.
    **/
   private void start(Connection c, boolean own, String exportUrl) throws ImportExportException
   {
      boolean ok = false;
      try {
         open(c, own);
         stmt = conn.createStatement();
         // The query runs before the file is created, so a failing query leaves no file behind.
         rs = stmt.executeQuery(selectSql());
         String name = urlFileName(exportUrl);
         if (name == null)
            throw new ImportExportException("Export writes to a local file only: " + exportUrl);
         out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(name), "UTF-8"));
         ok = true;
      } catch (SQLException e) {
         throw error(e);
      } catch (IOException e) {
         throw error(e);
      } finally {
         // On failure, processEnd closes whatever was opened before the error: the query, and the
         // connection when the run owns it.
         if (!ok) {
            try {
               processEnd();
            } catch (ImportExportException e) {
               // A close failure here is dropped so that it does not hide the exception that
               // stopped the start.
               ;  // ignore - the open failure is reported
            }
         }
      }
   }

   /**
    * Write the next row: true if one row was written, false when there are no more.
    **/
   public boolean processRow() throws ImportExportException
   {
      if (rs == null)
         throw new ImportExportException("No export started");
      try {
         if (!rs.next())
            return false;
         StringBuffer line = new StringBuffer();
         for (int i = 0; i < types.length; ++i) {
            if (i > 0)
               line.append(delimiter);
            String v = getValue(i);
            if (v == null)
               line.append(nullText);
            else if (v.indexOf(delimiter) >= 0 || v.indexOf('\r') >= 0 || v.indexOf('\n') >= 0 ||
                     (quote >= 0 && v.indexOf(quote) >= 0) || v.equals(nullText)) {
               if (quote < 0)
                  throw new ImportExportException("Column " + names[i] +
                     ": value needs quoting, but the format has no quote");
               String q = String.valueOf((char) quote);
               // Embedded quotes are doubled; with quote '"', the value a"b is written as "a""b".
               line.append(q).append(v.replace(q, q + q)).append(q);
            }
            else
               line.append(v);
         }
         out.write(line.toString());
         out.newLine();
         return true;
      } catch (SQLException e) {
         throw error(e);
      } catch (IOException e) {
         throw error(e);
      }
   }

   /**
    * Close the file, the query, and the connection if the run opened it.
    **/
   public void processEnd() throws ImportExportException
   {
      Exception failure = null;
      try {
         if (out != null)
            out.close();
      } catch (IOException e) {
         failure = e;
      }
      // Clearing the fields makes a second processEnd do nothing, and makes processRow report that
      // no export is started.
      out = null;
      try {
         if (rs != null)
            rs.close();
         if (stmt != null)
            stmt.close();
      } catch (SQLException e) {
         // Only the first failure is passed on, and a failure closing the file takes precedence.
         if (failure == null)
            failure = e;
      }
      rs = null;
      stmt = null;
      closeConnection(failure);
   }

   /**
    * Text of one column of the current row, null for SQL NULL: dates and times in their JDBC
    * escape forms, binary as hexadecimal, anything else as getString gives it.
    **/
   private String getValue(int i) throws SQLException
   {
      Object v;
      switch (types[i]) {
         case Types.DATE :
            v = rs.getDate(i + 1);
            break;
         case Types.TIME :
            v = rs.getTime(i + 1);
            break;
         case Types.TIMESTAMP :
            v = rs.getTimestamp(i + 1);
            break;
         case Types.BINARY :
         case Types.VARBINARY :
         case Types.LONGVARBINARY :
         case Types.BLOB :
            byte b[] = rs.getBytes(i + 1);
            if (b == null)
               return null;
            StringBuffer hex = new StringBuffer();
            for (int k = 0; k < b.length; ++k)
               hex.append(Character.forDigit((b[k] >> 4) & 15, 16)).append(Character.forDigit(b[k] & 15, 16));
            return hex.toString();
         default :
            // JDBC columns are numbered from 1, hence i + 1.
            return rs.getString(i + 1);
      }
      return v != null ? v.toString() : null;
   }
}
