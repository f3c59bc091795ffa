package COM.RalbeTo.DBSystem;

/**
 * Jit control of one table or index file in cache mode 9 (DBSystem.getJit keeps one per file
 * name). The tables stay in the mode they are made with and are handed out as made; the control
 * of a key follows the control of its table once setKey has told it.
 */
public class DBJitCtl implements Jit
{
	protected String name;
	protected Jit table = null;	// control of the table of a key

	public DBJitCtl(String name)
	{
		this.name = name;
	}

	/**
	 * The mode of the table of a key, else the mode asked for.
	 */
	public int getMode(int mode)
	{
		return (table != null) ? table.getMode(mode) : mode;
	}

	public Object getProxy(Object accessor, int mode)
	{
		// No proxy is made; the accessor is handed out as it is.
		return accessor;
	}

	public void setKey(DBStnt stnt, DBMeta key, Jit jit)
	{
		// A key given its own control keeps none, so getMode never refers to itself.
		if (jit != this)
			table = jit;
	}

	public String toString()
	{
		return "DBJitCtl:" + name;
	}
}
