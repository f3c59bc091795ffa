/*
 * Keeps a transaction's log as a chain of fixed-size pages and uses it to roll back a failed
 * transaction or, after a crash, an unfinished one. startLog writes a start record. Each table
 * change goes through log(), which streams a record header plus before and after images, with
 * variable-length locator contents, across pages linked by NEXT and PRIOR pointers. endLog writes
 * an end record, first undoing the transaction when it failed under a rollback mode. Reading is
 * driven by resetLog and scanLog, which share curPtr, page, logDisp and dir; undoLog replays
 * records backwards through tables opened by recoverDBTable, and recover() walks index pages of
 * log start pointers looking for transactions that started but never ended.
 */
package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;
import java.util.Hashtable;

public class DBTableLog extends DBTableBlock implements DBLog
{
	//HEADER
	public final static int SIZEHDR = 33;

	public final static int HDR_NEXT = 1;
	public final static int HDR_PRIOR = 9;
	public final static int HDR_SIZE = 17;
	public final static int HDR_REC = 21;
	public final static int HDR_GEN = 25;

	//REC
	public final static int SIZEREC = 48;

	public final static int REC_TRANS = 0;
	public final static int REC_ID = 8;
	public final static int REC_CTL1 = 16;
	public final static int REC_CTL2 = 24;
	public final static int REC_OP = 32;
	public final static int REC_RECL_OLD = 36;
	public final static int REC_RECL_NEW = 40;
	public final static int REC_VAR_COUNT = 44;

	//DATA
	public final static int SIZEDATA = 479;

	/**
	 * Op-word bits telling which images a record carries: 0x100 the before image, 0x200 the after
	 * image. The low byte is the operation, where 6 starts a transaction, 7 ends it successfully
	 * and 8 ends it as failed.
	 */
	public final static int MASK_DATA = 0x300;

	/**
	 * Values of dir; WRITERESTORE is only a request to resetLog, which turns it into WRITE at
	 * logLast.
	 */
	public final static int WRITE = 1;
	public final static int READFORWARD = 2;
	public final static int READBACKWARD = 3;
	public final static int WRITERESTORE = 4;

	/**
	 * Logging modes for base tables and index tables, set by set(); logFlag matches them against a
	 * change's op bits, and bit 0x2000 in either makes endLog roll back a failed transaction.
	 */
	int modeBase;
	int modeIndex;

	public final static Long ZEROL = new Long(0L);

	int dir = WRITE;

	boolean reset;

	boolean crash = false;	// recover is undoing a crash: recoverDBTable rebuilds the indexes

	/**
	 * Generation read by recover from the start page; scans stop at any page whose HDR_GEN differs
	 * from it.
	 */
	long gen = 0;
	/**
	 * First page this object started logging on, set only once by startLog.
	 */
	long beginLog = 0;
	/**
	 * Position of recover's walk over index pages: the page and the byte offset of the start
	 * pointer being recovered; beginLogIndex is 0 outside that walk.
	 */
	long beginLogIndex = 0;
	int beginLogOffset;

	/**
	 * First page of the current transaction; forward scans start here and backward scans stop
	 * here.
	 */
	long beginTrans;
	/**
	 * Offset, within the page's data area, of the record the scan is on; the record's bytes start
	 * at logDisp + SIZEHDR.
	 */
	int logDisp;
	/**
	 * Page the writer appends to; log() moves it to each page it allocates.
	 */
	long logLast = 0;

	DBImpl impl;
	DBMetaFile metaFile;

	int blkLen;
	int recLen;
	int blocking;

	public DBTableLog(DBMetaFile metaFile)
	{
		super(metaFile);
		recLen = metaFile.recl;
		blkLen = metaFile.blkl;
		// Records per block, used to turn a 1-based pointer into a block and an offset: with
		// 4096-byte blocks and 512-byte records, blocking is 8 and pointer 9 maps to block 1,
		// offset 0.
		blocking = blkLen / recLen;
	}

	/**
	 * Claims the next free slot: starting after the last allotted slot, or after the file's last
	 * block when none was allotted, it locks each candidate and loads its page until one whose
	 * first byte is 0xff turns up. A lock failure returns its code; otherwise the slot is kept in
	 * allot and its bytes are fetched into data.
	 */
	protected int append(boolean locked) throws DBException
	{
		rec = null;
		curPtr = (allot == 0)? file.last() * blocking: allot - 1;
		this.locked = false;
		do
		{
			// Releases the lock on the previous candidate, which turned out not to be free.
			if(this.locked)
				stnt.unlock(this);

			curPtr++;
			int flag = stnt.lock(this, (locked)? 462850: 266241);
			if(flag != 0)
				return flag;
			// The lock is kept only when the caller asked for it; this.locked then tells the next
			// pass to release it.
			this.locked = locked;
			file.newPage(this, (curPtr - 1) / blocking);
		}
		while(page.data[recDisp = ((int)((curPtr - 1) % blocking)) * recLen]
		 	!= (byte)0xff);

		allot = curPtr;
		page.fetch(recDisp, rec = data);
		return 0;
	}

