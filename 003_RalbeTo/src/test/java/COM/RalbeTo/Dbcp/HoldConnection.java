package COM.RalbeTo.Dbcp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Test driver run in a child JVM: commits one row, leaves a second insert uncommitted, says
 * "ready" and waits to be killed, so the database stays locked with work to undo.
 */
public class HoldConnection {
	public static void main(String[] args) throws Exception {
		Class.forName("COM.RalbeTo.Dbcp.DbcpDriver");
		Connection c = DriverManager.getConnection(args[0]);
		Statement s = c.createStatement();
		s.executeUpdate("CREATE TABLE log (id INT PRIMARY KEY, text VARCHAR(10))");
		s.executeUpdate("INSERT INTO log VALUES (1, 'committed')");
		c.commit();
		s.executeUpdate("INSERT INTO log VALUES (2, 'open')");
		s.executeUpdate("UPDATE log SET text = 'changed' WHERE id = 1");
		System.out.println("ready");
		System.out.flush();
		Thread.sleep(60000);
	}
}
