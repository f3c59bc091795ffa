/*
 * Answers catalog metadata requests for one client session: request checks the session, then
 * switches on the message op and either builds a small result in memory or composes a SQL query
 * over definition_schema tables, prepares it through metaPrepareCover and registers a wrapping
 * statement with sqlServer. In the cases handled inline, the incoming message is cleared and
 * reused as the reply, with the reply op set to the request op plus one, and query results get a
 * column description adjusted from the prepared statement's. Three ops go to a separately loaded
 * class built once through metaClassIndirect and kept in metaClass. Values from metaTypes are
 * spliced into the SQL as numbers.
 */
package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.IndirectClass;
import COM.RalbeTo.DBSystem.Loadable;

public class MetaServer extends MetaSubs implements Loadable
{
    /**
     * Names the class that handles ops 85, 89 and 91; makeInstance receives this server as its
     * single argument and the result is cast to ClientSession. Being static, this one
     * IndirectClass is shared by every MetaServer instance.
     */
    public static IndirectClass metaClassIndirect = new IndirectClass(
                                               "COM.RalbeTo.Dbcp.MetaClass");

    /**
     * Null until the first delegated request succeeds in loading; if makeInstance returns null the
     * field stays null, so each later delegated request tries the load again.
     */
    protected ClientSession metaClass;

    public MetaServer()
    {
        super(null);
    }

    public MetaServer(SqlServer parent)
    {
        super(parent);
    }

    /*
    Request processing.
    */

