package COM.RalbeTo.DBSystem;

/**
 * Description of one column of a key, with its sort direction.
 *
 * @see Keyed
 */
public class KeyDescr extends ColDescr
{
	/**
	 * True for an ascending column; Keyed.compare flips the result of a descending one.
	 */
	public boolean asc;

	public KeyDescr(byte type, int len, int disp, boolean asc)
	{
		super(type, len, disp);
		this.asc = asc;
	}

	/**
	 * Equal to a key column with the same column description and direction.
	 */
	public boolean equals(Object obj)
	{
		// The instanceof check guards the cast, so equal columns with opposite directions are
		// unequal.
		return super.equals(obj) && obj instanceof KeyDescr && asc == ((KeyDescr) obj).asc;
	}

	public int hashCode()
	{
		// Complementing for a descending column keeps the hash consistent with equals and tells
		// the two directions apart.
		return asc ? super.hashCode() : ~super.hashCode();
	}

	public String toString()
	{
		return super.toString() + (asc ? " asc" : " desc");
	}
}
