/*
 * Keeps one in-memory tree of DBTreeNode objects for a keyed index, with top as the root and first
 * as the leftmost leaf, both reset by clear. insertNode takes the separator keys returned by node
 * splits and grows the tree by a new root when the top itself splits. drop sets closeCode, after
 * which find, first and insertNode throw DBException. publish prints the tree level by level for
 * inspection. Static counters hand out serial numbers for resources and nodes under the class
 * lock.
 */
package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

public class DBTreeResource implements DBResource, Loadable
{
	/**
	 * Capacity of every node this class creates.
	 */
	public static final int MAX_NODE = 31;

	protected DBImpl impl;
	protected int keyedMode;
	protected ListAccessors accessors = new ListAccessors (this);
 protected DBTreeNode top;
	protected DBTreeNode first;
	protected int closeCode = 0;
	protected String logicalName = "";
	protected DBResource referenceResource;

	public static long resources = 0;
	public static long accessorz = 0;
	/**
	 * Incremented by each DBTreeNode constructor while holding the DBTreeResource class lock.
	 */
	public static long nodes = 0;
	public long resource;
	static Class dbTreeResourceClass;

	public DBTreeResource ()
 {
	}

	/**
	 * The tree of a cache index, as DBMetaKeyed loads it by name.
	 */
	public DBTreeResource (KeyDescr [] keyExp, DBImpl impl)
 {
		init (new java.lang.Object [] {keyExp, impl});
	}

	public void attach (DBStnt tabTA, DBAccessor accessor)
 throws DBException
 {
		accessors.attach (accessor);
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

	/**
	 * Bit 1 of keyedMode decides whether the tree rejects duplicate keys.
	 */
	public void clear ()
 {
		top = first = new DBTreeNode (
			MAX_NODE,
			(keyedMode & 1) != 0,
			1);
	}

	public boolean closeDown (DBStnt closeTA)
 {
		return false;
	}

	public void drop (DBStnt dropTA, String logical)
 throws DBException
 {
		 // Code 149 and the logical name are what exceptionClosed throws from then on.
		 closeCode = 149;
		 logicalName = logical;
		 if (referenceResource instanceof DBCacheFile)
   {
			 ((DBCacheFile) referenceResource).unindex (impl.getMeta ());
		 }
	}

	protected void exceptionClosed () throws DBException {
		if (closeCode != 0) throw new DBException (closeCode, logicalName);
	}

	public synchronized DBTreeNode find (
		DBTreeAccessor accessor,
		DBTreeKey xkey,
		int index) throws DBException
 {if (closeCode != 0) exceptionClosed ();
		// A single-level tree is returned as is; deeper trees are descended through
		// DBTreeNode.find.
		return (top.getLevel () == 1) ? top : top.find (accessor, xkey, index);
	}

	public DBTreeNode first () throws DBException
 {if (closeCode != 0) exceptionClosed ();
		return first;
	}

	public DBImpl getImpl ()
 {
		return impl;
	}

	/**
	 * Reads the implementation from args[1] and its keyed mode, so the meta must be a DBMetaKeyed;
	 * clear must run after keyedMode is set.
	 */
	public void init (java.lang.Object [] args)
 {
		impl = (DBImpl) args [1];
		keyedMode = ((DBMetaKeyed) impl.getMeta ()).keyedMode;
		clear ();
		java.lang.Object lock =
			dbTreeResourceClass != null
				? dbTreeResourceClass
				: (dbTreeResourceClass =
					classForName ("COM.RalbeTo.DBSystem.DBTreeResource"));
		synchronized (lock)
   {
			resource =
				++ (DBTreeResource.resources);
		}
	}

	public synchronized DBTreeNode insertNode (
		DBTreeAccessor accessor,
		DBTreeKey tKey,
		DBTreeNode node,
		int level) throws DBException
 {
		if (closeCode != 0) exceptionClosed ();
		int lastLevel = top.getLevel ();
		DBTreeKey key;
		// A level below the top is handled by returning the node the key leads to, with nothing
		// inserted; every other path returns null.
		if (level < lastLevel)
  {
			return top.find (accessor, tKey, accessor.count);
		}
		else if (level == lastLevel)
  {
			key = top.insertNode (accessor, tKey, node);
		}
		else
  {
			// A level above the top means the caller's separator key itself becomes the new root's
			// entry.
			key = tKey;
		}
		// the top node was split: grow the tree by one level
		if (key != null)
  {
			// The new root takes the split key in slot 0 and accessor.next as its next pointer,
			// one level above the old top.
			top = new DBTreeNode (
				MAX_NODE,
				(keyedMode & 1) != 0,
				top.getLevel () + 1);
			top.next = accessor.next;
			top.insertDirect (key, 0);
		}
		return null;
	}

	/**
	 * Prints the root, then walks each level through its parents' entries and right links,
	 * printing every child and any linked siblings between referenced children; the first child
	 * printed on a level becomes the parent list for the next level, until level 1.
	 */
	public void publish (PrintWriter stream)
 {
		publish (stream, top);
		DBTreeNode parent = top;
		while (parent != null && parent.getLevel () > 1)
  {
			DBTreeNode levelFirst = null;
			DBTreeNode child = null;
			while (true)
   {
				for (int nxp = 0; nxp < parent.length; nxp ++)
    {
					DBTreeNode nextChild = parent.list [nxp].getNode ();
					if (child != null)
     {
						if (levelFirst == null)
							levelFirst = child;
						publish (stream, child);
						// also print split siblings not yet referenced by the parent
						while (child.link && child.next != nextChild)
							publish (stream, child = child.next);
					}
					child = nextChild;
				}

				if (parent.link)
    {
					parent = parent.next;
				}
				else
    {
					if (child != null)
     {
						if (levelFirst == null)
							levelFirst = child;
						publish (stream, child);
						while (child.link)
							publish (stream, child = child.next);
					}
					parent = null;
				}

				if (parent == null)
    {
					parent = levelFirst;
					break;
				}
			}
		}

	}

	/**
	 * Each key's bufferable must be a ValueBuffer, or the cast fails.
	 */
	public void publish (PrintWriter stream, DBTreeNode xnode) {
		stream.println ("["+xnode.getLevel ()+"] "+xnode+" next("+xnode.link+")="+xnode.next);
		for (int nxp = 0, element = xnode.length; nxp < element; ){
			DBTreeKey key = xnode.list [nxp ++];
			stream.print ("   ");
			ValueBuffer vbuf = (ValueBuffer) key.getBufferable ();
			for (int ts = 0; ts < vbuf.buffer.length; ts ++) stream.print (" "+vbuf.buffer [ts]);
			stream.println (" ... "+key.getNode ()+","+key.getTag ());
		}
	}

	public synchronized boolean remove (DBAccessor accessor) 
 throws DBException
 {
		return (accessors.remove (accessor));
	}

		public void setReferenceResource (DBResource xreference) {
				referenceResource =
						xreference;
		}

		public String toString ()
 {
		return ("<"+top.getLevel () + "> "+impl);
	}

}
