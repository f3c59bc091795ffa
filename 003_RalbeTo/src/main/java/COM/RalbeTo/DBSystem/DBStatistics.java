package COM.RalbeTo.DBSystem;

/**
 * Receives the engine events that statistics are made of: statements, transactions, rows, tables,
 * files, pages, locks and connections. DBSystem.statistics holds the one in use.
 * <p>
 * This default records nothing, which is what the server modes without statistics want; the
 * modes that keep statistics load a subclass by name (DBSystem.BASE_STATISTICS) that overrides
 * these methods.
 */
public class DBStatistics
{
	/**
	 * Subclasses loaded by name call this constructor implicitly.
	 */
	public DBStatistics()
	{
	}

	// statements

	public void sql(DBStnt stnt) {}
	public void selectSql(DBStnt stnt) {}
	public void insertSql(DBStnt stnt) {}
	public void updateSql(DBStnt stnt) {}
	public void deleteSql(DBStnt stnt) {}
	public void callSql(DBStnt stnt) {}
	public void ddlSql(DBStnt stnt) {}

	// transactions

	public void beginTransaction(DBTransaction trans) {}
	public void commitTransaction(DBTransaction trans) {}
	public void rollbackTransaction(DBTransaction trans) {}
	public void abortTransaction(DBTransaction trans) {}

	// rows and tables; result is the status of the operation, 0 for success

	public void fetchRow(DBTable table, int result) {}
	public void insertRow(DBTable table, int result) {}
	public void updateRow(DBTable table, int result) {}
	public void purgeRow(DBTable table, int result) {}
	public void openTable(DBTable table, int mode) {}
	public void closeTable(DBTable table) {}

	// row locks

	public void lockRow(DBCtl control) {}
	public void unlockRow(DBCtl control) {}

	// files and pages

	public void openFile(DBFile file, int mode) {}
	public void closeFile(DBFile file) {}
	public void readPage(DBPage page) {}
	/**
	 * The DBFile overload reports a write of a file, not of a single page.
	 */
	public void writePage(DBPage page) {}
	public void writePage(DBFile file) {}

	// connections

	public void connect(DBConnect connect) throws DBException {}
	public void disconnect(DBConnect connect) {}
}
