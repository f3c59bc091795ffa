package COM.RalbeTo.Dbcp;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * One request or reply between the driver and the server: an operation code, an id (connection
 * or statement id in requests, status in replies), the session and sequence fields the session
 * checks, and a list of items read back in the order they were put.
 * <p>
 * In process the message is handed over as it is, so an item is kept as its type, subtype, mark
 * and object. Items of the integer types (TINYINT, SMALLINT, INT, BIGINT) always hold a Long,
 * whatever Number was put, so the server can cast them to Long and the client to Number.
 * Reading an item sets type, subType and mark to the item's.
 */
public class LinkMessage
{
	public short op;
	public int id;
	public int sess;
	public int flag;

	/**
	 * Type, subtype and mark of the item last read. A mark other than 0 means null.
	 */
	public byte type;
	public byte subType;
	public byte mark;

	/**
	 * Items in put order, and the index of the next one to read.
	 */
	protected ArrayList items = new ArrayList();
	/**
	 * One read position serves getData, getArr and getString. reset rewinds it; clear also empties
	 * the list.
	 */
	protected int index = 0;

	/**
	 * One item of the message.
	 */
	static class Item
	{
		byte type;
		byte subType;
		byte mark;
		Object data;

		Item(byte type, byte subType, byte mark, Object data)
		{
			this.type = type;
			this.subType = subType;
			this.mark = mark;
			this.data = data;
		}
	}

	public LinkMessage(short op, int id)
	{
		this.op = op;
		this.id = id;
	}

	/**
	 * Removes all items, so the message can be reused as the reply. op, id, sess and flag stay.
	 */
	public void clear()
	{
		items.clear();
		index = 0;
		// The last-read fields are zeroed too, so nothing of the request's items survives into the
		// reply.
		type = subType = mark = 0;
	}

	/**
	 * Rewinds the read position to the first item.
	 */
	public void reset()
	{
		index = 0;
	}

	/**
	 * True while unread items remain.
	 */
	public boolean more()
	{
		return index < items.size();
	}

	/**
	 * Returns the next item's object and sets type, subType and mark from it.
	 *
	 * @exception NoSuchElementException all items have been read
	 */
	public Object getData()
	{
		// The NoSuchElementException is a RuntimeException. DbcpException.serverError relies on
		// that to treat a short reply as "no error".
		if (index >= items.size())
			throw new NoSuchElementException("No more items in message " + op);
		Item item = (Item) items.get(index++);
		type = item.type;
		subType = item.subType;
		mark = item.mark;
		return item.data;
	}

	/**
	 * Returns the next item, an array (int[] or String[]) or null.
	 */
	public Object getArr()
	{
		return getData();
	}

	/**
	 * Returns the next item as a String; null for a null item.
	 */
	public String getString()
	{
		Object data = getData();
		// A non-String item is read through toString; for example, a Long 42 comes back as "42".
		return (data == null || data instanceof String) ? (String) data : data.toString();
	}

	/**
	 * Appends an item. A Number of an integer type is kept as a Long.
	 *
	 * @param type item type (ServerValue type codes)
	 * @param mark 0 for a value, non-zero for null
	 * @param data the value
	 * @param subType refinement of the type
	 */
	public void putData(byte type, byte mark, Object data, int subType)
	{
		// Only the high nibble picks the integer group, so any type from 0x70 to 0x7f is handled
		// as INT here.
		switch (type & 0xf0) {
		case 0x50:	// TINYINT
		case 0x60:	// SMALLINT
		case 0x70:	// INT
		case 0x80:	// BIGINT
			// An Integer 7 becomes Long 7, and a Double 2.9 under an integer type becomes Long 2.
			// Null and non-Number data are stored unchanged.
			if (data instanceof Number && !(data instanceof Long))
				data = new Long(((Number) data).longValue());
			break;
		}
		// The subtype is narrowed to a byte, so 200 is stored as -56.
		items.add(new Item(type, (byte) subType, mark, data));
	}

	/**
	 * Appends an array item (int[] or String[]); the type is the element type.
	 */
	public void putArr(byte type, Object array, int subType)
	{
		// A null array is stored as a null item (mark 2). Arrays skip the Long conversion and are
		// kept as the given object.
		items.add(new Item(type, (byte) subType, array != null ? (byte) 0 : (byte) 2, array));
	}

	/**
	 * Appends a VCHAR item; null is put as a null item.
	 */
	public void putString(String s)
	{
		items.add(new Item(ServerValue.VCHAR, (byte) 0, s != null ? (byte) 0 : (byte) 2, s));
	}
}
