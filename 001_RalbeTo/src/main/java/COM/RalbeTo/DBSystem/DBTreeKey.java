package COM.RalbeTo.DBSystem;

/**
 * Storage of keys for sorting and indexing.
 * <P>Each key holds a bufferable key value, a long tag and an optional
 * reference to a tree node.
 */

public class DBTreeKey {
	/**
	 * The key value is kept by reference, not copied.
	 */
	protected Bufferable buffer;
	protected long tag = 0;
	protected DBTreeNode node = null;

public DBTreeKey(Bufferable first)
	{
	buffer = first;
	}

/**
 * Shares the buffer of first but not its tag; the tag starts at 0.
 */
public DBTreeKey(DBTreeKey first, DBTreeNode node)
	{
	this(first.buffer);
	this.node = node;
	}

public Bufferable getBufferable()
	{
	return buffer;
	}

public DBTreeNode getNode()
	{
	return node;
	}

public long getTag()
	{
	return tag;
	}

public void setNode(DBTreeNode node)
	{
	this.node = node;
	}

public void setTag(long tag)
	{
	this.tag = tag;
	}
}
