/*
 * A DataSource whose connection settings are held by its parent DbcLogin, and which can be bound
 * in a JNDI directory. getReference writes each setting as a string address, and DbcpObjectFactory
 * reads them back by the same names to rebuild an equal source. The wrapper methods expose only
 * this object itself.
 */
package COM.RalbeTo.Dbcp;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

public class DbcpDataSource extends DbcLogin implements DataSource, Referenceable {

	public DbcpDataSource() {
		super();
	}

	/**
	 * Retrieves the non-standard JDBC data source reference.  
	 *
	 * @return The non-standard JDBC data source reference 
	 */
	public Reference getReference() throws NamingException {
		// The factory compares the class name as a string, so renaming either class breaks
		// rebuilding from a stored reference.
		Reference ref = new Reference(getClass().getName(),"COM.RalbeTo.Dbcp.DbcpObjectFactory",null);
		ref.add(new StringRefAddr("url",getUrl()));
		ref.add(new StringRefAddr("networkProtocol",getNetworkProtocol()));
		ref.add(new StringRefAddr("serverName",getServerName()));
		// The port is stored as decimal text and parsed back by the factory.
		ref.add(new StringRefAddr("portNumber",String.valueOf(getPortNumber())));
		ref.add(new StringRefAddr("user",getUser()));
		// The password travels in the reference as a plain string, like every other setting.
		ref.add(new StringRefAddr("password",getPassword()));
		ref.add(new StringRefAddr("databaseName",getDatabaseName()));
		ref.add(new StringRefAddr("catalogName",getCatalogName()));
		ref.add(new StringRefAddr("options",getOptions()));
		ref.add(new StringRefAddr("driverPackage",getDriverPackage()));
		return ref;
	}

	/**
	 * The data source does not log through java.util.logging; error 6 is passed on in the form
	 * the signature allows.
	 */
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Error 6 is built only to copy its message, state and code.
		SQLException e = DbcpException.exception(6);
		throw new SQLFeatureNotSupportedException(e.getMessage(), e.getSQLState(), e.getErrorCode());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw DbcpException.exception(6);
	}
}
