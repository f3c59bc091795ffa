import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Command-line utility. It takes no arguments and opens one connection whose URL carries
 * recover=yes, then closes it.
 */
public class Recovery {

/**
 *  Register the JDBC driver
 *
 *@param  drvr  the name of the JDBC driver
 *@return       true if the driver was registered, false otherwise
 */
public static boolean loadDriver(String drvr) throws SQLException {
    // A class that cannot be found, instantiated or accessed yields false. Only registerDriver can
    // throw.
    Driver jdbcDrvr = null;
    try {
        jdbcDrvr = (Driver)Class.forName(drvr).newInstance();
    } catch(ClassNotFoundException cnfe) {
        jdbcDrvr = null;
    } catch(InstantiationException ie) {
        jdbcDrvr = null;
    } catch(IllegalAccessException iae) {
        jdbcDrvr = null;
    }

    if(jdbcDrvr != null) {
        DriverManager.registerDriver(jdbcDrvr);
        return true;
    }
    return false;
}

public static void main(String[] args) {
    Connection c = null;

    System.out.println("DataVault/J Recovery Utility  2.00  Copyright 2002, Acme Data Corp.");

    // The result of loadDriver is not checked, so a missing driver shows up as the getConnection
    // failure.
    try {
        // load the JDBC driver
        Recovery.loadDriver("COM.RalbeTo.Dbcp.DbcpDriver");

        // connect to the DBS engine
        c = DriverManager.getConnection("jdbc:dbcp://local;recover=yes");
        if(c != null) {
            c.close();
        }
    } catch(SQLException sqle) {
        // An SQLException whose SQL state is 28000 ends the run silently. Any other prints the
        // state, the vendor code and the exception.
        if(!sqle.getSQLState().equals("28000")) {
            System.out.println("JDBC Failure "+sqle.getSQLState()+" ("+sqle.getErrorCode()+")");
            System.out.println(sqle);
        }
    }
}
}
