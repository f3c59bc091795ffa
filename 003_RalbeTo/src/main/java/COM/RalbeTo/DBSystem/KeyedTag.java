package COM.RalbeTo.DBSystem;

/**
 * One in-memory entry of a sort: the key values by slot and the tag of the row.
 *
 * @see SortNdx
 */
class KeyedTag extends ValueBuffer
{
	/**
	 * Tag of the row the key belongs to.
	 */
	public long tag;

	/**
	 * The tag stays 0, the Java default for a long, until setTag is called.
	 */
	public KeyedTag(int columns)
	{
		super(columns);
	}

	public void setTag(long tag)
	{
		this.tag = tag;
	}
}
