package COM.RalbeTo.DBSystem;

/**
 * Table of the cache modes (flash, transient, jit): the cache-mode twin of DBTableVariable. The
 * rows are DBCacheRows of a DBCacheFile, which loads them from the table file and stores them back
 * when the system closes down (see DBMeta mode bits LOAD and STORE). Columns are addressed by
 * ordinal; getDisp maps a column displacement to its ordinal.
 * <p>
 * A tag is the physical pointer of a row: rows loaded from the file keep the tag they had there,
 * and a new row gets the tag after the last row, so the rows stay in tag order and
 * DBCacheFile.translate finds a row by its tag. Deleted rows stay in the cache, flagged.
 */
public class DBTableCache extends DBTable
{
	public DBCacheFile cache = null;	// resource holding the rows
	protected DBMetaVariable meta;
	protected DBCacheRow row = null;	// current row
	protected Value[] data;	// new values of the current row, by column ordinal
	protected boolean buffered = false;	// data is live

	public DBTableCache(DBMetaVariable meta)
	{
		this.meta = meta;
		// One slot per column, by ordinal.
		data = new Value[meta.cols.length];
	}

	/**
	 * Append a new row after the last one and lock it.
	 */
	protected int append(boolean lock) throws DBException
	{
		DBCacheRow r;
		// lastTag and append run under the cache lock, so two tables cannot take the same tag.
		synchronized (cache) {
			r = cache.append(lastTag() + 1);
		}
		return append(r, lock);
	}

	/**
	 * Make the row current and lock it. All columns of the new values start as null; when the lock
	 * fails the row is dropped again.
	 */
	protected int append(DBCacheRow r, boolean lock) throws DBException
	{
		row = r;
		// Cleared before the lock, so a failed lock leaves no live buffer.
		buffered = false;
		curPtr = r.phyPtr;
		int result = stnt.lock(this, (lock) ? 462850 : 266241);
		if (result != 0)
			r.purge();
		else {
			for (int i = 0; i < data.length; i++)
				data[i] = new ValueDescr(meta.cols[i].type, Value.AMARK);
			buffered = true;
		}
		return result;
	}

	/**
	 * Attach the cache of the table if not yet done.
	 */
	public void attach() throws DBException
	{
		// The cache is set through setResource; until then it stays null.
		if (cache == null)
			DBSystem.attach(stnt, new DBImplVariable(stnt.session.getDataSpace(meta.fileDataSpace, meta.id.typeTab),
				meta, (meta.metaObject != null) ? stnt.session.getDataSpace(meta.metaObject.fileDataSpace,
				meta.metaObject.id.typeTab) : null, meta.metaObject, DBMeta.FORCE_CACHE), this);
	}

	/**
	 * Close the table and tell the cache.
	 */
	public void close() throws DBException
	{
		super.close();
		if (cache != null)
			cache.closeTable(this);
	}

	public void delete()
	{
		cache.delete();
	}

	/**
	 * A cache partition always exists (see DBImplFile.exists).
	 */
	public boolean exists()
	{
		// Before attach this is true as well.
		return cache == null || cache.exists();
	}

	/**
	 * Fetch the row with tag ptr. Returns 0 if found, 1 if there is no such row or it is deleted.
	 */
	protected int fetch(long ptr, boolean lock) throws DBException
	{
		buffered = false;
		// ptr is a tag; translate gives the 1-based position that fetch takes.
		row = cache.fetch(cache.translate(ptr));
		return (row == null || row.isEmpty()) ? 1 : 0;
	}

	/**
	 * Fetch the next row in tag order, skipping deleted rows. Returns 2 after the last row.
	 */
	public int fetchNext(boolean lock) throws DBException
	{
		// curPtr 0 means no current row, so the scan starts at position 1.
		long rowLog = (curPtr == 0) ? 0 : cache.translate(curPtr);
		for (;;) {
			DBCacheRow next = cache.fetch(++rowLog);
			if (next == null)
				return 2;
			int result = fetchBase(next.phyPtr, lock);
			// Result 1 (no row or deleted) moves on to the next position; any other result ends
			// the scan.
			if (result != 1)
				return result;
		}
	}

	/**
	 * Cache rows are held as values and have no byte image: null.
	 */
	public byte[] getBuffer()
	{
		return null;
	}

	/**
	 * Ordinal of the column at the displacement.
	 */
	public int getDisp(int pos)
	{
		return meta.getDisp(pos);
	}

	public long getId()
	{
		return meta.id.getId();
	}

	public DBMeta getMeta()
	{
		return meta;
	}

	public String getName()
	{
		return (cache != null) ? cache.getName() : meta.fileName;
	}

	/**
	 * Rows have no byte image, so the image of the current row starts at 0.
	 */
	public int getOffset()
	{
		return 0;
	}

	public int getRecl()
	{
		return meta.recl;
	}

	public DBResource getResource()
	{
		return cache;
	}

	public int getType()
	{
		return meta.id.typeTab;
	}

