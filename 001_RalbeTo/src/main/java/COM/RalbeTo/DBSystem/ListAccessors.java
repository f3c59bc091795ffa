package COM.RalbeTo.DBSystem;

import java.util.Vector;

/**
 * The accessors attached to a cache-mode resource (the list a DBFile keeps in its head/chain
 * chain).
 */
class ListAccessors
{
	protected DBResource owner;
	protected Vector accessors = new Vector();

	public ListAccessors(DBResource owner)
	{
		this.owner = owner;
	}

	/**
	 * Adds the accessor; an accessor already on the list is not added twice.
	 */
	public void attach(DBAccessor accessor)
	{
		// contains and addElement run under one lock, so two threads cannot both add the same
		// accessor.
		synchronized (accessors) {
			if (!accessors.contains(accessor))
				accessors.addElement(accessor);
		}
	}

	/**
	 * Removes the accessor and returns true if it was on the list.
	 */
	public boolean remove(DBAccessor accessor)
	{
		// removeElement drops the first equal entry; attach keeps at most one.
		return accessors.removeElement(accessor);
	}

	public int size()
	{
		return accessors.size();
	}

	public String toString()
	{
		return accessors.size() + " on " + owner;
	}
}