    public LinkMessage request(LinkMessage m)
    {
        // Two guards run before the switch: with no connection or an id other than connectId the
        // reply is a new message with code 3, and while one infoFlags bit is set every op except
        // 20 gets code 1, so only the server-info request gets through. Both error replies are new
        // messages that keep m.sess, and the request message is dropped.
        int id = m.id;

        /*
        Make sure session is established.
        */

        if (connect == null || id != connectId)
            return newMessage((short)1,
                3, m.sess);
        /*
        While this flag is set only the info request is served.
        */
        if ((infoFlags & 0x2000000000L) != 0
                && m.op != 20)
            return newMessage((short)1,
                1, m.sess);

        /*
        Process request based on op code.
        */

        switch (m.op)
        {
        case 20:
            /*
            Return information about the server.
            */
            {
                // m.more() is tested first, so a request without an argument reads as false and
                // getData is never called on an empty message; when present, the argument must be
                // a Long, and any nonzero value asks for keywords.
                boolean f = m.more()
                            && ((Long)m.getData()).intValue()
                            != 0;
                // The optional argument is read before clear, because the same message object then
                // becomes the reply.
                m.clear();
                m.op = 21;
                // The reply layout is fixed: a zero Long, the product string, the version,
                // infoFlags, a second zero Long, one string per function name, and finally the
                // keywords string only when requested. With two function names and the flag set,
                // that is five values followed by three strings.
                m.putData((byte)96, (byte)0,
                    new Long(0L), 0);
                m.putData((byte)32, (byte)0,
                    connect.getProduct(), 0);
                m.putData((byte)96, (byte)0,
                    new Long(connect.getVersion()), 0);
                m.putData((byte)-128,(byte)0,
                    new Long(infoFlags), 0);
                m.putData((byte)96, (byte)0,
                    new Long(0L), 0);
                String[] funcs;
                funcs = connect.getFunctions();
                // An empty function array writes no names, and the keywords string, if requested,
                // then follows the second zero directly.
                for (int i = 0; i < funcs.length; ++i)
                    m.putString(funcs[i]);
                if (f)
                    m.putString(connect.getKeywords());
            }
            break;
        // Ops 85, 89 and 91 share one path; the first of them loads metaClass with this server as
        // argument, and a failed load answers with code 1 while leaving metaClass null for a
        // retry.
        case 85:
        case 89:
        case 91:
            /*
            These requests are simply
            passed on to metaClass object instance
            that is loaded on first use.
            */
            if (metaClass == null
                    && (metaClass = (ClientSession)
                                    metaClassIndirect.makeInstance(
                                        new Object[]{ this })) == null)
            {
                // m is replaced rather than changed, so the error message, not the request, is
                // what request returns.
                m = newMessage(
                        (short)1,
                        1,
                        m.sess);
                break;
            }
            // Once loaded, metaClass builds the whole reply, and whatever message it returns
            // replaces m.
            m = metaClass.request(m);
            break;
        case 87:
            /*
            Return information about table types.
            */
            {
                // Table types need no query: a fixed result of three one-column rows is built in
                // memory, SYSTEM TABLE, TABLE and VIEW in that order.
                m.clear();
                m.op = 88;
                ServerValue[][] data
                    = new ServerValue[][] {
                                          new ServerValue[] { new LocalValue(
                                                    (byte)32,
                                                    "SYSTEM TABLE") },
                                          new ServerValue[] { new LocalValue(
                                                    (byte)32,
                                                    "TABLE") },
                                          new ServerValue[] { new LocalValue(
                                                    (byte)32,
                                                    "VIEW") } };
                // The assignment inside the call writes the new statement id into m.id, so the
                // reply carries the same id the ArrayStatement is registered under with addStnt.
                ArrayStatement stnt = new ArrayStatement(data,
                        m.id = sqlServer.nextStntId());
                sqlServer.addStnt(stnt);
                // The single column is described as TABLE_TYPE with type name varchar; the
                // descriptor is written into the reply after the statement is registered.
                sqlServer.putIntoDescr(m,
                    new ServerDescr[] { new LocalDescr(
                            12, 128,
                            "TABLE_TYPE", "varchar") });
            }
            break;
        case 93:
            /*
            Return information about catalogs.
            */
            {
                m.clear();
                m.op = 94;
                // getDatabaseName(5) yields catalog names joined by ';'. The first pass only
                // counts rows to size the array: n starts at 1 and grows by one per ';', so
                // "a;b;c" gives 3 rows, and a string with no ';', even an empty one, gives 1 row.
                String s = connect.getDatabaseName(5);
                int idx = 0;
                int n = 1;
                while ((idx = s.indexOf(';', idx)) >= 0)
                {
                    // Moving idx past each found ';' keeps indexOf from finding the same separator
                    // again.
                    ++idx;
                    ++n;
                }
                ServerValue[][] data
                    = new ServerValue[n][];
                idx = 0;
                n = 0;
                // The second pass splits at the same separators. When no ';' is left, nextIdx is
                // -1 and idx becomes 0, which ends the do-while after taking the rest of the
                // string. Trace "a;b": nextIdx 1, db "a", idx 2; then nextIdx -1, db "b", idx 0,
                // stop with 2 rows. "a;" gives "a" and an empty last name, matching the 2 counted.
                do
                {
                    int nextIdx = s.indexOf(';', idx);
                    String db;
                    if (nextIdx < 0)
                        db = s.substring(idx);
                    else
                        db = s.substring(idx, nextIdx);
                    idx = nextIdx + 1;
                    // n now counts filled rows; since both passes split at the same places, it
                    // ends equal to the array length.
                    data[n++] = new ServerValue[]
                                {new LocalValue((byte)32,
                                    db) };
                }
                while (idx > 0);
                // Registration and description follow the table-types pattern, with the single
                // varchar column named TABLE_CAT.
                ArrayStatement stnt = new ArrayStatement(data,
                        m.id = sqlServer.nextStntId());
                sqlServer.addStnt(stnt);
                sqlServer.putIntoDescr(m,
                    new ServerDescr[] { new LocalDescr(
                            12, 128,
                            "TABLE_CAT", "varchar") });
            }
            break;
        case 95:
            /*
            Return information about schemas.
            */
            {
                m.clear();
                m.op = 96;
                // Schema names are the non-null user_schema values of sysusers, sorted by that one
                // column.
                String s =
                    "SELECT user_schema\"TABLE_SCHEM\""
                    + "FROM definition_schema.sysusers "
                    + "WHERE user_schema IS NOT NULL "
                    + "ORDER BY 1";
                ServerStatement sstnt
                    = (ServerStatement)
                      metaPrepareCover(s, id, m);
                // When metaPrepareCover returns null, no descriptor is written and no statement is
                // registered, and m is returned as metaPrepareCover left it.
                if (sstnt != null)
                {
                    LocalDescr into[]
                        = cloneDescr(
                              sstnt.getInto());
                    // Bit 1 of the only column's flags is cleared on the array from cloneDescr
                    // before it goes into the reply; the other descriptor fields are sent as
                    // prepared.
                    into[0].flags &= ~1;
                    sqlServer.putIntoDescr(m, into);
                    // The SchemaStatement wrapping sstnt with metaTypes is what gets registered,
                    // not sstnt itself.
                    sqlServer.addStnt(
                        new SchemaStatement(sstnt,
                                            metaTypes));
                }
            }
            break;
        case 97:
            /*
            Return information about tables.
            */
            prepareTables(m);
            break;
        case 99:
            /*
            Return information about columns.
            */
            prepareColumns(m);
            break;
        case 101:
            /*
            Return information about primary keys.
            */
            preparePrimaryKeys(m);
            break;
        case 103:
            /*
            Return information about foreign keys.
            */
            prepareForeignKeys(m);
            break;
        case 105:
            /*
            Return information about indexes.
            */
            {
                // Arguments are read in a fixed order: three search strings through metaList, then
                // the unique flag, then the approximate flag, all before clear.
                String meta[] = metaList(m, 3);
                int unique = ((Long)m.getData()).intValue();
                int approx = ((Long)m.getData()).intValue();
                m.clear();
                m.op = 106;
                // systables is left-joined to a subquery of index keys, so a table without indexes
                // still yields one row, with NON_UNIQUE coalesced to 0 and the index columns null.
                // index_mode-index_mode/2*2 is index_mode modulo 2 in integer arithmetic:
                // index_mode 3 gives 3-2=1 and NON_UNIQUE 0, index_mode 2 gives 0 and NON_UNIQUE
                // 1. key_flag 0 gives 'D' and any other value 'A'; CARDINALITY and PAGES are
                // always 0 and FILTER_CONDITION empty.
                StringBuffer s =
                    new StringBuffer(
                    "SELECT "
                    + "t.table_catalog"
                    + "\"TABLE_CAT\""
                    + ","
                    + "t.table_schema"
                    + "\"TABLE_SCHEM\""
                    + ","
                    + "t.table_name"
                    + "\"TABLE_NAME\""
                    + ","
                    + "CAST"
                    + "(COALESCE"
                    + "("
                    + "\"NON_UNIQUE\""
                    + ",0"
                    + ")AS SMALLINT)"
                    + "\"NON_UNIQUE\""
                    + ","
                    + "\"INDEX_QUALIFIER\""
                    + ","
                    + "\"INDEX_NAME\""
                    + ","
                    + "\"TYPE\""
                    + ","
                    + "\"ORDINAL_POSITION\""
                    + ","
                    + "\"COLUMN_NAME\""
                    + ","
                    + "\"ASC_OR_DESC\""
                    + ","
                    + "0"
                    + "\"CARDINALITY\""
                    + ","
                    + "0"
                    + "\"PAGES\""
                    + ","
                    + "''"
                    + "\"FILTER_CONDITION\""
                    + "FROM definition_schema.systables t "
                    + "LEFT OUTER JOIN"
                    + "(SELECT 1-"
                    + "(index_mode-index_mode/2*2)"
                    + "\"NON_UNIQUE\""
                    + ","
                    + "CAST"
                    + "(''"
                    + "AS VARCHAR(128))"
                    + "\"INDEX_QUALIFIER\""
                    + ","
                    + "x.index_name"
                    + "\"INDEX_NAME\""
                    + ","
                    + "CAST("
                    + metaTypes.getType(
                        MetaTypes.tableIndexOther)
                    + " AS SMALLINT)"
                    + "\"TYPE\""
                    + ","
                    + "CAST(ordinal_position AS SMALLINT)"
                    + "\"ORDINAL_POSITION\""
                    + ","
                    + "key_name"
                    + "\"COLUMN_NAME\""
                    + ","
                    + "CAST("
                    + "CASE key_flag WHEN 0 THEN'D'"
                    + "ELSE'A'END AS CHAR(1))"
                    + "\"ASC_OR_DESC\""
                    + ","
                    + "table_catalog,"
                    + "table_schema,"
                    + "table_name "
                    + "FROM definition_schema.sysindexes x,"
                    + "definition_schema.sysindkeys k "
                    + "WHERE x.index_catalog=k.index_catalog "
                    + "AND x.index_schema=k.index_schema "
                    + "AND x.index_name=k.index_name");
                // When only unique indexes are wanted, the odd-index_mode test is added inside the
                // subquery before it is closed, so tables whose indexes all fail it still come
                // through the outer join with null index columns.
                if (unique != 0)
                    appendWhere(
                        s,
                        "index_mode-index_mode/2*2=1");
                // Closes the subquery as i and joins it to t on catalog, schema and table name.
                s.append(") i "
                         + "ON "
                         + "i.table_catalog"
                         + "=t.table_catalog "
                         + "AND i.table_schema"
                         + "=t.table_schema "
                         + "AND i.table_name"
                         + "=t.table_name");
                // The filters go into a separate buffer and are appended after the ON clause, so
                // they restrict the outer rows of systables t rather than the index subquery.
                StringBuffer c = new StringBuffer();
                searchString(c, "t.table_catalog",
                             meta[0]);

                try
                {
                    searchStringNotNull(c,
                        "t.table_schema", meta[1]);
                    searchStringNotNull(c,
                        "t.table_name", meta[2]);
                    // The ORDER BY positions 4, 7, 6, 8 are NON_UNIQUE, TYPE, INDEX_NAME and
                    // ORDINAL_POSITION in the select list.
                    s.append(c + " ORDER BY 4,7,6,8");
                    ServerStatement sstnt
                        = (ServerStatement)
                          metaPrepareCover(
                              s.toString(), id, m);
                    if (sstnt != null)
                    {
                        // Bit 1 is set on TABLE_CAT, TABLE_SCHEM, INDEX_NAME and COLUMN_NAME (0,
                        // 1, 5, 8) and cleared on TABLE_NAME, TYPE, ORDINAL_POSITION and
                        // FILTER_CONDITION (2, 6, 7, 12); INDEX_QUALIFIER at 4 keeps its prepared
                        // flags.
                        LocalDescr into[]
                            = cloneDescr(
                                  sstnt.getInto());
                        into[0].flags
                        |= 1;
                        into[1].flags
                        |= 1;
                        into[2].flags
                        &= ~1;
                        // Column 3 is replaced outright with a descriptor of type name bit called
                        // NON_UNIQUE, so the client is told bit although the query casts the value
                        // to SMALLINT.
                        into[3]
                            = new LocalDescr(
                                  -7,
                                  1, 0, 1,
                                  0, "NON_UNIQUE",
                                  "NON_UNIQUE",
                                  "bit");
                        into[5].flags
                        |= 1;
                        into[6].flags
                        &= ~1;
                        into[7].flags
                        &= ~1;
                        into[8].flags
                        |= 1;
                        into[12].flags
                        &= ~1;
                        sqlServer.putIntoDescr(m, into);
                        // The approximate flag is not used in the SQL; it reaches the result only
                        // through StatisticsStatement, which is registered in place of sstnt.
                        ServerStatement stnt
                            = new StatisticsStatement(
                                  connect,
                                  sstnt, approx,
                                  metaTypes);
                        sqlServer.addStnt(stnt);
                    }
                }
                catch (ServerException e)
                {
                    // The error is written into m, and m.id becomes 15 only when put has left op
                    // 69 in the message, otherwise 0.
                    e.put(m);
                    m.id = (m.op == 69)
                           ? 15
                           : 0;
                }
            }
            break;
        case 108:
            /*
            Return the best row identifier columns.
            */
            {
                // Argument order differs from the index request: scope comes before the three
                // search strings, followed by the nullable value and the transaction flag.
                int scope = ((Long)m.getData()).intValue();
                String meta[] = metaList(m, 3);
                int nullable = ((Long)m.getData()).intValue();
                boolean transaction
                    = ((Long)m.getData()).intValue() != 0;
                m.clear();
                m.op = 109;
                // A CASE maps the stored data_type name to a metaTypes value: the with-time-zone
                // names reuse TIME and TIMESTAMP, varchar and character varying both give VARCHAR,
                // and any other name, or a null data_type, falls to OTHER. When data_type is null,
                // TYPE_NAME comes from class_name of the column's domain in sysdomains. Only keys
                // of indexes with odd index_mode are selected, each joined to its column.
                StringBuffer s
                    = new StringBuffer(
                          "SELECT "
                          + "CAST("
                          + metaTypes.getType(
                              MetaTypes.bestRowSession)
                          + " AS SMALLINT)"
                          + "\"SCOPE\""
                          + ","
                          + "key_name"
                          + "\"COLUMN_NAME\""
                          + ","
                          + "CAST(CASE data_type "
                          + "WHEN'char'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.CHAR)
                          + " WHEN'int'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.INTEGER)
                          + " WHEN'float'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.FLOAT)
                          + " WHEN'double'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.DOUBLE)
                          + " WHEN'dec'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.DECIMAL)
                          + " WHEN'varchar'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.VARCHAR)
                          + " WHEN'character varying'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.VARCHAR)
                          + " WHEN'bigint'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.BIGINT)
                          + " WHEN'smallint'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.SMALLINT)
                          + " WHEN'date'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.DATE)
                          + " WHEN'time'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.TIME)
                          + " WHEN'timestamp'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.TIMESTAMP)
                          + " WHEN'tinyint'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.TINYINT)
                          + " WHEN'time with time zone'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.TIME)
                          + " WHEN'timestamp with time zone'"
                          + "THEN "
                          + metaTypes.getType(
                              MetaTypes.TIMESTAMP)
                          + " ELSE "
                          + metaTypes.getType(
                              MetaTypes.OTHER)
                          + " END AS SMALLINT)"
                          + "\"DATA_TYPE\""
                          + ","
                          + "CASE WHEN data_type IS NULL "
                          + "THEN (SELECT class_name "
                          +
                          "FROM definition_schema.sysdomains d"
                          + " WHERE d.domain_catalog"
                          + "=c.domain_catalog AND"
                          + " d.domain_schema"
                          + "=c.domain_schema AND"
                          + " d.domain_name"
                          + "=c.domain_name"
                          + ")"
                          + "ELSE data_type END"
                          + "\"TYPE_NAME\""
                          + ","
                          + "data_precision"
                          + "\"COLUMN_SIZE\""
                          + ","
                          + "0"
                          + "\"BUFFER_LENGTH\""
                          + ","
                          + "CAST(data_scale AS SMALLINT)"
                          + "\"DECIMAL_DIGITS\""
                          + ","
                          + "CAST("
                          + metaTypes.getType(
                              MetaTypes.bestRowNotPseudo)
                          + " AS SMALLINT)"
                          + "\"PSEUDO_COLUMN\""
                          + ","
                          + "index_name,"
                          + "index_type,"
                          + "k.ordinal_position,"
                          + "c.is_nullable "
                          + "FROM definition_schema.sysindexes x,"
                          + "definition_schema.sysindkeys k,"
                          + "(SELECT*FROM definition_schema.syscolumns c "
                          + "LEFT OUTER JOIN "
                          +
                          "definition_schema.sysdatatypes d ON "
                          + "table_catalog"
                          + "=table_or_domain_catalog AND "
                          + "table_schema"
                          + "=table_or_domain_schema AND "
                          + "table_name"
                          + "=table_or_domain_name AND "
                          + "c.column_name"
                          + "=d.column_name) c "
                          + "WHERE "
                          + "index_mode-index_mode/2*2=1 "
                          + "AND "
                          + "x.index_catalog=k.index_catalog "
                          + "AND "
                          + "x.index_schema=k.index_schema "
                          + "AND "
                          + "x.index_name=k.index_name "
                          + "AND "
                          + "x.table_catalog=c.table_catalog "
                          + "AND "
                          + "x.table_schema=c.table_schema "
                          + "AND "
                          + "x.table_name=c.table_name "
                          + "AND "
                          + "k.key_name=c.column_name");
                // Here the filters are appended straight onto s, after the last AND of the WHERE
                // clause; no separate buffer is needed because there is no join clause to follow.
                searchString(s, "x.table_catalog",
                             meta[0]);

                try
                {
                    searchStringNotNull(s,
                        "x.table_schema", meta[1]);
                    searchStringNotNull(s,
                        "x.table_name", meta[2]);
                    // Rows are ordered by SCOPE, then index_type descending, index name and key
                    // position, so the keys of one index stay together in key order.
                    s.append(" ORDER BY 1,"
                             + "index_type desc,"
                             + "index_name,"
                             + "ordinal_position");
                    ServerStatement sstnt
                        = (ServerStatement)
                          metaPrepareCover(
                              s.toString(), id, m);
                    if (sstnt != null)
                    {
                        // The query has twelve columns; the 8 passed here equals the count before
                        // the four trailing ones (index_name, index_type, ordinal_position,
                        // is_nullable), and flags are edited only within those eight.
                        LocalDescr into[]
                            = cloneDescr(
                                  sstnt.getInto(), 8);
                        into[1].flags
                        &= ~1;
                        into[2].flags
                        &= ~1;
                        into[3].flags
                        &= ~1;
                        into[5].flags
                        &= ~1;
                        into[6].flags
                        &= ~1;
                        into[7].flags
                        &= ~1;
                        sqlServer.putIntoDescr(
                            m, into);
                        // scope, nullable and transaction are never used in the SQL, so they
                        // affect the result only through SpecialStatement, which is registered in
                        // place of sstnt.
                        ServerStatement stnt
                            = new SpecialStatement(
                                  sstnt, scope,
                                  nullable,
                                  transaction,
                                  metaTypes);
                        sqlServer.addStnt(stnt);
                    }
                }
                catch (ServerException e)
                {
                    e.put(m);
                    m.id = (m.op == 69)
                           ? 15
                           : 0;
                }
            }
            break;
        case 110:
            /*
            Return information about data types.
            */
            {
                // datetimeType is the only argument; the type list comes from getTypeValues in
                // memory, with no query.
                short datetimeType
                    = ((Long)m.getData()).shortValue();
                m.clear();
                m.op = 111;
                ServerStatement stnt
                    = new TypeStatement(
                          getTypeValues(),
                          m.id = sqlServer.nextStntId(),
                          datetimeType);
                sqlServer.addStnt(stnt);
                // Eighteen descriptors, from TYPE_NAME to NUM_PREC_RADIX, set the column order the
                // client reads; the four optional varchar columns use the longer LocalDescr
                // constructor, the others the short one.
                sqlServer.putIntoDescr(m,
                    new ServerDescr[] { new LocalDescr(
                            12, 128,
                            "TYPE_NAME", "varchar"),
                        new LocalDescr(5,
                            5, "DATA_TYPE", "smallint"),
                        new LocalDescr(4,
                            11, "PRECISION", "int"),
                        new LocalDescr(12,
                            0, 1, 128, 0,
                            "LITERAL_PREFIX",
                            "LITERAL_PREFIX",
                            "varchar"),
                        new LocalDescr(12,
                            0, 1, 128, 0,
                            "LITERAL_SUFFIX",
                            "LITERAL_SUFFIX",
                            "varchar"),
                        new LocalDescr(12,
                            0, 1, 128, 0,
                            "CREATE_PARAMS",
                            "CREATE_PARAMS",
                            "varchar"),
                        new LocalDescr(5,
                            5, "NULLABLE",
                            "smallint"),
                        new LocalDescr(-7,
                            1, "CASE_SENSITIVE",
                            "bit"),
                        new LocalDescr(5,
                            5, "SEARCHABLE",
                            "smallint"),
                        new LocalDescr(-7,
                            1, "UNSIGNED_ATTRIBUTE",
                            "bit"),
                        new LocalDescr(-7,
                            1, "FIXED_PREC_SCALE",
                            "bit"),
                        new LocalDescr(-7,
                            1, "AUTO_INCREMENT",
                            "bit"),
                        new LocalDescr(12,
                            0, 1, 128, 0,
                            "LOCAL_TYPE_NAME",
                            "LOCAL_TYPE_NAME",
                            "varchar"),
                        new LocalDescr(5,
                            5, "MINIMUM_SCALE",
                            "smallint"),
                        new LocalDescr(5,
                            5, "MAXIMUM_SCALE",
                            "smallint"),
                        new LocalDescr(4,
                            11, "SQL_DATA_TYPE",
                            "int"),
                        new LocalDescr(4,
                            11, "SQL_DATETIME_SUB",
                            "int"),
                        new LocalDescr(4,
                            11, "NUM_PREC_RADIX",
                            "int") });
            }
            break;
        case 113:
            /*
            Return information about table usage
            privileges.
            */
            {
                String meta[] = metaList(m, 3);
                m.clear();
                m.op = 114;
                // Two infoFlags bits choose the query shape. With neither set it is a UNION ALL of
                // real grants and synthesized rows; with only noPrivilege, just the grants; with
                // ownTable, just the synthesized rows, unrestricted. ownTable counts only while
                // noPrivilege is clear, so with both bits set the result is the same as with
                // noPrivilege alone.
                boolean noPrivilege = (infoFlags
                                   & 0x1000000000000000L) != 0;
                boolean ownTable = !noPrivilege && (infoFlags
                                & 0x4000000000000000L) != 0;
                StringBuffer s
                    = new StringBuffer();
                if (!ownTable)
                {
                    // Real grants: privilege names are upper-cased, and is_grantable 1 becomes
                    // 'YES' while any other value becomes 'NO'.
                    s.append("SELECT "
                             + "table_catalog"
                             + "\"TABLE_CAT\""
                             + ","
                             + "table_schema"
                             + "\"TABLE_SCHEM\""
                             + ","
                             + "table_name"
                             + "\"TABLE_NAME\""
                             + ","
                             + "grantor"
                             + "\"GRANTOR\""
                             + ","
                             + "grantee"
                             + "\"GRANTEE\""
                             + ","
                             + "CAST(UPPER(privilege_type)"
                             + "AS VARCHAR(128))"
                             + "\"PRIVILEGE\""
                             + ","
                             + "CAST(CASE is_grantable "
                             + "WHEN 1 THEN'YES'ELSE'NO'"
                             + "END AS VARCHAR(3))"
                             + "\"IS_GRANTABLE\""
                             + "FROM "
                             + "definition_schema.systableprivileges");
                    // Each branch builds its own condition buffer, so the search conditions are
                    // repeated inside each side of the UNION ALL rather than applied to the union.
                    StringBuffer c = new StringBuffer();
                    searchString(c, "table_catalog",
                                 meta[0]);
                    searchPattern(c, "table_schema",
                                  meta[1]);
                    searchPattern(c, "table_name",
                                  meta[2]);
                    s.append(c);
                    if (!noPrivilege)
                        s.append(" UNION ALL ");
                }
                if (!noPrivilege)
                {
                    // Synthesized rows give every matching table a non-grantable SELECT from
                    // '_system' to 'public'.
                    s.append("SELECT "
                             + "table_catalog"
                             + "\"TABLE_CAT\""
                             + ","
                             + "table_schema"
                             + "\"TABLE_SCHEM\""
                             + ","
                             + "table_name"
                             + "\"TABLE_NAME\""
                             + ","
                             + "CAST('_system'"
                             + "AS VARCHAR(128))"
                             + "\"GRANTOR\""
                             + ","
                             + "CAST('public'"
                             + "AS VARCHAR(128))"
                             + "\"GRANTEE\""
                             + ","
                             + "CAST('SELECT'"
                             + "AS VARCHAR(128))"
                             + "\"PRIVILEGE\""
                             + ","
                             + "CAST('NO'AS VARCHAR(3))"
                             + "\"IS_GRANTABLE\""
                             + "FROM "
                             + "definition_schema.systables");
                    StringBuffer c = new StringBuffer();
                    searchString(c, "table_catalog",
                                 meta[0]);
                    searchPattern(c, "table_schema",
                                  meta[1]);
                    searchPattern(c, "table_name",
                                  meta[2]);
                    // When the grants branch is also present, the synthesized rows are further
                    // limited to sqlServer's userCatalog and userDatabase.
                    if (!ownTable)
                    {
                        /*
                        Limit privileges to
                        user's tables.
                        */
                        searchString(c,
                            "table_catalog",
                            sqlServer
                            .userCatalog);
                        searchString(c,
                            "table_schema",
                            sqlServer
                            .userDatabase);
                    }
                    s.append(c);
                }
                // Sorts the whole result by catalog, schema, table and IS_GRANTABLE (position 7);
                // it is appended after the last branch's conditions.
                s.append(" ORDER BY 1,2,3,7");
                ServerStatement sstnt
                    = (ServerStatement)
                      metaPrepareCover(
                          s.toString(), id, m);
                if (sstnt != null)
                {
                    // Bit 1 is set on the catalog and schema columns and cleared on GRANTOR,
                    // GRANTEE, PRIVILEGE and IS_GRANTABLE (3 to 6); TABLE_NAME keeps its prepared
                    // flags.
                    LocalDescr into[]
                        = cloneDescr(
                              sstnt.getInto());
                    into[0].flags
                    |= 1;
                    into[1].flags
                    |= 1;
                    into[3].flags
                    &= ~1;
                    into[4].flags
                    &= ~1;
                    into[5].flags
                    &= ~1;
                    into[6].flags
                    &= ~1;
                    sqlServer.putIntoDescr(m,
                        into);
                    // 5 here and 6 in the column case equal the zero-based position of PRIVILEGE
                    // in each result, and the boolean is true only for the column variant.
                    ServerStatement stnt
                        = new PrivilegeStatement(
                              sstnt, 5, false,
                              metaTypes);
                    sqlServer.addStnt(stnt);
                }
            }
            break;
        case 115:
            /*
            Return information about table column
            privileges.
            */
            {
                // Four search values are read: catalog, schema, table and column; schema and table
                // go through searchStringNotNull inside the try, so a ServerException from them
                // becomes an error reply.
                String meta[] = metaList(m, 4);
                m.clear();
                m.op = 116;
                boolean noPrivilege = (infoFlags
                                       & 0x1000000000000000L) != 0;
                boolean ownTable = !noPrivilege && (infoFlags
                                   & 0x4000000000000000L) != 0;
                StringBuffer s
                    = new StringBuffer();

                try
                {
                    if (!ownTable)
                    {
                        s.append("SELECT "
                                 + "table_catalog"
                                 + "\"TABLE_CAT\""
                                 + ","
                                 + "table_schema"
                                 + "\"TABLE_SCHEM\""
                                 + ","
                                 + "table_name"
                                 + "\"TABLE_NAME\""
                                 + ","
                                 + "column_name"
                                 + "\"COLUMN_NAME\""
                                 + ","
                                 + "grantor"
                                 + "\"GRANTOR\""
                                 + ","
                                 + "grantee"
                                 + "\"GRANTEE\""
                                 + ","
                                 + "CAST(UPPER(privilege_type)"
                                 + "AS VARCHAR(128))"
                                 + "\"PRIVILEGE\""
                                 + ","
                                 + "CAST(CASE is_grantable "
                                 + "WHEN 1 THEN'YES'ELSE'NO'"
                                 + "END AS VARCHAR(3))"
                                 + "\"IS_GRANTABLE\""
                                 + "FROM "
                                 + "definition_schema.syscolumnprivileges");
                        StringBuffer c = new StringBuffer();
                        searchString(c,
                            "table_catalog",
                            meta[0]);
                        searchStringNotNull(c,
                            "table_schema",
                            meta[1]);
                        searchStringNotNull(c,
                            "table_name",
                            meta[2]);
                        searchPattern(c,
                            "column_name",
                            meta[3]);
                        s.append(c);
                        if (!noPrivilege)
                            s.append(" UNION ALL ");
                    }
                    if (!noPrivilege)
                    {
                        // Synthesized column rows name the table's schema as GRANTEE, where the
                        // table-privilege request uses 'public'.
                        s.append("SELECT "
                                 + "table_catalog"
                                 + "\"TABLE_CAT\""
                                 + ","
                                 + "table_schema"
                                 + "\"TABLE_SCHEM\""
                                 + ","
                                 + "table_name"
                                 + "\"TABLE_NAME\""
                                 + ","
                                 + "column_name"
                                 + "\"COLUMN_NAME\""
                                 + ","
                                 + "CAST('_system'"
                                 + " AS VARCHAR(128))"
                                 + "\"GRANTOR\""
                                 + ","
                                 + "table_schema"
                                 + "\"GRANTEE\""
                                 + ","
                                 + "CAST('SELECT'"
                                 + " AS VARCHAR(128))"
                                 + "\"PRIVILEGE\""
                                 + ","
                                 + "CAST('NO'"
                                 + " AS VARCHAR(3))"
                                 + "\"IS_GRANTABLE\""
                                 + "FROM "
                                 + "definition_schema.syscolumns");
                        StringBuffer c = new StringBuffer();
                        searchString(c,
                            "table_catalog",
                            meta[0]);
                        searchStringNotNull(c,
                            "table_schema",
                            meta[1]);
                        searchStringNotNull(c,
                            "table_name",
                            meta[2]);
                        searchPattern(c,
                            "column_name",
                            meta[3]);
                        if (!ownTable)
                        {
                            /*
                            Limit privileges to
                            user's tables.
                            */
                            searchString(c,
                                "table_catalog",
                                sqlServer
                                .userCatalog);
                            searchString(c,
                                "table_schema",
                                sqlServer
                                .userDatabase);
                        }
                        s.append(c);
                    }
                    // Sorts the whole union by catalog, schema, table and column name.
                    s.append(" ORDER BY 1,2,3,4");
                    ServerStatement sstnt
                        = (ServerStatement)
                          metaPrepareCover(
                              s.toString(), id, m);
                    if (sstnt != null)
                    {
                        LocalDescr into[]
                            = cloneDescr(
                                  sstnt.getInto());
                        // Bit 1 is set on the catalog and schema columns and cleared on GRANTOR,
                        // GRANTEE, PRIVILEGE and IS_GRANTABLE (4 to 7).
                        into[0].flags
                        |= 1;
                        into[1].flags
                        |= 1;
                        into[4].flags
                        &= ~1;
                        into[5].flags
                        &= ~1;
                        into[6].flags
                        &= ~1;
                        into[7].flags
                        &= ~1;
                        sqlServer.putIntoDescr(m,
                            into);
                        ServerStatement stnt
                            = new PrivilegeStatement(
                                  sstnt, 6, true,
                                  metaTypes);
                        sqlServer.addStnt(stnt);
                    }
                }
                catch (ServerException e)
                {
                    // The same error handling as the other query cases: the exception fills m, and
                    // the id depends on whether op is now 69.
                    e.put(m);
                    m.id = (m.op == 69)
                           ? 15
                           : 0;
                }
            }
            break;
        // Any op not listed gets a new message with code 1, the same code the infoFlags guard
        // uses.
        default:
            /*
            Unsupported operation.
            */
            m = newMessage((short)1,
                1, m.sess);
            break;
        }
        return (m);
    }
}
