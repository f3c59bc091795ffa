package COM.RalbeTo.tools;

/**
 * Failure of an import or export step: loading the format, opening, one row, or closing.
 **/
public class ImportExportException extends Exception
{
   public ImportExportException(String message)
   {
      super(message);
   }

   /**
    * The cause keeps the SQL or I/O exception behind the message.
    */
   public ImportExportException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
