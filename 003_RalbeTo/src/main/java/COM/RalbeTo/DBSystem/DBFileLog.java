/*
 * Manages a log file of index blocks and data blocks for DBTableLog accessors. Every block gets a
 * next link at offset 1, a previous link at 9, counts at 17 and 21, and a generation at 25. In
 * index blocks, long slots from offset 33 each point to the first data block of one running log.
 * startLog finds or makes a free slot and allocates that first block. stopLog clears the slot,
 * frees emptied index blocks and pushes the log's data blocks onto the free chain headed by
 * freePtr.
 */
package COM.RalbeTo.DBSystem;

public class DBFileLog extends DBFile
{
/**
 * A full index block ends its slots at 33 + 59 * 8 = 505.
 */
public static final int	MAXINDEX = 59;

long
	freePtr = 0;	//head of delete chain

public long logId = 0;	//id to be assigned to table

protected boolean firstTime = true;

public DBFileLog (DBImpl l)
{
	super (l);
}

public synchronized void alloc (DBTableLog tab)
	throws DBException
{
	alloc (tab, tab.gen);
}

/**
 * The table's current block is written and detached but stays referenced until the new block's
 * pointer is stored at its offset 1. A block is taken from the free-chain head, whose successor
 * sits at offset 1, or else appended. It is then set up with no successor, ix as predecessor, zero
 * counts and gen.
 */
protected void alloc (DBTableLog tab, long gen)
	throws DBException
{
	DBPage page = tab.page;
	long ix;
	if (page != null) {
		ix = tab.curPtr;
		tab.file.cleanPage ((DBTableFile) tab);
		tab.page = null;
	} else ix = 0;
	if (freePtr > 0) {
		tab.fetchBase (freePtr, true);
		freePtr = Value.getLong(tab.getBuffer(), 1);
	}
	else {
		tab.appendBase (true);
	}
	if (page != null) {
		Value.putLong (tab.curPtr, page.data, 1);
		page.update();
		removePage (page);
	}
	byte[] buf = tab.putBuffer();
	Value.putLong(0, buf, 1);	//next free index
	Value.putLong(ix, buf, 9);	//prev index
	Value.putInt(0, buf, 17);
	Value.putInt(0, buf, 21);
	Value.putLong(gen, buf, 25);
}

public synchronized void attach (DBStnt stnt, DBAccessor acc)
	throws DBException
{
	super.attach (stnt, acc);
	((DBTableLog) acc).gen = ++logId; //unique for each
}

protected synchronized void cleanLog (DBSession ses)
{
}

protected void flushLog (DBPage page)
{
	//log pages are not flushed through a transaction
}

/**
 * The old head goes into offset 1 of the block at end - 1, and begin becomes the head.
 */
public synchronized void free (long begin, long end)
	throws DBException
{
	DBPage page = newPage( end - 1);
	Value.putLong(freePtr, page.data, 1);
	page.update();
	removePage(page);
	freePtr = begin;
}

public synchronized long startLog (DBTableLog tab)
	throws DBException
{
	tab.stnt.session.tracel (1, 0, "startLog(" + tab.beginLogIndex + ") firstTime=" + firstTime);
	DBPage old = null;
	if (tab.beginLogIndex > 0) {
		//add to existing log index
	} else {
		// On this object's first call, an empty file gets its first index block from alloc. In
		// every other case block 1 is read.
		if (firstTime) {
			firstTime = false;
			if (last() == 0) alloc (tab, 0);
			else tab.fetchBase (1, true);
		} else tab.fetchBase (1, true);
		tab.stnt.session.tracel (1, 0, "startLog first index=" + tab.curPtr);
		int se = 0;
		long next;
		byte[] buf;
		// Walks the index chain past blocks whose MAXINDEX slots are all used and referenced, and
		// makes a new block when the chain ends.
		while ((se = Value.getInt (buf = tab.putBuffer(), 17))
			== MAXINDEX && se == Value.getInt (buf, 21)) {
			next = Value.getLong(buf, 1);
			if (next > 0)
				tab.fetchBase (next, true);	//get next
			else
				alloc (tab, 0);	//create one
			if (next == 0)
				tab.stnt.session.tracel (1, 0, "startLog alloc index block=" + tab.curPtr);
		}
		int e = se * 8;
		e += 33;	//chain gen
		int u = Value.getInt(buf, 21);
		int slot;
		// Fewer references than used slots means a cleared slot lies below the end. With se 3 and
		// u 2, slots 33, 41 and 49 are scanned for a zero. With se equal to u, slot is e (57 for
		// se 3), and se grows to 4.
		if (se > u) {
			//look for an empty entry below the end
			for (slot = 33; slot < e && Value.getLong(buf, slot) > 0; slot += 8) {}
		} else slot = e;
		if (slot == e) {
			se += 1; Value.putInt(se, buf, 17);
		}
		u += 1; Value.putInt(u, buf, 21);	//add one to reference count
		tab.beginLogIndex = tab.curPtr;
		tab.beginLogOffset = slot;
		tab.update();
		// The index page stays referenced past cleanPage, so its slot can be filled once the first
		// data block exists.
		old = tab.page;
		tab.file.cleanPage ((DBTableFile) tab);
		tab.page = null;
	}
	// tab.page is now null, so this block gets no predecessor and starts a new data chain.
	alloc (tab, tab.gen);
	if (old != null) {
		Value.putLong (tab.curPtr, old.data, tab.beginLogOffset);
		old.update();
		removePage(old);
	}
	return tab.curPtr;
}

public synchronized void stopLog(DBTableLog tab)
	throws DBException
{
	tab.stnt.session.tracel (1, 0, "stopLog(" + tab.beginLogIndex + ")");
	if (tab.beginLogIndex > 0) {
		DBPage u = newPage(tab.beginLogIndex - 1);
		int t = Value.getInt (u.data, 17);
		int v = Value.getInt (u.data, 21);
		int vv = t * 8;
		vv += 33;
		// Only a slot inside the used range that still holds a pointer is released.
		if (tab.beginLogOffset < vv
				&& Value.getLong (u.data, tab.beginLogOffset) > 0) {
			v -= 1;
			// When an index block other than block 1 loses its last reference, it joins the free
			// chain. The block named at its offset 9, which alloc set as its predecessor, then
			// takes over its offset-1 link.
			if (v == 0 && tab.beginLogIndex > 1) {
				//compress - entire block is free
				long link = Value.getLong (u.data, 1);
				long nextGen = Value.getLong (u.data, 1 + 8);
				Value.putLong (freePtr, u.data, 1);
				freePtr = tab.beginLogIndex;
				u.update();
				removePage (u);
				u = newPage(nextGen - 1);
				Value.putLong (link, u.data, 1);
			} else {
				Value.putLong (0, u.data, tab.beginLogOffset);
				Value.putInt (v, u.data, 21);
				// Clearing the last used slot walks back over cleared ones. With t 4 and the slot
				// at 57, slot 49 is checked; if it holds a pointer, t becomes 3.
				if (tab.beginLogOffset + 8 == vv) {	//shrink used count past empty entries
					while (--t > 0)
						if (Value.getLong(u.data, tab.beginLogOffset -= 8) != 0) break;
					Value.putInt (t, u.data, 17);
				}
			}
			u.update();
		}
		removePage (u);
		tab.stnt.session.tracel (1, 0, "freeing " + tab.beginLog + " to " + tab.logLast + " (" + freePtr + ")");
		// The log's data blocks, from beginLog to logLast, go onto the free chain.
		free (tab.beginLog, tab.logLast);
		tab.beginLog = 0;
		tab.beginLogIndex = 0;
	}
}

}
