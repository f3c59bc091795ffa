package COM.RalbeTo.DBSystem;

/**
 * Cursor over one page of sorted key records of a SortNdx, used for the merge passes and for
 * building index levels. The page layout is that of KeyedNdx: count at 1, chain flag at 29, level
 * at 30, next page at 34, records from the page prefix on; a record is a marker byte (64 in use),
 * the 8-byte tag and the key columns one after the other (locator columns hold the locator).
 * <p>
 * Column values are read from the current record: the displacement is counted from the first key
 * column, and the sequential forms start at the first column.
 */
class KeyedRec implements Bufferable
{
	protected SortNdx sort;

	/**
	 * Image of the loaded page, or of the node being built.
	 */
	protected byte[] data;

	/**
	 * Block of the loaded page.
	 */
	protected long tag = 0;

	/**
	 * Entries in the node being built.
	 */
	protected int used = 0;

	/**
	 * Number and byte offset of the current record; no record is current while offset is below
	 * the page prefix.
	 */
	protected int recPtr = -1;
	protected int offset = 0;

	/**
	 * Column displacement of the sequential getValue and putValue.
	 */
	protected int disp = 0;

	public KeyedRec(SortNdx sort)
	{
		this.sort = sort;
		// The buffer holds exactly one page of blkLen bytes.
		data = new byte[sort.blkLen];
	}

	/**
	 * Drops the current record.
	 */
	public void clear()
	{
		recPtr = -1;
		offset = 0;
	}

	/**
	 * The next page of the chain, 0 at its end.
	 */
	public long getChain()
	{
		// Bytes 34 onward count as a chain only while the flag at 29 is positive.
		return data[29] > 0 ? Value.getLong(data, 34) : 0L;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDisp(int index)
	{
		return index;
	}

	/**
	 * Tag of the row of the current record.
	 */
	public long getKeyTag()
	{
		// The tag is the 8 bytes right after the marker byte.
		return Value.getLong(data, offset + 1);
	}

	public String getName()
	{
		return sort.getName();
	}

	/**
	 * Copies the current record to dst at off.
	 */
	public void getRec(byte[] dst, int off)
	{
		// A whole record is copied, recLen bytes, marker and tag included.
		System.arraycopy(data, offset, dst, off, sort.recLen);
	}

	public long getTag()
	{
		return tag;
	}

	public int getUsed()
	{
		return used;
	}

	/**
	 * The key column at displacement disp of the current record; without a current record a value
	 * with mark 4.
	 */
	public Value getValue(byte type, int disp, int len)
	{
		if (offset < sort.preSize)
			return new ValueDescr(type, Value.IMARK);
		// Key columns start after the marker byte and the 8-byte tag. A record at offset 100 with
		// disp 12 is read from byte 121.
		int pos = offset + 9 + disp;
		switch (type) {
		case 2:
		case 69:
		case 70:
			// Only mark 0 carries a locator.
			return new ValueDescr(type, data[pos], data[pos] == 0 ? new DBObjLocator(sort.tab, data, pos + 1) : null);
		default:
			return new ValueDescr(type, data, pos, len);
		}
	}

	public Value getValue(byte type, int disp, int len, boolean first)
	{
		// first restarts at the first column; each call then advances by len, so columns must be
		// read in order with their lengths.
		if (first) this.disp = 0;
		Value value = getValue(type, this.disp, len);
		this.disp += len;
		return value;
	}

	/**
	 * Copies the key of the current record to the slots of buf.
	 */
	public void move(ValueBuffer buf)
	{
		// All sort.count key slots are copied.
		sort.move(buf, this, sort.count);
	}

	/**
	 * Moves to the next record in use on the page.
	 *
	 * @return false at the end of the page
	 */
	public boolean next()
	{
		int n = Value.getInt(data, 1);
		// Record i lies at preSize + i * recLen. After a false return recPtr stays at the count,
		// so later calls keep returning false.
		while (++recPtr < n) {
			offset = sort.preSize + recPtr * sort.recLen;
			if (data[offset] == 64) return true;
		}
		return false;
	}

	/**
	 * Makes the record at byte offset pos current.
	 */
	public void obtainKey(int pos)
	{
		offset = pos;
		// recPtr is derived from pos, so next() continues after this record; pos must lie on a
		// record boundary.
		recPtr = (pos - sort.preSize) / sort.recLen;
	}

	public void putValue(Value value, int disp, int len)
	{
		// This writes where getValue reads, so a record must be current.
		value.toBytes(data, offset + 9 + disp, len);
	}

	public void putValue(Value value, int disp, int len, boolean first)
	{
		if (first) this.disp = 0;
		putValue(value, this.disp, len);
		this.disp += len;
	}

	public void setTag(long tag)
	{
		this.tag = tag;
	}

	public void setUsed(int used)
	{
		this.used = used;
	}

	/**
	 * Loads the page and makes its first record in use current.
	 *
	 * @return false if the page holds no record
	 */
	public boolean store(DBPageVariable page)
	{
		page.fetch(0, data);
		// The previous position is dropped before the scan, so next() starts from the page's first
		// record.
		clear();
		// This is false for an empty page and for a page whose records are all unused.
		return next();
	}
}
