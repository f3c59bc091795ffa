/*
 * A single cached row: a value buffer plus physical and logical pointers and a flag byte that
 * records whether the row is unused, live, updated or deleted. update and purge change the flag,
 * which DBCacheFile.closeDown reads to choose between rewriting, deleting and appending. Object
 * values (type 2) are turned into object locators on the way in and out.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ServerException;

public class DBCacheRow extends ValueBuffer {

	public final static byte EMPTY = 0;
	public final static byte DELETED = 1;
	public final static byte INUSE = 2;
	public final static byte UPDATED = 4;

	/**
	 * Bit set: an empty row becomes INUSE on its first update, and later updates add UPDATED.
	 */
	byte flag = EMPTY;
	public long phyPtr;
	public long logPtr;

	public DBCacheRow(DBCacheRow row) {
		// Copies only the size and pointers; the values are not copied and the flag starts as
		// EMPTY.
		super(row.size());
		logPtr = row.logPtr;
		phyPtr = row.phyPtr;
	}

	public DBCacheRow(DBImpl impl, long logPtr, long phyPtr) {
		super(impl.getCols());
		this.logPtr = logPtr;
		this.phyPtr = phyPtr;
	}

	protected String convertFileName(Value val, long rows) {
		String fname = null;
		if (val.getMark() == 0) {
			String orig = val.toString();
			// Keeps the first character and the last four and puts the number between them:
			// "Xabcd.tbl" with 57 gives "X57.tbl".
			fname = orig.substring(0, 1) + rows + orig.substring(orig.length() - 4);
		}
		return fname;
	}

	public void fetch(Value[] to) {
		Value.move(to, buffer);
	}

	protected static Value getObject(DBSession session, Value val) {
		if (val.getMark() == 0)
			try {
				// Copies the locator's bytes into a new DBObjLocator bound to the session.
				DBLocator locator = (DBLocator) ((ValueDescr) val).obj;
				byte[] b = new byte[locator.size()];
				locator.toBytes(b, 0);
				val = new ValueDescr((byte) 2,
						new DBObjLocator(session, b));
			} catch (ServerException ex) {
				val = new ValueDescr((byte) 2,
						(byte) 2);
			}
		return val;
	}

	public Value getValue(byte type, int column, int lid, boolean do_deref) {
		return getValue(type, column, lid);
	}

	public Value getValue(DBSession session, byte type, int column, int lid) {
		return getValue(session, super.getValue(type, column, lid));
	}

	public static Value getValue(DBSession session, Value val) {
		return val == null || val.getType() != 2 ? val
				: getObject(session, val);
	}

	public boolean isEmpty() {
		// A deleted row counts as empty whatever its other bits.
		return (flag & DELETED) != 0 || flag == EMPTY;
	}

	public boolean purge() {
		// Returns whether the row had been in use.
		boolean updated = (flag & INUSE) != 0;
		flag |= DELETED;
		return updated;
	}

	public void putValue(Value val, int column, int lid) {
		switch (val.getType()) {
		case 2:
			val = getObject(null, val);
			break;

		case 66:
		case 69:
			// Type 66 and 69 values with mark 0 are stored as type 69 strings.
			if (val.getMark() == 0)
				val = new ValueDescr((byte) 69, val.toString());
		}
		super.putValue(val, column, lid);
	}

	public void putValue(Value val, int column, int lid, boolean do_ref) {
		putValue(val, column, lid);
	}

	public void renumber(long rowPhy) {
	}

	public void update() {
		// Assigning INUSE also clears DELETED, so an update revives a purged row.
		if (isEmpty())
			flag = INUSE;
		else
			flag |= UPDATED;
	}

	public void update(DBCacheRow from) {
		update(from.buffer);
	}

	public void update(Value[] from) {
		for (int i = 0; i < from.length; i++)
			putValue(from[i], i, 0);
		update();
	}
}