	/**
	 * Copies the locator area at the front of a variable-length record (one leading byte, then
	 * varCount entries of 10 bytes) and rewrites each entry of type 1 or 2 whose first byte is 0
	 * as type 3, holding its content length and the position that content takes after the record.
	 * With recl 100 and two such entries of 30 and 20 bytes, they get positions 100 and 130.
	 * Returns null for non-variable tables or no variable columns.
	 */
	protected byte[] buildLocators
		(DBTable table, byte[] buffer, int offset) throws DBException
	{
		if(!(table instanceof DBTableVariable))
			return null;

		DBTableVariable varTable = (DBTableVariable)table;
		int varCount = varTable.varCount;
		if(varCount <= 0)
			return null;

		byte[] data = new byte[varCount * 10 + 1];
		Value.move(data, 0, buffer, offset, data.length);

		int recl = varTable.getRecl();
		for(int i = 1; i < data.length; i += 10)
			if(data[i] == 0)
			{
				byte type = data[i + 1];
				switch(type)
				{
				default:
					break;
				case 1:
				case 2:
					// Types 1 and 2 carry an 8-byte index that locatorLength turns into the
					// content length.
					long index = Value.getLong(data, i + 2);
					int length = (int)varTable.locatorLength(type, index);

					data[i + 1] = 3;
					Value.putInt(length, data, i + 2);
					Value.putInt(recl, data, i + 2 + 4);
					recl += length;
					break;
				}
			}

		return data;
	}

	public void endLog(boolean success, long logSequence) throws DBException
	{
		//do it in dual phases:
		//if not committed, and is in rollback mode,
		//...rollback itself, and
		//...flush trans's log, i.e., compensation logs,
		//...and then, log the transaction ending

		boolean phase2 = !success &&
			( ((modeBase & 0x2000) != 0) ||
			((modeIndex & 0x2000) != 0) );

		// Undo reads this transaction backwards from logLast, with forced rollback set around it
		// and restored afterwards.
		if(phase2)
		{
			resetLog(READBACKWARD, 0);
			Object forceRollback = DBLock.setForceRollback
				(stnt.session.lockSession);
			try {
			undoLog(logSequence);
			} catch(DBException e)
			{
			stnt.session.tracel(0, 0, "undo Exception " +  e);
			throw e;
			}
			DBLock.getStatus(stnt.session.lockSession);
			DBLock.resetForceRollback(forceRollback);
			// Returns to writing at logLast so the end record is appended after the existing
			// records.
			resetLog(WRITERESTORE, 0);
			((DBTransaction)stnt).flushLog(0, Long.MAX_VALUE);
			DBSystem.flushLog(stnt.session);
		}

		// Op 7 marks a successful end and op 8 a failed one; recover treats either one as closing
		// the transaction.
		log(null, 0, 0, (success)? 7: 8, logSequence);
		if(phase2)
			((DBTransaction)stnt).flushLog(0, Long.MAX_VALUE);
	}

	/**
	 * Loads the page holding the 1-based pointer and positions recDisp on it. Returns 0 when the
	 * slot's first byte has the high bit clear, 2 when it is 0xff and 1 for other high-bit values;
	 * the page is loaded in every case.
	 */
	protected int fetch(long pointer, boolean share) throws DBException
	{
		int flag = 0;
		byte type;

		rec = null;
		recDisp = (int)((pointer - 1) % blocking) * recLen;
		file.newPage(this, (pointer - 1) / blocking);

		if( ((type = page.data[recDisp]) & (byte)0x80) != 0)
			flag = (type == (byte)0xff)? 2: 1;
		return flag;
	}

	/**
	 * Writes the current page back only when its log sequence lies after before and not after
	 * after, so flush(0, Long.MAX_VALUE) writes any page with a positive sequence.
	 */
	public void flush(long before, long after) throws DBException
	{
		if(page != null && page.logSequence > before
			&& page.logSequence <= after)
		{
			file.cleanPage(this);
		}
	}

