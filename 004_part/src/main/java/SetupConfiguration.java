/**
 *  The configuration contract between Setup and the <code>SetupTree</code>
 *  resources.
 *
 * @see SetupSystem
 */
public interface SetupConfiguration
{
  /**
   *  Checks a product serial.
   *
   *@param  serial  the product serial
   *@return        true if the serial is accepted
   */
  public boolean acceptSerial(String serial);

  /**
   *  Return sub-system database map
   *
   *@return         the database map
   */
  public SetupMap getDbMap();

  /**
   *  Return sub-system home map
   *
   *@return          the home map
   */
  public SetupMap getHomeMap();

  /**
   *  Return sub-system home path
   *
   *@return        the home path
   */
  public SetupPath getHomePath();

  /**
   *  Return sub-system install path
   *
   *@return        the install path
   */
  public SetupPath getInstallPath();

  /**
   *  Get the name prefix
   *
   *@return       the prefix
   */
  public String getPrefix();

  /**
   *  Return the serial numbers
   *
   *@return         the serials
   */
  public String[] getSerials();

  /**
   *  Return the sub-system
   *
   *@return        the sub-system
   */
  public SetupSystem getSystem();

  /**
   *  Initialize the configuration from the bundle.
   *
   *@param  tree   the bundle
   */
  public void init(SetupBundle tree);

  /**
   *  Tells whether a product serial must be entered.
   *
   *@return        true if the serial is needed
   */
  public boolean needSerial();
}
