package COM.RalbeTo.DBSystem;

import java.io.IOException;
import java.util.Vector;

/**
 * Object file (tN.dat) of a variable table: holds the long values that do not fit a data page.
 * The DBFileVariables of the table share it; they are kept in refs.
 * <p>
 * After the file header each object takes an extent of whole blocks: the object header (see
 * DBPageObject) followed by the object bytes. The file offset of the extent is the pointer kept in
 * the locator. Freed extents are chained from HDR_FREE of the file header and reused first fit;
 * the part of a reused extent that is not needed stays free.
 */
public class DBFileObject extends DBFileHeader
{
	/**
	 * The DBFileVariables attached to this object file.
	 */
	public Vector refs = new Vector();

	public DBFileObject(DBImpl impl)
	{
		super(impl, TYPE_VARIABLE_OBJECT, null);
	}

	/**
	 * Takes an extent for an object of len bytes and makes it the object page of the accessor; the
	 * caller fills objPage.data and writes it with cleanPage.
	 *
	 * @return the file offset of the object
	 */
	public synchronized long allocData(DBTableVariable accessor, int len)
		throws DBException
	{
		if (file == null) exceptionClosed();
		long need = extent(DBPageObject.OBJ_HDR + len);
		byte[] h = new byte[DBPageObject.OBJ_HDR];
		long prev = 0;
		// prev stays 0 while ptr is the head of the chain, which is kept in the file header.
		long ptr = Value.getLong(hdr, HDR_FREE);
		// first free extent large enough
		while (ptr > 0) {
			readHeader(h, ptr);
			// First fit: the first extent that is large enough is taken, even if a smaller one
			// further on would fit.
			if (Value.getLong(h, DBPageObject.OBJ_EXTENT) >= need) break;
			prev = ptr;
			ptr = Value.getLong(h, DBPageObject.OBJ_NEXT);
		}
		if (ptr > 0) {
			long size = Value.getLong(h, DBPageObject.OBJ_EXTENT);
			long next = Value.getLong(h, DBPageObject.OBJ_NEXT);
			// The rest of a larger extent stays on the chain in its place.
			if (size > need) {
				long rest = ptr + need;
				h[DBPageObject.OBJ_STATE] = DBPageObject.OBJ_FREE;
				Value.putLong(size - need, h, DBPageObject.OBJ_EXTENT);
				Value.putLong(next, h, DBPageObject.OBJ_NEXT);
				write(h, rest);
				next = rest;
			} else
				need = size;
			// Unlinks ptr: either the file header or the previous extent now points at next, which
			// is the rest or the extent that followed.
			if (prev == 0) {
				Value.putLong(next, hdr, HDR_FREE);
				cleanHdr();
			} else {
				readHeader(h, prev);
				Value.putLong(next, h, DBPageObject.OBJ_NEXT);
				write(h, prev);
			}
		} else {
			// a new extent at the end of the file
			ptr = eofPtr;
			eofPtr += need;
		}
		DBPageObject page = new DBPageObject(this, len);
		page.hdr[DBPageObject.OBJ_STATE] = DBPageObject.OBJ_INUSE;
		Value.putLong(need, page.hdr, DBPageObject.OBJ_EXTENT);
		Value.putLong(len, page.hdr, DBPageObject.OBJ_LENGTH);
		page.blkPtr = ptr;
		page.ref = 1;
		page.update();
		// The accessor's previous object page is released before it is replaced.
		removePage(accessor.objPage);
		accessor.objPage = page;
		return ptr;
	}

	/**
	 * The accessors of this file are the DBFileVariables of the table.
	 */
	public synchronized void attach(DBStnt stnt, DBAccessor acc)
		throws DBException
	{
		Object fv = acc.getAccessor();
		// Each DBFileVariable is listed once, but totalAccessors counts every attach.
		if (!refs.contains(fv)) refs.addElement(fv);
		++totalAccessors;
	}

	/**
	 * Writes the header and the bytes of a changed object.
	 */
	protected void cleanPage(DBPage page)
		throws DBException
	{
		if (file == null) exceptionClosed();
		if (page == null || !page.dirty) return;
		DBPageObject obj = (DBPageObject) page;
		// The header is written at the start of the extent and the object bytes right after
		// OBJ_HDR.
		write(obj.hdr, obj.blkPtr);
		write(obj.data, obj.blkPtr + DBPageObject.OBJ_HDR);
		DBSystem.statistics.writePage(page);
		page.dirty = false;
	}

