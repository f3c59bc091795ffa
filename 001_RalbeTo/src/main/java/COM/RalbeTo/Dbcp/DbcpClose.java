package COM.RalbeTo.Dbcp;

/**
 * <i>SQL Close interface</i>
 * <p>
 * A generic interface to close JDBC objects
 */
public interface DbcpClose
{
	/**
	 * Failures while closing are reported as DbcpException.
	 */
	public void closeEx() throws DbcpException;
}
