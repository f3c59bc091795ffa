/*
 * Keeps a multi-level index in a variable-record file, whose header holds the top level, the root
 * pointer and the base pointer after the common fields. A new index starts at top level 1 with
 * root and base at block 1 and a single level-1 page. newLevel stacks a new root above the old one
 * and rewrites the header at once. Temporary level-1 pages come from appendTemp, still referenced,
 * and go back through freeTemp.
 */
package COM.RalbeTo.DBSystem;

public class DBFileIndex extends DBFileVariable
{
static public final int
	HDR_NDX_EXT = HDR_SIZE,	//second page size
	HDR_NDX_TOP = HDR_SIZE,	//int
	HDR_NDX_FLAG = HDR_SIZE + 4,	//int flags
	HDR_NDX_MAX = HDR_SIZE + 8,	//int
	HDR_NDX_DENSITY = HDR_SIZE + 12,	//int what percent of leaf is min
	HDR_NDX_COUNT = HDR_SIZE + 16,	//count of keys at level 1
	HDR_NDX_ROOT = HDR_SIZE + 20,	//long root ptr (split in memory)
	HDR_NDX_BASE = HDR_SIZE + 28,	//long base level first entry
	HDR_NDX_KEY = HDR_SIZE + 36,	//int length of key

	HDR_NDX_SIZE = HDR_SIZE + 36,

	NDX_EXT = 29,
	NDX_LINK = NDX_EXT,	//long link first child/last at index level
	NDX_LEVEL = NDX_EXT + 1,
	NDX_CHAIN = NDX_EXT + 5,	//long chain
	NDX_SIZE = NDX_EXT + 13;

protected int topLevel;

public DBFileIndex (DBImpl ndx)
{
	super (ndx, HDR_NDX_SIZE);
	preSize = NDX_SIZE;
	minBottom = NDX_SIZE + 3 * impl.getMeta().recl;
	hdrExt = HDR_SIZE;
	// The header spans 2 * HDR_SIZE bytes, so with HDR_SIZE 0x200 block 1 starts at byte 1024
	// whatever blkLen is.
	hdrSize = HDR_SIZE + hdrExt - blkLen;
}

/**
 * The int at offset 1 becomes the number of recLen records that fit in the int at offset 9 beyond
 * preSize, and the int at 17 shrinks by those records' bytes. rechain gets the page index taken
 * before this change.
 */
public DBPageVariable appendTemp()
	throws DBException
{
	DBPageVariable rv = appendPage((DBPageVariable) null);
	rv.data[NDX_EXT] = 0;
	Value.putInt(1, rv.data, NDX_LEVEL); //level one for temp index
	Value.putLong(0, rv.data, NDX_CHAIN);
	int x = pageIndex (rv);
	int i = (Value.getInt (rv.data, 9) - preSize)
		/ recLen;	//force consistent index
	Value.putInt (i, rv.data, 1);
	Value.putInt (Value.getInt (rv.data, 17) - (i * recLen),
						rv.data, 17);
	rechain (rv, x);
	rv.update();
	return rv;
}

/**
 * Undoes appendTemp: the bytes of the records counted at offset 1 go back to offset 17, and the
 * count is cleared. Then the page is rechained and finally released.
 */
public void freeTemp(DBPageVariable page)
	throws DBException
{
	page.data[NDX_EXT] = 0;	//data record
	Value.putLong (0, page.data, NDX_CHAIN);	//set first/last off chain
	int i = pageIndex (page);
	Value.putInt (Value.getInt (page.data, 17)
						+ (Value.getInt (page.data, 1) * recLen),
						page.data, 17);
	Value.putInt (0, page.data, 1);
	rechain (page, i);
	page.update();
	removePage (page);
}

public synchronized long getBase()
{
	return Value.getLong(hdr, HDR_NDX_BASE);
}

public synchronized long getRoot()
{
	return Value.getLong(hdr, HDR_NDX_ROOT);
}

public synchronized int getTop()
{
	return topLevel;
}

/**
 * The header is written before zero padding stretches it to hdrExt + HDR_SIZE bytes (1024 with
 * HDR_SIZE 0x200). Only then is the first level-1 page appended.
 */
protected void initHdr()
	throws DBException
{
	super.initHdr();
	Value.clear (hdr, HDR_NDX_TOP, HDR_NDX_KEY - HDR_NDX_TOP);
	long h = 1;
	Value.putInt (1, hdr, HDR_NDX_TOP);	//minimum index
	Value.putLong (h, hdr, HDR_NDX_ROOT);
	Value.putLong (h, hdr, HDR_NDX_BASE);
	cleanHdr();
	if (hdrExt + HDR_SIZE > HDR_NDX_SIZE) {
		byte[] b = new byte[hdrExt + HDR_SIZE - HDR_NDX_SIZE];
		Value.clear (b);
		write (b, HDR_NDX_SIZE);
		DBSystem.statistics.writePage (this);
	}
	newRoot(1, 0);
}

/**
 * Only grows; a level at or below topLevel changes nothing. The new root reaches the old root
 * through its chain field.
 */
public synchronized void newLevel(int minLevel)
	throws DBException
{
	if (minLevel > topLevel) {
		exceptionClosed();
		topLevel = minLevel;
		Value.putInt(minLevel, hdr, HDR_NDX_TOP);
		long h = newRoot (minLevel, Value.getLong(hdr, HDR_NDX_ROOT));
		Value.putLong(h, hdr, HDR_NDX_ROOT);
		cleanHdr();
	}
}

/**
 * The page is released after update, and only its block pointer is returned.
 */
protected long newRoot (int level, long chain)
	throws DBException
{
	DBPage page = appendPage((DBPageVariable) null);
	page.data[NDX_EXT] = 0;	//data record
	Value.putInt(level, page.data, NDX_LEVEL);
	Value.putLong(chain, page.data, NDX_CHAIN);
	page.update();
	removePage(page);
	return page.blkPtr;
}

public synchronized void open (DBStnt stnt, int md)
	throws DBException
{
	super.open(stnt, md);
	// Cached from the header, which super.open has either read or freshly built.
	topLevel = Value.getInt (hdr, HDR_NDX_TOP);
}

/**
 * Hands the accessor's underlying table to the superclass's remove.
 */
public boolean remove(DBAccessor acc)
	throws DBException
{
	return super.remove(acc.getAccessor());
}

}
