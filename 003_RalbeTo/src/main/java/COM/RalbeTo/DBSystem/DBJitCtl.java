package COM.RalbeTo.DBSystem;

/**
 * Jit control of one table or index file in cache mode 9 (DBSystem.getJit keeps one per file
 * name). The tables stay in the mode they are made with and are handed out as made; the control
 * of a key follows the control of its table once setKey has told it.
 * <p>
 * DBSystem.jitTab puts a control under itself and looks it up by its file name, so a control is
 * equal to its name and hashes as its name.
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
		return accessor;
	}

	public void setKey(DBStnt stnt, DBMeta key, Jit jit)
	{
		if (jit != this)
			table = jit;
	}

	public boolean equals(Object obj)
	{
		return (obj instanceof DBJitCtl) ? name.equals(((DBJitCtl)obj).name) : name.equals(obj);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return "DBJitCtl:" + name;
	}
}