	/**
	 * Rebuilds the before or after image of the current record into the table's put buffer.
	 * Returns false when the record lacks that image, when its stored length differs from old plus
	 * new length, or when the page chain ends early.
	 */
	public boolean getLog(DBTable table, boolean before) throws DBException
	{
		boolean flag;

		byte[] buffer = getBuffer();

		int mode = Value.getInt(buffer, logDisp + SIZEHDR + 8
			+ REC_OP) & MASK_DATA & (before? 0x100: 0x200);
		if(flag = mode != 0)
		{
			long length = Value.getLong(buffer, logDisp + SIZEHDR)
				- SIZEREC;
			int oldRecl = Value.getInt(buffer, logDisp + SIZEHDR + 8
				+ REC_RECL_OLD);
			int newRecl = Value.getInt(buffer, logDisp + SIZEHDR + 8
				+ REC_RECL_NEW);

			int locatorsL = Value.getInt(buffer, logDisp
				+ SIZEHDR + 8 + REC_VAR_COUNT) * 10 + 1;

			if(flag = (oldRecl + newRecl == length))
			{
			int disp = logDisp + SIZEHDR + 8 + SIZEREC;
			// The after image follows the before image, so the before image's bytes are skipped
			// first.
			if(!before)
			disp = getSlice(disp, null, 0, oldRecl);

			int recl;
			buffer = table.putBuffer();
			recl = table.getRecl();

			// For variable records the locator area comes first, then the rest of the fixed
			// record, then each type-3 locator's content in entry order, as log() wrote them.
			if(disp > 0 && locatorsL > 1)
			{
				byte[] locators = new byte[locatorsL];
				disp = getSlice(disp, locators, 0, locatorsL);
				disp = getSlice(disp, buffer, locatorsL,
					recl - locatorsL);

				DBMeta meta = table.getMeta();

				for(int i = 1; disp > 0 && i < locatorsL; i+= 10)
				{
					ValueDescr descr;
					// Column type defaults to 3 when the table has no metadata.
					byte type = 3;
					if(meta != null)
						type = meta.cols[meta.getDisp(i)].type;

					if(locators[i] == 0)
					switch(locators[i + 1])
					{
					case 0:
					{
						//locator kept inside the locators area
						int len = Value.getInt(locators, i + 2);

						byte[] data = new byte[len];
						Value.move(data, 0, locators, i + 2 + 4, len);

						descr = new ValueDescr(type,
							new DBObjLocator(stnt.session, data));
						break;
					}
					case 3:
					{
						int len = Value.getInt(locators, i + 2);
						byte[] data = new byte[len];
						disp = getSlice(disp, data, 0, len);
						descr = new ValueDescr(type,
							new DBObjLocator(stnt.session, data));
						break;
					}
					default:
						descr = new ValueDescr(type, (byte)2);
						break;
					}
					else
						descr = new ValueDescr(type, locators[i]);

					((DBTableVariable)table).putValue(descr, i, 0);
				}
			}
			else
				disp = getSlice(disp, buffer, 0, recl);
			flag = disp > 0;
			}
		}
		// getSlice may have moved on to later pages, so the record's own page is loaded again for
		// the scan to continue.
		fetch(curPtr, false);

		return flag;
	}

	/**
	 * Copies length bytes of the record stream, starting at page offset disp, into data, or only
	 * skips them when data is null. It follows HDR_NEXT whenever a page's used bytes run out and
	 * restarts at SIZEHDR on the next page. Returns the page offset just past the last byte, or 0
	 * when disp was 0 or a next page could not be fetched, so a 0 passed on makes later slices do
	 * nothing; it can leave a different page loaded.
	 */
	protected int getSlice(int disp, byte[] data, int offset, int length)
		throws DBException
	{
		if(disp > 0)
		while(length > 0)
		{
			int len;
			byte[] buffer = getBuffer();
			// HDR_SIZE counts data bytes, so the page's used end is at HDR_SIZE + SIZEHDR and len
			// is what is left before it.
			if((len = Value.getInt(buffer, 17) + SIZEHDR
				- disp) == 0)
			{
				if(fetch(Value.getLong(buffer, 1), false)
					!= 0)
					return 0;
				disp = SIZEHDR;
				len = Value.getInt(buffer = getBuffer(), 17);
			}
			if(len > length)
				len = length;

			if(data != null)
			{
				Value.move(data, offset, buffer, disp, len);
				offset += len;
			}
			disp += len;
			length -= len;
		}
		return disp;
	}

	/**
	 * Logs a change only when logFlag accepts it; the op's image bits are kept only where the
	 * table kind's mode also has them, plus the op byte, and the table supplies its id and tag.
	 */
	public void log(DBTable table, int mode, boolean deleted, long logSequence)
		throws DBException
	{
		int flag = logFlag(table, mode, deleted, modeBase, modeIndex);

		if(flag != 0)
			log(table, table.getId(), table.getTag(),
				mode & flag & MASK_DATA| mode & 0xff, logSequence);
	}

	/**
	 * The logging mode of the table's kind (base or index) when this change is to be logged,
	 * else 0.
	 */
	static int logFlag(DBTable table, int mode, boolean deleted, int modeBase, int modeIndex)
	{
		int flag = table.getType();

		switch(flag)
		{
		case 1:
			flag = modeBase;
			break;
		case 2:
			flag = modeIndex;
			break;
		default:
			flag = 0;
			break;
		}

		if((flag & mode) == 0)
			return 0;
		// Under bit 0x1000 only changes that carry 0x1000 themselves and concern a deleted row are
		// logged.
		if(((flag & 0x1000) != 0)
			&& ((mode & 0x1000) == 0 || !deleted))
			return 0;
		return flag;
	}

