package COM.RalbeTo.Dbcp;

/**
 * Warning of the driver; it stands to DbcpException as java.sql.SQLWarning stands to
 * java.sql.SQLException.
 */
public class DbcpWarning extends DbcpException
{
	public DbcpWarning(String reason, String sqlState, int vendorCode)
	{
		super(reason, sqlState, vendorCode);
	}
}