	/**
	 * The file is closed with the last DBFileVariable using it.
	 */
	public synchronized void closeFile(DBFileVariable fv)
		throws DBException
	{
		// The file is closed only when fv is the one remaining reference.
		if (refs.size() == 1 && refs.contains(fv)) close();
	}

	/**
	 * Size of the extent for the given number of bytes: whole blocks.
	 */
	protected long extent(long bytes)
	{
		// Rounds up to whole blocks. For example, with blkLen 512: (600 + 511) / 512 * 512 = 1024.
		return (bytes + blkLen - 1) / blkLen * blkLen;
	}

	/**
	 * Frees the object held as the object page of the accessor; its extent goes on the free chain.
	 *
	 * @return false if the page holds no object in use
	 */
	public synchronized boolean freeData(DBTableVariable accessor)
		throws DBException
	{
		DBPageObject page = accessor.objPage;
		if (page == null || !page.inUse()) return false;
		page.hdr[DBPageObject.OBJ_STATE] = DBPageObject.OBJ_FREE;
		// The freed extent is pushed on the head of the chain. Its header is written before the
		// file header is changed to point at it.
		Value.putLong(Value.getLong(hdr, HDR_FREE), page.hdr, DBPageObject.OBJ_NEXT);
		write(page.hdr, page.blkPtr);
		Value.putLong(page.blkPtr, hdr, HDR_FREE);
		cleanHdr();
		// The freed bytes are not written back.
		page.dirty = false;
		return true;
	}

	/**
	 * Reads the object at the given file offset. A freed extent gives a page without bytes.
	 */
	protected DBPage newPage(long offset)
		throws DBException
	{
		if (file == null) exceptionClosed();
		byte[] h = new byte[DBPageObject.OBJ_HDR];
		readHeader(h, offset);
		DBPageObject page = new DBPageObject(this,
			h[DBPageObject.OBJ_STATE] == DBPageObject.OBJ_INUSE ? (int) Value.getLong(h, DBPageObject.OBJ_LENGTH) : 0);
		page.hdr = h;
		if (page.data.length > 0) read(page.data, offset + DBPageObject.OBJ_HDR);
		page.blkPtr = offset;
		++page.ref;
		DBSystem.statistics.readPage(page);
		return page;
	}

	/**
	 * Makes the object at offset the object page of the accessor.
	 */
	public synchronized void newPage(DBTableVariable accessor, long offset)
		throws DBException
	{
		removePage(accessor.objPage);
		// The field is cleared before the read, so a failed read does not leave the released page
		// attached.
		accessor.objPage = null;
		accessor.objPage = (DBPageObject) newPage(offset);
		// An offset that points at a freed extent is an error, the same as an unreadable header.
		if (!accessor.objPage.inUse())
			throw new DBException(138, "{" + Long.toHexString(offset) + "}" + fileName);
	}

	/**
	 * Opens the file; new extents start at the end of the file, rounded to whole blocks.
	 */
	public synchronized void open(DBStnt stnt, int md)
		throws DBException
	{
		// Nothing to do when the file is already open in this mode or a higher one.
		if (mode >= md) return;
		super.open(stnt, md);
		try {
			// New extents start past the header and its extension, and past any partial last
			// block.
			eofPtr = extent(Math.max(file.length(), HDR_SIZE + hdrExt));
		} catch (IOException ex) {exceptionFile(ex);}
	}

	protected void readHeader(byte[] h, long offset)
		throws DBException
	{
		if (!read(h, offset))
			throw new DBException(138, "{" + Long.toHexString(offset) + "}" + fileName);
	}

	/**
	 * True when the object page of the accessor holds an object in use.
	 */
	public synchronized boolean referenceData(DBTableVariable accessor)
	{
		return accessor.objPage != null && accessor.objPage.inUse();
	}

	/**
	 * Detaches a DBFileVariable; the file is closed and unregistered with the last one.
	 */
	public synchronized boolean remove(DBAccessor acc)
		throws DBException
	{
		boolean rv = refs.removeElement(acc.getAccessor());
		// When the last variable is removed, the file is unregistered.
		if (refs.isEmpty()) remove();
		return rv;
	}

	public void removeFile(DBFileVariable fv)
		throws DBException
	{
		remove((DBAccessor) fv);
	}
}
