package COM.RalbeTo.Dbcp;

import java.sql.Connection;
import java.util.Properties;

/**
 * What the server offers to Java code run inside the database (stored procedures and classes),
 * reached through the static facade Database. Implemented by JavaSession; the server session
 * loads this class from the system class loader, so name and package are fixed.
 */
public abstract class JavaInterface
{
	/**
	 * Returns a JDBC connection on the session that runs the Java code.
	 */
	public abstract Connection getConnection();

	/**
	 * Returns the database properties of the session.
	 */
	public abstract Properties getProperties();

	/**
	 * Writes a message to the database log.
	 */
	public abstract void log(String msg);
}
