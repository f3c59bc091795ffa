import java.awt.CardLayout;

/**
 * Import/export hook of the main window. This base has neither feature: the window keeps its base
 * tabs only. IjdbcWinImportExportImplementation overrides it with the Import and Export tabs.
 **/
class IjdbcWinImportExport
{
   /**
    * Set by init, which the window calls before makeLayer.
    */
   private IjdbcWin win;

   /**
    * Add panels, if necessary.
    **/
   public void addPanels()
   {
   }

   /**
    * Has export.
    **/
   public boolean hasExport()
   {
      // The base has neither export nor import.
      return false;
   }

   /**
    * Has import.
    **/
   public boolean hasImport()
   {
      return false;
   }

   /**
    * Initialize.
    **/
   protected void init(IjdbcWin w, String format)
   {
      this.win = w;
   }

   /**
    * Create the tab layer over the base panel names.
    **/
   public IjdbcWinTabLayer makeLayer(String panelNames[], CardLayout cardLayout)
   {
      // Tab layer over the given names only; the base adds no Import or Export tabs.
      return new IjdbcWinTabLayer(panelNames, win, cardLayout);
   }

   /**
    * Request focus in export fields.
    **/
   public void requestExportFocus()
   {
   }

   /**
    * Request focus in import fields.
    **/
   public void requestImportFocus()
   {
   }

   /**
    * Set up export.
    **/
   public void setExport()
   {
   }

   /**
    * Set up import.
    **/
   public void setImport()
   {
   }

   /**
    * Create panels, if necessary.
    **/
   public void setPanels()
   {
   }
}
