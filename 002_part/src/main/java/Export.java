/*
 * Runs a table export from the command line. Leading toggles are read first, and only a help
 * toggle is accepted. Then come three required arguments (database URL, table spec, export URL)
 * and an optional fourth, the format URL. The code loads the format properties, opens the export
 * with a fixed driver class name, and pulls rows with processRow until it returns false. It then
 * closes the export with processEnd and prints a summary. Each stage is nested in the try of the
 * one before it, so a failure at any stage skips all later stages.
 */
import COM.RalbeTo.tools.ExportCtl;
import COM.RalbeTo.tools.ImportExport;
import COM.RalbeTo.tools.ImportExportException;

import java.io.IOException;
import java.io.PrintWriter;

public class Export
{
   public static PrintWriter out;

   static {
      out = new PrintWriter(System.out, true);
   }

   public static void main(String args[]) throws IOException, ImportExportException
   {
	  boolean summaryOff = false;
      int argi = 0;
      String arg;
      char toggle;
      String url = null, ptab = null, purl = null;
      String format = null;
      boolean help = false;
      long row = 0;

      out.println("FirstSQL/J Export Utility  V1.00  Copyright 2003, FirstSQL, Inc.");
      ExportCtl ctl = ImportExport.getExportCtl();

      // Only leading arguments that begin with "-" are toggles. Any of them starting with "-help"
      // asks for help; otherwise the second character decides. A lone "-" yields '\n' and is
      // rejected. An unrecognized toggle ends the run at once, without printing the usage text.
      while (args.length > argi && args[argi].startsWith("-")) {
         arg = args[argi++];
         if (arg.startsWith("-help"))
            help = true;
         else {
            toggle = arg.length() > 1 ? arg.charAt(1) : '\n';
            switch (toggle) {
               case '?' : help = true; break;
               default:
                  out.println("**Unrecognized toggle: " + arg);
                  return;
            }
         }
      }

      // Help or fewer than three positional arguments falls through to the usage text. For
      // example, "db tab out" has no format URL, "db tab out fmt" sets one, and a fifth argument
      // is refused.
      if (!help && args.length >= argi + 3) {
         url = args[argi++];
         ptab = args[argi++];
         purl = args[argi++];
         if (args.length > argi) {
            if (args.length > argi + 1) {
               out.println("**Too many command-line arguments");
               return;
            }
            format = args[argi];
         }

         out.println("db url: " + url);
         out.println("table name: " + ptab);
         out.println("export url: " + purl);
         out.println("format url: " + format);

         row = 0;

         try {  // load format properties
            ctl.setProperties(format);

            try {
               ctl.startExport(url, "COM.RalbeTo.Dbcp.DbcpDriver", ptab, purl);

               try {
                  // row counts only successful processRow calls. The first exception ends the
                  // loop, so the reported Row(n) is the count of rows written before the failure.
                  while (ctl.processRow()) {
                     ++row;
                  }
               } catch (ImportExportException ee) {
                  out.println("**Row(" + row + ")** " + ee.getMessage());
               }

               try {
                  // Close runs even after a row failure, and the summary below is still printed.
                  // Only an open failure skips both.
                  ctl.processEnd();
               } catch (ImportExportException ee) {
                  out.println("**Close failure: " + ee.getMessage());
               }

               if (!summaryOff)
                  out.println("  Rows Processed: " + row);

            } catch (ImportExportException ee) {
               out.println("**Open failure: " + ee.getMessage());
            }

         } catch (ImportExportException ee) {
            out.println("**Unable to load format properties: " + ee.getMessage());
         }

      }
      else {
         out.println("Usage: java Export [toggles] db-url tab-spec export-url [format-url]");
         out.println("toggles:");
         out.println("    -? -help  print this help message");
         out.println("db-url: database login url");
         out.println("tab-spec: database table name (must exist). The table name can be");
         out.println("          qualified and followed by a list of column names. Format:");
         out.println("            [ [ catalog . ] schema . ] table [ ( column , ... ) ]");
         out.println("export-url: location of export file");
         out.println("format-url: location of format properties:");
         ctl.showProperties(out);
         return;
      }
   }
}