	/**
	 * Column value of the current row by ordinal: the new value while the buffer is live, else the
	 * stored one. Without a current row the value has mark 4; a column never set is null (mark 2).
	 */
	public Value getValue(byte type, int disp, int vlen)
	{
		Value value;
		// While the buffer is live, a column never set is null here and becomes AMARK below.
		if (buffered)
			value = data[disp];
		else if (row == null)
			return new ValueDescr(type, Value.IMARK);
		else
			value = row.getValue(stnt.session, type, disp, vlen);
		return (value != null) ? value : new ValueDescr(type, Value.AMARK);
	}

	public Value getValue(byte type, int disp, int vlen, boolean lock)
	{
		return getValue(type, disp, vlen);
	}

	/**
	 * Tag of the last row of the cache, 0 when it is empty. The caller holds the cache lock.
	 */
	protected long lastTag() throws DBException
	{
		// Positions are 1-based, so rows.size() is the last. An empty cache gives tag 0, so its
		// first row gets tag 1.
		DBCacheRow last = cache.fetch(cache.rows.size());
		return (last != null) ? last.phyPtr : 0;
	}

	/**
	 * Nothing has to reach a disk before the log, so there is no page to mark; true when a row is
	 * current.
	 */
	public boolean mark(long ptr)
	{
		return row != null;
	}

	/**
	 * Open the table, attaching its cache if needed.
	 */
	public void open(int mode) throws DBException
	{
		if (cache == null)
			attach();
		// The cache is opened before the table.
		cache.open(mode);
		super.open(mode);
	}

	/**
	 * Flag the current row deleted.
	 */
	protected int purge()
	{
		if (row == null)
			return 1;
		row.purge();
		// The buffer goes with the row. cache.updated flags the change for storing at close down.
		buffered = false;
		cache.updated = true;
		return 0;
	}

	/**
	 * Returns 0 if the buffer holds the values of a row.
	 */
	protected int put()
	{
		return buffered ? 0 : 1;
	}

	/**
	 * Make the buffer live, starting from the stored values of the current row. Rows have no byte
	 * image, so null is returned.
	 */
	public byte[] putBuffer()
	{
		// Only the first call loads the stored values; later calls keep the changes made since.
		if (!buffered && row != null) {
			row.fetch(data);
			buffered = true;
		}
		return null;
	}

	/**
	 * Set the column value by ordinal in the buffer; it reaches the row with update().
	 */
	public void putValue(Value value, int disp, int vlen)
	{
		putBuffer();
		data[disp] = value;
	}

	public void putValue(Value value, int disp, int vlen, boolean lock)
	{
		putValue(value, disp, vlen);
	}

	/**
	 * Append the row at tag ptr: a deleted row with that tag is taken again, a tag after the last
	 * row is added; otherwise the row is appended at a new tag.
	 */
	public int reappend(long ptr, boolean lock) throws DBException
	{
		DBCacheRow r;
		synchronized (cache) {
			// Check and append under one lock. For example, with last tag 10: ptr 12 is added as
			// 12, and ptr 7 with no row or a live row is appended at 11.
			r = cache.fetch(cache.translate(ptr));
			if (r == null && ptr > lastTag())
				r = cache.append(ptr);
			else if (r != null && !r.isEmpty())
				r = null;
		}
		// append(lock) takes the cache lock again by itself.
		return (r != null) ? append(r, lock) : append(lock);
	}

	/**
	 * Close the resource and remove from System.
	 */
	public synchronized void remove() throws DBException
	{
		super.remove();
		DBSystem.remove(this);
	}

	/**
	 * Reset the current row.
	 */
	public int reset() throws DBException
	{
		buffered = false;
		// With no current row, getValue returns IMARK values.
		row = null;
		return super.reset();
	}

	/**
	 * Set buffer live
	 */
	protected void setNew(boolean mark)
	{
		// false leaves the buffer state as it is.
		if (mark)
			buffered = true;
	}

	/**
	 * Set buffer off; the stored values are read until setNew.
	 */
	protected boolean setOld()
	{
		boolean result = buffered;
		buffered = false;
		return result;
	}

	public void setResource(DBResource resource)
	{
		cache = (DBCacheFile) resource;
	}

	public String toString()
	{
		return (cache != null) ? cache.toString() : getName();
	}

	/**
	 * Store the buffer in the row. Columns never set are stored as null.
	 */
	protected int update()
	{
		if (!buffered)
			return 1;
		for (int i = 0; i < data.length; i++)
			if (data[i] == null)
				data[i] = new ValueDescr(meta.cols[i].type, Value.AMARK);
		// A row that had been stored and was deleted is stored again as a change.
		boolean revived = (row.flag & (DBCacheRow.INUSE | DBCacheRow.DELETED)) == (DBCacheRow.INUSE | DBCacheRow.DELETED);
		row.update(data);
		if (revived)
			row.flag |= DBCacheRow.UPDATED;
		cache.updated = true;
		return 0;
	}
}
