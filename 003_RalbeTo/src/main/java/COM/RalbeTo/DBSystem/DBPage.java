package COM.RalbeTo.DBSystem;

/**
 * One block of a DBFile held in memory. Accessors of the same file share a page; ref counts the
 * holders, and the last one to release a dirty page writes it (see DBFile.removePage).
 */
public class DBPage
{
	/**
	 * The block image.
	 */
	public byte[] data;

	/**
	 * Block number of the page in its file.
	 */
	public long blkPtr = 0;

	/**
	 * Set by update; the page must be written before it is dropped.
	 */
	public boolean dirty = false;

	/**
	 * Number of holders of the page.
	 */
	public int ref = 0;

	/**
	 * Log sequence of the last change and the session that logged it; the log is flushed up to it
	 * before the page is written.
	 */
	public long logSequence = 0;
	public DBSession logSession = null;

	/**
	 * The page is sized to the block length of its file.
	 */
	public DBPage(DBFile file)
	{
		this(file.blkLen);
	}

	/**
	 * A page with an image of the given size.
	 */
	protected DBPage(int size)
	{
		data = new byte[size];
	}

	/**
	 * Copies rec.length bytes of the page, starting at disp, into rec.
	 */
	public void fetch(int disp, byte[] rec)
	{
		// disp + rec.length must lie within the image, or arraycopy throws
		// IndexOutOfBoundsException.
		System.arraycopy(data, disp, rec, 0, rec.length);
	}

	/**
	 * Marks the record at disp deleted.
	 */
	public void purge(int disp)
	{
		// Only the first byte of the record changes; the rest of the record stays in the image.
		data[disp] = DBTableBlock.RECDEL;
		dirty = true;
	}

	public String toString()
	{
		// For example, block 0x1a, changed and held twice, shows as 1a*[2].
		return Long.toHexString(blkPtr) + (dirty ? "*" : "") + "[" + ref + "]";
	}

	/**
	 * Marks the page changed.
	 */
	public void update()
	{
		dirty = true;
	}

	/**
	 * Copies rec into the page at disp and marks the page changed.
	 */
	public void update(int disp, byte[] rec)
	{
		System.arraycopy(rec, 0, data, disp, rec.length);
		dirty = true;
	}
}
