/*
 * Keeps one logged row change: op bits 0x100 and 0x200 each allocate a value array with one slot
 * per column of impl's metadata.
 */
package COM.RalbeTo.DBSystem;

class DBLogRow {
	DBImpl impl;
	long tag;
	int op;
	Value oldData[] = null;
	Value newData[] = null;
	public DBLogRow(DBImpl impl, long tag, int op) {
		this.impl = impl; this.tag = tag;
		this.op = op;
		if ((this.op & 0x100) != 0) oldData = new Value [this.impl.getMeta().cols.length];
		if ((this.op & 0x200) != 0) newData = new Value [this.impl.getMeta().cols.length];
	}
	/**
	 * Writes oldData into table column by column; returns true only if old is requested and op has
	 * bit 0x100.
	 */
	public boolean getLog(DBTable table, boolean old) {
		boolean done = false;
		if (old && (op & 0x100) != 0) {
			ColDescr[] cols = impl.getMeta().cols;
			for (int i = 0; i < cols.length; i++)
				table.putValue(oldData[i], i, 0);
			done = true;
		}
		return done;
	}
}
