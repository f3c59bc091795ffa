package COM.RalbeTo.Dbcp;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * Test driver run in a child JVM: commits rows of two tables, leaves changes to both uncommitted,
 * says "ready" and waits to be killed, so the database stays locked with work to undo.
 */
public class HoldConnection {
	public static void main(String[] args) throws Exception {
		Class.forName("COM.RalbeTo.Dbcp.DbcpDriver");
		Connection c = DriverManager.getConnection(args[0]);
		Statement s = c.createStatement();
		s.executeUpdate("CREATE TABLE log (id INT PRIMARY KEY, text VARCHAR(10))");
		s.executeUpdate("INSERT INTO log VALUES (1, 'committed')");
		s.executeUpdate("CREATE TABLE k (id INT PRIMARY KEY, v VARCHAR(10))");
		s.executeUpdate("INSERT INTO k VALUES (1, 'one')");
		s.executeUpdate("INSERT INTO k VALUES (3, 'three')");
		s.executeUpdate("INSERT INTO k VALUES (5, 'five')");
		// Rows committed here survive the kill; every change after this stays uncommitted.
		c.commit();
		s.executeUpdate("INSERT INTO log VALUES (2, 'open')");
		s.executeUpdate("UPDATE log SET text = 'changed' WHERE id = 1");
		// two statements left open: their index entries reach the disk, their rows do not
		s.executeUpdate("DELETE FROM k WHERE id = 1");
		c.createStatement().executeUpdate("INSERT INTO k VALUES (2, 'two')");
		// The parent waits for this line before killing the process, so it is flushed rather than
		// left in a buffer.
		System.out.println("ready");
		System.out.flush();
		// Keeps the transaction open until the process is killed; after a minute main returns on
		// its own.
		Thread.sleep(60000);
	}
}
