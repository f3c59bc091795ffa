/*
 * Declares a session's control operations: a server connection for given credentials and thread,
 * the JDBC connection, direct mode, catalog lookup, and session id access.
 */
package COM.RalbeTo.Dbcp;

import java.sql.Connection;

/**
*Control interface of a session.
*/
public interface CtlInterface {
     public ServerConnect getConnect(String runtimeOptions,String sDCSchema,String sPassword,String sUserName,long threadId)	throws ServerException;
     public Connection getConnection();
     public boolean setDirectConnect(boolean DirectMode);
     Object getCatalog(String catalogName);
     public long getSessId();
     public void setSessId(long sessId);

}
