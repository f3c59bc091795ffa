package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.IndirectClass;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In-process server of one client session. LocalSession creates it by name and hands every
 * request to request(LinkMessage), which answers with the reply:
 * <pre>
 *  2 open session       -> 3  id = session id
 *  4 remove session     -> 5  (statements closed, an open connection rolled back and closed)
 * 16 connect            -> 17 id = connection id; id 0 = refused, with the error
 * 18 close connection   -> 19
 *  8 commit, 10 rollback -> 9, 11, id 0
 * 32 prepare            -> 33 id = statement id, 6 parameter descriptor arrays
 * 34 execute            -> 35 id 0, mode and its data
 * 36 fetch              -> 37 id 0 and one item per column; id 16 = no more rows
 * 38 close statement    -> 39
 * 78 cancel             -> 79 id 0
 * 83 more results       -> 84 id 0, mode and its data; id 16 = no more results
 * other (metadata)      -> answered by the MetaServer of the connection
 * </pre>
 * A ServerException of the engine goes into the reply with ServerException.put (op 69). Requests
 * that cannot be served at all get an op 1 reply whose id says why: 1 unknown request, 3 no open
 * connection (or not this connection), 5 unknown statement, 19 failure of the server itself (with
 * the error items). Replies are built in the request message, so they keep its sess and flag.
 */
public class SqlServer implements ClientSession
{
	/**
	 * A session holds one connection, and the metadata queries of MetaSubs run only on
	 * connection 1.
	 */
	static final int CONNECT_ID = 1;

	/**
	 * Last session id given out.
	 */
	static int lastSessionId = 0;

	CtlInterface ctl = null;
	IndirectClass metaClass;
	ClientSession meta = null;
	ServerConnect connect = null;
	int connectId = 0;
	int sessionId = 0;
	/**
	 * Catalog and default database (schema) of the connected user, for the metadata filters.
	 */
	String userCatalog = null;
	String userDatabase = null;
	/**
	 * Statements of the session by id.
	 */
	Hashtable stnts = new Hashtable();
	int lastStntId = 0;

	/**
	 * @param metaServerClass class of the metadata server, made once a connection is open
	 */
	public SqlServer(IndirectClass metaServerClass)
	{
		metaClass = metaServerClass;
	}

	public LinkMessage request(LinkMessage msg)
	{
		try {
			// cancel must get through while another request of the session runs
			if (msg.op == 78)
				return cancel(msg);
			// One request of the session runs at a time. Only cancel, handled above, bypasses the
			// lock.
			synchronized (this) {
				switch (msg.op) {
				case 2:
					return openSession(msg);
				case 4:
					return removeSession(msg);
				case 8:
					return commit(msg, true);
				case 10:
					return commit(msg, false);
				case 16:
					return connect(msg);
				case 18:
					return close(msg);
				case 32:
					return prepare(msg);
				case 34:
					return execute(msg);
				case 36:
					return fetch(msg);
				case 38:
					return closeStatement(msg);
				case 83:
					return moreResults(msg);
				default:
					return metaRequest(msg);
				}
			}
		} catch (RuntimeException e) {
			// failure of the server itself: op 1 id 19 with the error
			LinkMessage reply = newMessage((short) 1, 19, msg.sess);
			// Copying sess and flag lets the client match the failure reply to its request.
			reply.flag = msg.flag;
			new ServerException(new int[] {147}, 2, 0, 0, new String[] {e.toString()}).put(reply);
			// put() set op 69 and id 15. Resetting them gives op 1 id 19 with error items, which
			// DbcpException decodes as category 2, code 147.
			reply.op = 1;
			reply.id = 19;
			return reply;
		}
	}

	/**
	 * The timeout is not used in process.
	 */
	public LinkMessage request(LinkMessage msg, long abstime)
	{
		return request(msg);
	}

	public void setInterface(CtlInterface ctlInterface)
	{
		ctl = ctlInterface;
	}

	public LinkMessage newMessage(short op, int id)
	{
		return new ServerMessage(op, id);
	}

	public LinkMessage newMessage(short op, int id, int sess)
	{
		LinkMessage msg = newMessage(op, id);
		msg.sess = sess;
		return msg;
	}

