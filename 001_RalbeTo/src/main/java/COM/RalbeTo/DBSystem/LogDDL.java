package COM.RalbeTo.DBSystem;

/** Class used to log the DDL in transaction logs.
*/
public class LogDDL {


    protected DBSession session;                        // Session for SQL
    protected String    ddl;                            // Text for log
        
    
/** Create a new DDL for logging.
@param session the DBSession for the current session
@param ddl the DDL statement to log
*/
public LogDDL (DBSession session, String ddl) { 
	this.session = session;
    this.ddl = ddl;
}

/** Log the DDL for a given row and table. Throw an exception if failed.
@param opcode the operation code
@param rowId the row identifier
@param apply true if to be applied, nothing is logged then
*/
public void log (int opcode, long rowId, boolean apply)
  throws DBException {

	// Nothing is logged when applying, or when the session has no transaction.
	if (!apply && session.transaction != null) {
        byte[] ddls = new byte[ddl.length()];
        // The deprecated getBytes keeps only the low byte of each char.
        ddl.getBytes(0, ddls.length, ddls, 0);
        long lastTabId = new DBTableId(null, 1, rowId,
          1).getId();
		session.transaction.logDDL(16394, opcode, lastTabId, 
          new byte[][] {ddls});
	}
}

} // class LogDDL
