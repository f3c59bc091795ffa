package COM.RalbeTo.DBSystem;

import java.util.Hashtable;

/**
 * Hash table of Lockable objects keyed by their id. An entry is created on demand, each find
 * takes a reference on it (Lockable.lock) and it is removed once it is no longer locked.
 *
 * @see TableHash
 * @see TableLock
 */
abstract class LockHash extends Hashtable
{
	/**
	 * Tells whether obj is a Lockable of the same class with the same id as lock.
	 */
	static boolean equalsLock(Lockable lock, Object obj)
	{
		// The same class is required, so a TableLock and a RowLock with equal ids differ.
		return obj != null && obj.getClass() == lock.getClass()
			&& lock.getId().equals(((Lockable) obj).getId());
	}

	/**
	 * Returns the entry with the given id after taking a reference on it. A missing entry is
	 * created when append is set, otherwise null is returned.
	 */
	protected synchronized Lockable find(Long id, boolean append)
	{
		// Lookup, insert and reference happen under one monitor, so concurrent finders of a
		// missing id share one entry.
		Lockable lock = (Lockable) get(id);
		if (lock == null && append) {
			lock = newLock(id);
			put(id, lock);
		}
		if (lock != null)
			lock.lock();
		return lock;
	}

	/**
	 * Makes a new entry for the id.
	 */
	protected abstract Lockable newLock(Long id);

	/**
	 * Removes the entry if nothing holds it any more.
	 */
	protected synchronized void release(Lockable lock)
	{
		// The identity test keeps a stale entry from removing a newer one under its id.
		if (lock.unlocked() && get(lock.getId()) == lock)
			remove(lock.getId());
	}
}