	/**
	 * Releases the session: closes its statements and, when still open, rolls back and closes
	 * the connection.
	 */
	public synchronized void remove()
	{
		closeStatements();
		if (connect != null) {
			try {
				connect.close(true, true);
			} catch (ServerException e) {
				// the connection is dropped anyway
			}
			// The connection fields are cleared even if the close above failed.
			dropConnection();
		}
	}

	/**
	 * Registers a statement under its id; a statement with the same id is replaced (metadata
	 * wrappers have the id of the statement they wrap).
	 */
	public void addStnt(ServerStatement stnt)
	{
		// The key is the boxed id, so a second statement with the same id replaces the first.
		stnts.put(new Integer(stnt.getId()), stnt);
	}

	public synchronized int nextStntId()
	{
		// Statement ids start at 1 and are never reused within the session.
		return ++lastStntId;
	}

	public ServerConnect getConnect()
	{
		return connect;
	}

	public int getConnectId()
	{
		return connectId;
	}

	public CtlInterface getCtl()
	{
		return ctl;
	}

	/**
	 * Writes the result column descriptors: int[] type, subType, flags, length, scale, then
	 * String[] type name and name.
	 */
	public void putIntoDescr(LinkMessage msg, ServerDescr[] descr)
	{
		putDescr(msg, descr, true);
	}

	/**
	 * Writes descriptor arrays; the names only when asked for (parameters have none).
	 */
	void putDescr(LinkMessage msg, ServerDescr[] descr, boolean names)
	{
		// A null descriptor list writes empty arrays, so the reader still finds the same number of
		// arrays.
		int n = descr != null ? descr.length : 0;
		int[] type = new int[n];
		int[] subType = new int[n];
		int[] flags = new int[n];
		int[] length = new int[n];
		int[] scale = new int[n];
		String[] typeName = new String[n];
		String[] name = new String[n];
		for (int i = 0; i < n; i++) {
			type[i] = descr[i].getType();
			subType[i] = descr[i].getSubType();
			flags[i] = descr[i].getFlags();
			length[i] = descr[i].getLength();
			scale[i] = descr[i].getScale();
			typeName[i] = descr[i].getTypeName();
			name[i] = descr[i].getName();
		}
		msg.putArr(ServerValue.INT, type, 0);
		msg.putArr(ServerValue.INT, subType, 0);
		msg.putArr(ServerValue.INT, flags, 0);
		msg.putArr(ServerValue.INT, length, 0);
		msg.putArr(ServerValue.INT, scale, 0);
		msg.putArr(ServerValue.VCHAR, typeName, 0);
		// Without names a parameter list is six arrays; result columns add the name array as a
		// seventh.
		if (names)
			msg.putArr(ServerValue.VCHAR, name, 0);
	}

	// ** Requests **

	LinkMessage openSession(LinkMessage msg)
	{
		// The item is the //server part of the URL; in process there is nothing to select.
		msg.clear();
		msg.op = 3;
		// The id is given out once, so a repeated open session returns the same id.
		if (sessionId == 0)
			sessionId = nextSessionId();
		msg.id = sessionId;
		return msg;
	}

	/**
	 * Static and synchronized, because the counter is shared by every SqlServer in the process.
	 */
	static synchronized int nextSessionId()
	{
		return ++lastSessionId;
	}

	LinkMessage removeSession(LinkMessage msg)
	{
		remove();
		msg.clear();
		msg.op = 5;
		msg.id = 0;
		return msg;
	}

