package COM.RalbeTo.Dbcp;

import java.sql.SQLException;

/**
 * SQLException built from a DbcpException, including its chain of next exceptions.
 */
public class JdbcException extends SQLException
{
 
    /**
     * Constructor with the given DbcpException.
     */
    public JdbcException(DbcpException ex)
    {
        // Message, SQLState and vendor code are copied directly from ex.
        super(ex.getMessage(), ex.getSQLState(), ex.getErrorCode());
        
        // Each chained exception is converted recursively, so the SQLException chain has the same
        // length and order as the DbcpException chain.
        DbcpException nextEx = ex.getNextException();
        if (nextEx != null)
            setNextException(new JdbcException(nextEx));
    }

}
