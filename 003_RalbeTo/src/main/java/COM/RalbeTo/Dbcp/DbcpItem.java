package COM.RalbeTo.Dbcp;

/**
 * One parameter (using) or column (into) value on the client: the object with its item type,
 * subtype and mark as they travel in a LinkMessage. A mark other than 0 means null.
 */
public class DbcpItem
{
	public Object obj = null;
	public byte type = 0;
	public byte subType = 0;
	/**
	 * Same rule as LinkMessage items: 0 is a value, non-zero is null.
	 */
	public byte mark = 0;
}
