package COM.RalbeTo.Dbcp;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This class contains the information needed for user's identification,
 * name of the database, SQL-catalog and DBCP driver.
 */
public class DbcLogin implements java.io.Serializable {

  public static final String NETWORK_PROTOCOL = "dbcp";
  public static final String DRIVER_PACKAGE = "COM.RalbeTo.Dbcp";
  public static final String DEFAULT_CATALOG = "firstsql";

  protected String url;
  protected String networkProtocol = NETWORK_PROTOCOL;
  protected String serverName;
  protected int portNumber;
  protected String user;
  protected String password;
  protected String databaseName;
  protected String catalogName = DEFAULT_CATALOG;
  protected String options;
  protected int loginTimeout;
  /**
   * Transient, so the writer is not serialized and is null after deserialization.
   */
  protected transient java.io.PrintWriter logWriter;
  protected String driverPackage = DRIVER_PACKAGE;
/**
 * Returns the SQL-catalog name.
 * @return    the name of the SQL-catalog
 */
  public String getCatalogName() {
        return catalogName;
    }
/**
 * Creates the connection through the driver environment of the driver
 * package: the local one for the server name "local" without a port,
 * the link one otherwise.
 * @return    the connection
 * @exception SQLException
 *              can't load the driver's class
 */
    public Connection getConnection() throws SQLException {
        DriverEnvironment driver = null;
        try {
            // The class name is built at run time from the driver package, so changing the package
            // changes which environment loads.
            driver = (DriverEnvironment)
                Class.forName(getDriverPackage() + "." +
                              (getServerName() != null &&
                               getServerName().equalsIgnoreCase("local") &&
                               getPortNumber()<=0 ?
                               "LocalEnvironment" : "Server.LinkEnvironment")
                              ).newInstance();
        } catch (ClassNotFoundException e) {
        } catch (InstantiationException dummy) {
        } catch (IllegalAccessException dummy) {
        }
        if (driver != null) {
            return driver.connect(this);
        } else {
            // SQLState 08001 means the client could not establish the connection.
            throw new SQLException("Driver doesn't recognize the url : " +
                                   url, "08001", 0);
        }
    }
 /**
  * Creates the connection, first setting the user and password that
  * are not null.
  * @return    the connection
  * @exception SQLException
  *              can't load the driver's class
  */
    public Connection getConnection(String user, String password) throws
        SQLException {
        if (user != null) {
            setUser(user);
        }
        if (password != null) {
            setPassword(password);
        }
        return getConnection();
    }
 /**
 * Returns the database name.
 * @return    database name
 */
    public String getDatabaseName() {
        return databaseName;
    }
 /**
  * Returns the driver package name.
  * @return    name of the driver package
  */
    public String getDriverPackage() {
        return driverPackage;
    }
 /**
  * Returns the log writer.
  * @return log writer
  */
    public java.io.PrintWriter getLogWriter() {
        return logWriter;
    }
 /**
 * Returns the login timeout.
 * @return login timeout
 */
    public int getLoginTimeout() {
        return loginTimeout;
    }
/**
 * Returns the network protocol.
 * @return the network protocol between the client and the server
 */
    public String getNetworkProtocol() {
        return networkProtocol;
    }
 /**
  * Returns the connection options.
  * @return    the connection options
  */
    public String getOptions() {
        return options;
    }
/**
 * Returns the password for the login.
 * @return    user's password
 */
    public String getPassword() {
        return password;
    }
 /**
  * Returns the port number.
  * @return port number
  */
    public int getPortNumber() {
        return portNumber;
    }
 /**
  * Returns the server name.
  * @return    name of the server
  */
    public String getServerName() {
        return serverName;
    }
 /**
  * Returns the url.
  * @return url
  */
    public String getUrl() {
        return url;
    }
 /**
  * Returns the user name.
  * @return    name of the user
  */
    public String getUser() {
        return user;
    }
 /**
  * This function returns the string or an empty string for null.
  * @param    s
  * @return    log
  */
    protected String logString(String s) {
        return s != null ? s : "";
    }
/**
 * Creates the login record for user identification.
 * @return login record
 * @see DbcConnect#newLogin
 */
    public String[] makeLog() {
        // Slot order must match the DbcConnect LOG_ constants; null fields become "".
        String[] log = {
            logString(makeUrl()),logString(makeServerName()),
            logString(getUser()),logString(getPassword()),
            logString(getDatabaseName()),logString(getOptions())
        };
        return log;
    }
 /**
  * Builds the server address of the form //server:port.
  * @return server address
  */
    protected String makeServerName() {
        // For example, server "db" with port 5000 gives "//db:5000"; a port of zero or less is
        // left out.
        return "//" +
            (getServerName() != null ? getServerName() : "") +
            (getPortNumber() > 0 ? ":" + getPortNumber() : "");
    }
/**
 * Returns the url, or builds it from the network protocol and the
 * server address if it is not set.
 * @return url string
 */
    public String makeUrl() {
        // An explicit url takes precedence over the protocol and server fields, which are then
        // ignored.
        return getUrl() != null ? getUrl() :
            getNetworkProtocol()+":"+makeServerName();
    }
/**
 * Sets the SQL-catalog name.
 * @param catName  name of the catalog
 */
    public void setCatalogName(String catName) {
        this.catalogName = catName;
    }
 /**
  * Sets the database name.
  * @param  databaseName   name of the database
  */
      public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }
/**
 * Sets the driver package name.
 * @param driver driver package name
 */
    public void setDriverPackage(String driver) {
        this.driverPackage = driver;
    }
 /**
  * Sets the log writer.
  * @param out log writer
  */
    public void setLogWriter(java.io.PrintWriter out) {
        logWriter = out;
    }
/**
 * Sets the login timeout.
 * @param seconds  login timeout
 */
    public void setLoginTimeout(int seconds) {
        loginTimeout = seconds;
    }
/**
 * Sets the network protocol.
 * @param protocol name of the protocol
 */
    public void setNetworkProtocol(String protocol) {
        networkProtocol = protocol;
    }
 /**
  * Sets the connection options.
  * @param newOptions new options
  */
      public void setOptions(String newOptions) {
        options = newOptions;
    }
/**
 * Sets the user's password.
 * @param  password   user's password
 */
    public void setPassword(String password) {
        this.password = password;
    }
 /**
  * Sets the port number.
  * @param portNumber number of the port
  */
      public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }
/**
 * Sets the server name.
 * @param serverName  name of the server
 */
    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
 /**
  * Sets the url.
  * @param url  url
  */
      public void setUrl(String url) {
        this.url = url;
    }
/**
 * Sets the user name.
 * @param  user  name of the user
 */
    public void setUser(String user) {
        this.user = user;
    }

}
