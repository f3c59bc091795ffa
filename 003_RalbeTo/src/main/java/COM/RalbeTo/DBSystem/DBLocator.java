package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ServerException;

/**
 * Reference to the bytes of a Java object or long value, kept in a data page or an object file and
 * read on demand.
 *
 * @see DBObjLocator
 */
public interface DBLocator
{
	/**
	 * Length of the bytes of the value.
	 */
	public int size()
		throws ServerException;

	/**
	 * Copies all bytes of the value to buf at pos and returns the count.
	 */
	public int toBytes(byte[] buf, int pos)
		throws ServerException;

	/**
	 * Copies at most length bytes, starting at offset in the value, to buf at pos and returns the
	 * count.
	 */
	public int toBytes(int offset, int length, byte[] buf, int pos)
		throws ServerException;

	/**
	 * The value as an object of the given type.
	 */
	public Object toObject(byte type)
		throws ServerException;

	/**
	 * The value as a string of the given type.
	 */
	public String toString(byte type)
		throws ServerException;
}
