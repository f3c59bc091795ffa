package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DBResult;
import COM.RalbeTo.DTSystem.Edge;
import COM.RalbeTo.DTSystem.TypeDescr;
import COM.RalbeTo.Dbcp.LocalValue;
import COM.RalbeTo.Dbcp.ServerConnect;
import COM.RalbeTo.Dbcp.ServerDescr;
import COM.RalbeTo.Dbcp.ServerException;
import COM.RalbeTo.Dbcp.ServerStatement;
import COM.RalbeTo.Dbcp.ServerValue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;

/**
 * A prepared statement as the server drives it. execute puts the parameter values into the bind
 * slots, starts the statement's batch and takes its first result; more takes the next one. A
 * result is run according to its op: QUERY is opened and read row by row by fetch (kind 1),
 * CONTROL_SINGLE runs once and CONTROL_MULTIPLE until its rows end, counting them (kind 2, with
 * the update count), CALL runs the procedure, whose output parameters fetch then returns once
 * (kind 3), CONTROL_EMPTY means the batch has no more results (kind 2 from execute, -1 from more).
 */
class DBStatement implements ServerStatement
{
	DBConnect conn;
	/**
	 * Returned by getId as the id of the statement.
	 */
	int step;
	DBStnt stnt;
	Edge topEdge;
	ValueStack stack;
	/**
	 * The current result (the one the compiler set until the first execute).
	 */
	DBResult current;
	/**
	 * Stays -1 except after a non-query result. execute and more reset it.
	 */
	long updateCount = -1;
	/**
	 * More rows may come from the current query.
	 */
	boolean rows = false;
	/**
	 * Output parameters of the call just run, returned once by fetch.
	 */
	ServerValue[] outputs = null;

	DBStatement(DBConnect conn, int step, DBStnt stnt, Edge topEdge)
	{
		this.conn = conn;
		this.step = step;
		this.stnt = stnt;
		this.topEdge = topEdge;
		this.stack = new ValueStack(stnt);
		this.current = stnt.result;
	}

	public int execute(int mode, ServerValue[] values) throws ServerException
	{
		try
		{
			// A cancel counts for the run it arrives in, not for a later one.
			stnt.cancelled = false;
			// Clears what the last run left: stack, row state, call outputs and count.
			stack.clear();
			rows = false;
			outputs = null;
			updateCount = -1;
			// Surplus values are ignored, and slots with no value are not written here.
			if (values != null && stnt.bind != null)
				for (int i = 0; i < values.length && i < stnt.bind.size(); i++)
					stnt.bind.putValue(toValue(values[i], using(i)), i, 0);
			// Action 0 starts the batch; next steps through its results with action 1.
			stnt.exec.exec(stack, 0);
			int kind = next(mode);
			// A batch with no result still reports kind 2, with update count -1.
			return kind < 0 ? 2 : kind;
		}
		catch (Throwable ex)
		{
			throw conn.dbException(ex, this);
		}
	}

	public int more() throws ServerException
	{
		try
		{
			rows = false;
			outputs = null;
			updateCount = -1;
			// more accepts any kind of result.
			return next(EXECUTE_ALL);
		}
		catch (Throwable ex)
		{
			throw conn.dbException(ex, this);
		}
	}

	/**
	 * Takes the next result of the batch and runs it; returns its kind, -1 for none.
	 */
	int next(int mode) throws DBException
	{
		stack.clear();
		// Cleared first so that a batch that sets no result reads as having none. Negative
		// statuses are stepped over.
		stnt.result = null;
		while (stnt.exec.exec(stack, 1) < 0) { }
		DBResult res = current = stnt.result;
		if (res == null || res.op == DBResult.CONTROL_EMPTY)
			return -1;
		// The mode is checked before anything runs: EXECUTE_QUERY needs a row result, and
		// EXECUTE_CONTROL refuses one.
		if (mode == EXECUTE_QUERY && res.op != DBResult.QUERY
			|| mode == EXECUTE_CONTROL && res.op == DBResult.QUERY)
			throw new DBException(DBException.DBQUERY,
				res.op == DBResult.QUERY ? "statement returns rows" : "statement returns no rows");
		switch (res.op)
		{
		case DBResult.QUERY:
			res.tab.exec(stack, 0);
			rows = true;
			return 1;
		case DBResult.CALL:
			// The call runs once; its return value stays on the stack for outputs().
			StackExecute.run(stack, res.tab, DBResult.CONTROL_SINGLE);
			outputs = outputs();
			return 3;
		default:
			if (res.op == DBResult.CONTROL_MULTIPLE)
				updateCount = StackExecute.run(stack, res.tab, 3);
			else
			{
				// count wraps the source before the run, so the rows it delivers are counted.
				// inserted adds 1 for an insert without a source and 0 for other plans.
				count(res.tab);
				updateCount = StackExecute.run(stack, res.tab, 2) + inserted(res.tab);
			}
			return 2;
		}
	}

