package COM.RalbeTo.Dbcp;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.util.Vector;

/**
 * JDBC database metadata of a connection. Product, version, function lists, keywords and the
 * capability flags (ServerSystem bits) come from one op 20 request, made on first use. Every
 * result set comes from a metadata request (ops 85 to 115) answered by the server's MetaServer;
 * the rest are constants of this engine.
 */
public class DbcpDatabaseMetaData implements DatabaseMetaData {

	/**
	 * The owning connection; every request goes through it and getConnection returns it.
	 */
	protected DbcpConnection connect;

	// Filled by getInfo; a null product means the op 20 request was not made yet.
	protected String product = null;
	/**
	 * The server version as one number, e.g. 126 for 1.26; split by the version getters.
	 */
	protected int version;
	/**
	 * ServerSystem capability bits, tested by hasInfo.
	 */
	protected long flags;
	/**
	 * Function lists in reply order: numeric, string, system, time/date, read by index 0 to 3.
	 */
	protected String[] functions;
	/**
	 * Null when the reply held no strings at all.
	 */
	protected String keywords;

	public DbcpDatabaseMetaData(DbcpConnection connect) {
		this.connect = connect;
	}

	/**
	 * Sends op 20 once and keeps the reply: SMALLINT 0, product, SMALLINT version, BIGINT flags,
	 * SMALLINT 0, one string per function list (numeric, string, system, time/date), then the
	 * keyword list that this request asks for.
	 */
	protected synchronized void getInfo() throws SQLException {
		// product is assigned last, so a reply that fails to decode leaves it null and the next
		// call asks again.
		if (product != null)
			return;
		LinkMessage msg = newRequest(20);
		// A nonzero value asks for the keyword list after the function lists.
		putInt(msg, (byte) 112, 1);
		// Waits for reply op 21; request decides what a different reply means.
		msg = connect.request(msg, (short) 21);
		// The leading SMALLINT is read and dropped; its value is not checked.
		msg.getData();
		String name = msg.getString();
		version = ((Number) msg.getData()).intValue();
		flags = ((Number) msg.getData()).longValue();
		// The second SMALLINT is dropped the same way, before the strings start.
		msg.getData();
		Vector lists = new Vector();
		// Every remaining item is read as a string, however many the server sends.
		while (msg.more())
			lists.addElement(msg.getString());
		// The last string is the keyword list; the ones before it are the function lists.
		int n = lists.size() > 0 ? lists.size() - 1 : 0;
		functions = new String[n];
		for (int i = 0; i < n; i++)
			functions[i] = (String) lists.elementAt(i);
		keywords = n < lists.size() ? (String) lists.elementAt(n) : null;
		product = name;
	}

	/**
	 * Returns function list i of the op 20 reply, or an empty list when the server sent none.
	 */
	protected String getFunctionList(int i) throws SQLException {
		getInfo();
		// An index past the lists sent, or a null list, gives an empty string rather than an index
		// error.
		return i < functions.length && functions[i] != null ? functions[i] : "";
	}

	/**
	 * Tests one ServerSystem capability bit of the op 20 reply.
	 */
	protected boolean hasInfo(long flag) throws SQLException {
		getInfo();
		// A mask of several bits is true when any one of them is set.
		return (flags & flag) != 0;
	}

	/**
	 * Sends a metadata request and wraps the reply as DbcpStatement wraps call results: the reply
	 * id is the server's statement id and the column descriptors follow. Closing the result set
	 * closes the statement, and getStatement gives null, as for every metadata result set.
	 */
	protected ResultSet getResultSet(LinkMessage msg, int replyOp) throws SQLException {
		// Each metadata op is answered by the next op number, as the callers pass it, e.g. 99 is
		// answered by 100.
		LinkMessage res = connect.request(msg, (short) replyOp);
		// id 0 means the server put an error into the reply, decoded as for a failed prepare.
		if (res.id == 0) {
			// The id is changed before exception(res) builds the error from the reply.
			res.id = 15;
			throw DbcpException.exception(res);
		}
		DbcpMetaStatement stmt = new DbcpMetaStatement(connect, res.id);
		DbcpResultSet rs = new DbcpResultSet(stmt, res);
		// Metadata result sets hide their statement; the wrapper exists only so close reaches the
		// server's statement.
		rs.getStatement = false;
		stmt.setResults(rs);
		return rs;
	}

