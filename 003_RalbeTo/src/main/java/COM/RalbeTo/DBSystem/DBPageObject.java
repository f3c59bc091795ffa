package COM.RalbeTo.DBSystem;

/**
 * One object (long value) of a DBFileObject held in memory: hdr is the object header and data the
 * object bytes from offset 0, sized to the object. blkPtr is the file offset of the header.
 * <p>
 * Header: state byte (OBJ_INUSE or OBJ_FREE), the size of the extent (header included) at
 * OBJ_EXTENT, the next free extent at OBJ_NEXT and the length of the object at OBJ_LENGTH.
 */
public class DBPageObject extends DBPage
{
	/**
	 * Header fields sit 8 bytes apart, so OBJ_HDR (32) is the length of hdr.
	 */
	public static final int
		OBJ_STATE = 0,
		OBJ_EXTENT = 8,
		OBJ_NEXT = 16,
		OBJ_LENGTH = 24,
		OBJ_HDR = 32;

	public static final byte
		OBJ_INUSE = 64,
		OBJ_FREE = -128;

	/**
	 * The object header.
	 */
	public byte[] hdr = new byte[OBJ_HDR];

	/**
	 * A page for an object of length bytes.
	 */
	public DBPageObject(DBFileObject file, int length)
	{
		// data holds the object only, sized to length; the header stays apart in hdr.
		super(length);
	}

	/**
	 * True when the header holds an object in use.
	 */
	public boolean inUse()
	{
		return hdr[OBJ_STATE] == OBJ_INUSE;
	}
}