	/**
	 * Appends one record: the length word and 48-byte header, then the before image and then the
	 * after image, each as locator area, record bytes and locator contents. Pages fill from
	 * HDR_SIZE on; when the header does not fit in what is left, it goes to a fresh page, while
	 * image bytes may split across any number of pages.
	 */
	public void log(DBTable table, long id, long tag, int mode, long logSequence)
		throws DBException
	{
		int length = 0;
		int disp = 0;
		int offset = 0;
		int another;
		int newRecl = 0;
		int locatorDisp = 0;
		int locatorIndex = 1;
		int off;
		byte[] buffer;

		int flag = mode & MASK_DATA;

		int recl = 0;
		if(flag != 0)
			recl = table.getRecl();

		byte[] query = null;
		byte[] locatorsNew = null;

		byte[] locators = null;

		//always enforce page & curPtr
		if(dir != WRITE || page == null)
		{
			dir = WRITE;
			fetch(curPtr = logLast, true);
		}

		//the record header still has to be written
		boolean flagNext = true;

		while(flagNext || flag != 0)
		{
			buffer = putBuffer();
			off = Value.getInt(buffer, 17);

			// The 56 header bytes must sit on one page because readers take header fields straight
			// from page.data at logDisp.
			if(flagNext && SIZEDATA - off >= SIZEREC + 8)
			{
				flagNext = false;

				// The length word holds the header size plus both image sizes, which getLog checks
				// against oldRecl + newRecl.
				long trans = SIZEREC;
				if( (flag & 0x200) != 0)
				{
					query = table.putBuffer();
					offset = 0;

					locators = locatorsNew = buildLocators(table, query, 0);
					length = newRecl = recl + sizeLocators(locatorsNew);
					trans += newRecl;
				}
				int oldRecl = 0;
				// Runs after the after-image setup, so when both images are logged writing starts
				// with the before image; the after image is set up again once the before image is
				// used up.
				if( (flag & 0x100) != 0)
				{
					query = table.getBuffer();
					offset = table.getOffset();

					locators = buildLocators(table, query, offset);
					length = oldRecl = recl + sizeLocators(locators);
					trans += oldRecl;
				}

				Value.putLong(trans, buffer, off + SIZEHDR);

				off += 8;
				Value.putLong(((DBTransaction)stnt).trans, buffer, off + SIZEHDR);
				off += 8;
				Value.putLong(stnt.session.id, buffer, off + SIZEHDR);
				off += 8;

				Value.putLong(id, buffer, off + SIZEHDR);
				off += 8;
				Value.putLong(tag, buffer, off + SIZEHDR);
				off += 8;

				Value.putInt(mode, buffer, off + SIZEHDR);
				Value.putInt(oldRecl, buffer, off + 4 + SIZEHDR);
				Value.putInt(newRecl, buffer, off + 8 + SIZEHDR);
				Value.putInt( (flag != 0) && (table instanceof DBTableVariable)?
					((DBTableVariable)table).varCount: 0,
					buffer, off + 12 + SIZEHDR);

				off += 16;
			}

			//REC_DATA:
			if(!flagNext)
			{
				// When this pass began on an empty page without writing a header, the bytes
				// written here continue the previous record, and their count becomes HDR_REC, the
				// offset of the first record starting on the page; otherwise HDR_REC is left as it
				// is.
				another = (off == 0)? 0: -1;
				while(length > 0 && off < SIZEDATA)
				{
					int space = SIZEDATA - off;
					if(space > length)
						space = length;

					if(another >= 0)
						another += space;

					// The rewritten locator area takes the place of the record's first
					// locators.length bytes, which is why the record bytes below resume at disp.
					if(locators != null)
						if(disp < locators.length)
						{
							int len = locators.length - disp;
							if(len > space)
								len = space;
							Value.move(buffer, off + SIZEHDR, locators, disp, len);
							length -= len;
							disp += len;
							off += len;
							space -= len;
						}

					// disp counts bytes of the current image, so the same counter first covers the
					// locator area and then the record up to recl.
					if(space > 0 && disp < recl)
					{
						int len = recl - disp;
						if(len > space)
							len = space;
						Value.move(buffer, off + SIZEHDR, query, offset + disp, len);
						length -= len;
						disp += len;
						off += len;
						space -= len;
					}

					// After the record, each type-3 locator's content is streamed; locatorIndex
					// and locatorDisp keep the entry and the byte within it, so content cut at a
					// page end resumes on the next page.
					while(space > 0 && length > 0)
					{
						if(locators[locatorIndex] != 0
							|| locators[locatorIndex + 1] != 3)
						{
							locatorIndex += 10;
							continue;
						}

						int rest = Value.getInt(locators, locatorIndex + 2) - locatorDisp;
						int len = rest;
						if(len > space)
							len = space;

						// The content is read through the original entry's type and index in the
						// table buffer, not the rewritten entry.
						len = (int)((DBTableVariable)table).locatorToBytes(
							query[locatorIndex + 1 + offset],
							Value.getLong(query, locatorIndex + 2 + offset),
							locatorDisp, len, buffer, off + SIZEHDR);

						locatorDisp += len;
						length -= len;
						disp += len;
						off += len;
						space -= len;
						if(len >= rest)
						{
							locatorDisp = 0;
							locatorIndex += 10;
							continue;
						}
						break;
					}

					// An image is done: switch from the before image to the after image if one is
					// pending, else clear the last data bit so the outer loop ends.
					if(length == 0)
					{
						if( (flag & 0x100) != 0)
						{
							flag &= ~0x100;
							if( (flag & 0x200) != 0)
							{
								length = newRecl;
								disp = 0;
								locatorIndex = 1;
								locatorDisp = 0;
								offset = 0;
								query = table.putBuffer();
								locators = locatorsNew;
							}
						}
						else
							flag &= ~0x200;
					}
				}
				if(another >= 0)
					Value.putInt(another, buffer, HDR_REC);
			}

			// Stores the new used size and stamps the page with the log sequence and session,
			// which flush then compares.
			Value.putInt(off, buffer, 17);
			update();
			page.logSequence = logSequence;
			page.logSession = stnt.session;

			// More remains, so a new page is allocated and logLast follows curPtr to it.
			if(flagNext || flag != 0)
			{
				((DBFileLog)file).alloc(this);
				logLast = curPtr;
			}
		}
	}

