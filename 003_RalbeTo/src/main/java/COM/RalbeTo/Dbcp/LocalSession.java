/*
 * Links the driver to a server object created by reflection in the same process. The constructor
 * builds a SqlServer with a MetaServer argument and registers this session as its interface.
 * request stamps each message with session 1 and a rising sequence number and keeps only matching
 * replies. getConnect instantiates DBConnect and connects it to the firstsql catalog. remove tears
 * down the inherited session, then the server, then the environment through ctl.dereference.
 */
package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.DBCtl;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.IndirectClass;

import java.sql.Connection;

// ----------------------------------------------------------------------------
  /**
   *  In-process session linking the driver to the local server.
   **/
public class LocalSession extends ConnectSession implements CtlInterface {

	// Request sequence number
	int seq = 0;

	/**
	 * The environment that created this session; it supplies the coding key and is released by
	 * remove.
	 */
	public DBCtl ctl;
	public ClientSession server;
	private String serverPath = 
			"COM.RalbeTo.DBSystem.DBConnect";

    public LocalSession(DBCtl ctl) {
    	this.ctl = ctl;
    	Object[] arg2 = {new IndirectClass("COM.RalbeTo.Dbcp.MetaServer")};
    	IndirectClass indirect = new IndirectClass(
				   "COM.RalbeTo.Dbcp.SqlServer", null, arg2, null);
    	server = (ClientSession) indirect.getInstance();
    	if (server != null) server.setInterface(this);
    }

    // ** Methods implementing CtlInterface **

    // Encrypt or decrypt code
    public String code(String s) {
    	// The key from ctl.getEncryptDecrypt(4) is masked to a non-negative int.
    	return DBSystem.code(s, (int) ctl.getEncryptDecrypt(4)
    			& 0x7fffffff, 1);
    }

    public Object getCatalog(String type) {
	    // Only the firstsql catalog name resolves, to the environment itself.
	    return (type.equals(LocalEnvironment.LOCAL_NAME)) ? ctl : null;
    }

    public ServerConnect
       getConnect(String catalog, String loginName, String password,
                  String encrypt, long timeout) throws ServerException {
       ServerConnect connect = null;
       try {
           // If reflection fails, connect stays null and null is returned without connecting.
           connect = (ServerConnect)Class.forName(serverPath).newInstance();
       } catch (ClassNotFoundException e) {
       } catch (InstantiationException e) {
       } catch (IllegalAccessException e) {
       }
       if (connect != null) {
           connect.connect(this, null, LocalEnvironment.LOCAL_NAME,
                   catalog, loginName, password, encrypt, timeout);
       }
       return connect;
    }

    public Connection getConnection() {
		return ServerIndirect.getConnection();
    }

    public long getSessId() {
		// Always 0; setSessId does not store the id.
		return 0L;
    }

    public LinkMessage newMessage(short op, int sql) {
        return server.newMessage(op, sql);
    }

    public void remove() {
		super.remove();
        if (server != null) server.remove();
        ctl.dereference();
    }

    public LinkMessage request(LinkMessage req) {
    	      // Pre-increment makes the first request's flag 1, which the environment's handshake
    	      // checks.
    	      int flag = ++seq;
    	      req.flag = flag;
    	      req.sess = 1;
    	      req.reset();
    	   LinkMessage res = server.request(req);
    	   // Any other reply whose session or sequence differs is dropped as null; kept replies
    	   // are reset for reading.
    	   if (res != null) {
    	   // Op 1 replies are passed through without matching session and sequence
    	   if (res.op != 1 &&
    			   (res.sess != 1 || res.flag != flag))
    		   res = null;
    	   else
    		       res.reset();
    	   }
    	   return res;
    }

    public boolean setDirectConnect(boolean on) {
	    return ServerIndirect.setEnable(on);
    }
    
    public void setInterface(CtlInterface i) {
    	// Nothing
    }

    public void setSessId(long sessId) {
		// Nothing
    }
	
}
// ----------------------------------------------------------------------------
