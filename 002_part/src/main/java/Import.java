/*
 * Runs a table import from the command line. Toggles set help, the mode (replace or add) and the
 * failure policy (continue, or fail and roll back). Then come three required arguments and an
 * optional format URL. The code loads the format properties, opens the import with a fixed driver
 * class name, and calls processRow until it returns false. By default failed rows are counted and
 * skipped. With the fail toggle, the first failure stops the run and processEnd is told not to
 * commit. Each stage is nested in the one before it, so a failure skips all later stages.
 */
import COM.RalbeTo.tools.ImportCtl;
import COM.RalbeTo.tools.ImportExport;
import COM.RalbeTo.tools.ImportExportException;

import java.io.PrintWriter;

public class Import
{
   public static PrintWriter out;

   static {
      out = new PrintWriter(System.out, true);
   }

   public static void main(String args[])
   {
      int argi = 0;
      String arg;
      char toggle;

      String url = null, ptab = null, purl = null;
      String format = null;
      boolean help = false;
      boolean optReplace = true;  // clear or add
      boolean optRollback = false;  // fail & rollback

      out.println("FirstSQL/J Import Utility  V1.00  Copyright 2003, FirstSQL, Inc.");
      ImportCtl ctl = ImportExport.getImportCtl();

      // Toggles are applied in order, so the last one of each pair wins. For example, "-a -r" ends
      // in replace mode, and "-f -c" ends in continue mode. A lone "-" yields '#' and is rejected
      // without printing usage.
      while (args.length > argi && args[argi].startsWith("-")) {
         arg = args[argi++];
         if (arg.startsWith("-help"))
            help = true;
         else {
            toggle = arg.length() > 1 ? arg.charAt(1) : '#';
            switch (toggle) {
               case '?' : help = true; break;
               case 'r' : optReplace = true; break;
               case 'a' : optReplace = false; break;
               case 'c' : optRollback = false; break;
               case 'f' : optRollback = true; break;
               default:
                  out.println("**Unrecognized toggle: " + arg);
                  return;
            }
         }
      }

      // At least three positional arguments are required. A fourth is the format URL, and a fifth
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

         out.println("replace=" + optReplace);
         out.println("db url: " + url);
         out.println("table name: " + ptab);
         out.println("import url: " + purl);
         out.println("format url: " + format);

         long row = 0, errRows = 0;
         boolean rollback = false;

         try {  // load format properties
            ctl.setProperties(format);

            try {
               ctl.startImport(url, "COM.RalbeTo.Dbcp.DbcpDriver", ptab, purl, optReplace);

               // After a caught row error in continue mode, the outer loop calls processRow again.
               // In fail mode rollback is set and the loop stops.
               while (true) {
                  try {
                     while (ctl.processRow()) {
                        ++row;
                     }
                  } catch (ImportExportException ee) {
                     // The reported position counts the rows that succeeded, the earlier failures
                     // and this failure. Five good rows and then a failure prints Row(6).
                     out.println("**Row(" + (row + errRows + 1) + ")** " + ee.getMessage());
                     ++errRows;
                     if (!optRollback)
                        continue;  // skip the failed row and keep going
                     rollback = true;
                  }
                  break;
               }

               try {
                  // processEnd gets false after a rollback, so the import is not committed. In
                  // that case the summary line below is not printed.
                  ctl.processEnd(!rollback);
               } catch (ImportExportException ee) {
                  out.println("**Close failure: " + ee.getMessage());
               }

               if (!rollback)
                  out.println("  Rows Processed: " + (row + errRows) +
                     "  Succeed: " + row + "  Fail: " + errRows);

            } catch (ImportExportException ee) {
               out.println("**Open failure: " + ee.getMessage());
            }

         } catch (ImportExportException ee) {
            out.println("**Unable to load format properties: " + ee.getMessage());
         }

      }
      else {
         out.println("Usage: java Import [toggles] db-url tab-spec import-url [format-url]");
         out.println("toggles:");
         out.println("    -? -help  print this help message");
         out.println("    -r        replace table contents (default)");
         out.println("    -a        add to table contents (overrides default)");
         out.println("    -c        continue if failure on row (default)");
         out.println("    -f        fail and rollback on failure (overrides default)");
         out.println("db-url: database login url");
         out.println("tab-spec: database table name (must exist). The table name can be");
         out.println("          qualified and followed by a list of column names. Format:");
         out.println("            [ [ catalog . ] schema . ] table [ ( column , ... ) ]");
         out.println("import-url: location of import file");
         out.println("format-url: location of format properties:");
         ctl.showProperties(out);
         return;
      }
   }
}
