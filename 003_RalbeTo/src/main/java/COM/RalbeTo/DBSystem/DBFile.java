/*
 * Reads and writes fixed-size blocks of one OS file, placing block n at n * blkLen + hdrSize, for
 * a chain of table accessors that each hold at most one current page. Accessors on the same block
 * share one DBPage, counted by ref. The last release of a dirty page writes it back, after the
 * owning session's transaction has flushed its log up to that page's sequence. Closing or dropping
 * the file leaves a closeCode, so later calls on it fail with a reportable reason. Removing the
 * last accessor closes the file and unregisters it from DBSystem.
 */
package COM.RalbeTo.DBSystem;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DBFile implements DBResource {
static public final int READONLY = 1;
static public final int READWRITE = 2;
static public final int CREATE = 3;
static public final int FORCECREATE = 7;

static public final int DBFILE = 1;

/**
 * Fills every position of a block read from past the end of the file.
 */
public static final byte RECEOF = (byte) 0xff;

File fileName;
public DBTableFile head = null;	//chain of File accessor controls
RandomAccessFile file = null;	//OS file control
public int blkLen;	//block size of file - set in impl

public int closeCode = 0;	//reason for close - used to report to user
public String logicalName = null; //private name used for reporting
int mode = 0;	//open mode - see top
/**
 * Added to every block offset, so a subclass header can sit in front of block 0.
 */
int hdrSize = 0;	//size of page header
protected DBImpl impl = null;

long highWater = 0;	//database only
long recCount = 0;	//table only
/**
 * Only ever raised, by setEof.
 */
long eofPtr = 0;
long totalAccessors = 0;

/**
 * Shared by all files and used only in the trace lines of open and remove.
 */
static volatile long opens = 0;

/**
 * For subclasses that are set up later through init.
 */
protected DBFile ()
{
}

public DBFile (DBImpl i)
{
	impl = i;
	fileName = impl.getFile();
	blkLen = ((DBMetaFile)impl.getMeta()).blkl;
}

/**
 * Pushes the accessor's table onto the front of the chain and binds it to this file.
 */
public synchronized void attach (DBStnt stnt, DBAccessor acc)
	throws DBException
{
	DBTableFile t = (DBTableFile) acc.getAccessor();
	t.file = this;
	t.chain = head;
	head = t;
	++totalAccessors;
}

protected synchronized void cleanLog (DBSession ses)
	throws DBException
{
	DBTableFile c = head;
	while (c != null) {
		// Unmarked changes (index nodes) are written too: a page another accessor still holds is
		// not written on release, and the log cannot redo it.
		if (c.page != null && (c.page.logSession == ses || c.page.logSession == null))
			cleanPage (c.page);
		c = c.chain;
	}
}

/**
 * The log is flushed before the page is written, so the log covering the change reaches disk
 * first.
 */
protected void cleanPage (DBPage page)
	throws DBException
{
	if (file == null) exceptionClosed();
	if (page == null) return;
	if (! page.dirty) return;
	flushLog (page);
	write (page.data, (page.blkPtr * blkLen) + hdrSize);
	DBSystem.statistics.writePage (page);
	page.dirty = false;
}

public synchronized void cleanPage (DBTableFile table)
	throws DBException
{
	cleanPage (table.page);
}

/**
 * Does nothing when already closed. Resetting mode makes the next open of any mode reopen the
 * file.
 */
public synchronized void close ()
	throws DBException
{
	if (file != null) {
		try {
			file.close();
			DBSystem.statistics.closeFile (this);
		} catch (IOException ex) {exceptionFile (ex);}
		file = null;
		closeCode = 148;	//"Database/File not open/closed"
		mode = 0;
	}
}

public boolean closeDown (DBStnt stnt)
{
	return false;
}

/**
 * Closes only when this table is the sole accessor on the chain.
 */
synchronized void closeTable (DBTableFile table)
	throws DBException
{
	if (table == head && table.chain == null) close();
}

public void delete()
{
	try {
		close(); 
	} catch (DBException e) {}

	delete(fileName);
}

public static void delete (File name)
{
	name.delete();
}

/**
 * The code and name are set after close, so a later access reports the drop under the given name
 * rather than a plain close.
 */
public void drop (DBStnt stnt, String name)
	throws DBException
{
	if (file != null) {
		try {close();
		} catch (DBException ex) {}
		closeCode = 149;	//"Drop file %%1"
		logicalName = name;
	}
	fileName.delete();
}

public void exceptionClosed ()
	throws DBException
{
	// Returns quietly while the file is open.
	if (file == null) throw new DBException (closeCode, logicalName != null ? logicalName : fileName.toString());
}

public void exceptionFile (Exception ex)
	throws DBException
{
	throw new DBException (129,fileName.toString()); //"Exception raised in file %%1"
}

public boolean exists ()
{
	return fileName.exists();
}

protected void flushLog (DBPage page)
	throws DBException
{
	if (page.logSequence > 0 && page.logSession != null) {
		page.logSession.transaction.flushLog (page.logSequence);
	}
	page.logSequence = 0;
	page.logSession = null;
}

public DBImpl getImpl()
{
	return impl;
}

public String getName()
{
	return impl.toString();
}

/**
 * With blkLen 1024, a 4096-byte file gives (4096 - 1024) / 1024 = 3. Files shorter than one block
 * give 0.
 */
public long last ()
	throws DBException
{
	exceptionClosed();
	try {
		long rv = (file.length () - blkLen) / blkLen;
		if (rv < 0) rv = 0;
		return rv;
	} catch (IOException ex) {exceptionFile (ex);}
	return 0;
}

/**
 * A page tagged by another session first has that session's log flushed and its tag cleared, so a
 * page carries the sequence of one session at most. The sequence only moves up. Returns false when
 * the table holds no page.
 */
public synchronized boolean markPage (DBTableFile table, long seq, DBSession s)
	throws DBException
{
	if (file == null) exceptionClosed();
	boolean rv = table.page != null;
	if (rv) {
    if (table.page.logSession != s)
			flushLog (table.page);
		if (seq > table.page.logSequence) {
			table.page.logSequence = seq;
			table.page.logSession = s;
		}
	}
	return rv;
}

protected DBPage newPage ()
{
	return new DBPage (this);
}

/**
 * A block already held by another accessor on the chain is reused, so all accessors see one copy.
 * Otherwise the block is read, and a read past the end yields a block of RECEOF. Either way the
 * caller owns one more reference.
 */
protected DBPage newPage (long ptr)
	throws DBException
{
	DBPage tp = null;
	DBTableFile c = head; //chain of tables for this file
	while (c != null) {
		if (c.page != null)
			if (c.page.blkPtr == ptr) {tp = c.page; break;}
		c = c.chain;
	}
	if (tp == null) {
		tp = newPage();
		if (! read (tp.data, (ptr * blkLen) + hdrSize)) {
			for (int t = 0; t < tp.data.length; t++)
				tp.data[t] = RECEOF;
		}
		tp.blkPtr = ptr;
		DBSystem.statistics.readPage (tp);
	}
	++tp.ref;	//"used by"
	return tp;
}

public synchronized void newPage (DBTableFile table, long ptr)
	throws DBException
{
	// When the table already holds this block, the page is kept; the call only throws if the file
	// is closed.
	if (table.page != null && table.page.blkPtr == ptr)
		exceptionClosed();	//too timid
	else {
		// The old page is released first, so a dirty page losing its last reference is written
		// before the new one is read.
		removePage (table.page);
		table.page = null;
		table.page = newPage (ptr);
	}
}

public synchronized void open (DBStnt stnt, int md)
	throws DBException
{
	// A file already open at this mode or higher is left alone, so READWRITE covers READONLY.
	if (mode >= md) return;
	boolean flag = false;
	close();	//caller has confirmed that no file access is possible
	String m = "";
	switch (md) {
	case READONLY:
		m = "r";
		break;
	case FORCECREATE:
	// Both create modes delete the file and open it "rw", so an empty file is made, and they are
	// recorded as READWRITE.
	case CREATE:
		delete();
		flag = true;
		// fall thru
	case READWRITE:
		m = "rw";
		md = READWRITE;
		break;
	default:
		// exceptionFile always throws, with code 129.
		exceptionFile (null);
	}
	try {
		file = new RandomAccessFile (fileName, m);
		stnt.session.tracel (1, 0, "#open(" + md + "," + mode + "," + ++opens + ") " + fileName + "  " +  file);
		mode = md;
		DBSystem.statistics.openFile (this, mode);
	} catch (IOException ex) {exceptionFile (ex);}
}

/**
 * Returns false when nothing can be read at ptr. A block cut short after its first bytes raises
 * code 1 instead of returning a partial block.
 */
protected boolean read (byte[] buf, long ptr)
	throws DBException
{
	try {
		file.seek (ptr);
		int i = file.read (buf);
		if (i <= 0) {
      return false;
    }
		while (i < buf.length) {
			int ix = file.read(buf, i, buf.length - i);
			if (ix <= 0) {
				throw new DBException (1, "{" + ptr + "}" + fileName.toString());
      }
			i += ix;
		}
    return true;
	} catch (IOException ex) {exceptionFile (ex);}
  return false;
}

public void remove ()
	throws DBException
{
	//caller should have closed all accessors
	try { close(); }
	finally { DBSystem.remove (this); }
}

/**
 * The page is released only while the file is open. An accessor at the head is unlinked directly;
 * if it was the last, remove() closes and unregisters the file. Any other accessor is unlinked
 * from its predecessor on the chain.
 */
public synchronized boolean remove (DBAccessor acc)
	throws DBException
{
	DBTableFile table = (DBTableFile) acc.getAccessor();
	boolean rv = true;
	if (file != null) {
		removePage (table.page);
		table.page = null;
	}
	if (table == head) {
		head = table.chain;
		if (table.chain == null && file != null)
			table.stnt.session.tracel (1, 0, "#close(" + (--opens) + ") " + impl + " " + file);
		if (head == null) remove();
	} else {
		DBTableFile up = head;	//start of chain
		while (up != null && up.chain != table)
			up = up.chain;	//look for table on chain
		rv = up != null;	//is on this file's chain?
		if (rv) up.chain = table.chain;	//yes - remove it
	}
	return true;
}

/**
 * While this is the page's last reference (ref 1 or less), it is cleaned before the count drops,
 * so the final holder writes it.
 */
protected void removePage (DBPage page)
	throws DBException
{
	//Accept null as a convenience so caller doesn't have to check
	if (page != null) {
    if (page.ref <= 1) cleanPage (page);
		--page.ref;
	} else if (file == null) { // file has been closed
		exceptionClosed ();
	}
}

public synchronized void removePage (DBTableFile table)
	throws DBException
{
	removePage (table.page);
	table.page = null;
}

synchronized void setEof (long ptr)
{
	if (ptr > eofPtr) eofPtr = ptr;
}

/**
 * Rounds up to the block boundary strictly above ptr: with blkLen 1024, both ptr 1500 and ptr 1024
 * give 2048.
 */
protected void setHighWater (long ptr)
{
	highWater = ((ptr + blkLen) / blkLen) * blkLen;
}

/**
 * A pointer below high water adds recs to the record count. One within a block above it raises
 * high water instead, and anything farther is ignored.
 */
synchronized void setHighWater (long ptr, int recs)
{
	if (ptr < highWater + blkLen) {	//add a little fudge
		if (ptr < highWater) recCount += recs;
		else setHighWater (ptr);
	}
}

public String toString()
{
	return "<" + highWater + "," + recCount + "," + eofPtr + "," + totalAccessors + "> " + impl;
}

protected void write (byte[] buf, long ptr)
	throws DBException
{
	try {
		file.seek (ptr);
		file.write(buf);
	}
	catch (IOException ex) {exceptionFile (ex);}
}

}
