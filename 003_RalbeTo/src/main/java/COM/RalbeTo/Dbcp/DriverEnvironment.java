package COM.RalbeTo.Dbcp;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Environment that opens driver connections: LocalEnvironment for the in-process server.
 * DbcLogin loads the environment by name and hands itself over for the connect.
 */
public interface DriverEnvironment
{
	/**
	 * Opens a connection for the login information of the given DbcLogin.
	 */
	public Connection connect(DbcLogin login) throws SQLException;
}
