/*
 * Rebuilds a DbcpDataSource from a JNDI Reference written by DbcpDataSource.getReference, reading
 * each setting by its address name. A reference for any other class name yields null.
 */
package COM.RalbeTo.Dbcp;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class DbcpObjectFactory implements ObjectFactory {
	public Object getObjectInstance (Object obj, Name name, Context ctxt, Hashtable enviro) {
		
		DbcLogin ds = null;
		// Every one of the ten addresses must be present, since ref.get returns null for a missing
		// name and its getContent call then fails.
		Reference ref = (Reference)obj;
		if (ref.getClassName().equals("COM.RalbeTo.Dbcp.DbcpDataSource")) {
			ds = new DbcpDataSource();
			ds.setUrl((String)ref.get("url").getContent());
			ds.setNetworkProtocol((String)ref.get("networkProtocol").getContent());
			ds.setServerName((String)ref.get("serverName").getContent());
			try {
				String port = (String)ref.get("portNumber").getContent();
				// A missing or non-decimal port leaves the data source's own port value unchanged.
				if (port!=null)
					ds.setPortNumber(Integer.parseInt(port));
			} catch (NumberFormatException e) {}
			ds.setUser((String)ref.get("user").getContent());
			ds.setPassword((String)ref.get("password").getContent());
			ds.setDatabaseName((String)ref.get("databaseName").getContent());
			ds.setCatalogName((String)ref.get("catalogName").getContent());
			ds.setOptions((String)ref.get("options").getContent());
			ds.setDriverPackage((String)ref.get("driverPackage").getContent());
		}
		return ds;
	}
}
