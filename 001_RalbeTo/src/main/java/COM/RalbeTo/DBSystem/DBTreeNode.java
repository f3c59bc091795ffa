/*
 * Holds one node of an in-memory, right-linked search tree: a sorted array of keys plus a next
 * pointer that is either a split sibling (link true) or, with link false, the node reached for
 * keys past the last entry. Leaves take keys through insertLeaf; a full node splits in insert,
 * which returns a separator key the caller passes to insertNode on the level above. Lookups (find,
 * position, scan, purge) follow link to the right while the accessor reports the key lies beyond
 * this node. All public operations synchronize on the node, and the accessor carries the
 * comparison results and the current position.
 */
package COM.RalbeTo.DBSystem;

public class DBTreeNode
{
	/**
	 * Keys in accessor order; only slots 0 to length-1 are in use.
	 */
	protected DBTreeKey[] list;
	protected int length = 0;
	protected boolean unique;
	protected boolean link = false;
	/**
	 * With link false this still serves as the pointer past the last key, which insertNode
	 * redirects after a child split.
	 */
	protected DBTreeNode next = null;
	protected int level = 1;
	/**
	 * Serial number drawn from DBTreeResource.nodes under the class lock; only toString reads it.
	 */
	private long node;
	static Class dbTreeResourceClass;

	public DBTreeNode (int size, boolean flag, int level)
 {
		list = new DBTreeKey [size];
		unique = flag;
		this.level = level;
		java.lang.Object lock =
			dbTreeResourceClass != null
				? dbTreeResourceClass
				: (dbTreeResourceClass =
					classForName ("COM.RalbeTo.DBSystem.DBTreeResource"));
		synchronized (lock)
   {
			node = ++ (DBTreeResource.nodes);
		}
	}

	/**
	 * Copies size, uniqueness, level and the outgoing link but no keys, so a split sibling takes
	 * over the old node's place in the right chain.
	 */
	public DBTreeNode (DBTreeNode source)
 {
		this (source.list.length, source.unique, source.level);
		link = source.link;
		next = source.next;
	}

	static Class classForName (String name)
 {
		try
  {
			return Class.forName (name);
		}
		catch (ClassNotFoundException x)
  {
			throw new NoClassDefFoundError (x.getMessage ());
		}
	}

	public synchronized DBTreeNode find (
		DBTreeAccessor accessor,
		DBTreeKey xkey,
		int index)
 {
		// A slot of 0 or more names the entry whose child to follow; otherwise the search moves
		// right through the sibling or ends at next.
		int slot = accessor.find (xkey, index, list, length);
		return (slot >= 0) ? (list [slot].getNode ()) :
			(link) ? (next.find (accessor, xkey, index)) :
			(next);
	}

	public int getLevel ()
 {
		return level;
	}

	/**
	 * Returns null unless a split produced a separator key the parent must take in; index is the
	 * 0-based slot and may equal length.
	 */
	protected DBTreeKey insert (
		DBTreeAccessor accessor,
		DBTreeKey key,
		int index)
 {
		DBTreeKey splitKey = null;
		if (length < list.length)
  {
			insertDirect (key, index);
		}
    else
  {
			// node is full: move the upper half into a new linked sibling
			int nodeLength;
			next = new DBTreeNode (this);
			link = true;
			System.arraycopy (
				list,
				(nodeLength = length / 2),
				next.list,
				0,
				(next.length = length - nodeLength));
			length = nodeLength;
			if (index <= length)
   {
				insertDirect (key, index);
			}
     else
   {
				next.insertDirect (key, index - length);
			}
			// A separator is only produced when the comparison of the two halves' last keys sets
			// any of bits 0x11; it is built from the lower half's last key and this node.
			DBTreeKey tail = list [length - 1];
			if ((accessor.compareKey (
				tail.getBufferable (),
				next.list [next.length - 1].getBufferable (),
				accessor.count) & 0x11) != 0)
    {
				accessor.setNode (next);
				splitKey = new DBTreeKey (tail, this);
			}
		}

		return splitKey;
	}

	/**
	 * Requires length < list.length and 0 <= index <= length; entries from index up shift one slot
	 * right.
	 */
	protected void insertDirect (DBTreeKey key, int index)
 {
		if (index < length)
  {
			System.arraycopy (
				list,
				index,
				list,
				index + 1,
				length - index);
		}
		list [index] = key;
		++ length;
	}

	public synchronized DBTreeKey insertLeaf (
		DBTreeAccessor accessor,
		DBTreeKey key)
 throws DBException
 {
		// A positive result means an equal key sits at position-1, a negative one an insertion
		// point at -position (1-based), and 0 that the key belongs past this node.
		int position = accessor.position (
			key,
			accessor.count,
			list,
			length);
		if (position > 0)
  {
			// reuse a purged entry with the same key
			if (list [position-1].getTag () == 0)
   {
				list [position-1].setTag (key.getTag ());
				return null;
			}
			if (unique)
   {
				// Unique trees refuse a live duplicate with error code 4.
				throw new DBException (4, "");
			}
			// Duplicates go to the end of the node while it has room; a full node sends them right
			// through the link or, without a link, forces a split.
			if (position == length ||
				(accessor.compareKey (
					key.getBufferable (),
					list [length-1].getBufferable (),
					accessor.count) & 0x22) != 0)
   {
				position = (length < list.length)
					? length + 1
					: 0;
			}
		}
		else
  {
			position = -position;
		}

		if (position == 0)
  {
			if (link)
   {
				return next.insertLeaf (accessor, key);
			}
			// Without a sibling the key is appended, and insert splits the node if it is full.
			position = length + 1;
		}

		return (insert (accessor, key, position - 1));
	}

