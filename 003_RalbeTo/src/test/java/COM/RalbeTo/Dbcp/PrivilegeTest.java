/*
 * Checks users and privileges by opening connections as different users through db.connect option
 * strings. users has adm create and change bob, reads the privilege masks from sysusers, and
 * checks which logins and statements are refused. grantAndRevokeOnTablesAndColumns has demo grant
 * and revoke on its table, and after each change reconnects as eve to see what she may read or
 * change.
 */
package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.SchemaTest.refused;
import static COM.RalbeTo.Dbcp.TestDb.rows;
import static COM.RalbeTo.Dbcp.TestDb.sorted;
import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/** Users and their privileges, GRANT and REVOKE, through the driver. */
public class PrivilegeTest {

	@Rule
	public TestDb db = new TestDb();

	@Test
	public void users() throws Exception {
		// demo is the owner of the tables but holds no user privileges.
		Connection c = db.demo();
		// demo has no user privileges: it may change only its own password
		refused(c, "CREATE USER x PASSWORD 'y'", -51);
		refused(c, "ALTER USER adm SET PASSWORD 'y'", -51);
		c.close();

		// adm is the connection allowed to create, change and drop users here.
		c = db.connect("user=adm");
		// 0x10000 create user, 0x20000 drop user, 0x80000 alter own password
		update(c, "CREATE USER bob PRIVILEGES CREATE USER, DROP USER PASSWORD 'pw1'");
		update(c, "ALTER USER bob SET PASSWORD 'pw2'");
		update(c, "ALTER USER bob GRANT PRIVILEGES ALTER USER PASSWORD");
		update(c, "ALTER USER bob REVOKE CREATE USER");
		// bob ends with DROP USER and ALTER USER PASSWORD once CREATE USER is revoked: 0x20000 +
		// 0x80000 = 655360; demo has 0.
		assertEquals(Arrays.asList("adm|adm|4194048", "bob|bob|655360", "demo|demo|0"), sorted(rows(c,
			"SELECT user_name, user_schema, user_privileges FROM definition_schema.sysusers")));
		c.close();

		// After the change, bob's old password is refused with 135, while a user that does not
		// exist (628) gets 134; both have state 28000.
		ConnectTest.refused(db, "user=bob;password=pw1", 135, "28000");
		c = db.connect("user=bob;password=pw2");
		// The systables filter yields exactly one row, so CURRENT_USER is read once and shows bob.
		assertEquals(Arrays.asList("bob"), rows(c,
			"SELECT CURRENT_USER FROM definition_schema.systables WHERE table_name = 'systables'"));
		// The revoke at 613 took effect: bob can no longer create users.
		refused(c, "CREATE USER x PASSWORD 'y'", -51);
		c.close();

		c = db.connect("user=adm");
		update(c, "DROP USER bob");
		c.close();
		ConnectTest.refused(db, "user=bob;password=pw2", 134, "28000");
	}

	@Test
	public void grantAndRevokeOnTablesAndColumns() throws Exception {
		Connection c = db.connect("user=adm");
		update(c, "CREATE USER eve PASSWORD 'e'");
		c.close();
		c = db.demo();
		update(c, "CREATE TABLE pay (id INT PRIMARY KEY, name VARCHAR(10), amount INT)");
		update(c, "INSERT INTO pay VALUES (1, 'a', 42)");
		c.close();

		Connection e = db.connect("user=eve;password=e");
		// Error 59 is returned for each statement on a table the user has no privilege for.
		refused(e, "SELECT id FROM demo.pay", 59);
		refused(e, "UPDATE demo.pay SET name = 'x'", 59);
		e.close();

		c = db.demo();
		// The table-level SELECT and the column-level UPDATE on name both appear in
		// systableprivileges, and only the UPDATE is also listed per column.
		update(c, "GRANT SELECT, UPDATE (name) ON pay TO eve");
		assertEquals(Arrays.asList("demo|eve|pay|select", "demo|eve|pay|update"), sorted(rows(c,
			"SELECT grantor, grantee, table_name, privilege_type FROM definition_schema.systableprivileges"
			+ " WHERE grantee = 'eve'")));
		assertEquals(Arrays.asList("eve|pay|name|update"), rows(c,
			"SELECT grantee, table_name, column_name, privilege_type FROM definition_schema.syscolumnprivileges"));
		c.close();

		e = db.connect("user=eve;password=e");
		assertEquals(Arrays.asList("1|a"), rows(e, "SELECT id, name FROM demo.pay"));
		// An update of the granted column name succeeds, while amount, INSERT and DELETE are still
		// refused.
		assertEquals(1, update(e, "UPDATE demo.pay SET name = 'x'"));
		refused(e, "UPDATE demo.pay SET amount = 1", 59);
		refused(e, "INSERT INTO demo.pay VALUES (2, 'b', 1)", 59);
		refused(e, "DELETE FROM demo.pay", 59);
		e.close();

		c = db.demo();
		// Revoking SELECT leaves the UPDATE grant; the table still shows eve's earlier 'x'.
		update(c, "REVOKE SELECT ON pay FROM eve");
		assertEquals(Arrays.asList("update"), rows(c,
			"SELECT privilege_type FROM definition_schema.systableprivileges WHERE grantee = 'eve'"));
		assertEquals(Arrays.asList("1|x|42"), rows(c, "SELECT * FROM pay"));
		c.close();
		e = db.connect("user=eve;password=e");
		// Without SELECT, eve can still update the granted column.
		refused(e, "SELECT id FROM demo.pay", 59);
		assertEquals(1, update(e, "UPDATE demo.pay SET name = 'y'"));
		e.close();
	}
}
