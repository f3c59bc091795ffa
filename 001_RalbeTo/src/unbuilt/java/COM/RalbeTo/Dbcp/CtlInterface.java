/*
 * Hooks a session uses to get catalogs, server connections, metadata types and the connection
 * object, and to read or set the session id.
 */
package COM.RalbeTo.Dbcp;

public interface CtlInterface
{
	public Object getCatalog(String catalogName);

	public ServerConnect getConnect(String login, 
		String userName, String userPasw,
		String dbaseName, long abstime) throws ServerException;

	public Object getConnection();

	public MetaTypes getMetaTypes();

	public long getSessId();

	public boolean setDirectConnect(boolean isServer);

	public void setSessId(long sessId);
}