	LinkMessage connect(LinkMessage msg)
	{
		// user, encoded password, database, options
		String[] log = (String[]) msg.getArr();
		msg.clear();
		msg.op = 17;
		msg.id = 0;
		try {
			// The log array must hold at least four entries. A shorter or missing array throws a
			// RuntimeException, which request turns into an op 1 id 19 reply.
			ServerConnect c = ctl.getConnect(log[0], log[1], log[2], log[3], 0L);
			if (c == null)
				throw new ServerException(new int[] {147}, 2, 0, 0,
					new String[] {"database server not available"});
			connect = c;
			// The connection id is always CONNECT_ID, so the metadata queries of MetaSubs find
			// connection 1.
			connectId = CONNECT_ID;
			if (c instanceof DBSession) {
				userCatalog = ((DBSession) c).catalogName;
				userDatabase = ((DBSession) c).userDatabase;
			}
			msg.id = connectId;
		} catch (ServerException e) {
			// error() sets op 69 and id 15. The op stays 69 so the client decodes the error, while
			// id 0 marks the refusal.
			error(e, msg);
			// id 0: refused
			msg.id = 0;
		}
		return msg;
	}

	LinkMessage close(LinkMessage msg)
	{
		// Only the current connection id is accepted; id 0 or any other id gets reason 3.
		if (connect == null || msg.id != connectId)
			return failure(msg, 3);
		msg.clear();
		msg.op = 19;
		msg.id = 0;
		// closing the connection closes its statements; the transaction is committed
		closeStatements();
		try {
			// The statements are closed first. The connection is dropped only if close succeeds;
			// after an error it stays set.
			connect.close(false, false);
			dropConnection();
		} catch (ServerException e) {
			error(e, msg);
		}
		return msg;
	}

	LinkMessage commit(LinkMessage msg, boolean commit)
	{
		// Unlike close and prepare, the connection id of the request is not checked.
		if (connect == null)
			return failure(msg, 3);
		msg.clear();
		msg.op = commit ? (short) 9 : (short) 11;
		msg.id = 0;
		try {
			if (commit)
				connect.commit();
			else
				connect.rollback();
		} catch (ServerException e) {
			error(e, msg);
		}
		return msg;
	}

	LinkMessage prepare(LinkMessage msg)
	{
		if (connect == null || msg.id != connectId)
			return failure(msg, 3);
		String sql = msg.getString();
		// The order is fixed: sql, then optional kind and options, each 0 when absent.
		int kind = msg.more() ? ((Number) msg.getData()).intValue() : 0;
		long options = msg.more() ? ((Number) msg.getData()).longValue() : 0L;
		msg.clear();
		msg.op = 33;
		try {
			// The id is taken before prepare, so a failed prepare still uses one up.
			ServerStatement stnt = connect.prepare(sql, nextStntId(), kind, options);
			addStnt(stnt);
			msg.id = stnt.getId();
			putDescr(msg, stnt.getUsing(), false);
		} catch (ServerException e) {
			error(e, msg);
		}
		return msg;
	}

	LinkMessage execute(LinkMessage msg)
	{
		ServerStatement stnt = statement(msg.id);
		if (stnt == null)
			return failure(msg, 5);
		// kind (0 any, 1 query, 2 update), then one item per parameter
		int kind = ((Number) msg.getData()).intValue();
		Vector list = new Vector();
		while (msg.more()) {
			Object data = msg.getData();
			// type, subType and mark were just set by getData for this item, so they must be read
			// before the next getData.
			list.addElement(stnt.newValue(msg.type, msg.subType, msg.mark, data));
		}
		ServerValue[] values = new ServerValue[list.size()];
		list.copyInto(values);
		msg.clear();
		msg.op = 35;
		msg.id = 0;
		// The previous state is restored in finally, even on error, so nested switches unwind
		// correctly.
		boolean direct = setDirect(true);
		try {
			putResult(msg, stnt, stnt.execute(kind, values), values);
		} catch (ServerException e) {
			error(e, msg);
		} finally {
			setDirect(direct);
		}
		return msg;
	}

	LinkMessage fetch(LinkMessage msg)
	{
		ServerStatement stnt = statement(msg.id);
		if (stnt == null)
			return failure(msg, 5);
		msg.clear();
		msg.op = 37;
		msg.id = 0;
		boolean direct = setDirect(true);
		try {
			ServerValue[] row = stnt.fetch();
			// Id 16 with no items is the end of the rows.
			if (row == null)
				msg.id = 16;	// no more rows
			else
				for (int i = 0; i < row.length; i++)
					putValue(msg, row[i]);
		} catch (ServerException e) {
			error(e, msg);
		} finally {
			setDirect(direct);
		}
		return msg;
	}