	/**
	 * A metadata request carries the connection id, which MetaServer checks.
	 */
	protected LinkMessage newRequest(int op) throws SQLException {
		// A closed connection fails here, before any message is built or sent.
		connect.chkClosed();
		// The message carries the connection id, not a statement id.
		return connect.newMessage((short) op, connect.getId());
	}

	/**
	 * Puts an integer item; MetaServer reads integer items as Long.
	 */
	protected static void putInt(LinkMessage msg, byte type, int value) {
		// Every int goes as a Long, whatever type code is given; e.g. scope 2 goes as Long 2.
		msg.putData(type, (byte) 0, new Long(value), 0);
	}

	/**
	 * Puts the search strings in order; a null string means no filter.
	 */
	protected static void putStrings(LinkMessage msg, String[] strings) {
		// The order of the array is the order MetaServer reads the filters; null elements are
		// passed on as they are.
		for (int i = 0; i < strings.length; i++)
			msg.putString(strings[i]);
	}

	public boolean allProceduresAreCallable() throws SQLException {
		return hasInfo(ServerSystem.ALL_PROC_CALLABLE);
	}

	public boolean allTablesAreSelectable() throws SQLException {
		return hasInfo(ServerSystem.ALL_TAB_SELECTABLE);
	}

	/**
	 * Auto-commit is never on.
	 */
	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		return false;
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		return hasInfo(ServerSystem.TRANS_DDL_COMMIT);
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		return hasInfo(ServerSystem.TRANS_DDL_IGNORE);
	}

	/**
	 * Result sets are read-only, so no change is ever detected.
	 */
	public boolean deletesAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		return false;
	}

	/**
	 * Generated keys are not supported.
	 */
	public boolean generatedKeyAlwaysReturned() throws SQLException {
		return false;
	}

	/**
	 * There is no metadata request for attributes of user-defined types.
	 */
	public ResultSet getAttributes(String catalog, String schemaPattern,
		String typeNamePattern, String attributeNamePattern) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Op 108 with kind 1 (best row identifier), then scope and nullable.
	 */
	public ResultSet getBestRowIdentifier(String catalog, String schema, String table,
		int scope, boolean nullable) throws SQLException {
		// Kind goes first, so MetaServer knows how to read the items after it.
		LinkMessage msg = newRequest(108);
		putInt(msg, (byte) 112, 1);
		putStrings(msg, new String[] {catalog, schema, table});
		// Scope is passed as given; no range check is made here.
		putInt(msg, (byte) 112, scope);
		putInt(msg, (byte) 112, nullable ? 1 : 0);
		return getResultSet(msg, 109);
	}

	public String getCatalogSeparator() throws SQLException {
		return ".";
	}

	public String getCatalogTerm() throws SQLException {
		return "catalog";
	}

	/**
	 * Op 93: one row, the single catalog.
	 */
	public ResultSet getCatalogs() throws SQLException {
		return getResultSet(newRequest(93), 94);
	}

	/**
	 * There is no metadata request for client info properties.
	 */
	public ResultSet getClientInfoProperties() throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Op 115 with four strings.
	 */
	public ResultSet getColumnPrivileges(String catalog, String schema, String table,
		String columnNamePattern) throws SQLException {
		LinkMessage msg = newRequest(115);
		putStrings(msg, new String[] {catalog, schema, table, columnNamePattern});
		return getResultSet(msg, 116);
	}

	/**
	 * Op 99 with four strings.
	 */
	public ResultSet getColumns(String catalog, String schemaPattern,
		String tableNamePattern, String columnNamePattern) throws SQLException {
		LinkMessage msg = newRequest(99);
		putStrings(msg, new String[] {catalog, schemaPattern, tableNamePattern, columnNamePattern});
		return getResultSet(msg, 100);
	}

	public Connection getConnection() throws SQLException {
		return connect;
	}

	/**
	 * Op 103 with kind 3: the primary table, then the foreign table.
	 */
	public ResultSet getCrossReference(String parentCatalog, String parentSchema,
		String parentTable, String foreignCatalog, String foreignSchema,
		String foreignTable) throws SQLException {
		LinkMessage msg = newRequest(103);
		// All six names are sent, primary table first; swapping the groups would swap the roles.
		putInt(msg, (byte) 112, 3);
		putStrings(msg, new String[] {parentCatalog, parentSchema, parentTable,
			foreignCatalog, foreignSchema, foreignTable});
		return getResultSet(msg, 104);
	}

	/**
	 * The server version is a number like 126, read as major 1 and minor 26.
	 */
	public int getDatabaseMajorVersion() throws SQLException {
		getInfo();
		// Integer division, e.g. 126 / 100 is 1 and 1205 / 100 is 12.
		return version / 100;
	}

	public int getDatabaseMinorVersion() throws SQLException {
		getInfo();
		// e.g. 126 % 100 is 26 and 1205 % 100 is 5.
		return version % 100;
	}

	public String getDatabaseProductName() throws SQLException {
		getInfo();
		return product;
	}

	public String getDatabaseProductVersion() throws SQLException {
		getInfo();
		// The minor part is not padded: 105 gives "1.5" and 150 gives "1.50".
		return (version / 100) + "." + (version % 100);
	}

	/**
	 * Serializable is the only isolation level, as in DbcpConnection.
	 */
	public int getDefaultTransactionIsolation() throws SQLException {
		return Connection.TRANSACTION_SERIALIZABLE;
	}

	public int getDriverMajorVersion() {
		// A new driver object is made only to read its version number.
		return new DbcpDriver().getMajorVersion();
	}

	public int getDriverMinorVersion() {
		return new DbcpDriver().getMinorVersion();
	}

	public String getDriverName() throws SQLException {
		return DbcLogin.DRIVER_PACKAGE;
	}

	public String getDriverVersion() throws SQLException {
		// The same two numbers as the driver version getters, joined by a dot.
		return getDriverMajorVersion() + "." + getDriverMinorVersion();
	}

	/**
	 * Op 103 with kind 2: keys that refer to the given (primary) table.
	 */
	public ResultSet getExportedKeys(String catalog, String schema, String table)
		throws SQLException {
		LinkMessage msg = newRequest(103);
		putInt(msg, (byte) 112, 2);
		putStrings(msg, new String[] {catalog, schema, table});
		return getResultSet(msg, 104);
	}

	/**
	 * Unquoted names take only letters, digits and underscores.
	 */
	public String getExtraNameCharacters() throws SQLException {
		return "";
	}

	/**
	 * There is no metadata request for functions.
	 */
	public ResultSet getFunctionColumns(String catalog, String schemaPattern,
		String functionNamePattern, String columnNamePattern) throws SQLException {
		throw DbcpException.exception(6);
	}

	public ResultSet getFunctions(String catalog, String schemaPattern,
		String functionNamePattern) throws SQLException {
		throw DbcpException.exception(6);
	}

	public String getIdentifierQuoteString() throws SQLException {
		return "\"";
	}

	/**
	 * Op 103 with kind 1: keys of the given (foreign) table.
	 */
	public ResultSet getImportedKeys(String catalog, String schema, String table)
		throws SQLException {
		LinkMessage msg = newRequest(103);
		putInt(msg, (byte) 112, 1);
		putStrings(msg, new String[] {catalog, schema, table});
		return getResultSet(msg, 104);
	}

	/**
	 * Op 105 with three strings, then unique and approximate as 1 or 0.
	 */
	public ResultSet getIndexInfo(String catalog, String schema, String table,
		boolean unique, boolean approximate) throws SQLException {
		LinkMessage msg = newRequest(105);
		putStrings(msg, new String[] {catalog, schema, table});
		putInt(msg, (byte) 112, unique ? 1 : 0);
		putInt(msg, (byte) 112, approximate ? 1 : 0);
		return getResultSet(msg, 106);
	}

	public int getJDBCMajorVersion() throws SQLException {
		return 4;
	}

	public int getJDBCMinorVersion() throws SQLException {
		return 2;
	}

	/**
	 * The getMax methods answer 0: the engine sets no limit of its own.
	 */
	public int getMaxBinaryLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxCatalogNameLength() throws SQLException {
		return 0;
	}

	public int getMaxCharLiteralLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnNameLength() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInIndex() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInSelect() throws SQLException {
		return 0;
	}

	public int getMaxColumnsInTable() throws SQLException {
		return 0;
	}

	public int getMaxConnections() throws SQLException {
		return 0;
	}

	public int getMaxCursorNameLength() throws SQLException {
		return 0;
	}

	public int getMaxIndexLength() throws SQLException {
		return 0;
	}

	public int getMaxProcedureNameLength() throws SQLException {
		return 0;
	}

	public int getMaxRowSize() throws SQLException {
		return 0;
	}

	public int getMaxSchemaNameLength() throws SQLException {
		return 0;
	}

	public int getMaxStatementLength() throws SQLException {
		return 0;
	}

	public int getMaxStatements() throws SQLException {
		return 0;
	}

	public int getMaxTableNameLength() throws SQLException {
		return 0;
	}

	public int getMaxTablesInSelect() throws SQLException {
		return 0;
	}

	public int getMaxUserNameLength() throws SQLException {
		return 0;
	}

	public String getNumericFunctions() throws SQLException {
		return getFunctionList(0);
	}

	/**
	 * Op 101 with three strings.
	 */
	public ResultSet getPrimaryKeys(String catalog, String schema, String table)
		throws SQLException {
		LinkMessage msg = newRequest(101);
		putStrings(msg, new String[] {catalog, schema, table});
		return getResultSet(msg, 102);
	}

	/**
	 * Op 91 with four strings.
	 */
	public ResultSet getProcedureColumns(String catalog, String schemaPattern,
		String procedureNamePattern, String columnNamePattern) throws SQLException {
		LinkMessage msg = newRequest(91);
		putStrings(msg, new String[] {catalog, schemaPattern, procedureNamePattern,
			columnNamePattern});
		return getResultSet(msg, 92);
	}

	public String getProcedureTerm() throws SQLException {
		return "procedure";
	}

	/**
	 * Op 89 with three strings.
	 */
	public ResultSet getProcedures(String catalog, String schemaPattern,
		String procedureNamePattern) throws SQLException {
		LinkMessage msg = newRequest(89);
		putStrings(msg, new String[] {catalog, schemaPattern, procedureNamePattern});
		return getResultSet(msg, 90);
	}

	/**
	 * There is no metadata request for pseudo columns.
	 */
	public ResultSet getPseudoColumns(String catalog, String schemaPattern,
		String tableNamePattern, String columnNamePattern) throws SQLException {
		throw DbcpException.exception(6);
	}

	/**
	 * Result sets close at commit, as DbcpConnection.getHoldability says.
	 */
	public int getResultSetHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException {
		return RowIdLifetime.ROWID_UNSUPPORTED;
	}

	/**
	 * The engine's keyword list as the server reports it.
	 */
	public String getSQLKeywords() throws SQLException {
		getInfo();
		return keywords != null ? keywords : "";
	}

	public int getSQLStateType() throws SQLException {
		return sqlStateSQL;
	}

	/**
	 * A schema is what a login names as its database.
	 */
	public String getSchemaTerm() throws SQLException {
		return "database";
	}

	/**
	 * Op 95: all schemas.
	 */
	public ResultSet getSchemas() throws SQLException {
		return getResultSet(newRequest(95), 96);
	}

	/**
	 * Op 95 takes no filter, so only the unfiltered form is supported.
	 */
	public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
		// Only (null, null) and (null, "%") reach op 95. An empty catalog or any other pattern is
		// refused, since "" is not null.
		if (catalog == null && (schemaPattern == null || schemaPattern.equals("%")))
			return getSchemas();
		throw DbcpException.exception(6);
	}

	/**
	 * The escape character of search patterns, as MetaServer reads them.
	 */
	public String getSearchStringEscape() throws SQLException {
		return "\\";
	}

	public String getStringFunctions() throws SQLException {
		return getFunctionList(1);
	}

	/**
	 * There is no metadata request for type or table hierarchies.
	 */
	public ResultSet getSuperTables(String catalog, String schemaPattern,
		String tableNamePattern) throws SQLException {
		throw DbcpException.exception(6);
	}

	public ResultSet getSuperTypes(String catalog, String schemaPattern,
		String typeNamePattern) throws SQLException {
		throw DbcpException.exception(6);
	}

	public String getSystemFunctions() throws SQLException {
		return getFunctionList(2);
	}

	/**
	 * Op 113 with three strings.
	 */
	public ResultSet getTablePrivileges(String catalog, String schemaPattern,
		String tableNamePattern) throws SQLException {
		LinkMessage msg = newRequest(113);
		putStrings(msg, new String[] {catalog, schemaPattern, tableNamePattern});
		return getResultSet(msg, 114);
	}

	/**
	 * Op 87: fixed rows.
	 */
	public ResultSet getTableTypes() throws SQLException {
		return getResultSet(newRequest(87), 88);
	}

	/**
	 * Op 97 with three strings and the type names (null for all).
	 */
	public ResultSet getTables(String catalog, String schemaPattern,
		String tableNamePattern, String[] types) throws SQLException {
		LinkMessage msg = newRequest(97);
		putStrings(msg, new String[] {catalog, schemaPattern, tableNamePattern});
		// The type names go as one array item after the three strings; null asks for all types.
		msg.putArr((byte) 32, types, 0);
		return getResultSet(msg, 98);
	}

	public String getTimeDateFunctions() throws SQLException {
		return getFunctionList(3);
	}

	/**
	 * Op 110 with SMALLINT 0, which asks for all types.
	 */
	public ResultSet getTypeInfo() throws SQLException {
		LinkMessage msg = newRequest(110);
		// Type code 96 here, not 112, because op 110 reads a SMALLINT; putInt still sends a Long.
		putInt(msg, (byte) 96, 0);
		return getResultSet(msg, 111);
	}

	/**
	 * Op 85 with three strings and the type codes (null for all).
	 */
	public ResultSet getUDTs(String catalog, String schemaPattern,
		String typeNamePattern, int[] types) throws SQLException {
		LinkMessage msg = newRequest(85);
		putStrings(msg, new String[] {catalog, schemaPattern, typeNamePattern});
		// The type codes go as one array item; null asks for all.
		msg.putArr((byte) 112, types, 0);
		return getResultSet(msg, 86);
	}

	public String getURL() throws SQLException {
		return connect.url;
	}

	public String getUserName() throws SQLException {
		return connect.user;
	}

	/**
	 * Op 108 with kind 2 (row version columns); scope and nullable do not apply to them.
	 */
	public ResultSet getVersionColumns(String catalog, String schema, String table)
		throws SQLException {
		LinkMessage msg = newRequest(108);
		putInt(msg, (byte) 112, 2);
		putStrings(msg, new String[] {catalog, schema, table});
		// Fixed scope 0 and nullable 1 keep the item layout that op 108 reads for kind 1.
		putInt(msg, (byte) 112, 0);
		putInt(msg, (byte) 112, 1);
		return getResultSet(msg, 109);
	}

	public boolean insertsAreDetected(int type) throws SQLException {
		return false;
	}

	public boolean isCatalogAtStart() throws SQLException {
		return true;
	}

	public boolean isReadOnly() throws SQLException {
		// Asks the connection on each call; nothing is cached here.
		return connect.isReadOnly();
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Only this object is checked; there is no wrapped delegate.
		return iface.isInstance(this);
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		return false;
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		return true;
	}

	/**
	 * A null sorts above every value, so it comes last in ascending order.
	 */
	public boolean nullsAreSortedAtEnd() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		return false;
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		return true;
	}

	public boolean nullsAreSortedLow() throws SQLException {
		return false;
	}

	public boolean othersDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean othersUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownDeletesAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownInsertsAreVisible(int type) throws SQLException {
		return false;
	}

	public boolean ownUpdatesAreVisible(int type) throws SQLException {
		return false;
	}

	/**
	 * Unquoted names are lowercased; quoted names keep their case.
	 */
	public boolean storesLowerCaseIdentifiers() throws SQLException {
		return true;
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		return hasInfo(ServerSystem.ENT_92);
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		return hasInfo(ServerSystem.FULL_92);
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		return hasInfo(ServerSystem.INT_92);
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		return hasInfo(ServerSystem.ALT_TAB_ADD_COL);
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		return hasInfo(ServerSystem.ALT_TAB_DROP_COL);
	}

	/**
	 * DbcpStatement throws "not supported" for batches.
	 */
	public boolean supportsBatchUpdates() throws SQLException {
		return false;
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		return hasInfo(ServerSystem.CAT_DML);
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		return hasInfo(ServerSystem.CAT_NDX_DEF);
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		return hasInfo(ServerSystem.CAT_PRIV_DEF);
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		return hasInfo(ServerSystem.CAT_PROC);
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		return hasInfo(ServerSystem.CAT_TAB_DEF);
	}

	public boolean supportsColumnAliasing() throws SQLException {
		return true;
	}

	/**
	 * The function lists have no CONVERT.
	 */
	public boolean supportsConvert() throws SQLException {
		return false;
	}

	public boolean supportsConvert(int fromType, int toType) throws SQLException {
		return false;
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		return hasInfo(ServerSystem.CORE_SQL);
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		return true;
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions()
		throws SQLException {
		return hasInfo(ServerSystem.TRANS_DDLDML);
	}

	/**
	 * True only when no transaction flag for data definition is set.
	 */
	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		// Three bits in one mask: hasInfo is true if any is set, so this is true only when all
		// three are clear.
		return !hasInfo(ServerSystem.TRANS_DDLDML | ServerSystem.TRANS_DDL_COMMIT
			| ServerSystem.TRANS_DDL_IGNORE);
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		return false;
	}

	/**
	 * ORDER BY takes column names and positions only.
	 */
	public boolean supportsExpressionsInOrderBy() throws SQLException {
		return false;
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		return hasInfo(ServerSystem.EXT_SQL);
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		return hasInfo(ServerSystem.FULL_OJ);
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		return false;
	}

	public boolean supportsGroupBy() throws SQLException {
		return true;
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		return true;
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		return false;
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		return true;
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		return hasInfo(ServerSystem.MIN_SQL);
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		return false;
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		return true;
	}

	/**
	 * Moving to the next result drops the current one.
	 */
	public boolean supportsMultipleOpenResults() throws SQLException {
		return false;
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		return true;
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		return hasInfo(ServerSystem.MULT_TRANS);
	}

	public boolean supportsNamedParameters() throws SQLException {
		return false;
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		return true;
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		return hasInfo(ServerSystem.CURSOR_COMMIT);
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		return hasInfo(ServerSystem.CURSOR_ROLLBACK);
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		return hasInfo(ServerSystem.STNT_COMMIT);
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		return hasInfo(ServerSystem.STNT_ROLLBACK);
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		return true;
	}

	public boolean supportsOuterJoins() throws SQLException {
		return true;
	}

	public boolean supportsPositionedDelete() throws SQLException {
		return hasInfo(ServerSystem.POS_DELETE);
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		return hasInfo(ServerSystem.POS_UPDATE);
	}

	/**
	 * Only forward-only, read-only result sets, as DbcpConnection.createStatement accepts.
	 */
	public boolean supportsResultSetConcurrency(int type, int concurrency)
		throws SQLException {
		return type == ResultSet.TYPE_FORWARD_ONLY
			&& concurrency == ResultSet.CONCUR_READ_ONLY;
	}

	public boolean supportsResultSetHoldability(int holdability) throws SQLException {
		return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	public boolean supportsResultSetType(int type) throws SQLException {
		return type == ResultSet.TYPE_FORWARD_ONLY;
	}

	public boolean supportsSavepoints() throws SQLException {
		return false;
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		return hasInfo(ServerSystem.SCH_DML);
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		return hasInfo(ServerSystem.SCH_NDX_DEF);
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		return hasInfo(ServerSystem.SCH_PRIV_DEF);
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		return hasInfo(ServerSystem.SCH_PROC);
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		return hasInfo(ServerSystem.SCH_TAB_DEF);
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		return hasInfo(ServerSystem.SEL_FOR_UPDATE);
	}

	public boolean supportsStatementPooling() throws SQLException {
		return false;
	}

	/**
	 * The {? = call ...} escape is translated by the parser.
	 */
	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		return true;
	}

	public boolean supportsStoredProcedures() throws SQLException {
		return hasInfo(ServerSystem.STORED_PROC);
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		return true;
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		return true;
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		return true;
	}

	public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
		// The first capability answer needs the op 20 request, so this can throw on a dead
		// connection.
		switch (level) {
		case Connection.TRANSACTION_READ_UNCOMMITTED:
			return hasInfo(ServerSystem.TRANS_READ_UNCOMMITTED);
		case Connection.TRANSACTION_READ_COMMITTED:
			return hasInfo(ServerSystem.TRANS_READ_COMMITTED);
		case Connection.TRANSACTION_REPEATABLE_READ:
			return hasInfo(ServerSystem.TRANS_READ_REPEATABLE);
		case Connection.TRANSACTION_SERIALIZABLE:
			return hasInfo(ServerSystem.TRANS_SERIALIZABLE);
		default:
			// Other levels, such as TRANSACTION_NONE, give false without asking the server.
			return false;
		}
	}

	public boolean supportsTransactions() throws SQLException {
		return true;
	}

	public boolean supportsUnion() throws SQLException {
		return true;
	}

	public boolean supportsUnionAll() throws SQLException {
		return true;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// unwrap gives back only this object; any other interface throws error 6, as for
		// unsupported requests.
		if (iface.isInstance(this))
			return iface.cast(this);
		throw DbcpException.exception(6);
	}

	public boolean updatesAreDetected(int type) throws SQLException {
		return false;
	}

	/**
	 * Each table is kept in files of its own.
	 */
	public boolean usesLocalFilePerTable() throws SQLException {
		return true;
	}

	public boolean usesLocalFiles() throws SQLException {
		return true;
	}
}
