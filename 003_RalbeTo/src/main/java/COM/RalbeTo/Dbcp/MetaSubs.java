/*
 * Answers database metadata requests for a client session by building catalog queries over
 * definition_schema tables, running them, and writing the result-column descriptors back into the
 * request message. Each prepareXxx handler reads its filter strings with metaList, clears the
 * message and sets its reply op, builds SQL with the search helpers, and calls metaPrepare.
 * metaPrepare prepares the query, executes it once with direct connect on, and registers the
 * statement with the SqlServer. Handlers copy the descriptors with cloneDescr, change bit 1 of
 * chosen columns' flags, and send them with putIntoDescr. Errors go into the message as a
 * ServerException rather than being thrown.
 */
package COM.RalbeTo.Dbcp;

import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.sql.Types;

/**
 * Subclasses supply request(LinkMessage); the catalog handlers here all reply through the same
 * message they were given.
 */
public abstract class MetaSubs implements ClientSession {

	/**
	 * Set once in the constructor from the SqlServer, so later changes to the server's connection
	 * or id are not reflected here.
	 */
	SqlServer sqlServer;
	ServerConnect connect;
	int connectId;
	long infoFlags;

	/**
	 * Dereferences both sqlServ and its connection, so neither may be null when the session is
	 * built.
	 */
	public MetaSubs(SqlServer sqlServ) {
		sqlServer = sqlServ;
		connect = sqlServer.getConnect();
		connectId = sqlServer.getConnectId();
		infoFlags = connect.getInfo();
	}

	/**
	 * Chooses the keyword from whether buf is empty. A fresh buffer gets " WHERE " first and " AND
	 * " after that. A buffer that already holds a full query with its own WHERE (as in the key
	 * handlers) always gets " AND ".
	 */
	protected static void appendWhere(StringBuffer buf, String cond) {
		buf.append(buf.length() > 0 ? " AND " : " WHERE ");
		buf.append(cond);
	}

	/**
	 * Copies every descriptor; descr must not be null.
	 */
	protected static LocalDescr[] cloneDescr(ServerDescr[] descr) {
		return cloneDescr(descr, descr.length);
	}

	/**
	 * Copies only the first n entries. n must not exceed descr.length, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected static LocalDescr[] cloneDescr(ServerDescr[] descr, int n) {
		LocalDescr[] d = new LocalDescr[n];
		for (int i = 0; i < n; ++i)
			d[i] = new LocalDescr(descr[i]);
		return d;
	}

	/**
	 * Result has the same length as ov, with each element wrapped in a new LocalValue.
	 */
	protected static ServerValue[] cloneValue(ServerValue[] ov) {
		ServerValue[] nv = new ServerValue[ov.length];
		for (int i = 0; i < nv.length; ++i)
			nv[i] = new LocalValue(ov[i]);
		return nv;
	}

	/**
	 * Describes a Java method as procedure columns. A non-void return takes slot 0 with an empty
	 * name and true as the last argument, and the parameters follow as param_1, param_2 and so on
	 * with false. For a method int f(String, long) the result has three entries: return, param_1,
	 * param_2.
	 */
	static ServerDescr[] getProcedureColumns(ServerConnect conn, Method mth) {
		final Class[] pt = mth.getParameterTypes();
		int nRet = hasReturn(mth) ? 1 : 0;
		ServerDescr[] descRet = new ServerDescr[pt.length + nRet];
		// Any type the connection cannot describe aborts the whole description with null, not a
		// partial array.
		if (nRet > 0)
			if ((descRet[0] = conn.getJavaDescr(mth.getReturnType(), "",
				true)) == null)
				return null;
		// i + nRet shifts the parameters past the return slot when there is one.
		for (int i = 0; i < pt.length; ++i)
			if ((descRet[i + nRet] =
				conn.getJavaDescr(
					pt[i],
					"param_" + (i + 1),
					false)) == null)
				return null;
		return descRet;
	}

