/*
 * A JDBC driver that registers itself with DriverManager when the class is initialised. connect
 * returns the connection held by ServerIndirect for an empty URL. Otherwise it parses the URL into
 * a DbcLogin, copies DriverManager's log stream and login timeout onto it, and opens a connection
 * from it.
 */
package COM.RalbeTo.Dbcp;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class DbcpDriver implements Driver {

	public DbcpDriver() {}

	static {
		try {
			// A failed registration is ignored, leaving the driver unregistered.
			DriverManager.registerDriver(new DbcpDriver());
		} catch (SQLException e) {}
	}		

	public boolean acceptsURL(String urlValue)	throws SQLException {
		// An empty or null URL is accepted; connect maps it to the connection held by
		// ServerIndirect.
		if (null==urlValue || urlValue.length()==0)
			return true;
		return DbcLoginUrl.parseUrl(urlValue)!=null;
	}

	/**
	 *
	 * @param urlValue
	 * @param prop
	 * @return null if the specified URL not recognized.
	 */
	public Connection connect(String urlValue, Properties prop)	throws SQLException {
		if (null==urlValue || urlValue.length()==0)
			return ServerIndirect.getConnection();

		DbcLogin login = DbcLoginUrl.parseUrl(urlValue,prop);
		if (login!=null) {
			PrintStream log = DriverManager.getLogStream();
			if (log!=null)
				login.setLogWriter(new PrintWriter(log));
			login.setLoginTimeout(DriverManager.getLoginTimeout());
		}
		// Returns null for an unrecognised URL, as the Driver contract requires.
		return(login!=null ? login.getConnection() : null);
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 26;
	}

	public DriverPropertyInfo[] getPropertyInfo(String urlValue, Properties prop) throws SQLException {
		// The URL and given properties are not consulted; the user is always reported as required
		// and the password as optional, both without defaults.
		DriverPropertyInfo pu = new DriverPropertyInfo("user", null);
		pu.required = true;
		pu.description = "Login User Id";
		DriverPropertyInfo pp = new DriverPropertyInfo("password", null);
		pp.description = "Login User Password";
		return new DriverPropertyInfo[] {pu,pp};
	}

	public boolean jdbcCompliant() {
		return true;
	}

	/**
	 * The driver does not log through java.util.logging. The signature allows only
	 * SQLFeatureNotSupportedException, so the "not supported" error 6 is passed on in that form.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		SQLException e = DbcpException.exception(6);
		throw new SQLFeatureNotSupportedException(e.getMessage(), e.getSQLState(), e.getErrorCode());
	}
}
