package COM.RalbeTo.Dbcp;

import java.sql.SQLException;

public class DbcpFixedStatement extends DbcpStatement {

	/**
	 * Wraps a statement the server already holds, so executeMessage refuses to run it again. sql
	 * is set to empty rather than left null.
	 */
	public DbcpFixedStatement (DbcpConnection conn, int id, LinkMessage msg) {
		super(conn);
		statementId = id;
		this.msg = msg;
		sql = "";
	}

	protected LinkMessage executeMessage(int msgType) throws SQLException {
		throw DbcpException.exception(7);
	}

	protected int getMode(LinkMessage ret) {
		int mode = super.getMode(ret);
		// for a routine call reply, the mode is read from the message data
		if (mode==3) {
			// Each getData call consumes the next field, so these reads must stay in this order.
			ret.getData();
			if ((ret.type & ~0xf)==0 && ret.subType==4) {
				ret.getData();
				mode = ((Number)ret.getData()).intValue();
			}
		}
		return mode;
	}

}