	/**
	 * Puts a RowCount between an insert and its source, once.
	 */
	static void count(Executable plan)
	{
		if (plan instanceof ExecInsert)
		{
			ExecInsert insert = (ExecInsert)plan;
			// Never wrapped twice, so a plan that runs again keeps a single counter.
			if (insert.src != null && !(insert.src instanceof RowCount))
				insert.src = new RowCount(insert.src);
		}
	}

	/**
	 * Rows an insert added: one without a source; with one, the rows its source delivered, counted
	 * by the RowCount put between them (every delivered row is inserted, a failure stops it).
	 */
	static long inserted(Executable plan)
	{
		if (!(plan instanceof ExecInsert))
			return 0;
		ExecInsert insert = (ExecInsert)plan;
		return insert.src instanceof RowCount ? ((RowCount)insert.src).count
			: insert.src == null ? 1 : 0;
	}

	/**
	 * Counts the rows a source delivers since it was opened.
	 */
	static class RowCount implements Executable
	{
		Executable src;
		long count = 0;

		RowCount(Executable src)
		{
			this.src = src;
		}

		public int exec(ValueStack stack, int action) throws DBException
		{
			int status = src.exec(stack, action);
			// Opening (action 0) restarts the count, so each run counts only its own rows. Only
			// status 0 counts as a row.
			if (action == 0)
				count = 0;
			else if (status == 0)
				count++;
			return status;
		}
	}

	/**
	 * The parameter descriptor of bind slot i, null if there is none.
	 */
	TypeDescr using(int i)
	{
		// No array, or i past its end, gives null, and toValue then keeps the client type.
		return stnt.using != null && i < stnt.using.length ? (TypeDescr)stnt.using[i] : null;
	}

	/**
	 * The outputs of the call just run: the return value the call left on the stack for the
	 * RETURN target, the (possibly changed) bind values of the other OUTPUT parameters, in
	 * parameter order.
	 */
	ServerValue[] outputs() throws DBException
	{
		int n = current.into != null ? current.into.length : 0;
		// The return value is popped only if the result has into targets and the stack is not
		// empty. Otherwise RETURN parameters get a missing value.
		Value ret = n > 0 && stack.size() > 0 ? stack.popValue() : null;
		java.util.Vector out = new java.util.Vector();
		for (int i = 0; stnt.using != null && i < stnt.using.length; i++)
		{
			TypeDescr d = using(i);
			if ((d.flag & TypeDescr.RETURN) != 0)
				out.addElement(toServer(ret));
			else if ((d.flag & TypeDescr.OUTPUT) != 0)
				out.addElement(toServer(stnt.bind.getValue(d.type, i, 0)));
		}
		ServerValue[] res = new ServerValue[out.size()];
		out.copyInto(res);
		return res;
	}

	public ServerValue[] fetch() throws ServerException
	{
		// Call outputs come back on the first fetch only. rows is false then, so the next fetch
		// gives null.
		if (outputs != null)
		{
			ServerValue[] res = outputs;
			outputs = null;
			return res;
		}
		if (!rows)
			return null;
		try
		{
			stnt.checkBreak();
			// After every try the stack goes back to depth, so a row's values always start at
			// depth. A negative status means try again.
			int depth = stack.size();
			int status;
			while ((status = current.tab.exec(stack, 1)) < 0)
				stack.setSize(depth);
			if (status != 0)
			{
				rows = false;
				stack.setSize(depth);
				// An end status just ends the rows; any other nonzero status is thrown.
				if (!ExecProd.isEnd(status))
					throw new DBException(status, "");
				return null;
			}
			ServerValue[] row = new ServerValue[current.into.length];
			// The last column is on top, so values are popped from the end.
			for (int i = row.length; i-- > 0;)
				row[i] = toServer(stack.popValue());
			stack.setSize(depth);
			return row;
		}
		catch (Throwable ex)
		{
			// After a failure no further rows are fetched.
			rows = false;
			throw conn.dbException(ex, this);
		}
	}

