package COM.RalbeTo.Dbcp;

/**
 * Descriptor built by the server itself: the fixed columns of the metadata results, and
 * modifiable copies of a statement's descriptors (the metadata requests adjust the nullable bit
 * of the copies). Counterpart of LocalValue.
 */
public class LocalDescr implements ServerDescr
{
	public int type;
	public int subType;
	public int flags;
	public int length;
	public int scale;
	public String label;
	public String name;
	public String typeName;

	/**
	 * Copy of another descriptor.
	 */
	public LocalDescr(ServerDescr src)
	{
		// ServerDescr has no label getter, so the copy's label is the source's name.
		this(src.getType(), src.getSubType(), src.getFlags(), src.getLength(), src.getScale(),
			src.getName(), src.getName(), src.getTypeName());
	}

	/**
	 * Column that is not nullable, with no subtype or scale.
	 */
	public LocalDescr(int type, int length, String name, String typeName)
	{
		// Flags 0 leaves the nullable bit clear. The label equals the name.
		this(type, 0, 0, length, 0, name, name, typeName);
	}

	public LocalDescr(int type, int subType, int flags, int length, int scale, String label,
		String name, String typeName)
	{
		this.type = type;
		this.subType = subType;
		this.flags = flags;
		this.length = length;
		this.scale = scale;
		this.label = label;
		this.name = name;
		this.typeName = typeName;
	}

	public int getType()
	{
		return type;
	}

	public int getSubType()
	{
		return subType;
	}

	public int getFlags()
	{
		return flags;
	}

	public int getLength()
	{
		return length;
	}

	public int getScale()
	{
		return scale;
	}

	public String getName()
	{
		return name;
	}

	public String getTypeName()
	{
		return typeName;
	}
}
