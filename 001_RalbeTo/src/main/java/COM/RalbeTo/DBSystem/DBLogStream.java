/*
 * Encodes change-log records into fixed-size blocks from a DBBlockStream and decodes them again,
 * scanning forward or backward. A record is a run of one-byte descriptors, each followed by its
 * value bytes, and it ends with a zero byte. It holds five integer header items (op, ctl1, ctl2,
 * trans, id) and then the row or DDL items. Each block has hdrSize bytes, then a SIZEPRE prefix,
 * then data. Writers call resetLog and then log or logDDL. Readers call resetLog, then scanLog for
 * each record and getLog for its items. data, disp and limit act as the shared cursor.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ServerException;

import java.util.Vector;

public class DBLogStream implements RowStream {
	/**
	 * A descriptor keeps its type in the top five bits (TYPE_MASK) and a size code in the low
	 * three (MOD_MASK). Types below TYPE_DIRECT carry a fixed value of MOD_TO_SIZE bytes.
	 * TYPE_DIRECT and above carry a length field of that width, then that many bytes. From
	 * TYPE_INDIRECT on, getLog(DBTable, boolean) treats the bytes as an object locator id.
	 */
	public static final byte TYPE_IMMEDIATE = 8;
	public static final byte TYPE_INT = 16;
	public static final byte TYPE_FLOAT = 24;
	public static final byte TYPE_DATE = 32;
	public static final byte TYPE_TIME = 40;
	public static final byte TYPE_TIME_TZ = 48;
	public static final byte TYPE_TIMESTAMP = 56;
	public static final byte TYPE_TIMESTAMP_TZ = 64;
	public static final byte TYPE_YEAR = 72;
	public static final byte TYPE_YEAR_MONTH = 80;
	public static final byte TYPE_MONTH = 88;
	public static final byte TYPE_DAY = 96;
	public static final byte TYPE_DAY_HOUR = 104;
	public static final byte TYPE_DAY_MINUTE = 112;
	public static final byte TYPE_DAY_SECOND = 120;
	public static final byte TYPE_HOUR = (byte)128;
	public static final byte TYPE_HOUR_MINUTE = (byte)136;
	public static final byte TYPE_HOUR_SECOND = (byte)144;
	public static final byte TYPE_MINUTE = (byte)152;
	public static final byte TYPE_MINUTE_SECOND = (byte)160;
	public static final byte TYPE_SECOND = (byte)168;
	public static final byte TYPE_DIRECT = (byte)176;
	public static final byte TYPE_DECIMAL = (byte)184;
	public static final byte TYPE_CHAR = (byte)192;
	public static final byte TYPE_CHAR_W = (byte)200;
	public static final byte TYPE_BINARY = (byte)208;
	public static final byte TYPE_INDIRECT = (byte)216;
	public static final byte TYPE_VARCHAR = (byte)224;
	public static final byte TYPE_VARCHAR_W = (byte)232;
	public static final byte TYPE_VARBINARY = (byte)240;
	public static final byte TYPE_MASK = (byte)248;
	public static final int TYPE_SHIFT = 8;

	/**
	 * Size codes 0 to 5 index MOD_TO_SIZE. Codes 6 and 7 mark an item that has no value bytes;
	 * putDescr and putValue write 6 for result or mark 2 and 7 for any other.
	 */
	public static final byte MOD_1 = (byte)0;
	public static final byte MOD_2 = (byte)1;
	public static final byte MOD_4 = (byte)2;
	public static final byte MOD_8 = (byte)3;
	public static final byte MOD_12 = (byte)4;
	public static final byte MOD_16 = (byte)5;
	public static final byte MOD_MARK = (byte)6;
	public static final byte MOD_AMARK = (byte)6;
	public static final byte MOD_IMARK = (byte)7;
	public static final byte MOD_MASK = (byte)7;

	// log descriptor byte, indexed by column type group and subtype
	protected static final byte[][] typeTab =
		{
		{ 0, 0, TYPE_VARBINARY, TYPE_VARBINARY},
		{ 0, TYPE_INT | MOD_1, TYPE_INT | MOD_2, TYPE_INT | MOD_4, TYPE_INT | MOD_8},
		{ 0, TYPE_FLOAT | MOD_4, TYPE_FLOAT | MOD_8},
		{ 0, TYPE_DECIMAL},
		{ 0, TYPE_CHAR, TYPE_VARCHAR, TYPE_CHAR_W, TYPE_VARCHAR_W, TYPE_VARCHAR, TYPE_VARCHAR_W},
		{ 0, TYPE_DATE | MOD_8},
		{ 0, TYPE_TIME | MOD_8, TYPE_TIME_TZ | MOD_12},
		{ 0, TYPE_TIMESTAMP | MOD_12, TYPE_TIMESTAMP_TZ | MOD_16},
		{ 0, TYPE_MONTH | MOD_4, TYPE_YEAR | MOD_4, TYPE_YEAR_MONTH | MOD_4},
		{ 0, TYPE_SECOND | MOD_8, TYPE_MINUTE | MOD_4, TYPE_MINUTE_SECOND | MOD_8, TYPE_HOUR | MOD_4, 0,
			TYPE_HOUR_MINUTE | MOD_4, TYPE_HOUR_SECOND | MOD_8, TYPE_DAY | MOD_4, 0, 0, 0,
			TYPE_DAY_HOUR | MOD_4, 0, TYPE_DAY_MINUTE | MOD_4, TYPE_DAY_SECOND | MOD_8},
		{ 0 }
		};
	/**
	 * Bytes used by a value with each size code. For example TYPE_INT|MOD_4 is 18, and 18 & 7 = 2
	 * selects 4 bytes; the two mark codes take none.
	 */
	public static final int[] MOD_TO_SIZE =
		{ 1, 2, 4, 8, 12, 16, 0, 0 };

	public static final int SIZEPRE = 17; // 4 data size, 4 record start, 8 gen, 1 flag
	public static final int SIZEREC = 48;

	/**
	 * Offsets of the prefix fields from hdrSize. PRE_REC holds, relative to the data start, where
	 * the first record beginning in this block starts, so a reader can enter a block in the middle
	 * of a record.
	 */
	public static final int PRE_SIZE = 0;
	public static final int PRE_REC = 4;
	public static final int PRE_GEN = 8;
	public static final int PRE_FLAG = 16;

	public static final int FLAG_ABORT = 1;
	/**
	 * Op bits that say a row image follows the header: bit 256 is the image read with olds true,
	 * bit 512 the one read with olds false.
	 */
	public static final int MASK_DATA = 0x300;

	/**
	 * Values for dir; resetLog switches between them.
	 */
	public static final int WRITE = 1;
	public static final int READFORWARD = 2;
	public static final int READBACKWARD = 3;
	public static final int WRITERESTORE = 4;

	protected long ctl1;
	protected long ctl2;
	protected long trans;
	protected long id;
	protected byte flag;
	protected int logDisp = 0;
	protected DBBlockStream stream = null;
	protected int dir = 0;
	protected int hdrSize;
	protected int blockSize;
	protected byte[] data = null;
	protected long gen;
	/**
	 * Cursor into data. Writing keeps it below blockSize after every advance or putSlice, so
	 * logEnd always has room for its terminator.
	 */
	protected int disp = 0;
	/**
	 * Where the last written record ended, or where the last record found by scanLog starts; a
	 * backward scan looks for the record that reaches this point.
	 */
	protected int recDisp = 0;
	/**
	 * End of valid data in the current read block: data start plus the prefix's length field.
	 */
	protected int limit = 0;
	protected long sequence = 0;
	protected long bufLen = 0;
	protected int op = 0;
	/**
	 * Scratch space for one descriptor byte plus up to eight value bytes.
	 */
	protected byte[] descr = new byte[9];

	/**
	 * Moves the cursor on by disp bytes and rolls to the next block once the current one is used
	 * up. When writing, it sets the full block's length field and starts the new block's PRE_REC
	 * at its whole capacity, for logEnd to lower. When reading, it fetches the next block once the
	 * cursor reaches limit. Returns false only when no read block remains.
	 */
	public boolean advance(int disp) throws DBException {
		this.disp += disp;
		if (dir == WRITE) {
			if (blockSize - this.disp <= 0) {
				Value.putInt(this.disp - (hdrSize + SIZEPRE), data, hdrSize); // data length
				data = stream.getNextWrite(sequence);
				this.disp = hdrSize + SIZEPRE;
				Value.putInt(blockSize - this.disp, data, hdrSize + 4);
			}
		} else if (this.disp >= limit) {
			data = stream.getNextRead();
			this.disp = hdrSize + SIZEPRE;
			if (data != null)
				limit = Value.getInt(data, hdrSize) + this.disp;
		}
		return (data != null);
	}

	public long getCtl1() {
		return ctl1;
	}

	public long getCtl2() {
		return ctl2;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Throws instead of returning null, so an item read past the end of the stream surfaces as
	 * LogStreamException.
	 */
	protected byte[] getDirect() throws LogStreamException {
		if (data == null)
			throw new LogStreamException();
		return data;
	}

	public byte getFlag() {
		return (flag);
	}

	/**
	 * Reads one descriptor byte, then the signed value sized by its low bits, as putDescr(byte,
	 * long) wrote it.
	 */
	protected long getInt() throws DBException, LogStreamException {
		long val = 0;
		byte type = getDirect()[this.disp];
		if (advance(1))
			val = getSize(type);
		else
			throw new LogStreamException();
		return val;
	}

	/**
	 * Collects the current record's remaining items as byte arrays, with null for marked items. It
	 * stops at the zero terminator without consuming it, which leaves that byte for a later
	 * forward scanLog to skip. A record that is cut short gives null.
	 */
	public byte[][] getLog() throws DBException {
		Vector vect = new Vector();
		byte tp;
		byte[] newRec;
		try {
			while ((tp = getDirect()[getOffset()]) != 0 && advance(1)) {
				// Size codes 6 and 7 are marks with no value bytes.
				if ((tp & 7) < 6) {
					int size;
					if ((tp & 0xff) < 0xb0)
						size = MOD_TO_SIZE[tp & 0x7];
					else
						size = (int)getSize(tp);
					newRec = new byte[size];
					getSlice(newRec, 0, size);
				} else
					newRec = null;
				vect.addElement(newRec);
			}
		} catch (LogStreamException e) {
			return null;
		}
		byte[][] newSet = new byte[vect.size()][];
		vect.copyInto(newSet);
		// Item reads may have crossed into later blocks, so backward mode replaces data with
		// stream.restorePriorRead() before the next backward scanLog.
		if (dir == READBACKWARD)
			data = stream.restorePriorRead();	
		return newSet;
	}

	/**
	 * Fills the table's put buffer from the row image that olds selects, taking one item per
	 * column in order. Returns false when the op carries no such image or the record is cut short.
	 */
	public boolean getLog(DBTable tab, boolean olds) throws DBException {
		boolean ret = (op & MASK_DATA & (olds ? 256 : 512)) != 0;
		if (ret) {
			try {
				byte[] dest = tab.putBuffer();
				ColDescr[] col = tab.getMeta().cols;
				for (int ix = 0; ix < col.length; ix++) {
					ColDescr c = col[ix];
					byte tp = getDirect()[getOffset()];
					if (tp != 0 && advance(1)) {
						if ((tp & 7) < 6) {
							if ((tp & 0xff) < 0xb0) {
								// The slot's first byte is cleared and the value bytes follow it.
								// This mirrors putValue, which writes the descriptor in place of
								// that byte.
								dest[c.disp] = 0;
								getSlice(dest, c.disp + 1, MOD_TO_SIZE[tp & 0x7]);
							} else {
								long size = getSize(tp);
								if ((tp & 0xff) < 0xd8) {
									dest[c.disp] = 0;
									getSlice(dest, c.disp + 1, (int)size);
								} else {
									// From TYPE_INDIRECT on, the bytes are an object id, wrapped
									// in a DBObjLocator for the statement's session.
									byte[] id = new byte[(int)size];
									getSlice(id, 0, (int)size);
									tab.putValue(
										new ValueDescr(c.type, new DBObjLocator(tab.stnt.session, id)),
										c.disp,
										0);
								}
							}
						} else
							tab.putValue(new ValueDescr(c.type, (tp & 7) == 6 ? (byte)2 : (byte)4), c.disp, 0);
					} else
						tab.putValue(new ValueDescr(c.type, (byte)2), c.disp, 0);
				}
				if (dir == READBACKWARD)
					data = stream.restorePriorRead();	
			} catch (LogStreamException e) {
				ret = false;
			}
		}
		return ret;
	}

	public int getOffset() {
		return disp;
	}

	public int getOp() {
		return op;
	}

	public int getRemaining() {
		return (blockSize - disp);
	}

	/**
	 * Reads a value 1, 2, 4 or 8 bytes wide as the size code says, sign-extending the one-byte
	 * case. Codes 4 to 7 return 0 without reading.
	 */
	protected long getSize(byte type) throws DBException, LogStreamException {
		long ret = 0;
		switch (type & 7) {
			case MOD_1 :
				byte[] cont = getDirect();
				ret = (cont[this.disp]);
				if (!advance(1))
					throw new LogStreamException();
				break;
			case MOD_2 :
				if (getSlice(descr, 0, 2))
					ret = Value.getShort(descr, 0);
				break;
			case MOD_4 :
				if (getSlice(descr, 0, 4))
					ret = Value.getInt(descr, 0);
				break;
			case MOD_8 :
				if (getSlice(descr, 0, 8))
					ret = Value.getLong(descr, 0);
				break;
			default :
				break;
		}
		return ret;
	}

	/**
	 * Copies len bytes at the cursor into dest from offset, or skips them when dest is null,
	 * loading the next read block whenever limit is reached; false means the stream ended first.
	 * For example, 10 bytes with 6 left: 6 are copied, the next block is loaded, and 4 are copied
	 * from its data start. A copy that ends exactly at limit loads the next block before the loop
	 * exits.
	 */
	protected boolean getSlice(byte[] dest, int offset, int len) throws DBException {
		for (;;) {
			if (disp >= limit) {
				data = stream.getNextRead();
				if (data == null)
					return false;
				disp = hdrSize + SIZEPRE;
				limit = Value.getInt(data, hdrSize) + disp;
			}
			int rem = limit - disp;
			if (rem > len) {
				if (len == 0)
					break;
				rem = len;
			}
			if (dest != null) {
				Value.move(dest, offset, data, disp, rem);
				offset = offset + rem;
			}
			disp = disp + rem;
			len = len - rem;
		}
		return true;
	}

	public long getTrans() {
		return trans;
	}

	/**
	 * Writes one row record: the header, then src.putRow(this, bit 256 set) when any MASK_DATA bit
	 * is set, then the terminator.
	 */
	public void log( RowSource src, long ctl1, long ctl2, int op, long trans, long id, long sequence)
		throws DBException {
		this.sequence = sequence;
		logHdr(op, ctl1, ctl2, trans, id);
		if ((op & MASK_DATA) != 0)
			src.putRow(this, (op & 256) != 0);
		logEnd();
	}

	/**
	 * Writes a header, then each statement and then each object as a TYPE_VARBINARY item with a
	 * length descriptor.
	 */
	public void logDDL(
		long ctl1,
		long ctl2,
		int op,
		long trans,
		long id,
		byte[][] objs,
		String[] stats) throws DBException {
		logHdr(op, ctl1, ctl2, trans, id);
		for (int ix = 0; ix < stats.length; ix++) {
			int len = stats[ix].length();
			putDescr(TYPE_VARBINARY, len);
			byte[] buffer = new byte[len];
			// This String.getBytes overload keeps only the low eight bits of each char.
			stats[ix].getBytes(0, len, buffer, 0);
			putSlice(buffer, 0, len);
		}
		for (int ix = 0; ix < objs.length; ix++) {
			int len = objs[ix].length;
			putDescr(TYPE_VARBINARY, len);
			putSlice(objs[ix], 0, len);
		}
		logEnd();
	}

	/**
	 * Closes the record with a zero byte and sets the block's data length. PRE_REC is lowered to
	 * this end point only when it is not already smaller, so it keeps the first record start in
	 * the block. For example, a block opened in mid-record with PRE_REC 4000 that ends that record
	 * 30 bytes in gets PRE_REC 30.
	 */
	protected void logEnd() {
		data[this.disp++] = 0; // end
		int len = this.disp - (hdrSize + SIZEPRE);
		if (Value.getInt(data, PRE_REC + hdrSize) >= len)
			Value.putInt(len, data, PRE_REC + hdrSize);
		Value.putInt(len, data, hdrSize); // data length
		this.recDisp = this.disp;
	}

	/**
	 * Opens a fresh write block when not yet writing or after resetLog dropped the buffer. PRE_REC
	 * is 0 there because the record starts at the data start. The five header items go out in the
	 * order scanLog reads them back.
	 */
	protected void logHdr(int op, long ctl1, long ctl2, long trans, long id) throws DBException {
		if (dir != WRITE || data == null) {
			dir = WRITE;
			data = stream.getNextWrite(sequence);
			this.disp = hdrSize + SIZEPRE;
			Value.putInt(0, data, hdrSize + 4);
		}
		stream.tracel(
			new StringBuffer("put:op=")
				.append(Integer.toHexString(op))
				.append(" ctl=")
				.append(Long.toHexString(ctl1))
				.append(",")
				.append(Long.toHexString(ctl2))
				.append(" seq=")
				.append(sequence)
				.append(" disp=")
				.append(disp)
				.toString());
		putDescr(TYPE_INT, op);
		putDescr(TYPE_INT, ctl1);
		putDescr(TYPE_INT, ctl2);
		putDescr(TYPE_INT, trans);
		putDescr(TYPE_INT, id);
	}

	/**
	 * Writes a descriptor and then val in the fewest of 1, 2, 4 or 8 bytes that keep its sign. For
	 * example, 100 passes every test and takes MOD_1. 200 has only 0x80 set among bits 7 to 15 and
	 * takes MOD_2. -5 has all those bits set and takes MOD_1.
	 */
	protected void putDescr(byte type, long val) throws DBException {
		int size;
		if ((val & 0xffffffff80000000L) == 0 || (val & 0xffffffff80000000L) == 0xffffffff80000000L) {
			// The int literal 0xffff8000 is negative and widens to 0xffffffffffff8000, so this
			// tests whether val fits in 16 signed bits.
			if ((val & 0xffff8000) == 0 || (val & 0xffff8000) == 0xffff8000) {
				if ((val & 0xff80) == 0 || (val & 0xff80) == 0xff80) {
					type = (byte)(type | MOD_1);
					descr[1] = (byte)val;
					size = 1;
				} else {
					type = (byte)(type | MOD_2);
					Value.putShort((int)val, descr, 1);
					size = 2;
				}
			} else {
				type = (byte)(type | MOD_4);
				Value.putInt((int)val, descr, 1);
				size = 4;
			}
		} else {
			type = (byte)(type | MOD_8);
			Value.putLong(val, descr, 1);
			size = 8;
		}
		descr[0] = type;
		putSlice(descr, 0, size + 1);
	}
	/**
	 * Uses col.len - 1 as the length: the value bytes that follow the slot's leading byte.
	 */
	public boolean putDescr(ColDescr col, byte result) throws DBException {
		return putDescr(col, col.len -1, result);
	}

	/**
	 * When result is 0, writes the column's descriptor and returns true so the caller writes the
	 * value bytes; fixed types get the descriptor byte alone and direct types a length of val. Any
	 * other result writes a mark instead. For example, col.type 0x13 selects typeTab[1][3],
	 * TYPE_INT|MOD_4.
	 */
	public boolean putDescr( ColDescr col, long val, byte result) throws DBException {
		boolean sto = result == 0;
		byte type = typeTab[(col.type >> 4) & 15][col.type & 15];
		if (sto) {
			if ((type & 0xff) < 176) {
				data[this.disp] = type;
				advance(1);
			} else
				putDescr(type, val);
		} else {
			data[this.disp] = (byte)((type & ~MOD_MASK) | (result == 2 ? MOD_AMARK : MOD_IMARK));
			advance(1);
		}
		return sto;
	}

	/**
	 * Writes len bytes at the cursor. When the block is full it sets that block's length and opens
	 * the next with PRE_REC at full capacity. A write that fills a block exactly opens the next
	 * one, so the cursor stays below blockSize. Nothing is written while disp is 0.
	 */
	public void putSlice(byte[] src, int off, int len) throws DBException {
		if (disp > 0)
			for (;;) {
				int rem = this.blockSize - disp;
				if (rem == 0) {
					Value.putInt(this.disp - (hdrSize + SIZEPRE), data, hdrSize); // data length
					data = stream.getNextWrite(sequence);
					disp = hdrSize + SIZEPRE;
					rem = this.blockSize - disp;
					Value.putInt(rem, data, hdrSize + 4);
				}
				if (rem > len) {
					if (len == 0)
						break;
					rem = len;
				}
				Value.move(data, disp, src, off, rem);
				off = off + rem;
				disp = disp + rem;
				len = len - rem;
			}
	}

	/**
	 * Writes one column value: a mark when the value has one, otherwise a descriptor and bytes
	 * chosen by type.
	 */
	public void putValue( Value val, ColDescr col) throws DBException {
		byte type = typeTab[(col.type >> 4) & 15][col.type & 15];
		byte mark;
		if ((mark = val.getMark()) == 0) {
			byte[] cont = null;
			// Variable types: a locator (value type 2) is streamed in pieces sized to the block's
			// free space, and advance rolls the blocks. Raw values (3) go as they are. Types 67,
			// 68 and 70 go as two bytes per char, and any other type as one byte per char.
			if ((type & 0xff) >= 0xd8) {
				switch (val.getType()) {
					case 2 :
						try {
							DBLocator loc = (DBLocator)((ValueDescr)val).obj;
							long size = loc.size();
							putDescr(type, size);
							int pos = 0;
							while (size > 0) {
								int next = loc.toBytes(pos, this.blockSize - disp, data, disp);
								pos = pos + next;
								size = size - next;
								advance(next);
							}
						} catch (ServerException e) {
							throw new DBException(138, e.toString());
						}
						break;
					case 3 :
						cont = (byte[])val.getRaw();
						break;
					case 67 :
					case 68 :
					case 70 :
						String strW = val.toString();
						cont = new byte[strW.length()*2];
						Value.toBytesWide(strW, cont,0);
						break;
					default :
						String str = val.toString();
						cont = new byte[str.length()];
						str.getBytes(0, cont.length, cont, 0);
						break;
				}
				if (cont != null) {
					putDescr(type, cont.length);
					putSlice(cont, 0, cont.length);
				}
			} else {
				// Fixed and direct types take col.len bytes from val.toBytes. For fixed types byte
				// 0 is replaced by the descriptor. For direct types byte 0 is skipped behind a
				// length of col.len - 1. This matches what getLog(DBTable, boolean) reads back.
				cont = new byte[col.len];
				val.toBytes(cont, 0, col.len);
				if ((type & 0xff) < 176) {
					cont[0] = type;
					putSlice(cont, 0, cont.length);
				} else {
					putDescr(type, cont.length - 1);
					putSlice(cont, 1, cont.length - 1);
				}
			}
		} else {
			data[this.disp] = (byte)((type & ~MOD_MASK) | (mark == 2 ? MOD_AMARK : MOD_IMARK));
			advance(1);
		}
	}

	/**
	 * WRITE and READFORWARD drop the buffer so the next logHdr or scanLog fetches a block. disp -1
	 * makes a forward scanLog jump to that block's first record start. READBACKWARD loads the
	 * prior block; straight after writing, it sets recDisp to that block's data end so the scan
	 * finds the last record.
	 */
	public void resetLog(int dir) throws DBException {
		switch (dir) {
			case WRITE :
				data = null;
				break;
			case READFORWARD :
				data = null;
				disp = -1;
				break;
			case READBACKWARD :
				data = stream.getPriorRead();
				if (data != null)
					this.limit = Value.getInt(data, hdrSize) + hdrSize + SIZEPRE;
				if (this.dir == WRITE)
					this.recDisp = this.limit;
				break;
			case WRITERESTORE :
				// Setting the parameter makes the final assignment store WRITE; the case falls
				// through to the empty default.
				dir = WRITE;
				data = stream.restoreNextWrite();
			default :
				break;
		}
		this.dir = dir;
	}

	public void resetLog(int dir, long gen) throws DBException {
		resetLog(dir);
		setGen(gen);
	}

	/**
	 * Moves to the next record in the current direction and reads its header into op, ctl1, ctl2,
	 * trans, id and flag. Returns false, with op set to 0, when there is no such record. Only
	 * blocks whose prefix generation equals gen are read.
	 */
	public boolean scanLog() throws DBException {
		long size;
		byte type;
		boolean ret = false;
		switch (dir) {
			case READFORWARD :
				if (data == null) {
					data = stream.getNextRead();
					if (data != null)
						this.limit = Value.getInt(data, hdrSize) + hdrSize + SIZEPRE;
				}
				if (ret = data != null && gen == Value.getLong(data, hdrSize + PRE_GEN)) {
					// The cursor is still before the block's first record start, as after
					// resetLog, so it jumps there.
					if (this.disp < Value.getInt(data, hdrSize + PRE_REC) + hdrSize + SIZEPRE) {
						this.disp = Value.getInt(data, hdrSize + PRE_REC) + hdrSize + SIZEPRE;
						ret = advance(0);
					} else
						while (ret) {
							type = data[this.disp];
							ret = advance(1);
							if (!ret || type == 0)
								break;
							if ((type & 0xff) < 176)
								size = MOD_TO_SIZE[type & 0x7];
							else {
								try {
									size = getSize(type);
								} catch (LogStreamException e) {
									ret = false;
									break;
								}
							}
							while (ret && size > 0) {
								int amt = blockSize - this.disp;
								if (amt > size) {
									this.disp = (int)(this.disp + size);
									break;
								}
								size = size - amt;
								data = stream.getNextRead();
								this.disp = hdrSize + SIZEPRE;
								ret = data != null;
								if (ret)
									this.limit = Value.getInt(data, hdrSize) + this.disp;
							}
						}
				}
				break;
			case READBACKWARD :
				// Finds the record whose items reach end, which is the start of the record found
				// last or the data end after writing. Each block is walked from its PRE_REC start.
				// If that start is already at or past end, the wanted record began in an earlier
				// block, and that block's data end becomes the new end.
				int end = recDisp;
				if (end > this.limit)
					end = this.limit;
				outer : while (data != null && gen == Value.getLong(data, hdrSize + PRE_GEN)) {
					this.disp = Value.getInt(data, hdrSize + PRE_REC) + hdrSize + SIZEPRE;
					if (this.disp < end)
						for (;;) {
							// start of the record being walked
							int temp = this.disp;
							for (;;) {
								type = data[this.disp++];
								stop : {
									if (type == 0) {
										// end of a record before the wanted one: walk the next
										if (!(ret = this.disp == end))
											break;
									} else {
										size = MOD_TO_SIZE[type & 0x7];
										if ((type & 0xff) >= 176) {
											// A length field that reaches end means end lies
											// inside this record.
											if (ret = this.disp + size >= end)
												break stop;
											try {
												size = getSize(type);
											} catch (LogStreamException e) {
												break stop;
											}
										}
										if (!(ret = this.disp + size >= end)) {
											this.disp = (int)(this.disp + size);
											continue;
										}
									}
								}
								// Whether found or not, the cursor goes back to the start of the
								// record being walked.
								this.disp = temp;
								break outer;
							}
						}
					data = stream.getPriorRead();
					if (data != null)
						this.limit =end= Value.getInt(data, hdrSize) + hdrSize + SIZEPRE;
				}
				break;
		}
		if (ret) {
			// The next backward scan stops at this record start.
			this.recDisp = this.disp;
			try {
				op = (int)getInt();
				ctl1 = getInt();
				ctl2 = getInt();
				trans = getInt();
				id = getInt();
				flag = data[hdrSize + PRE_FLAG];
				ret = (data != null);
			} catch (LogStreamException e) {
				ret = false;
			}
		}
		if (!ret)
			op = 0;
		return ret;
	}

	/**
	 * Binds the block stream and geometry that every block read and write uses.
	 */
	public void set( DBBlockStream store, int hdrSize, int blockSize) {
		this.stream = store;
		this.hdrSize = hdrSize;
		this.blockSize = blockSize;
	}

	/**
	 * A block whose prefix generation differs from this ends a scan.
	 */
	public void setGen(long gen) {
		this.gen = gen;
	}
}
