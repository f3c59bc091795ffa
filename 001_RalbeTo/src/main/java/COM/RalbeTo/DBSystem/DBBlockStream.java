package COM.RalbeTo.DBSystem;

/**
 * Block input and output of a journal read and written through DBLogStream: blocks are handed out
 * one at a time, forward or backward.
 *
 * @see DBLogStream
 */
public interface DBBlockStream
{
	/**
	 * The next block to read, or null at the end.
	 */
	public byte[] getNextRead()
		throws DBException;

	/**
	 * A new block to write, stamped with the given sequence.
	 */
	public byte[] getNextWrite(long sequence)
		throws DBException;

	/**
	 * The block before the current one, or null at the start.
	 */
	public byte[] getPriorRead()
		throws DBException;

	/**
	 * The block being written, again, after reading.
	 */
	public byte[] restoreNextWrite()
		throws DBException;

	/**
	 * The block being read backward, again.
	 */
	public byte[] restorePriorRead()
		throws DBException;

	/**
	 * Writes a trace line.
	 */
	public void tracel(String text);
}
