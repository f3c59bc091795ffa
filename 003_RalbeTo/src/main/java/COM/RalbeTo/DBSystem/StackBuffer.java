package COM.RalbeTo.DBSystem;

/**
 * Moves one value between the stack and a buffer: a table's current record (column by
 * displacement), a value buffer (slot) or an index or sort record. Mode 1 pushes the value,
 * mode 2 pops it into the buffer, mode 3 does the same but rejects a marked value (NOT NULL).
 */
public class StackBuffer implements Interpretable
{
	Bufferable buf;
	int disp;
	byte type;
	int len;
	int mode;

	/**
	 * Slot of a value buffer (the bind buffers).
	 */
	public StackBuffer(Bufferable buf, int slot, int mode)
	{
		// With DBUNKNOWN, an empty slot is pushed as a null of type DBUNKNOWN.
		this(buf, slot, Value.DBUNKNOWN, 0, mode);
	}

	/**
	 * Column of a table.
	 */
	public StackBuffer(Bufferable buf, ColDescr col, int mode)
	{
		this(buf, col.disp, col.type, col.len, mode);
	}

	/**
	 * Compiler form: displacement or slot, type and width of the column. The displacement goes
	 * through the buffer's getDisp, which maps it to a column position for cache tables.
	 */
	public StackBuffer(Bufferable buf, int disp, byte type, int width, int mode)
	{
		this.buf = buf;
		// From here on disp holds the mapped position, and toString shows the mapped one.
		this.disp = buf.getDisp(disp);
		this.type = type;
		this.len = width;
		this.mode = mode;
	}

	public void exec(ValueStack stack) throws DBException
	{
		Value v;
		switch (mode)
		{
		case 1:
			// An empty slot reads as a null of the column type.
			if ((v = buf.getValue(type, disp, len)) == null)
				v = new ValueDescr(type, Value.AMARK);
			stack.pushValue(v);
			break;
		case 3:
			// Mode 3 only peeks, so on the NOT NULL error the value stays on the stack.
			if (stack.peekValue().getMark() != 0)
				throw new DBException(DBException.DBNOTNULL, buf.getName());
			// fall through
		case 2:
			// putValue gets no type, so any conversion must run before this op.
			buf.putValue(stack.popValue(), disp, len);
			break;
		default:
			throw new DBException(DBException.DBNOTIMPLEMENTED, "StackBuffer(" + mode + ")");
		}
	}

	public String toString()
	{
		return "StackBuffer(" + buf + "," + disp + "," + type + "," + len + "," + mode + ")";
	}
}