	LinkMessage closeStatement(LinkMessage msg)
	{
		// The statement leaves the map before close, so it is gone even if close fails.
		ServerStatement stnt = (ServerStatement) stnts.remove(new Integer(msg.id));
		msg.clear();
		msg.op = 39;
		msg.id = 0;
		// closing a statement that is already gone is not an error
		if (stnt != null) {
			try {
				stnt.close();
			} catch (ServerException e) {
				error(e, msg);
			}
		}
		return msg;
	}

	LinkMessage cancel(LinkMessage msg)
	{
		// This runs outside the session lock, while execute or fetch may hold it.
		ServerStatement stnt = statement(msg.id);
		if (stnt == null)
			return failure(msg, 5);
		msg.clear();
		msg.op = 79;
		msg.id = 0;
		try {
			stnt.cancel();
		} catch (ServerException e) {
			error(e, msg);
		}
		return msg;
	}

	LinkMessage moreResults(LinkMessage msg)
	{
		ServerStatement stnt = statement(msg.id);
		if (stnt == null)
			return failure(msg, 5);
		msg.clear();
		msg.op = 84;
		msg.id = 0;
		boolean direct = setDirect(true);
		try {
			int mode = stnt.more();
			// A negative mode means no more results.
			if (mode < 0) {
				// no more results; the mode item keeps the client's update count at -1
				msg.id = 16;
				msg.putData(ServerValue.INT, (byte) 0, new Long(-1), 0);
			} else
				putResult(msg, stnt, mode, null);
		} catch (ServerException e) {
			error(e, msg);
		} finally {
			setDirect(direct);
		}
		return msg;
	}

	/**
	 * Metadata requests go to the MetaServer, made for the connection on first use.
	 */
	LinkMessage metaRequest(LinkMessage msg)
	{
		if (connect == null)
			return failure(msg, 3);
		// The MetaServer is made once per connection. A null instance, or no class, answers reason
		// 1.
		if (meta == null && metaClass != null)
			meta = (ClientSession) metaClass.makeInstance(new Object[] {this});
		if (meta == null)
			return failure(msg, 1);
		return meta.request(msg);
	}

	// ** Helpers **

	/**
	 * Writes the result of an execute or more-results: the mode, then for 1 (rows) the column
	 * descriptors, for 2 (update) the update count, for 3 (call) the output parameters.
	 */
	void putResult(LinkMessage msg, ServerStatement stnt, int mode, ServerValue[] values)
		throws ServerException
	{
		// The mode always comes first. Modes other than 1, 2 and 3 carry no further items.
		msg.putData(ServerValue.INT, (byte) 0, new Long(mode), 0);
		switch (mode) {
		case 1:
			putIntoDescr(msg, stnt.getInto());
			break;
		case 2:
			msg.putData(ServerValue.BIGINT, (byte) 0, new Long(stnt.getUpdateCount()), 0);
			break;
		case 3:
			putOutputs(msg, stnt, values);
			break;
		}
	}

	/**
	 * Writes one item per output parameter (descriptor flags 0x4 or 0x8). The output values are
	 * the row that fetch returns after the call; without one, the values given to execute. A row
	 * as long as the parameter list is read by parameter position, a shorter one holds the output
	 * parameters in order.
	 */
	void putOutputs(LinkMessage msg, ServerStatement stnt, ServerValue[] values)
		throws ServerException
	{
		ServerDescr[] using = stnt.getUsing();
		// This fetch takes the output row of the call. If none comes, the execute values stand in.
		ServerValue[] out = stnt.fetch();
		if (out == null)
			out = values;
		if (using == null || out == null)
			return;
		int k = 0;
		for (int i = 0; i < using.length; i++) {
			// Parameters with 0x4 or 0x8 set get an item. For flags {0x4, 0x0, 0x8}, parameters 0
			// and 2 do.
			if ((using[i].getFlags() & 0xc) == 0)
				continue;
			ServerValue v;
			// With 3 parameters, 2 of them marked, and an output row of length 2, the items are
			// out[0] and out[1]. With a row of length 1, the second item is null.
			if (out.length == using.length)
				v = out[i];
			else
				v = k < out.length ? out[k++] : null;
			putOutput(msg, v);
		}
	}

