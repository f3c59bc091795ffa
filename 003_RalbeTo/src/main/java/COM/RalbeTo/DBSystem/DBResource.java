package COM.RalbeTo.DBSystem;

/**
 * The physical store (file, cache or tree) shared by all accessors of one DBImpl. DBSystem keeps
 * one resource per DBImpl.
 *
 * @see DBAccessor
 * @see DBImpl#makeResource(DBStnt)
 */
public interface DBResource
{
	/**
	 * Adds the accessor to the accessors working on this resource.
	 */
	public void attach(DBStnt stnt, DBAccessor accessor)
		throws DBException;

	/**
	 * Called when the system closes down. Returns true if it did work (for example stored rows),
	 * false when the resource can be unregistered.
	 */
	public boolean closeDown(DBStnt stnt);

	/**
	 * Drops the resource; name is used to report later use of it.
	 */
	public void drop(DBStnt stnt, String name)
		throws DBException;

	/**
	 * Returns the DBImpl whose accessors this resource serves.
	 */
	public DBImpl getImpl();

	/**
	 * Removes the accessor from this resource.
	 */
	public boolean remove(DBAccessor accessor)
		throws DBException;
}