	/**
	 * Prints the current record's header fields and, with more, hex dumps of its images, then
	 * reloads the record's page since getSlice can move off it; prints nothing when no page is
	 * loaded.
	 */
	public void publishHdr(PrintWriter out, boolean more) throws DBException
	{
		if(page == null)
			return;

		int disp = logDisp + SIZEHDR + 8;
		byte[] buffer = putBuffer();

		int mode;
		int oldRecl;
		int newRecl;
		int vars;

		out.println("op=" + Value.toHex(mode = Value.getInt(buffer, disp + REC_OP), 6)
			+ " old=" + (oldRecl = Value.getInt(buffer, disp + REC_RECL_OLD))
			+ " new=" + (newRecl = Value.getInt(buffer, disp + REC_RECL_NEW))
			+ " var=" + (vars = Value.getInt(buffer, disp + REC_VAR_COUNT))
			+ " trans=" + Value.getLong(buffer, disp + REC_TRANS)
			+ " id=" + Value.getLong(buffer, disp + REC_ID)
			+ " ctl=" + Value.toHex(Value.getLong(buffer, disp + REC_CTL1), 12)
			+ "," + Value.toHex(Value.getLong(buffer, disp + REC_CTL2), 12) );

		if(more && (mode & MASK_DATA) != 0)
		{
			disp += SIZEREC;
			byte[] bytes;
			if(oldRecl > 0)
			{
				disp = getSlice(disp, bytes = new byte[oldRecl], 0, oldRecl);
				Value.dm(out, bytes, 0, oldRecl);
			}
			if(newRecl > 0)
			{
				getSlice(disp, bytes = new byte[newRecl], 0, newRecl);
				Value.dm(out, bytes, 0, newRecl);
			}
			fetch(curPtr, false);
		}
	}

	/**
	 * Prints every record of the current transaction in the chosen direction, then returns to
	 * writing at logLast.
	 */
	public void publishTrans(PrintWriter out, boolean forward, boolean more)
		throws DBException
	{
		resetLog( (forward)? READFORWARD: READBACKWARD , 0);
		while(scanLog())
			publishHdr(out, more);
		resetLog(WRITERESTORE, 0);
		fetch(curPtr, false);
	}

	/**
	 * Positions on the first slot at or after the given pointer whose first byte has the high bit
	 * set, locking each candidate as append does, and records it in allot. Unlike append it does
	 * not fetch the slot's bytes. A lock failure returns its code.
	 */
	public int reappend(long reappend, boolean locked) throws DBException
	{
		if(this.locked)
			stnt.unlock(this);

		int flag;
		rec = null;
		curPtr = reappend - 1;
		this.locked = false;
		do
		{
			if(this.locked)
				stnt.unlock(this);

			curPtr++;
			if( (flag = stnt.lock(this, (locked)?
			 	462850: 266241))
				!= 0)
				return flag;
			this.locked = locked;
			file.newPage(this, (curPtr - 1) / blocking);
		}
		while((page.data[
			recDisp = ((int)((curPtr - 1) % blocking)) * recLen]
				& (byte)0x80) == 0);

		allot = curPtr;
		return 0;
	}