	/**
	 * Builds a fixed type table locally without querying the server. It has 29 rows in
	 * alphabetical order of type name.
	 */
	protected ServerValue[][] getTypeValues() {
		// These constants are single instances placed into many rows, not copied per row.
		final LocalValue
			colNull = new LocalValue((byte) 32, (byte) 0, (byte) 2, null),
			colTrue =
				new LocalValue(
					(byte) -48,
					(byte) 1,
					(byte) 0,
					new byte[] { (byte) 0x80, }),
			colFalse =
				new LocalValue(
					(byte) -48,
					(byte) 1,
					(byte) 0,
					new byte[] { (byte) 0x00, }),
			colScaleZero =
				new LocalValue((byte) 96, new Long(0)),
			colScaleNine =
				new LocalValue((byte) 96, new Long(9)),
			colZero =
				new LocalValue((byte) 112, new Long(0)),
			colRadixTen =
				new LocalValue((byte) 112, new Long(10)),
			colRadixTwo =
				new LocalValue((byte) 112, new Long(2)),
			colNullable =
				new LocalValue((byte) 112, new Long(1)),
			colQuote =
				new LocalValue((byte) 32, "'"),
			colCreateParams =
				new LocalValue((byte) 32, "precision,scale"),
			colCreatePrecision = new LocalValue((byte) 32, "precision"),
			colCreateScale = new LocalValue((byte) 32, "scale"),
			colDayTime=
				new LocalValue((byte) 32, "COM.RalbeTo.Dbcp.DayTime"),
			colYearMonth=
				new LocalValue((byte) 32, "COM.RalbeTo.Dbcp.YearMonth");
		// Each row holds 18 values in the column order of JDBC DatabaseMetaData.getTypeInfo: name,
		// java.sql.Types code, precision, literal prefix and suffix, create params, nullable, case
		// sensitive, searchable, unsigned, fixed scale, auto increment, local type name, min and
		// max scale, two zero fields, radix. Rows written with a trailing comma still have 18
		// values, because Java ignores a final comma in an array initializer. Interval types map
		// to Types.OTHER. Those with seconds take "precision,scale" and maximum scale 9; the
		// others take "precision" and scale 0.
		return new ServerValue[][] {
			new ServerValue[] {
				new LocalValue((byte) 32, "bigint"),
				new LocalValue((byte) 96, new Long(Types.BIGINT)),
				new LocalValue((byte) 112, new Long(20)),
				colNull,
				colNull,
				colNull,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.lang.Long"),
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "char"),
				new LocalValue((byte) 96, new Long(Types.CHAR)),
				new LocalValue((byte) 112, new Long(0x1000000)),
				colQuote,
				colQuote,
				new LocalValue((byte) 32, "length"),
				colNullable,
				colTrue,
				new LocalValue((byte) 112, new Long(3)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.lang.String"),
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "character varying"),
				new LocalValue((byte) 96, new Long(Types.VARCHAR)),
				new LocalValue(
					(byte) 112,
					new Long(Integer.MAX_VALUE)),
				colQuote,
				colQuote,
				new LocalValue((byte) 32, "maximum length"),
				colNullable,
				colTrue,
				new LocalValue((byte) 112, new Long(3)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.lang.String"),
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "date"),
				new LocalValue((byte) 96, new Long(Types.DATE)),
				new LocalValue((byte) 112, new Long(22)),
				colNull,
				colNull,
				colNull,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.sql.Date"),
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "dec"),
				new LocalValue((byte) 96, new Long(Types.NUMERIC)),
				new LocalValue((byte) 112, new Long(99)),
				colNull,
				colNull,
				colCreateParams,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colTrue,
				colFalse,
				colNull,
				colScaleZero,
				new LocalValue((byte) 96, new Long(99)),
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "double"),
				new LocalValue((byte) 96, new Long(Types.DOUBLE)),
				new LocalValue((byte) 112, new Long(56)),
				colNull,
				colNull,
				colNull,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.lang.Double"),
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTwo
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "float"),
				new LocalValue((byte) 96, new Long(Types.FLOAT)),
				new LocalValue((byte) 112, new Long(24)),
				colNull,
				colNull,
				colNull,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.lang.Float"),
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTwo
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "int"),
				new LocalValue((byte) 96, new Long(Types.INTEGER)),
				new LocalValue((byte) 112, new Long(10)),
				colNull,
				colNull,
				colNull,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.lang.Integer"),
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval day"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(10)),
				colNull,
				colNull,
				colCreatePrecision,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colDayTime,
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval day to hour"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(10)),
				colNull,
				colNull,
				colCreatePrecision,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colDayTime,
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval day to minute"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(10)),
				colNull,
				colNull,
				colCreatePrecision,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colDayTime,
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval day to second"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(10)),
				colNull,
				colNull,
				colCreateParams,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colDayTime,
				colScaleZero,
				colScaleNine,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval hour"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(10)),
				colNull,
				colNull,
				colCreatePrecision,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colDayTime,
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval hour to minute"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(10)),
				colNull,
				colNull,
				colCreatePrecision,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colDayTime,
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval hour to second"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(10)),
				colNull,
				colNull,
				colCreateParams,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colDayTime,
				colScaleZero,
				colScaleNine,
				colZero,
				colZero,
				colRadixTen,
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval minute"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(10)),
				colNull,
				colNull,
				colCreatePrecision,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colDayTime,
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval minute to second"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(10)),
				colNull,
				colNull,
				colCreateParams,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colDayTime,
				colScaleZero,
				colScaleNine,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval month"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(6)),
				colNull,
				colNull,
				colCreatePrecision,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colYearMonth,
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval second"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(10)),
				colNull,
				colNull,
				colCreateParams,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colDayTime,
				colScaleZero,
				colScaleNine,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval year"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(4)),
				colNull,
				colNull,
				colCreatePrecision,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colYearMonth,
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "interval year to month"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(6)),
				colNull,
				colNull,
				colCreatePrecision,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				colYearMonth,
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen,
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "object"),
				new LocalValue((byte) 96, new Long(Types.OTHER)),
				new LocalValue((byte) 112, new Long(0)),
				colNull,
				colNull,
				colNull,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(0)),
				colFalse,
				colFalse,
				colFalse,
				colNull,
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "smallint"),
				new LocalValue((byte) 96, new Long(Types.SMALLINT)),
				new LocalValue((byte) 112, new Long(5)),
				colNull,
				colNull,
				colNull,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.lang.Short"),
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "time"),
				new LocalValue((byte) 96, new Long(Types.TIME)),
				new LocalValue((byte) 112, new Long(0)),
				colNull,
				colNull,
				colCreateScale,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.sql.Time"),
				colScaleZero,
				colScaleNine,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "time with time zone"),
				new LocalValue((byte) 96, new Long(Types.TIME)),
				new LocalValue((byte) 112, new Long(0)),
				colNull,
				colNull,
				colCreateScale,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.sql.Time"),
				colScaleZero,
				colScaleNine,
				colZero,
				colZero,
				colRadixTen,
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "timestamp"),
				new LocalValue((byte) 96, new Long(Types.TIMESTAMP)),
				new LocalValue((byte) 112, new Long(0)),
				colNull,
				colNull,
				colCreateScale,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.sql.Timestamp"),
				colScaleZero,
				colScaleNine,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue(
					(byte) 32,
					"timestamp with time zone"),
				new LocalValue((byte) 96, new Long(Types.TIMESTAMP)),
				new LocalValue((byte) 112, new Long(0)),
				colNull,
				colNull,
				colCreateScale,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.sql.Timestamp"),
				colScaleZero,
				colScaleNine,
				colZero,
				colZero,
				colRadixTen
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "tinyint"),
				new LocalValue((byte) 96, new Long(Types.TINYINT)),
				new LocalValue((byte) 112, new Long(3)),
				colNull,
				colNull,
				colNull,
				colNullable,
				colFalse,
				new LocalValue((byte) 112, new Long(2)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.lang.Byte"),
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen,
			},
			new ServerValue[] {
				new LocalValue((byte) 32, "varchar"),
				new LocalValue((byte) 96, new Long(Types.VARCHAR)),
				new LocalValue(
					(byte) 112,
					new Long(Integer.MAX_VALUE)),
				colQuote,
				colQuote,
				new LocalValue((byte) 32, "maximum length"),
				colNullable,
				colTrue,
				new LocalValue((byte) 112, new Long(3)),
				colFalse,
				colFalse,
				colFalse,
				new LocalValue((byte) 32, "java.lang.String"),
				colScaleZero,
				colScaleZero,
				colZero,
				colZero,
				colRadixTen
			}
		};
	}

	/**
	 * Compares class names rather than Class objects, so only a void return type gives false.
	 */
	static boolean hasReturn(Method mth) {
		return !mth.getReturnType().getName().equals(void.class.getName());
	}

	/**
	 * Reads exactly n strings from msg in order; the handlers rely on the position of each
	 * (catalog, schema, table, and so on).
	 */
	protected static String[] metaList(LinkMessage msg, int n) {
		int i;
		String[] sv = new String[n];
		for (i = 0; i < n; ++i)
			sv[i] = msg.getString();
		return sv;
	}

	/**
	 * Returns null when preparing or executing failed, with the error already put into msg, and in
	 * that case registers nothing.
	 */
	protected ServerDescr[] metaPrepare(
		String sql,
		int part,
		LinkMessage msg) {
		ServerDescr[] descRet = null;
		// The statement is registered with the server only after it has executed, so a failed
		// query leaves no statement behind.
		ServerStatement stnt = metaPrepareCover(sql, part, msg);
		if (stnt != null) {
			sqlServer.addStnt(stnt);
			descRet = stnt.getInto();
		}
		return descRet;
	}

	/**
	 * Prepares with kind 0 and no flags, then executes once. On an execution error the statement
	 * is dropped and null is returned, after the error has been written into msg.
	 */
	protected ServerStatement metaPrepareCover(
		String sql,
		int part,
		LinkMessage msg) {
		ServerStatement stntRet =
			prepare(sql, part, 0, 0L, msg);
		if (stntRet != null) {
			boolean direct = false;
			try {
				// setDirectConnect's result is kept in direct and restored in finally, so the
				// setting in force before this call comes back even when execute throws.
				direct = sqlServer.getCtl().setDirectConnect(true);
				stntRet.execute(1, null);
			} catch (ServerException e) {
				e.put(msg);
				stntRet = null;
			} finally {
				sqlServer.getCtl().setDirectConnect(direct);
			}
		}
		return stntRet;
	}

	/**
	 * Same as metaPrepare, but also writes the descriptors into msg on success; the boolean tells
	 * the caller whether it did.
	 */
	protected boolean metaPrepareDirect(
		String sql,
		int part,
		LinkMessage msg) {
		ServerDescr[] desc = metaPrepare(sql, part, msg);
		if (desc != null)
			sqlServer.putIntoDescr(msg, desc);
		return (desc != null);
	}

	/**
	 * Both overloads delegate unchanged to the SqlServer.
	 */
	public LinkMessage newMessage(short type, int connId) {
		return sqlServer.newMessage(type, connId);
	}

	public LinkMessage newMessage(short type, int connId, int stnt) {
		return sqlServer.newMessage(type, connId, stnt);
	}

	/**
	 * Returns the new statement, or null after writing the ServerException into msg.
	 */
	protected ServerStatement prepare(
		String sql,
		int part,
		int kind,
		long flags,
		LinkMessage msg) {
		ServerStatement newStnt;
		try {
			// The guard throws into its own catch, so a missing connection or any part other than
			// 1 is reported the same way as a failed prepare. The handlers pass the incoming
			// msg.id as part.
			if (connect == null || part != 1)
				throw new ServerException(
					new int[] {
						3 },
					4,
					0,
					0,
					null);
			// msg.id receives the new statement id inside the argument list, before
			// connect.prepare runs; on failure the catch overwrites it.
			newStnt =
				connect.prepare(sql, msg.id = sqlServer.nextStntId(), kind, flags);
		} catch (ServerException e) {
			e.put(msg);
			newStnt = null;
			// After an error, a message whose op is 69 gets id 15; any other op, including the
			// reply ops the handlers set, gets 0.
			msg.id = msg.op == 69 ? 15 : 0;
		}
		return newStnt;
	}

	/**
	 * Builds a query whose 18 columns follow the JDBC getColumns layout. The filter strings are
	 * catalog (exact match), then schema, table and column patterns.
	 */
	protected void prepareColumns(LinkMessage msg) {

		// The inputs are read before msg.clear(), since the same message is then filled as the
		// reply.
		String[] data = metaList(msg, 4);
		msg.clear();
		msg.op = 100;
		StringBuffer sql = new StringBuffer(), where = new StringBuffer();

		// Quoted aliases and literals end at their quote character, so no space is needed before
		// the next token.
		sql.append("SELECT table_catalog");
		sql.append("\"TABLE_CAT\",table_schema");
		sql.append("\"TABLE_SCHEM\",table_name");
		sql.append("\"TABLE_NAME\",column_name");
		// Maps the stored type name to a java.sql.Types code, with Types.OTHER for anything not
		// listed. For example, 'varchar' and 'character varying' both become Types.VARCHAR.
		sql.append("\"COLUMN_NAME\",CAST(CASE data_type");
		sql.append(" WHEN'char'THEN ");
		sql.append(Types.CHAR);
		sql.append(" WHEN'int'THEN ");
		sql.append(Types.INTEGER);
		sql.append(" WHEN'float'THEN ");
		sql.append(Types.FLOAT);
		sql.append(" WHEN'double'THEN ");
		sql.append(Types.DOUBLE);
		sql.append(" WHEN'dec'THEN ");
		sql.append(Types.DECIMAL);
		sql.append(" WHEN'varchar'THEN ");
		sql.append(Types.VARCHAR);
		sql.append(" WHEN'character varying'THEN ");
		sql.append(Types.VARCHAR);
		sql.append(" WHEN'bigint'THEN ");
		sql.append(Types.BIGINT);
		sql.append(" WHEN'smallint'THEN ");
		sql.append(Types.SMALLINT);
		sql.append(" WHEN'date'THEN ");
		sql.append(Types.DATE);
		sql.append(" WHEN'time'THEN ");
		sql.append(Types.TIME);
		sql.append(" WHEN'timestamp'THEN ");
		sql.append(Types.TIMESTAMP);
		sql.append(" WHEN'tinyint'THEN ");
		sql.append(Types.TINYINT);
		sql.append(" WHEN'time with time zone'THEN ");
		sql.append(Types.TIME);
		sql.append(" WHEN'timestamp with time zone'THEN ");
		sql.append(Types.TIMESTAMP);
		sql.append(" ELSE ");
		sql.append(Types.OTHER);
		sql.append(" END AS SMALLINT)\"DATA_TYPE\",");

		// A column with no built-in data_type gets its TYPE_NAME from the class_name of its
		// domain, looked up through the outer alias c.
		sql.append("CASE WHEN data_type IS NULL THEN ");
		sql.append("(SELECT class_name FROM definition_schema.sysdomains d");
		sql.append(" WHERE d.domain_catalog=c.domain_catalog AND ");
		sql.append("d.domain_schema=c.domain_schema AND ");
		sql.append("d.domain_name=c.domain_name)ELSE data_type END");
		sql.append("\"TYPE_NAME\",data_precision\"COLUMN_SIZE\",");

		sql.append("0\"BUFFER_LENGTH\",data_scale");
		sql.append("\"DECIMAL_DIGITS\",10");
		// is_nullable 1 becomes DatabaseMetaData.columnNullable; any other value, null included,
		// becomes columnNoNulls.
		sql.append("\"NUM_PREC_RADIX\",CASE is_nullable ");
		sql.append("WHEN 1 THEN ");
		sql.append(DatabaseMetaData.columnNullable);
		sql.append(" ELSE ");
		sql.append(DatabaseMetaData.columnNoNulls);
		sql.append(" END\"NULLABLE\",CAST(''AS VARCHAR(254))");
		sql.append("\"REMARKS\",");

		// CHAR_OCTET_LENGTH is the precision only for the three character types and 0 for every
		// other type.
		sql.append("column_default\"COLUMN_DEF\",0\"SQL_DATA_TYPE\",");
		sql.append("0\"SQL_DATETIME_SUB\",CASE data_type WHEN'char'THEN ");
		sql.append("data_precision WHEN'character varying'THEN ");
		sql.append("data_precision WHEN'varchar'THEN ");
		sql.append("data_precision ELSE 0 END\"CHAR_OCTET_LENGTH\",");

		sql.append("ordinal_position\"ORDINAL_POSITION\",CASE is_nullable ");
		sql.append("WHEN 1 THEN'YES'ELSE'NO'END\"IS_NULLABLE\"");

		// The derived table is aliased c, which the TYPE_NAME subquery above refers to. The left
		// join keeps columns that have no sysdatatypes row.
		sql.append("FROM(SELECT*FROM definition_schema.syscolumns c LEFT ");
		sql.append(" OUTER JOIN definition_schema.sysdatatypes d ON ");
		sql.append("table_catalog=table_or_domain_catalog AND ");
		sql.append("table_schema=table_or_domain_schema AND ");
		sql.append("table_name=table_or_domain_name AND ");
		sql.append("c.column_name=d.column_name)c");

		// A null filter adds no condition, and with all four null the query has no WHERE clause at
		// all.
		searchString(where, "table_catalog", data[0]);
		searchPattern(where, "table_schema", data[1]);
		searchPattern(where, "table_name", data[2]);
		searchPattern(where, "column_name", data[3]);
		sql.append(where);
		// Sorts by TABLE_SCHEM, TABLE_NAME and ORDINAL_POSITION (select positions 2, 3 and 17).
		sql.append(" ORDER BY 2,3,17");

		ServerDescr[] desc =
			metaPrepare(sql.toString(), msg.id, msg);
		if (desc != null) {
			// Indices are zero-based result columns: local[4] is DATA_TYPE and local[15] is
			// CHAR_OCTET_LENGTH. Bit 1 of flags is set on two columns and cleared on ten; the
			// result is sent only if the prepare succeeded.
			LocalDescr[] local = cloneDescr(desc);
			local[0].flags |= 1;
			local[1].flags &= ~1;
			local[4].flags &= ~1;
			local[5].flags &= ~1;
			local[7].flags &= ~1;
			local[8].flags &= ~1;
			local[9].flags &= ~1;
			local[10].flags &= ~1;
			local[13].flags &= ~1;
			local[14].flags &= ~1;
			local[15].flags |= 1;
			local[17].flags &= ~1;
			sqlServer.putIntoDescr(msg, local);
		}

	}

	/**
	 * Builds a 14-column foreign-key query that pairs each primary index (index_type 1) with the
	 * indexes whose parent is its table, matching key columns by ordinal position.
	 */
	protected void prepareForeignKeys(LinkMessage msg) {

		String[] data;
		// 1 filters by the foreign table, 2 by the primary table, 3 by both
		int input = ((Long) msg.getData()).intValue(), base = 0;
		// With input 3 the first three strings filter the primary table and the next three the
		// foreign table. With input 1 or 2 only three strings are read.
		data = metaList(msg, input == 3 ? 6 : 3);
		msg.clear();
		msg.op = 104;
		// The mod-by-division expressions pull bit fields out of index_mode. For index_mode 37,
		// UPDATE_RULE is (37 mod 16)/2 = 2 and DELETE_RULE is (37 mod 128)/16 = 2, so both are
		// importedKeyCascade. A field value outside 1..4 leaves the CASE without a match, which
		// yields NULL.
		StringBuffer sql =
			new StringBuffer(
				"SELECT px.table_catalog\"PKTABLE_CAT\"," +
					"px.table_schema\"PKTABLE_SCHEM\"," +
					"px.table_name\"PKTABLE_NAME\"," +
					"pk.key_name\"PKCOLUMN_NAME\"," +
					"fx.table_catalog\"FKTABLE_CAT\"," +
					"fx.table_schema\"FKTABLE_SCHEM\"," +
					"fx.table_name\"FKTABLE_NAME\"," +
					"fk.key_name\"FKCOLUMN_NAME\"," +
					"fk.ordinal_position\"KEY_SEQ\"," +
					"CAST(CASE" +
					"(fx.index_mode-fx.index_mode/16*16)/2 " +
					"WHEN 1 THEN " +
					DatabaseMetaData.importedKeyNoAction +
					" WHEN 2 THEN " +
					DatabaseMetaData.importedKeyCascade +
					" WHEN 3 THEN " +
					DatabaseMetaData.importedKeySetNull +
					" WHEN 4 THEN " +
					DatabaseMetaData.importedKeySetDefault +
					" END AS SMALLINT)\"UPDATE_RULE\"," +
					"CAST(CASE" +
					"(fx.index_mode-fx.index_mode/128*128)/16 " +
					"WHEN 1 THEN " +
					DatabaseMetaData.importedKeyNoAction +
					" WHEN 2 THEN " +
					DatabaseMetaData.importedKeyCascade +
					" WHEN 3 THEN " +
					DatabaseMetaData.importedKeySetNull +
					" WHEN 4 THEN " +
					DatabaseMetaData.importedKeySetDefault +
					" END AS SMALLINT)\"DELETE_RULE\"," +
					"fx.index_name\"FK_NAME\"," +
					"px.index_name\"PK_NAME\"," +
					"CAST(" +
					DatabaseMetaData.importedKeyNotDeferrable +
					" AS SMALLINT)\"DEFERRABILITY\"" +
					"FROM definition_schema.sysindexes px," +
					"definition_schema.sysindkeys pk," +
					"definition_schema.sysindexes fx," +
					"definition_schema.sysindkeys fk " +
					"WHERE px.table_catalog=fx.parent_catalog " +
					"AND px.table_schema=fx.parent_schema " +
					"AND px.table_name=fx.parent_name " +
					"AND px.index_catalog=pk.index_catalog " +
					"AND px.index_schema=pk.index_schema " +
					"AND px.index_name=pk.index_name " +
					"AND fx.index_catalog=fk.index_catalog " +
					"AND fx.index_schema=fk.index_schema " +
					"AND fx.index_name=fk.index_name " +
					"AND px.index_type=1 " +
					"AND pk.ordinal_position=fk.ordinal_position");

		try {

			// sql already holds a WHERE, so each search helper appends " AND ". base walks through
			// data in read order, primary filters first.
			if (input != 1) {
				searchString(sql, "px.table_catalog", data[base++]);
				// Schema and table are required. A null throws, which skips the query and reaches
				// the catch below; a null catalog just adds no condition.
				searchStringNotNull(sql, "px.table_schema", data[base++]);
				searchStringNotNull(sql, "px.table_name", data[base++]);
			}
			if (input != 2) {
				searchString(sql, "fx.table_catalog", data[base++]);
				searchStringNotNull(sql, "fx.table_schema", data[base++]);
				searchStringNotNull(sql, "fx.table_name", data[base++]);
			}
			// Sorts by primary table catalog, schema and name, then KEY_SEQ.
			sql.append(" ORDER BY 1,2,3,9");

			ServerDescr[] desc =
				metaPrepare(sql.toString(), msg.id, msg);
			if (desc != null) {
				// Zero-based: bit 1 is set on both catalog columns and on FK_NAME and PK_NAME (11
				// and 12), and cleared on KEY_SEQ, the two rule columns and DEFERRABILITY.
				LocalDescr[] local = cloneDescr(desc);
				local[0].flags |= 1;
				local[4].flags |= 1;
				local[8].flags &= ~1;
				local[9].flags &= ~1;
				local[10].flags &= ~1;
				local[11].flags |= 1;
				local[12].flags |= 1;
				local[13].flags &= ~1;
				sqlServer.putIntoDescr(msg, local);
			}

		} catch (ServerException e) {
			// Handles a missing required filter the same way prepare handles its own errors,
			// including the msg.id reset.
			e.put(msg);
			msg.id = msg.op == 69 ? 15 : 0;
		}

	}

	/**
	 * Builds a six-column primary-key query from the index_type 1 indexes joined to their key
	 * columns.
	 */
	protected void preparePrimaryKeys(LinkMessage msg) {

		String[] data = metaList(msg, 3);
		msg.clear();
		msg.op = 102;
		StringBuffer sql =
			new StringBuffer(
			"SELECT x.table_catalog\"TABLE_CAT\"," +
			"x.table_schema\"TABLE_SCHEM\"," +
			"x.table_name\"TABLE_NAME\"," +
			"k.key_name\"COLUMN_NAME\"," +
			"CAST(k.ordinal_position AS SMALLINT)\"KEY_SEQ\"," +
			"x.index_name\"PK_NAME\"" +
			"FROM definition_schema.sysindexes x," + 
			"definition_schema.sysindkeys k " +
			"WHERE index_type=1 " +
			"AND x.index_catalog=k.index_catalog " +
			"AND x.index_schema=k.index_schema " +
			"AND x.index_name=k.index_name");

		try {

			// Catalog is optional; a null schema or table name throws and is reported through the
			// catch.
			searchString(sql, "x.table_catalog", data[0]);
			searchStringNotNull(sql, "x.table_schema", data[1]);
			searchStringNotNull(sql, "x.table_name", data[2]);
			// Sorts by catalog, schema, table and KEY_SEQ.
			sql.append(" ORDER BY 1,2,3,5");

			ServerDescr[] desc =
				metaPrepare(sql.toString(), msg.id, msg);
			if (desc != null) {
				// Bit 1 is set on TABLE_CAT and PK_NAME only; the other columns keep their server
				// flags.
				LocalDescr[] local = cloneDescr(desc);
				local[0].flags |= 1;
				local[5].flags |= 1;
				sqlServer.putIntoDescr(msg, local);
			}

		} catch (ServerException e) {
			e.put(msg);
			msg.id = msg.op == 69 ? 15 : 0;
		}

	}

	/**
	 * Builds a five-column table listing. table_type 1 rows are 'SYSTEM TABLE' when they sit in
	 * definition_schema and 'TABLE' otherwise; every other table_type is 'VIEW'.
	 */
	protected void prepareTables(LinkMessage msg) {

		String[] data = metaList(msg, 3);
		// The type list is taken before msg.clear(), while the message still holds the request.
		String[] types = (String[]) msg.getArr();

		msg.clear();
		msg.op = 98;
		StringBuffer sql = new StringBuffer(), where = new StringBuffer();

		sql.append("select table_catalog\"TABLE_CAT\",table_schema");
		sql.append("\"TABLE_SCHEM\",table_name");
		sql.append("\"TABLE_NAME\",CAST(case table_type when ");
		sql.append(1);
		sql.append(" then case table_schema when'definition_schema'");
		sql.append("then'SYSTEM TABLE'else'TABLE'end else'VIEW'end");
		sql.append(" AS VARCHAR(128))\"TABLE_TYPE\",CAST(CASE ");
		sql.append(" table_type WHEN ");
		sql.append(1);
		sql.append(" then case table_schema when'definition_schema'");
		sql.append("then'FirstSQL System Table'else'FirstSQL Database Table'");
		sql.append("end else'FirstSQL Database View'END AS VARCHAR(254))");
		sql.append("\"REMARKS\"");
		sql.append("from definition_schema.systables");

		// Catalog matches exactly; schema and table name are patterns that may use % and _
		// wildcards.
		searchString(where, "table_catalog", data[0]);
		searchPattern(where, "table_schema", data[1]);
		searchPattern(where, "table_name", data[2]);
		// A null or empty type list adds no type filter, so every kind is returned.
		if (types != null && types.length > 0) {
			// Opens a parenthesized OR group. For {"view","TABLE"} it yields (table_type=2 OR
			// (table_type=1 AND table_schema<>'definition_schema')).
			appendWhere(where, "(");
			boolean any = false;
			// Types are matched ignoring case; unrecognized names are skipped, and repeated names
			// add repeated terms.
			for (int i = 0; i < types.length; ++i) {
				String t = types[i];
				if ("TABLE".equalsIgnoreCase(t)
					|| "SYSTEM TABLE".equalsIgnoreCase(t)
					|| "VIEW".equalsIgnoreCase(t)) {
					if (any)
						where.append(" OR ");
					any = true;
					if ("VIEW".equalsIgnoreCase(t)) {
						where.append("table_type=");
						where.append(2);
					} else {
						where.append("(table_type=");
						where.append(1);
						where.append(" AND table_schema");
						// TABLE excludes definition_schema and SYSTEM TABLE requires it.
						if ("TABLE".equalsIgnoreCase(t))
							where.append("<>");
						else
							where.append('=');
						where.append("'definition_schema')");
					}
				}
			}
			// When no listed type is recognized, this condition fills the group so the SQL never
			// ends up with an empty "()".
			if (!any)
				where.append("table_schema=' '");
			where.append(")");
		}
		sql.append(where);
		// Sorts by TABLE_TYPE first, then catalog, schema and name.
		sql.append(" ORDER BY 4,1,2,3");

		ServerDescr[] desc =
			metaPrepare(sql.toString(), msg.id, msg);
		if (desc != null) {
			// Bit 1 is set on TABLE_CAT and cleared on TABLE_SCHEM, TABLE_TYPE and REMARKS.
			LocalDescr[] local = cloneDescr(desc);
			local[0].flags |= 1;
			local[1].flags &= ~1;
			local[3].flags &= ~1;
			local[4].flags &= ~1;
			sqlServer.putIntoDescr(msg, local);
		}

	}

	/**
	 * Lists Java domains as user-defined types, reporting every one with DATA_TYPE 'JAVA_OBJECT'.
	 */
	protected void prepareUDTs(LinkMessage msg) {

		String[] data = metaList(msg, 3);
		int[] types = (int[]) msg.getArr();

		msg.clear();
		msg.op = 86;
		StringBuffer sql = new StringBuffer(), where = new StringBuffer();

		sql.append("select domain_catalog\"TYPE_CAT\",domain_schema");
		sql.append("\"TYPE_SCHEM\",domain_name");
		sql.append("\"TYPE_NAME\",class_name\"CLASS_NAME\",");
		sql.append("CAST('JAVA_OBJECT'AS VARCHAR(128))\"DATA_TYPE\",");
		sql.append("CAST(''AS VARCHAR(254))\"REMARKS\"");
		sql.append("from definition_schema.sysdomains");

		// a type list without JAVA_OBJECT selects nothing
		boolean scan = types != null;
		// scan stays true only while no element equals Types.JAVA_OBJECT, and the loop stops at
		// the first match. A null list leaves scan false, so all types are listed; an empty array
		// leaves it true, so nothing is.
		for (int i = 0; scan && i < types.length; ++i)
			scan = types[i] != Types.JAVA_OBJECT;
		if (scan)
			appendWhere(where, "domain_schema=' '");
		else {
			// Filters are applied only on this branch; the other branch ignores data.
			searchString(where, "domain_catalog", data[0]);
			searchPattern(where, "domain_schema", data[1]);
			searchPattern(where, "domain_name", data[2]);
			// Limits the rows to domains whose domain_type is 'java' and whose class_mode is at
			// least 3.
			appendWhere(
				where,
				"domain_type='java' and class_mode>=3");
		}
		sql.append(where);
		sql.append(" ORDER BY 1,2,3");

		ServerDescr[] desc =
			metaPrepare(sql.toString(), msg.id, msg);
		// Bit 1 is set on TYPE_CAT and TYPE_SCHEM and cleared on DATA_TYPE and REMARKS.
		if (desc != null) {
			LocalDescr[] local = cloneDescr(desc);
			local[0].flags |= 1;
			local[1].flags |= 1;
			local[4].flags &= ~1;
			local[5].flags &= ~1;
			sqlServer.putIntoDescr(msg, local);
		}

	}

	/**
	 * Does nothing here; the session holds no resources of its own to release.
	 */
	public void remove() {
	}

	public abstract LinkMessage request(LinkMessage msg);
	/**
	 * timeWait is ignored and the call goes straight to request(msg).
	 */
	public LinkMessage request(LinkMessage msg, long timeWait) {
		return request(msg);
	}

	/**
	 * A null pattern adds nothing. Otherwise the pattern becomes an equality test when it has no
	 * unescaped wildcard, and a LIKE test when it does.
	 */
	protected static void searchPattern(
		StringBuffer buf,
		String col,
		String pat) {
		if (pat != null) {

			// handler: the pattern has wildcards; instead: it has escapes
			boolean handler = false, instead = false;
			// An escaped character is skipped by the extra ++i, so "\%" does not count as a
			// wildcard.
			for (int i = 0, n = pat.length(); i < n; ++i)
				switch (pat.charAt(i)) {
					case '%' :
					case '_' :
						handler = true;
						break;
					case '\\' :
						// A backslash that is the last character escapes nothing, so it does not
						// mark the pattern as escaped.
						instead = ++i < n || instead;
						/* fall through */
					default :
				}
			// Example: "my\_tab" has an escape but no live wildcard, so it becomes my_tab and is
			// compared with "=".
			if (instead && !handler) {

				// no wildcards: drop the escape characters and compare for equality
				instead = false;
				StringBuffer b = new StringBuffer();
				// Each pass copies the text up to the next backslash and moves i onto the escaped
				// character, which then starts the next segment. A trailing backslash is copied as
				// is.
				for (int i = 0, n = pat.length(), j; i < n;) {

					j = i;
					i = pat.indexOf('\\', i);
					if (i >= 0 && i + 1 < n)
						b.append(pat.substring(j, i++));
					else {
						b.append(pat.substring(j, n));
						break;
					}

				}
				pat = b.toString();

			}

			appendWhere(buf, col);
			// " LIKE" has no trailing space because stringize begins with a quote.
			buf.append(handler ? " LIKE" : "=");
			stringize(buf, pat);
			// Only a LIKE that has escapes gets the clause; for example "my\_%" produces
			// LIKE'my\_%'ESCAPE'\'.
			if (instead)
				buf.append("ESCAPE'\\'");

		}
	}

	/**
	 * A null value adds no condition; otherwise it adds col='value' with quotes escaped.
	 */
	protected static void searchString(
		StringBuffer buf,
		String col,
		String val) {
		if (val != null) {
			appendWhere(buf, col);
			buf.append("=");
			stringize(buf, val);
		}
	}

	/**
	 * Used where a filter must be given. A null throws ServerException code 20, which the calling
	 * handler catches and writes into the message.
	 */
	protected static void searchStringNotNull(
		StringBuffer buf,
		String col,
		String val)
		throws ServerException {
		if (val == null)
			throw new ServerException(
				new int[] { 20 },
				4,
				0,
				0,
				null);
		searchString(buf, col, val);
	}

	/**
	 * Does nothing here; the controller is reached through the SqlServer instead.
	 */
	public void setInterface(CtlInterface ctl) {
	}

	/**
	 * Writes lit as an SQL string literal, doubling each embedded quote. lit must not be null, and
	 * the callers here check for that first.
	 */
	protected static void stringize(StringBuffer buf, String lit) {
		buf.append('\'');
		// Each pass copies up to and including the next quote, then adds one more. "O'Hara"
		// becomes 'O''Hara' and "" becomes ''.
		for (int i = 0, j = 0, n = lit.length(); j >= 0; i = j) {
			j = lit.indexOf('\'', i);
			// When no quote remains, j becomes -1; the tail is copied, the closing quote appended,
			// and the loop ends.
			buf.append(j >= 0 ? lit.substring(i, ++j) : lit.substring(i, n));
			buf.append('\'');
		}
	}

}