	public void close() throws ServerException
	{
		// Reset before removing, so fetch gives null even if removeStnt throws.
		rows = false;
		outputs = null;
		try
		{
			conn.removeStnt(stnt);
		}
		catch (Throwable ex)
		{
			throw conn.dbException(ex, this);
		}
	}

	public long getUpdateCount()
	{
		return updateCount;
	}

	public ServerDescr[] getUsing()
	{
		int n = stnt.using != null ? stnt.using.length : 0;
		ServerDescr[] descr = new ServerDescr[n];
		for (int i = 0; i < n; i++)
			descr[i] = new DBDescr(using(i), "");
		return descr;
	}

	public ServerDescr[] getInto()
	{
		int n = current != null && current.into != null ? current.into.length : 0;
		ServerDescr[] descr = new ServerDescr[n];
		for (int i = 0; i < n; i++)
			descr[i] = new DBDescr(current.into[i],
				current.names != null ? current.names[i] : "");
		return descr;
	}

	public ServerConnect getConnect()
	{
		return conn;
	}

	public int getId()
	{
		return step;
	}

	public ServerValue newValue(byte type, byte subType, byte mark, Object data)
	{
		return new LocalValue(type, subType, mark, data);
	}

	public void cancel()
	{
		stnt.cancel();
	}

	/**
	 * An engine value as the client gets it: integers as Long, floats as Double, decimals as
	 * their text, characters as String, booleans as one byte, dates, times and intervals as the
	 * int arrays of the client (year-month, seconds within the month or day, nanoseconds, zone),
	 * Java objects serialized; a statement or result set object goes as it is.
	 */
	ServerValue toServer(Value v) throws DBException
	{
		// A null value, such as a call with nothing returned, goes as MISSING with AMARK.
		if (v == null)
			return new LocalValue(ServerValue.EXT, ServerValue.MISSING, Value.AMARK, null);
		byte type = v.getType();
		byte sType = DBDescr.serverType(type);
		int sub = DBDescr.serverSubType(type);
		// A negative server subtype is sent as 0.
		byte subType = (byte)(sub >= 0 ? sub : 0);
		switch (type)
		{
		case Value.DBSTATEMENT:
			subType = ServerValue.STATEMENT;
			break;
		case Value.DBRESULTSET:
			subType = ServerValue.RESULTSET;
			break;
		}
		// A value with a nonzero mark goes with that mark and no data.
		if (v.getMark() != 0)
			return new LocalValue(sType, subType, v.getMark(), null);
		Object data;
		switch (sType)
		{
		case ServerValue.BIT:
			data = new byte[] {(byte)(v.toBoolean() ? 1 : 0)};
			break;
		case ServerValue.TINYINT:
		case ServerValue.SMALLINT:
		case ServerValue.INT:
		case ServerValue.BIGINT:
			data = v.toLong();
			break;
		case ServerValue.FLOAT:
		case ServerValue.DOUBLE:
			data = v.toDouble();
			break;
		case ServerValue.NUMERIC:
			data = ((BigDecimal)v.getRaw()).toPlainString();
			break;
		case ServerValue.DATETIME:
			data = dateTime(ValueDateTime.getDateTime(v));
			break;
		case ServerValue.BLOB:
			data = serialize(v.getRaw());
			break;
		case ServerValue.EXT:
			data = subType == ServerValue.STATEMENT || subType == ServerValue.RESULTSET
				? v.getRaw() : null;
			break;
		default:
			data = v.toString();
			break;
		}
		// Null data, for example a null raw object or another EXT value, is sent with AMARK.
		return new LocalValue(sType, subType, data != null ? Value.VMARK : Value.AMARK, data);
	}

	int[] dateTime(ValueDateTime dt)
	{
		if (dt == null)
			return null;
		// The zone is worked out for every type but sent only for DBTIMESTAMPTZ and DBTIMETZ.
		int zone = StackConvert.zone(dt, conn);
		switch (dt.getType() & Value.FLAGMASK)
		{
		case Value.FLAGDATE:
			return new int[] {dt.getYearMonth(), dt.getDayTime()};
		case Value.FLAGTIMESTAMP:
			return dt.getType() == Value.DBTIMESTAMPTZ
				? new int[] {dt.getYearMonth(), dt.getDayTime(), dt.getFraction(), zone}
				: new int[] {dt.getYearMonth(), dt.getDayTime(), dt.getFraction()};
		case Value.FLAGTIME:
			return dt.getType() == Value.DBTIMETZ
				? new int[] {dt.getDayTime(), dt.getFraction(), zone}
				: new int[] {dt.getDayTime(), dt.getFraction()};
		case Value.FLAGYEARMONTH:
			return new int[] {dt.getYearMonth()};
		default:
			// The remaining types (day-time intervals) send seconds and nanoseconds.
			return new int[] {dt.getDayTime(), dt.getFraction()};
		}
	}

