package COM.RalbeTo.DBSystem;

/**
 * Access control for tables in cache mode 9, one instance per file name (DBSystem.getJit).
 * getMode may rewrite the mode a table, index or sort is made with, getProxy may wrap the made
 * object (the result must still be a DBTable, KeyedAccess or Sortable as handed in), and setKey
 * tells the control of a key about the control of its table.
 */
public interface Jit
{
	/**
	 * The returned mode is used in place of mode; returning it unchanged keeps the requested mode.
	 */
	public int getMode(int mode);

	public Object getProxy(Object accessor, int mode);

	public void setKey(DBStnt stnt, DBMeta key, Jit jit);
}
