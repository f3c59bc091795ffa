package COM.RalbeTo.DBSystem;

/**
 * Page of a DBFileVariable. Fixed record slots grow up from the page prefix; variable records are
 * taken from the top of the page downward, so the area from PRE_BOTTOM_VAR to the end of the usable
 * space holds variable records and free blocks.
 * <p>
 * A variable record starts with its 4-byte length (written by the file) and takes that length plus
 * 4, rounded up to 8 bytes. A free block holds its size at offset 0 and the offset of the next free
 * block at offset 4; the free list starts at PRE_FREE_HEAD, is kept in offset order, and adjacent
 * free blocks are merged. PRE_FREE_SIZE counts all free bytes of the page.
 *
 * @see DBFileVariable
 */
public class DBPageVariable extends DBPage
{
	protected DBFileVariable file;

	public DBPageVariable(DBFileVariable file)
	{
		super(file);
		this.file = file;
	}

	/**
	 * Takes space for a variable record of reclen bytes (length prefix included), first from the
	 * free list, then from the open space above the fixed slots.
	 *
	 * @return the offset of the record in the page, or 0 if the page has no room
	 */
	public int alloc(int reclen)
	{
		// For example, reclen 13 takes 16 bytes.
		int size = blockSize(reclen);
		int prev = 0;
		int off = Value.getInt(data, DBFileVariable.PRE_FREE_HEAD);
		// first free block large enough
		while (off > 0 && Value.getInt(data, off) < size) {
			prev = off;
			off = Value.getInt(data, off + 4);
		}
		if (off > 0) {
			int blk = Value.getInt(data, off);
			int next = Value.getInt(data, off + 4);
			// The record takes the front of the block; the rest stays free in its place.
			if (blk > size) {
				Value.putInt(blk - size, data, off + size);
				Value.putInt(next, data, off + size + 4);
				next = off + size;
			}
			// The predecessor, or the head, now skips the taken block.
			link(prev, next);
		} else {
			int bottom = Value.getInt(data, DBFileVariable.PRE_BOTTOM_VAR);
			// The variable area may come down to the end of the fixed slots, but not below it.
			if (bottom - size < file.preSize + Value.getInt(data, DBFileVariable.PRE_NUM_RECS) * file.recLen)
				return 0;
			off = bottom - size;
			Value.putInt(off, data, DBFileVariable.PRE_BOTTOM_VAR);
		}
		// Both paths take the rounded size, not reclen, off the free count.
		Value.putInt(Value.getInt(data, DBFileVariable.PRE_FREE_SIZE) - size, data, DBFileVariable.PRE_FREE_SIZE);
		update();
		return off;
	}

	/**
	 * Space taken by a record of the given length: rounded up to 8 bytes, so that every free block
	 * can hold its size and link.
	 */
	protected static int blockSize(int reclen)
	{
		return (reclen + 7) & ~7;
	}

	/**
	 * Gives the variable record at offset back to the page. Its space is merged with free
	 * neighbours, and space at the bottom of the variable area goes back to the open space.
	 */
	public void free(int offset)
		throws DBException
	{
		int size = blockSize(Value.getInt(data, offset) + 4);
		int bottom = Value.getInt(data, DBFileVariable.PRE_BOTTOM_VAR);
		// Usable space ends at the last 8-byte boundary after preSize. For example, preSize 16 and
		// blkLen 1002 end it at 16 + 984 = 1000. A record outside the variable area raises 137
		// with block, offset and file.
		if (offset < bottom || offset + size > file.preSize + (file.blkLen - file.preSize) / 8 * 8)
			throw new DBException(137, "{" + Long.toHexString(blkPtr) + "," + Integer.toHexString(offset) + "}" + file.fileName);
		Value.putInt(Value.getInt(data, DBFileVariable.PRE_FREE_SIZE) + size, data, DBFileVariable.PRE_FREE_SIZE);
		int prev = 0;
		int next = Value.getInt(data, DBFileVariable.PRE_FREE_HEAD);
		// The list is in offset order, so the walk ends with prev before offset and next after it.
		while (next > 0 && next < offset) {
			prev = next;
			next = Value.getInt(data, next + 4);
		}
		// A free block right after the record joins it, and its link is taken over.
		if (next > 0 && offset + size == next) {
			size += Value.getInt(data, next);
			next = Value.getInt(data, next + 4);
		}
		// A free block ending right at offset takes the record in. Otherwise the record is linked
		// after prev as a block of its own.
		if (prev > 0 && prev + Value.getInt(data, prev) == offset) {
			offset = prev;
			size += Value.getInt(data, prev);
		} else
			link(prev, offset);
		Value.putInt(size, data, offset);
		Value.putInt(next, data, offset + 4);
		// Free blocks are kept in offset order, so a block at the bottom is the head of the list.
		if (offset == bottom) {
			Value.putInt(next, data, DBFileVariable.PRE_FREE_HEAD);
			// The bottom block leaves the list and the variable area shrinks by its whole size.
			Value.putInt(bottom + size, data, DBFileVariable.PRE_BOTTOM_VAR);
		}
		update();
	}

	/**
	 * Links the free block at off after the block at prev, or at the head when prev is 0.
	 */
	protected void link(int prev, int off)
	{
		Value.putInt(off, data, prev == 0 ? DBFileVariable.PRE_FREE_HEAD : prev + 4);
	}
}