	/**
	 * Walks the chain of index pages from page 1 through HDR_NEXT; each page holds HDR_SIZE start
	 * pointers of 8 bytes from SIZEHDR on. Each nonzero pointer is recovered, then zeroed and its
	 * page written, so a later run skips it. Returns true only when at least one pointer was found
	 * and some recovery undid a transaction.
	 */
	public boolean recover() throws DBException
	{
		boolean success = true, flag = true;
		beginLogIndex = 1;
		while(beginLogIndex > 0 && fetch(curPtr = beginLogIndex, false) == 0)
		{
stnt.session.tracel(0, 0, "recover got index=" + beginLogIndex);
			int last = Value.getInt(page.data, 17) * 8 + SIZEHDR;
stnt.session.tracel(0, 0, "recover last=" + last);

			for(beginLogOffset = SIZEHDR; beginLogOffset < last; beginLogOffset += 8)
			{
				long beginLog = Value.getLong(page.data, beginLogOffset);
stnt.session.tracel(0, 0, "recover offset=" + beginLogOffset + " ptr=" + beginLog);
				if(beginLog > 0)
				{
					// The first pointer found sets success by itself and is the only call told to
					// log the start message; later results are ORed in.
					success = recover(beginLog, flag) || !flag && success;
					flag = false;
					// Recovery moves the page, so the index page is loaded again before its entry
					// is cleared.
					fetch(curPtr = beginLogIndex, false);
					Value.putLong(0, page.data, beginLogOffset);
					page.update();
					file.cleanPage(this);
				}
			}

			beginLogIndex = Value.getLong(page.data, 1);
		}
		beginLogIndex = 0;
		if(flag)
			success = false;
		else if(success)
			stnt.session.control.log(0, 263, 0, stnt.session.control.getCatalogName());
		stnt.session.tracel(0, 0, "recover() " + success);
		return success;
	}

	/**
	 * Scans forward from a log start page for a transaction whose start record (op 6) is not
	 * followed by an end (op 7 or 8) before the scan ends or another transaction's record appears.
	 * Such a transaction is undone with crash set, so indexes are rebuilt first. Returns whether
	 * an undo ran.
	 */
	protected boolean recover(long pointer, boolean command) throws DBException
	{
		stnt.session.tracel(0, 0, "recover(" + pointer + ")...");
		long transId = 0;
		boolean vote = false;
		long point;

		if(fetch(curPtr = pointer, false) == 0)
		{
			gen = Value.getLong(page.data, HDR_GEN);
			resetLog(READFORWARD, curPtr);

			while(true)
			{
				// point keeps the page current before each step, so after the loop it names the
				// page the last step started from.
				point = curPtr;
				if(!scanLog())
					break;
				int mode = Value.getInt(page.data, logDisp + SIZEHDR + 8
					+ REC_OP) & 0xff;
				if(mode == 6)
				{
					transId = Value.getLong(page.data, logDisp + SIZEHDR + 8
						+ REC_TRANS);
					vote = true;
				}
				else if(vote)
				{
					if(transId != Value.getLong(page.data, logDisp + SIZEHDR + 8
					 	+ REC_TRANS))
						break;
					vote = mode != 7 && mode != 8;
				}
			}
			if(vote)
			{
				// Reads back from point to find the last record there before undoing.
				resetLog(READBACKWARD, point);
				vote = scanLog();
				stnt.session.tracel(0, 0, "recovery`=" + vote);

				if(vote)
				{
					if(command)
					stnt.session.control.log(0, 262, 0, stnt.session.control.getCatalogName());

					// The walk follows NEXT pages over the length of the last record. Undo then
					// starts past the end of the page where that record begins, so it is undone too.
					long back = Value.getLong(page.data, logDisp + SIZEHDR);
					back += logDisp;
					back -= Value.getInt(page.data, HDR_SIZE);
					while(back > 0)
					{
						if(fetch(curPtr = Value.getLong(page.data, 1), false)
						 !=  0)
						{
							logDisp = SIZEDATA;
							break;
						}
						back -= Value.getInt(page.data, HDR_SIZE);
					}
					curPtr = point;
					fetch(curPtr, false);
					logDisp = SIZEDATA;

					crash = true;
					undoLog(1);
					crash = false;
					((DBTransaction)stnt).flushLog(0, Long.MAX_VALUE);
					DBSystem.flushLog(stnt.session);
				}
			}
		}
		return vote;
	}

