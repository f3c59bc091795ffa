/*
 * Adapts a DBSession and a CtlInterface to JavaInterface. The connection comes from the control
 * object, the properties describe the session's user, catalog and schema, and log messages go to
 * the session's control.
 */
package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.DBSession;

import java.sql.Connection;
import java.util.Properties;

public class JavaSession extends JavaInterface {

    private DBSession     sess = null;
    private CtlInterface  ctl = null;
    protected Properties  prop = null;

     public JavaSession(DBSession s, CtlInterface c) {   
	sess = s;
	ctl= c;
    }

    public Connection getConnection()
    {
	return ctl.getConnection();
    }

    public Properties getProperties() 
    {
	// Built once on the first call and reused. With no session it stays empty, and later changes
	// to the session are not reflected.
	if (prop == null) {
	    prop = new Properties();
	    if (sess != null) {
		prop.put("database.user", sess.currentUser);
		prop.put("database.catalog",sess.catalogName);
		prop.put("database.schema", sess.database);
		prop.put("database.version", "00.90");
		prop.put("database.vendor.url", "www.dbvendor.example");
	    }
	}
	return prop;
    }

    public void log(String msg)
    {
	// Forwards each message to the session's control logger with fixed codes.
	sess.control.log(0L, 276, 0L, msg);
    }
}
