/*
 * Base client session that logs in by sending a connect message and parses option strings.
 * Subclasses supply message creation, transport and password encoding. connect returns the
 * connection id from the reply, and an op 17 reply also sets catalogName.
 */
package COM.RalbeTo.Dbcp;

/**
 * Client Link code
 */

public abstract class ConnectSession implements ClientSession
{
	public String catalogName;

	/*
	 * Encodes the password before it is sent with the CONNECT message
	 */
	public abstract String code(String name);

	/**
	 * Connects by sending a CONNECT message
	 */
	public int connect(String[] options) throws DbcpException
	{
		return connect(options, 0);
	}

	/**
	 * Connects by sending a CONNECT message
	 */
	public int connect(String[] options, long abstime) throws DbcpException
	{
		DbcpException 	exception;
		LinkMessage		msg = newMessage((short) 16, 0);

		// The entry is encoded in place, so the caller's array holds the encoded value afterwards;
		// options needs at least six entries for the copy of entries 2 to 5.
		options[3] = code(options[3]);
		String[] args = new String[4];

		System.arraycopy(options, 2, args, 0, 4);
		msg.putArr((byte) 32, args, 0);
			
		msg = request(msg, abstime);
		if 	(msg != null)
			//	connect OK?
			switch (msg.op)
			{
			case 17:
			case 69:
				// An id of zero in an accepting op means refusal; the reply's error is rethrown as
				// error 12 with its message prefixed.
				if 	(msg.id == 0)
				{
					msg.id = 15;
					exception = DbcpException.exception(msg);
					throw DbcpException.exception(
						12, 
						exception.getErrorCode(), 
						"Connection refused: " + exception.getMessage());
				}

				// If no catalog name follows in an op 17 reply, the default is used.
				if	(msg.op == 17)
					catalogName = msg.more() 
						? msg.getString() : "firstsql";
				return msg.id;
			default:
				if	(msg.op == 1
				&&	 msg.id == 19)
					throw DbcpException.exception(msg);
			}
		// A null reply, or any other op except op 1 with id 19, ends as error 1.
		throw DbcpException.exception(1);
	}

	public static String getOption(String s, String name)
	{
		return getOption(s, name, null);
	}

	public static String getOption(String s, String name, String defStr)
	{
		int	beg;
		int	i;
		int len = s.length();
		int pos;
		String str;

		// Returns the trimmed value of the first entry whose trimmed name matches, ignoring case;
		// entries without '=' or with an empty name are skipped. For example "a=1; B = 2" with
		// name "b" gives "2".
		for	(beg = 0; beg < len; beg = i)
		{
			i = s.indexOf(';', beg);
			if 	(i >= beg)
			{
				str = s.substring(beg, i);
				i++;	//	pass ;
			}	else
			{
				str = s.substring(beg);
				i = len;
			}
			pos = str.indexOf('=');
			if 	(pos <= 0)	// ignore invalid options
				continue;
			if 	(name.equalsIgnoreCase(str.substring(0, pos).trim()))
				return str.substring(pos + 1).trim();
		}
		return defStr;
	}

	public abstract LinkMessage newMessage(short op, int id);

	public void remove()
	{
		// Sends op 4 with id 1; the reply is ignored.
		request(newMessage((short) 4, 1));
	}

	public abstract LinkMessage request(LinkMessage msg);

	public LinkMessage request(LinkMessage msg, long abstime)
	{
		return request(msg);
	}

	public abstract void setInterface(CtlInterface ctlInterface);
}