	/**
	 * Returns the cached recover wrapper for the given key, opening the table on first request:
	 * the catalog builds it from the ids decoded by DBTableId, it is pushed onto the undo
	 * statement's table chain and opened, and the wrapper is stored in hold. Throws 131 when there
	 * is no catalog or it yields no table.
	 */
	protected DBTableRecover recoverDBTable(DBStnt stnt, Hashtable hold,
		long tag) throws DBException
	{
		Long key = new Long(tag);
		DBTableRecover recover = (DBTableRecover)hold.get(key);

		if(recover == null)
		{
			DBTable table = null;

			if(this.stnt.session.catalog != null)
			{
					DBTableId tableId = new DBTableId(tag);
					table = this.stnt.session.catalog
						.makeDBTable(stnt,
						tableId.idTab, tableId.typeTab, tableId.dbCatalog);
			}
			if(table == null)
				throw new DBException(131, "Recovery Failure");

stnt.session.tracel(0, 0, "recoverDBTable " + table);
			table.link = stnt.head;
			stnt.head = table;
			table.stnt = stnt;
			table.mode = 16;
			table.open(2);
			// After a crash an index may hold changes whose rows never reached the disk; undo
			// works through the indexes, so they are first built again from the rows.
			for(KeyedAccess index = crash ? table.head : null; index != null; index = index.chain)
				rebuild(stnt, table, (Sortable)index);

			recover = new DBTableRecover(table);
			hold.put(key, recover);
		}

		return recover;
	}

	/** Builds the index again from the table's rows, as REINDEX does. */
	protected void rebuild(DBStnt stnt, DBTable table, Sortable index) throws DBException
	{
		index.start(stnt, 4);
		table.build(new ValueStack(stnt), index);
		table.reset();
	}

	/**
	 * Detaches from the log file before the inherited remove runs.
	 */
	public synchronized void remove()
		throws DBException
	{
		if(file != null)
			((DBFileLog)file).stopLog(this);
		super.remove();
	}

	/**
	 * Sets the scan direction and start page. Forward starts at beginTrans with logDisp -1, so the
	 * first step lands on HDR_REC; backward starts at logLast, or newCur, with logDisp SIZEDATA,
	 * so the first step takes that page's last record; WRITERESTORE returns to writing at logLast
	 * and ignores newCur. The page is dropped when writing or when the start page changes, so the
	 * next fetch or log() reloads it.
	 */
	public void resetLog(int newDir, long newCur) throws DBException
	{
		long zero = logLast;
		dir = newDir;
		switch(dir)
		{
		case READFORWARD:
			zero = beginTrans;
			logDisp = -1;
			break;
		case READBACKWARD:
			logDisp = SIZEDATA;
			break;
		case WRITERESTORE:
			dir = WRITE;
			newCur = 0;
			break;
		default:
			break;
		}
		if(newCur != 0)
			zero = newCur;

		if(dir == WRITE || zero != curPtr)
			file.removePage(this);
		curPtr = zero;
	}

	/**
	 * Moves to the next record in dir and returns true when one was found, leaving page on it and
	 * logDisp at its offset; a forward scan that finds nothing also drops the page.
	 */
	boolean scanLog() throws DBException
	{
		boolean flag = false;
		byte[] buffer;

		switch(dir)
		{
		case READFORWARD:
			if(page == null)
			{
				if(curPtr > 0)
					fetch(curPtr, false);
			}

			if(page == null || gen != Value.getLong(buffer = page.data, HDR_GEN))
				break;

			if(flag = logDisp < Value.getInt(buffer, HDR_REC))
				logDisp = Value.getInt(buffer, HDR_REC);
			else
			{
				// Records chain by length: the next one starts 8 plus the stored length bytes
				// further on.
				long delta = Value.getLong(buffer, logDisp + SIZEHDR) + 8;
				if(flag = delta + logDisp < Value.getInt(buffer, HDR_SIZE))
					logDisp += delta;
				else
					//move on to the next page holding a record
					while((curPtr = Value.getLong(buffer, HDR_NEXT)) > 0
						&& fetch(curPtr, false) == 0
						&& (flag = gen == Value.getLong(buffer = page.data, HDR_GEN))
						&& (logDisp = Value.getInt(buffer, HDR_REC))
						 >= Value.getInt(buffer, HDR_SIZE))
						flag = false;
			}

			if(!flag)
				file.removePage(this);
			break;

		case READBACKWARD:
			while(curPtr > 0)
			{
				if(page == null)
					fetch(curPtr, false);
				if(gen != Value.getLong(buffer = page.data, HDR_GEN))
					break;

				if(logDisp > Value.getInt(buffer, HDR_SIZE))
					logDisp = Value.getInt(buffer, HDR_SIZE);
				// Finds the last record starting before logDisp by walking from HDR_REC. With
				// HDR_REC 0, records of step 64 and 108 and HDR_SIZE 172, successive calls give
				// 64, then 0, then move to the prior page.
				int disp = Value.getInt(buffer, HDR_REC);
				if(disp < logDisp)
				{
					long delta;
					while(disp + (delta = Value.getLong(buffer, disp + SIZEHDR) + 8) < logDisp)
						disp += delta;

					logDisp = disp;
					flag = true;
					break;
				}

				// The transaction's first page holds no earlier records of it, so the scan stops
				// there instead of following PRIOR.
				if(curPtr == beginTrans)
					break;

				curPtr = Value.getLong(buffer, HDR_PRIOR);
				file.removePage(this);
				logDisp = SIZEDATA;
			}
			break;

		default:
			break;
		}

		return flag;
	}

