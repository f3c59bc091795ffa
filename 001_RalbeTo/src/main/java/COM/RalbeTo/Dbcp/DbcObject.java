package COM.RalbeTo.Dbcp;

/**
 * This virtual interface provides a standard interface to process
 * request messages for the supplied session.
 */

public interface DbcObject
{
	/**
	 * create a new empty Dbcp Message
	 */
	public LinkMessage	newMessage(short op, int id);

	/**
	 * ConnectSession implements this by sending an op 4 message.
	 */
	public void remove();
}
