package COM.RalbeTo.Dbcp;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DbcpMetaStatement extends DbcpStatement {

	/**
	 * Uses a statement id given by the server, and no SQL is prepared.
	 */
	public DbcpMetaStatement(DbcpConnection conn, int id) {
		super(conn);
		statementId = id;
	}

	// closing the result set also closes this statement
	void close (ResultSet res) throws SQLException {
		super.close(res);
		close();
	}

	public void setResults(ResultSet rs) {
		results = rs;
	}
}
