package COM.RalbeTo.Dbcp;

/**
 * DbcConnect holds a database connection made over a client session
 * and sends its request messages.
 * <blockquote>
 * {@link DbcpStatement}<br>
 * {@link DbcpPreparedStatement}<br>
 * {@link DbcpCallableStatement}<br>
 * {@link DbcpResultSet}<br>
 * </blockquote>
 */

public class	DbcConnect
{
	public	static final int LOG_URL		= 0;
	public	static final int LOG_SERVER		= 1;
	public	static final int LOG_USER		= 2;
	public	static final int LOG_PASSWORD	= 3;
	public	static final int LOG_DATABASE	= 4;
	public	static final int LOG_OPTIONS	= 5;

	protected ClientSession	sess;
	protected int			connectId;
	protected String		url			= null;
	protected String		user		= null;
	protected String		database	= null;
	protected String		options		= null;
	protected String		catalogName;

	/**
	 * log uses the makeLog layout, indexed by the LOG_ constants; the server and password entries
	 * are not kept.
	 */
	public DbcConnect(ClientSession s, int id, String[] log, String catalog)
	{
		sess = s;
		connectId = id;
		if  (log != null)
		{
			url			= log[LOG_URL];
			user		= log[LOG_USER];
			database	= log[LOG_DATABASE];
			options		= log[LOG_OPTIONS];
		}
		catalogName = catalog;
	}

	int getId()
	{
		return connectId;
	}

	/*
	 * returns a new connect log array
	 */
	public static String[] newLogin()
	{
		// Six entries, one per LOG_ index.
		return new String[] {"", "", "", "", "", ""};
	}

	/*
	 * create a new empty Dbcp Message
	 */
	LinkMessage	newMessage(short op, int id)
	{
		return sess.newMessage(op, id);
	}

	/*
	 * send a Dbcp message to the server and return the reply.
	 */
	LinkMessage	request(LinkMessage request)
	{
		return sess.request(request);
	}

	/*
	 * Wrapper for message request with exception
	 */
	LinkMessage	request(LinkMessage request, long abstime)
		throws DbcpException
	{
		LinkMessage	reply = sess.request(request, abstime);

		// A null reply or an op 1 error reply becomes an exception; any other op is returned.
		if (reply != null && reply.op != 1)
			return reply;
		throw DbcpException.exception(reply);
	}

	/*
	 * Wrapper for message request with exception
	 */
	LinkMessage	request(LinkMessage request,  short replyOp)
		throws DbcpException
	{
		// Goes through request(request), with no abstime. Any reply whose op differs from replyOp,
		// including an error reply, becomes error 4 carrying the reply.
		LinkMessage	reply = request(request);

		if 	(reply != null && reply.op == replyOp)
			return reply;
		throw DbcpException.exception(4, reply);
	}

	/*
	 * Wrapper for message request with exception
	 */
	LinkMessage	request(LinkMessage request,  short replyOp, long abstime)
		throws DbcpException
	{
		LinkMessage	reply = sess.request(request, abstime);

		if 	(reply != null && reply.op == replyOp)
			return reply;
		throw DbcpException.exception(4, reply);
	}
}