	static byte[] serialize(Object obj) throws DBException
	{
		if (obj == null)
			return null;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.close();
			return bytes.toByteArray();
		}
		catch (Exception ex)
		{
			// Any serialization failure becomes DBOBJECTEXCEPTION carrying the exception text.
			throw new DBException(DBException.DBOBJECTEXCEPTION, ex.toString());
		}
	}

	/**
	 * A client value as an engine value, converted to the parameter's type when that is known.
	 */
	Value toValue(ServerValue sv, TypeDescr descr) throws DBException
	{
		byte type = DBDescr.engineType(sv.getType(), sv.getSubType());
		Object data = sv.getData();
		Value v;
		// A nonzero mark is kept; null data without a mark becomes AMARK.
		if (sv.getMark() != 0 || data == null)
			v = new ValueDescr(type, sv.getMark() != 0 ? sv.getMark() : Value.AMARK);
		else
			switch (type & Value.FLAGMASK)
			{
			case Value.FLAGINT:
				v = new ValueDescr(type, new Long(((Number)data).longValue()));
				break;
			case Value.FLAGFLOAT:
				v = new ValueDescr(type, new Double(((Number)data).doubleValue()));
				break;
			case Value.FLAGDECIMAL:
				// Trimmed because BigDecimal rejects surrounding blanks with
				// NumberFormatException.
				v = new ValueDescr(type, new BigDecimal(data.toString().trim()));
				break;
			case Value.FLAGCHAR:
				v = new ValueDescr(type, data.toString());
				break;
			case Value.FLAGDATE:
			case Value.FLAGTIME:
			case Value.FLAGTIMESTAMP:
			case Value.FLAGYEARMONTH:
			case Value.FLAGDAYTIME:
			{
				int[] d = (int[])data;
				ValueDateTime dt;
				switch (type & Value.FLAGMASK)
				{
				case Value.FLAGDATE:
					dt = ValueDateTime.newDateTime(type, d[0], d[1], 0L, 0L);
					break;
				case Value.FLAGTIMESTAMP:
					// Missing parts default: fraction 0 and zone conn.timeZone. For example, {ym,
					// dayTime} gives fraction 0 in the connection zone.
					dt = ValueDateTime.newDateTime(type, d[0], d[1], d.length > 2 ? d[2] : 0,
						d.length > 3 ? d[3] : conn.timeZone);
					break;
				case Value.FLAGTIME:
					dt = ValueDateTime.newDateTime(type, 0L, d[0], d.length > 1 ? d[1] : 0,
						d.length > 2 ? d[2] : conn.timeZone);
					break;
				case Value.FLAGYEARMONTH:
					dt = ValueDateTime.newDateTime(type, d[0], 0L, 0L, 0L);
					break;
				default:
					dt = ValueDateTime.newDateTime(type, 0L, d[0], d.length > 1 ? d[1] : 0, 0L);
					break;
				}
				// If newDateTime gives null, the value becomes AMARK.
				v = dt != null ? (Value)dt : new ValueDescr(type, Value.AMARK);
				break;
			}
			default:
				switch (type)
				{
				case Value.DBLOG:
					// A boolean may come as Boolean, as bytes (first byte nonzero) or as a number
					// (nonzero).
					v = StackLog.bool(data instanceof Boolean ? ((Boolean)data).booleanValue()
						: data instanceof byte[] ? ((byte[])data)[0] != 0
						: ((Number)data).longValue() != 0);
					break;
				case Value.DBOBJECT:
					v = new ValueDescr(type, new DBObjLocator(conn, (byte[])data));
					break;
				default:
					v = new ValueDescr(type, Value.AMARK);
					break;
				}
				break;
			}
		// DBOBJECT parameters and slots without a descriptor keep the converted client value as it
		// is.
		if (descr == null || descr.type == Value.DBOBJECT)
			return v;
		return StackConvert.convert(v, descr.type, descr.len, descr.scale, null, conn);
	}
}
