package COM.RalbeTo.Dbcp;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * This base class defines and maps all login parameters between one
 * or more login methods.
 */

public class DbcLogin implements Serializable
{
	public static final String NETWORK_PROTOCOL = "dbcp";
	public static final String DRIVER_PACKAGE	= "COM.RalbeTo.Dbcp";

	protected String		url;			// URL (if specified)
	protected String		networkProtocol	= NETWORK_PROTOCOL;
	protected String		serverName;		// network server
	protected int			portNumber;		// port number
	protected String		user; 			// user name
	protected String		password;		// user password
	protected String		schemaName;		// database/schema name
	protected String		catalogName;	// catalog qualifier
	protected String		options;		// other options
	protected int			loginTimeout;
	/**
	 * Transient, so a deserialized copy has a null writer.
	 */
	protected transient		PrintWriter	logWriter;
	protected String		driverPackage	= DRIVER_PACKAGE;

	public DbcLogin()
	{
	}

	/**
	 * Gets the catalog name.
	 *
	 * return The catalog name or <code>null</code>.
	 */
	public String getCatalogName()
	{
		return catalogName;
	}

	/**
	 * Gets the connection
	 *
	 * @return   the connection
	 */
	public Connection getConnection() throws SQLException
	{
		DriverEnvironment env;
		
		try
		{
			// serverName "local" (in any case) with a port of zero or less loads driverPackage +
			// ".LocalEnvironment"; any other setting loads ".Server.LinkEnvironment". A failed
			// lookup becomes SQLState 08001.
			env = (DriverEnvironment)	Class.forName(
				getDriverPackage()
				+ (getServerName() != null 
					&& getServerName().equalsIgnoreCase("local") 
					&& getPortNumber() <= 0
					? ".LocalEnvironment" 
					: ".Server.LinkEnvironment")
				).newInstance();
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException e)
		{
			env = null;
		}
		
		if	(env == null)
			throw new SQLException
				("Driver doesn't recognize the url : " + url, "08001");
		return env.connect(this);
	}

	/**
	 * Gets the connection
	 *
	 * @param   user database user on whose behalf the connection
	 * is being made
	 * @param   password user's password
	 * @return   the connection
	 */
	public Connection getConnection(String user, String password) 
		throws SQLException
	{
		// Null arguments keep the stored values. Non-null ones overwrite this object's fields,
		// which affects later getConnection calls.
		if	(user != null)
			setUser(user);
		if 	(password != null)
			setPassword(password);
		return getConnection();
	}

	/**
	 * Gets the database name.
	 *
	 * return The database name.
	 */
	public String getDatabaseName()
	{
		// Shares schemaName with getSchemaName, setDatabaseName and setSchemaName.
		return schemaName;
	}

	/**
	 * <i>Get Driver Package Name</i>
	 * <p>
	 * Gets the package name to use when mapping network protocol
	 * and environment class names to classes.
	 * The default is <code>COM.RalbeTo.Dbcp</code>
	 *
	 * @return	driver package name to use when building class names
	 */
	public String getDriverPackage()
	{
		return driverPackage;
	}
	
	public PrintWriter getLogWriter()
	{
		return logWriter;
	}

	public int getLoginTimeout()
	{
		return loginTimeout;
	}

	/**
	 * Gets the network protocol of this <code>DbcLogin</code>.
	 *
	 * @return The network protocol of this <code>DbcLogin</code>.
	 * @see setNetworkProtocol
	 */
	public String getNetworkProtocol()
	{
		return networkProtocol;
	}

	public String getOptions()
	{
		return options;
	}

	public String getPassword()
	{
		return password;
	}

	public int getPortNumber()
	{
		return portNumber;
	}

	public String getSchemaName()
	{
		return schemaName;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getUrl()
	{
		return url;
	}

	public String getUser()
	{
		return user;
	}

	protected String logString(String s)
	{
		return s != null ? s : "";
	}
	
	/**
	 * Make a logging array for passing to session handler
	 *
	 * @return   logging array
	 */
	public String[] makeLog()
	{
		// Entry order must match DbcConnect's LOG_ indices. Nulls become "", so receivers never
		// see null. The password goes in as given; ConnectSession.connect codes entry 3.
		return new String[]
		{
			logString(makeUrl()),
			logString(makeServerName()),
			logString(getUser()),
			logString(getPassword()),
			logString(getSchemaName()),
			logString(makeOptions())
		};
	}

	protected String makeOptions()
	{
		// Puts the catalog first as its own ';' entry: catalog "c" with options "a=1" gives
		// "c;a=1".
		return	(catalogName != null ? catalogName + ";" : "")
		+		logString(getOptions());
	}

	protected String makeServerName()
	{
		// Server "h" and port 5 give "//h:5". A port of zero or less is omitted, and with no
		// server the result is "//".
		return	"//" 
			+ 	(getServerName() 	!= null ? getServerName () : "")
			+ 	(getPortNumber() 	>  0 	? ":" + getPortNumber () : "");
	}

	/**
	 * Make the database URL from components
	 *
	 * @return   built url
	 */
	public String makeUrl()
	{
		return	getUrl() != null ? getUrl()
		:	getNetworkProtocol() + ":" + makeServerName();
	}

	public void setCatalogName(String catalogName)
	{
		this.catalogName = catalogName;
	}

	public void setDatabaseName(String databaseName)
	{
		this.schemaName = databaseName;
	}

	public void setDriverPackage(String newPackage)
	{
		driverPackage = newPackage;
	}

	/**
	 * Specifes the log writer to be this class's log writer.
	 *
	 * @param out  the log writer to use.
	 */
	public void setLogWriter(PrintWriter out)
	{
		this.logWriter = out;
	}

	public void setLoginTimeout(int timeout)
	{
		this.loginTimeout = timeout;
	}

	/**
	 * Sets the network protocol to the specified protocol.
	 *
	 * @param protocol	the protocol to be set.
	 */
	public void setNetworkProtocol(String protocol)
	{
		this.networkProtocol = protocol;
	}

	public void setOptions(String options)
	{
		this.options = options;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public void setPortNumber(int portNum)
	{
		this.portNumber = portNum;
	}

	public void setSchemaName(String schema)
	{
		this.schemaName = schema;
	}

	public void setServerName(String serverName)
	{
		this.serverName = serverName;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setUser(String user)
	{
		this.user = user;
	}
}