	/**
	 * Writes an output value. A java.sql.Statement or ResultSet output (EXT STATEMENT or
	 * RESULTSET) made by Java code through the session's own connection is handed over by the id
	 * of its statement on this server: for a result set follow mode 1 and the column descriptors,
	 * for a statement its pending result (mode and data). Any other such value goes as null.
	 */
	void putOutput(LinkMessage msg, ServerValue v)
	{
		if (v != null && (v.getType() & 0xf0) == ServerValue.EXT
			&& (v.getSubType() == ServerValue.STATEMENT || v.getSubType() == ServerValue.RESULTSET)) {
			Object data = v.getData();
			DbcpStatement client = data instanceof DbcpResultSet ? ((DbcpResultSet) data).statement
				: data instanceof DbcpStatement ? (DbcpStatement) data : null;
			// Only statements of this session are found. Any other object is sent as a null item.
			ServerStatement stnt = client != null ? statement(client.statementId) : null;
			if (stnt == null) {
				msg.putData(ServerValue.EXT, (byte) 2, null, ServerValue.MISSING);
				return;
			}
			msg.putData(ServerValue.EXT, (byte) 0, null, v.getSubType());
			msg.putData(ServerValue.INT, (byte) 0, new Long(stnt.getId()), 0);
			if (v.getSubType() == ServerValue.RESULTSET) {
				msg.putData(ServerValue.INT, (byte) 0, new Long(1), 0);
				putIntoDescr(msg, stnt.getInto());
			} else if (client.msg != null) {
				// the statement's pending execute reply: mode and its data
				LinkMessage pending = client.msg;
				// Rewinding before and after the copy leaves the pending reply readable from its
				// start for its own statement.
				pending.reset();
				while (pending.more()) {
					Object data2 = pending.getData();
					msg.putData(pending.type, pending.mark, data2, pending.subType);
				}
				pending.reset();
			} else
				msg.putData(ServerValue.INT, (byte) 0, new Long(-1), 0);
			return;
		}
		putValue(msg, v);
	}

	/**
	 * Writes a value as an item; a missing value as null.
	 */
	void putValue(LinkMessage msg, ServerValue v)
	{
		if (v == null)
			msg.putData(ServerValue.EXT, (byte) 2, null, ServerValue.MISSING);
		else
			msg.putData(v.getType(), v.getMark(), v.getData(), v.getSubType());
	}

	/**
	 * Puts the error into the reply. An error that breaks the session also drops the connection.
	 */
	void error(ServerException e, LinkMessage reply)
	{
		e.put(reply);
		// The error is written first. remove() then closes all statements and the connection, and
		// leaves the reply alone.
		if (e.isBreak() && connect != null)
			remove();
	}

	/**
	 * Op 1 reply for a request that cannot be served; the id is the reason.
	 */
	LinkMessage failure(LinkMessage msg, int reason)
	{
		// The reply is a new message, so the request keeps its items. sess and flag are copied so
		// it still matches.
		LinkMessage reply = newMessage((short) 1, reason, msg.sess);
		reply.flag = msg.flag;
		return reply;
	}

	ServerStatement statement(int id)
	{
		return (ServerStatement) stnts.get(new Integer(id));
	}

	/**
	 * Switches the session's embedded JDBC connection (for Java code run by a statement) and
	 * returns the previous state.
	 */
	boolean setDirect(boolean on)
	{
		// Without a control interface nothing switches, and false is returned.
		return ctl != null ? ctl.setDirectConnect(on) : false;
	}

	void closeStatements()
	{
		Enumeration e = stnts.elements();
		while (e.hasMoreElements()) {
			try {
				((ServerStatement) e.nextElement()).close();
			} catch (ServerException ex) {
				// the statement is dropped anyway
			}
		}
		// Close errors are ignored, so the map is always emptied.
		stnts.clear();
	}

	void dropConnection()
	{
		connect = null;
		connectId = 0;
		// Dropping meta makes the next connection get a new MetaServer.
		meta = null;
	}
}
