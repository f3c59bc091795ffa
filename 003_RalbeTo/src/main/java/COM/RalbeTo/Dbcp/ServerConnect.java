package COM.RalbeTo.Dbcp;

/**
 * This interface provides methods to associate a connect with a database or a
 * server.
 */

public interface ServerConnect extends ServerSystem {
	/**
	 * Abort connection.
	 */

	public boolean abort() throws ServerException;

	/**
	 * Close connection.
	 */

	public void close(boolean saveUserData, boolean abortProvider)
			throws ServerException;

	/**
	 * Commit transactions.
	 */

	public boolean commit() throws ServerException;

	/**
	 * Make connection with a database or a server.
	 * 
	 * @param ctl
	 *            controller interface.
	 */

	public void connect(CtlInterface ctl, String connectString, String name,
			String password, String domainName, String module, String options,
			long mode) throws ServerException;

	/**
	 * Get Java class.
	 * 
	 * @param domain
	 *            name of database or server domain.
	 * @return Java class for the domain.
	 */

	public Class getDBClass(String domain);

	/**
	 * Get array of functions supported by database server.
	 * 
	 * @return array of functions supported.
	 */

	public String[] getFunctions();

	/**
	 * Get options for this connection.
	 * 
	 * @return connection options.
	 */

	public long getOptions();

	/**
	 * @return string of reserved database keywords
	 */

	public String getKeywords();

	/**
	 * Get product version string.
	 * 
	 * @return message string with product version
	 */

	public String getProduct();

	/**
	 * Get database server version.
	 * 
	 * @return database server version.
	 */

	public short getVersion();

	/**
	 * Get connection information.
	 * 
	 * @return database connection information.
	 */

	public long getInfo();

	/**
	 * Get Java descriptor
	 * 
	 * @param c
	 *            Java class.
	 * @return Java descriptor.
	 */

	public ServerDescr getJavaDescr(Class c, String name, boolean conversion);

	/**
	 * Prepare SQL statement.
	 * 
	 * @param sqlStatement
	 *            SQL statement string.
	 */

	public ServerStatement prepare(String sqlStatement, int resultSet,
			int maxRows, long flags) throws ServerException;

	/**
	 * Rollback transactions.
	 */

	public boolean rollback() throws ServerException;

	/**
	 * Set options for this connection.
	 * 
	 * @param o
	 *            connection options.
	 */

	public void setOptions(long o) throws ServerException;

}
