package COM.RalbeTo.DBSystem;

/**
 * Description of one column of a table: its Value type, its stored width and its displacement in
 * the record (a byte offset in file tables; cache tables address columns by ordinal, see
 * DBMeta.getDisp).
 *
 * @see DBMeta
 */
public class ColDescr
{
	/**
	 * Value type code, e.g. 69 for a variable string kept as a 10-byte locator.
	 */
	public byte type;

	/**
	 * Stored width, mark byte included.
	 */
	public int len;

	/**
	 * Displacement of the column in the record.
	 */
	public int disp;

	public ColDescr(byte type, int len, int disp)
	{
		this.type = type;
		this.len = len;
		this.disp = disp;
	}

	/**
	 * Equal to a column description with the same type, width and displacement.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof ColDescr))
			return false;
		ColDescr c = (ColDescr) obj;
		return type == c.type && len == c.len && disp == c.disp;
	}

	/**
	 * Reads this column of the current row of the table.
	 */
	public Value getValue(DBTable table)
	{
		// disp is passed through unchanged; whether it is a byte offset or an ordinal depends on
		// the table.
		return table.getValue(type, disp, len);
	}

	public int hashCode()
	{
		// This hashes the same three fields that equals compares, so equal descriptions hash
		// alike: disp is shifted 16 bits, len 8 bits, and type is taken as an unsigned byte.
		return (disp << 16) ^ (len << 8) ^ (type & 0xff);
	}

	/**
	 * Writes this column of the current row of the table.
	 */
	public void putValue(DBTable table, Value value)
	{
		table.putValue(value, disp, len);
	}

	public String toString()
	{
		return Value.typeName(type) + "(" + len + ")@" + disp;
	}
}