	/**
	 * Called on a parent after a child split: tKey carries the old child and node is the new
	 * sibling holding the upper half.
	 */
	public synchronized DBTreeKey insertNode (
		DBTreeAccessor accessor,
		DBTreeKey tKey,
		DBTreeNode node)
 {
		int position = accessor.position (
			tKey,
			accessor.count,
			list,
			length);
		if (position < 0)
  {
			int keyPosition = -(position + 1);
			// The entry that led to the old child now leads to the new upper half, and tKey is
			// inserted in front of it for the lower half.
			if (list [keyPosition].getNode () == tKey.getNode ())
   {
				list [keyPosition].setNode (node);
				return this.insert (accessor, tKey, keyPosition);
			}
		}

		else if (this.next == tKey.getNode ())
  {
			this.next = node;
			if (position == 0)
   {
				return this.insert (accessor, tKey, length);
			}
		}

		else if (position == 0 && link)
  {
			return next.insertNode (accessor, tKey, node);
		}

		return null;
	}

	/**
	 * Positions the accessor on all entries of the first non-empty node in the chain; returns
	 * false only when the chain ends with no entries.
	 */
	public synchronized boolean next (
		DBTreeAccessor accessor)
 {
		boolean found = true;
		if (length > 0)
  {
			accessor.setNode (
				(link) ? (next) : (null),
				list,
				0,
				length);
		}

		else if (found = (link && next != null))
  {
			found = next.next (accessor);
		}

		return (found);
	}

	/**
	 * Returns 1 when no node in the chain holds a place for the key, 0 for an equal key found and
	 * 3 for an insertion point, positioning the accessor on that slot and the rest of the node.
	 */
	public synchronized int position (
		DBTreeAccessor accessor,
		DBTreeKey tKey,
		int index)
 {
		int position = accessor.position (
			tKey,
			index,
			list,
			length);
		int state;
		if (position == 0)
  {
			state = link
				? (next.position (accessor, tKey, index))
				: 1;
		} else
  {
			state = 0;
			if (position < 0)
   {
				state = 3;
				position = -position;
			}
			accessor.setNode (
				(link) ? (next) : (null),
				list,
				position - 1,
				length - (position - 1));
		}

		return (state);
	}

	/**
	 * Returns true when the entry was found and removed or marked; otherwise it keeps searching
	 * through the sibling chain.
	 */
	public synchronized boolean purge (
		DBTreeAccessor accessor,
		DBTreeKey xkey)
 {

		int position = scanDirect (accessor, xkey);
		boolean removed;
		if (removed = (position > 0))
  {
			DBTreeKey tail = list [position - 1];
			// the last entry of a node is only marked as purged
			if (position == length &&
				(length == 1 ||
					(accessor.compareKey (
						tail.getBufferable (),
						list [position - 2].getBufferable (),
						accessor.count) & 0x22) == 0))
   {
				// A tag of 0 is what insertLeaf treats as a reusable entry.
				tail.setTag (0);
			}
			else
   {
				// Shifts the tail left and then decrements length; e.g. length 5 and position 2
				// copy 3 entries down one slot, leaving length 4.
				System.arraycopy (
					list,
					position,
					list,
					position - 1,
					this.length -- - position);
			}
		}

		else if (position == 0 && link)
  {
			removed = next.purge (accessor, xkey);
		}

		return (removed);
	}

	/**
	 * Same state codes as position, without moving the accessor.
	 */
	public synchronized int scan (
		DBTreeAccessor accessor,
		DBTreeKey xkey)
 {
		int position = this.scanDirect (accessor, xkey);
		int state;
		if (position == 0)
  {
			state = link
				? next.scan (accessor, xkey)
				: 1;
		}
  else if (position < 0)
  {
			state = 3;
		}
     else
   {
			state = 0;
		}

		return (state);
	}


	/**
	 * In non-unique nodes equal keys are told apart by tag; a positive result is the 1-based slot
	 * of the matching entry.
	 */
	protected int scanDirect (
		DBTreeAccessor accessor,
		DBTreeKey xkey)
 {
		int position = accessor.position (
			xkey,
			accessor.count,
			list,
			length);
		if (position > 0 && !unique)
  {
			Bufferable bkey = xkey.getBufferable ();
			// Starts at 0x22 so that an immediate tag match keeps the result positive.
			int cmp = 34;
			// walk equal keys until the matching tag is found
			while (true)
   {
				if (xkey.getTag () == list [position-1].getTag ())
    {
					break;
				}
				if (++position > length ||
					((cmp = accessor.compareKey (
						list [position-1].getBufferable (),
						bkey,
						accessor.count)) & 0x22) == 0)
    {
					break;
				}
			}

			// Running past the last entry gives 0, sending the caller to the sibling; a stop with
			// cmp & 0x33 clear gives a negative position.
			if (position > length)
   {
				position = 0;
			}
			else if ((cmp & 0x33) == 0)
   {
				position = -position;
			}
		}

		return position;
	}

	public String toString ()
 {
		return (new StringBuffer ("TreeNode<")
			.append (node).append (",")
		  .append (level).append (">").toString ());
	}

}
