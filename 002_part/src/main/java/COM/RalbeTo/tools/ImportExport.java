package COM.RalbeTo.tools;

/**
 * Factory of the import and export controls used by Import, Export and IjdbcWin.
 **/
public class ImportExport
{
   /**
    * Get an import control (a new one each call).
    **/
   public static ImportCtl getImportCtl()
   {
      // A fresh control each call, so runs never share a connection or format state.
      return new ImportCtl();
   }

   /**
    * Get an export control (a new one each call).
    **/
   public static ExportCtl getExportCtl()
   {
      return new ExportCtl();
   }
}