	/**
	 * Binds this log to a statement and its logging modes and pushes it onto the statement's table
	 * chain through link and head.
	 */
	public void set(DBStnt stnt, DBImpl impl, int baseMode, int indexMode,
			boolean reset)
	{
		this.stnt = stnt;
		this.impl = impl;
		this.modeBase = baseMode;
		this.modeIndex = indexMode;
		this.reset = reset;

		this.link = this.stnt.head;
		this.stnt.head = this;
	}

	/**
	 * Total content bytes of rewritten type-3 entries, which is what log() appends after the
	 * record; 0 for null.
	 */
	protected int sizeLocators(byte[] locators)
	{
		int size = 0;
		if(locators != null)
			for(int i = 1; i < locators.length; i+= 10)
				if(locators[i] == 0
					&& locators[i + 1] == 3) {
					int length = Value.getInt(locators, i + 2);
					size += length;
				}

		return size;
	}

	/**
	 * Registers with the log file, keeps the first page ever used in beginLog, marks the current
	 * page as the transaction's start and write position, and writes the op 6 record that undoLog
	 * and recover look for.
	 */
	public void startLog(long trans, long logSequence) throws DBException
	{
		((DBFileLog)file).startLog(this);
		if(beginLog == 0)
			beginLog = curPtr;
		beginTrans = logLast = curPtr;

		log(null, 0, 0, 6, logSequence);
	}

	/**
	 * Applies the records read by scanLog, in the direction the caller set, back onto their tables
	 * until the transaction's start record (op 6) or the end of the log, marking each change with
	 * mark. Tables are opened through a separate statement sharing the session, and hold maps each
	 * table id to a wrapper that tracks logged tags against the rows' present tags.
	 */
	protected void undoLog(long mark) throws DBException
	{
		DBStnt undo = new DBStnt(null);
		undo.session = stnt.session;
		undo.lockMask &= ~0xff00;

		stnt.session.tracel(0, 0, "undo...");

		Hashtable hold = new Hashtable();
		byte[] buffer;
		int mode;
		while(scanLog() && (mode = Value.getInt(buffer = page.data,
			logDisp + SIZEHDR + 8 + REC_OP)
			& 0xff) != 6)
		{
			long tableId = Value.getLong(buffer, logDisp + SIZEHDR + 8 + REC_CTL1);
			long tableTag = Value.getLong(buffer, logDisp + SIZEHDR + 8 + REC_CTL2);
			DBTableRecover recover;
			DBTable table;

			switch(mode)
			{
			// Op 3: restore the before image into the row the logged tag now maps to.
			case 3:
			{
				recover = recoverDBTable(undo, hold, tableId);
				table = recover.getTable();
				long find = recover.find(new Long(tableTag));
stnt.session.tracel(0, 0, "op=" + mode + " old=" + tableTag + " find=" + find);
				if(find > 0 && table.fetchBase(find, true) == 0 && getLog(table, true))
				{
					table.updateBase();
					table.mark(mark);
				}
				break;
			}

			// Op 4: insert the before image again at or after its logged tag, recording the new
			// tag when it differs; a failed read purges the claimed slot.
			case 4:
				recover = recoverDBTable(undo, hold, tableId);
				table = recover.getTable();
stnt.session.tracel(0, 0, "op=" + mode + " old=" + tableTag + " find=" + recover.find(new Long(tableTag)));
				if(table.reappend(tableTag, true) == 0)
				{
					if(getLog(table, true))
					{
						long find = table.getTag();
						if(tableTag != find)
							recover.put(new Long(tableTag),
								new Long(find));
						table.insertBase();
						table.mark(mark);
						break;
					}
					table.purge();
				}
				break;

			// Op 5: delete the row the tag maps to and drop the mapping; a 0 result means there is
			// nothing to delete.
			case 5:
			{
				recover = recoverDBTable(undo, hold, tableId);
				table = recover.getTable();
				long find = recover.remove(new Long(tableTag));
				if(find == 0)
				{
stnt.session.tracel(0, 0, "op=" + mode + " old=" + tableTag + " find=" + find);
					break;
				}
				int flag = table.fetchBase(find, true);
stnt.session.tracel(0, 0, "op=" + mode + " old=" + tableTag + " find=" + find + " flag=" + flag);
				if(flag == 0)
				{
					table.purgeBase();
					table.mark(mark);
				}
				break;
			}

			// Op 9 only stores 0 for the tag in the table's map.
			case 9:
stnt.session.tracel(0, 0, "op=" + mode + " old=" + tableTag + " put=" + 0);
				recoverDBTable(undo, hold, tableId).put(
					new Long(tableTag), ZEROL);
				break;

			default:
				break;
			}
		}
stnt.session.tracel(0, 0, "undo done");

		// The undo statement is removed once the scan ends.
		undo.remove();
	}
}
