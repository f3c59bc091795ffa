package COM.RalbeTo.Dbcp;

import java.sql.Connection;
import java.util.Properties;

/**
 * This class is for database specific functions on FirstSQL Databases such as
 * setting and retrieving site-specific database client information.
 */

public class	Database
{
	/**
	 * Shared by all callers and set at most once, by initialize.
	 */
	private static JavaInterface	java = null;

	/*
	 * Get a new SQL java connection.
	 * A null is returned if the java interface is not initialized.
	 */
	public static Connection getConnection()
	{
		return java != null ? java.getConnection() : null;
	}

	/*
	 * Gets the database specific properties, may be null
	 */
	public static Properties getProperties()
	{
		return java != null ? java.getProperties() : null;
	}

	/*
	 * Only the first call takes effect
	 */
	public static void initialize(JavaInterface newJava)
	{
		// Later calls are ignored even with a different instance; passing null leaves it unset, so
		// a later call can still set it.
		if	(java == null)
			java = newJava;
	}

	/*
	 * Posts a message to the log
	 */
	public static void log(String msg)
	{
		// Messages logged before initialize are dropped.
		if	(java != null)
			java.log(msg);
	}
}
