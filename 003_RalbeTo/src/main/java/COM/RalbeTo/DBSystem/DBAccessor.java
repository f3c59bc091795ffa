package COM.RalbeTo.DBSystem;

/**
 * An open handle (table, index, sort, log or file accessor) that works on a resource shared by all
 * handles of the same DBImpl.
 *
 * @see DBResource
 * @see DBSystem#attach(DBStnt, DBImpl, DBAccessor)
 */
public interface DBAccessor
{
	/**
	 * Returns the object the resource works on: the handle itself, or the table it wraps.
	 */
	public DBAccessor getAccessor();

	/**
	 * Returns the resource attached to this handle, null when none.
	 */
	public DBResource getResource();

	/**
	 * Assigns the resource to this handle; null detaches it.
	 */
	public void setResource(DBResource resource);
}
