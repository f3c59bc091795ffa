/*
 * Serves catalog and metadata requests for one client connection: request() checks the connection
 * id, dispatches on the message's op code and rewrites the same message as the reply, using the
 * next op code. Fixed lists are wrapped in in-memory statements, while most other replies build
 * SQL against definition_schema tables and prepare it through metaPrepareCover. The prepared
 * statement is then wrapped in a filtering or reshaping statement and registered with sqlServer,
 * and the reply carries its column descriptors. The connect, connectId, infoFlags and sqlServer
 * fields, and the helper methods, are shared with the superclass.
 */
package COM.RalbeTo.Dbcp;

public class MetaServer extends MetaSubs {
	
	public MetaServer(SqlServer server) {
		super(server);
	}

	/**
	 * Answers one request message, usually by clearing and refilling the same object; values must
	 * be read with getData/metaList before clear(), because clear() discards the request contents.
	 */
	public LinkMessage request(LinkMessage mess) {
		
		int connectId=mess.id;
		// A request is served only when a connection is open and its id matches the one this
		// object holds; otherwise a fresh message with code 3 is returned and the request is not
		// touched.
		if (connect == null || connectId != this.connectId) {
			return newMessage((short) 1, 3, mess.sess);
		}
		
		switch(mess.op) {
			case 20: {
				boolean flag=false;
				// The flag is optional: if the request carries no further value, flag stays false
				// and the keyword string is not appended.
				if (mess.more()) {
					if (((Long) mess.getData()).intValue() != 0) flag=true;
				}
				mess.clear();
				mess.op=21;
				// The reply layout is positional: five typed values, then one string per entry of
				// getFunctions(), then the keywords only when flag was set.
				mess.putData((byte) 96, (byte) 0, new Long(0),0);
				mess.putData((byte) 32, (byte) 0, connect.getProduct(),0);
				mess.putData((byte) 96, (byte) 0, new Long(connect.getVersion()),0);
				mess.putData((byte) -128, (byte) 0, new Long(infoFlags),0);
				mess.putData((byte) 96, (byte) 0, new Long(0),0);
				String[] functions=connect.getFunctions();
				int i;
				for (i=0; i < functions.length; i++) {
					mess.putString(functions[i]);
				}
				if (flag) {
					mess.putString(connect.getKeywords());
				}
				break;
			}
			case 87: {
				mess.clear();
				mess.op=88;
				ServerValue[][] typesData={
				{new LocalValue((byte) 32,"SYSTEM TABLE")},
				{new LocalValue((byte) 32,"TABLE")},
				{new LocalValue((byte) 32,"VIEW")}
				};
				// The assignment inside the call gives the reply the same statement id that the
				// registered ArrayStatement holds, so the client can fetch its rows by that id.
				ArrayStatement stnt=new ArrayStatement(typesData,mess.id=sqlServer.nextStntId());
				sqlServer.addStnt(stnt);
				// Matches the single column of the typesData rows above; a row with more values
				// would not fit this one-column descriptor.
				ServerDescr[] typesDescr={new LocalDescr(12,128,"TABLE_TYPE","varchar")};
				sqlServer.putIntoDescr(mess,typesDescr);
				break;
			}
			case 91: {
				// Four search arguments are read; the third may hold a qualified name split below.
				String[] params = metaList(mess, 4);
				mess.clear();
				mess.op = 92;
				StringBuffer sql=new StringBuffer();
				StringBuffer where = new StringBuffer();
				int len=0;
				sql.append("select ");
				sql.append("domain_catalog").append("\"");
				sql.append("PROCEDURE_CAT").append("\"");
				sql.append(",");
				sql.append("domain_schema").append("\"");
				sql.append("PROCEDURE_SCHEM").append("\"");
				sql.append(",");
				sql.append("domain_name").append("\"");
				sql.append("PROCEDURE_NAME").append("\"");
				sql.append(",");
				// Despite the label, this column is taken from class_name.
				sql.append("class_name\"").append("COLUMN_NAME").append("\"");
				sql.append(",");
				sql.append("CAST(0 AS SMALLINT)\"COLUMN_TYPE\",");
				sql.append("CAST(0 AS SMALLINT)\"DATA_TYPE\",");
				sql.append("CAST('' AS ");
				sql.append("VARCHAR(128))\"");
				sql.append("TYPE_NAME\",");
				sql.append("0\"PRECISION\",");
				sql.append("0\"LENGTH\",");
				sql.append("CAST(0 AS SMALLINT)\"SCALE\",");
				sql.append("CAST(10 AS SMALLINT)\"RADIX\",");
				sql.append("CAST(0 AS SMALLINT)\"NULLABLE\",");
				sql.append("CAST('' AS ");
				sql.append("VARCHAR(254))\"REMARKS\"");
				sql.append("from ").append("definition_schema.sysdomains");
				searchString(where,"domain_catalog",params[0]);
				searchPattern(where,"domain_schema",params[1]);
				String procedurePattern=null;
				String namePattern=null;
				// The pattern is split at its first dot: "pkg.run%" gives procedurePattern "pkg"
				// and namePattern "run%", while "run%" alone gives namePattern "run%" and no
				// procedurePattern.
				if (params[2] != null) {
					int i=params[2].indexOf('.');// one could have qualifier
					if (i >= 0) {
						procedurePattern=params[2].substring(0,i);
						namePattern=params[2].substring(i+1);
					}else{
						namePattern=params[2];
					}
				}
				// A bare "%" matches everything, so it becomes null and the wrapper statement gets
				// no name filter.
				if ("%".equals(namePattern)) namePattern=null;
				// Only the part before the dot filters domain_name in SQL; the part after it is
				// applied by ProcedureColumnStatement on the rows.
				searchPattern(where,"domain_name",procedurePattern);
				appendWhere(where,"domain_type='java' and class_mode>=0");
				sql.append(where).append(" ORDER BY 1,2,3");
				// When preparation fails, the method returns null and no descriptor or statement
				// is added here.
				ServerStatement covStnt=metaPrepareCover(sql.toString(),connectId,mess);
				if (covStnt != null) {
					// The descriptors are cloned before their flag bits are changed, so the
					// prepared statement's own descriptors stay unaltered; bit 1 is set on columns
					// 0, 1 and 12 and cleared on 3 through 11.
					LocalDescr[] outDescr=cloneDescr(covStnt.getInto());
					outDescr[0].flags|=1;
					outDescr[1].flags|=1;
					outDescr[3].flags&=~1;
					outDescr[4].flags&=~1;
					outDescr[5].flags&=~1;
					outDescr[6].flags&=~1;
					outDescr[7].flags&=~1;
					outDescr[8].flags&=~1;
					outDescr[9].flags&=~1;
					outDescr[10].flags&=~1;
					outDescr[11].flags&=~1;
					outDescr[12].flags|=1;
					sqlServer.putIntoDescr(mess,outDescr);
					sqlServer.addStnt(new ProcedureColumnStatement(covStnt,namePattern));
				}
				break;
			}
			case 89: {
				// Same qualifier split and "%" handling as the procedure-column request above, but
				// with three search arguments and a ProcedureStatement wrapper.
				String[] params = metaList(mess, 3);
				mess.clear();
				mess.op = 90;
				StringBuffer sql=new StringBuffer();
				StringBuffer where = new StringBuffer();
				int len=0;
				sql.append("select ");
				sql.append("domain_catalog").append("\"");
				sql.append("PROCEDURE_CAT").append("\"");
				sql.append(",");
				sql.append("domain_schema").append("\"");
				sql.append("PROCEDURE_SCHEM").append("\"");
				sql.append(",");
				sql.append("domain_name").append("\"");
				sql.append("PROCEDURE_NAME").append("\"");
				sql.append(",");
				sql.append("0\"").append("NUM_INPUT_PARAMS").append("\"");
				sql.append(",");
				sql.append("0\"").append("NUM_OUTPUT_PARAMS").append("\"");
				sql.append(",");
				sql.append("0\"").append("NUM_RESULT_SETS").append("\"");
				sql.append(",");
				sql.append("CAST(").append("class_name").append(" AS ");
				sql.append("VARCHAR(254))\"");
				sql.append("REMARKS").append("\"");
				sql.append(",");
				sql.append("CAST(0 AS SMALLINT)\"").append("PROCEDURE_TYPE").append("\"");
				// The count columns are constant zeros here; only catalog, schema, name and
				// class_name come from sysdomains.
				sql.append("from ").append("definition_schema.sysdomains");
				searchString(where,"domain_catalog",params[0]);
				searchPattern(where,"domain_schema",params[1]);
				String procedurePattern=null;
				String namePattern=null;
				if (params[2] != null) {
					int i=params[2].indexOf('.');// one could have qualifier
					if (i >= 0) {
						procedurePattern=params[2].substring(0,i);
						namePattern=params[2].substring(i+1);
					}else{
						namePattern=params[2];
					}
				}
				if ("%".equals(namePattern)) namePattern=null;
				searchPattern(where,"domain_name",procedurePattern);
				appendWhere(where,"domain_type='java' and class_mode>=0");
				sql.append(where).append(" ORDER BY 1,2,3");
				ServerStatement covStnt=metaPrepareCover(sql.toString(),connectId,mess);
				if (covStnt != null) {
					LocalDescr[] outDescr=cloneDescr(covStnt.getInto());
					outDescr[0].flags|=1;
					outDescr[1].flags|=1;
					// Bit 1 is set on catalog, schema and REMARKS, the columns cloned at positions
					// 0, 1 and 6.
					outDescr[6].flags|=1;
					sqlServer.putIntoDescr(mess,outDescr);
					sqlServer.addStnt(new ProcedureStatement(covStnt,namePattern));
				}
				break;
			}
			case 93: {
				mess.clear();
				mess.op=94;
				ServerValue[][] catData={
				{new LocalValue((byte) 32,"firstsql")}
				};
				// Same pattern as the table-types reply: one fixed catalog row, a new statement id
				// shared by message and statement.
				ArrayStatement stnt=new ArrayStatement(catData,mess.id=sqlServer.nextStntId());
				sqlServer.addStnt(stnt);
				ServerDescr[] catDescr={new LocalDescr(12,128,"TABLE_CAT","varchar")};
				sqlServer.putIntoDescr(mess,catDescr);
				break;
			}
			case 95: {
				mess.clear();
				mess.op=96;
				// Rows with a null user_schema are left out, so every returned schema name is
				// non-null; the flag bit is cleared on that one column.
				ServerStatement covStnt=metaPrepareCover(
					"SELECT user_schema\"TABLE_SCHEM\"FROM definition_schema.sysusers WHERE user_schema IS NOT NULL ORDER BY 1",
					connectId,mess);
				if (covStnt != null) {
					LocalDescr[] outDescr=cloneDescr(covStnt.getInto());
					outDescr[0].flags&=~1;
					sqlServer.putIntoDescr(mess,outDescr);
					sqlServer.addStnt(new SchemaStatement(covStnt));
				}
				break;
			}
			case 97: 
				prepareTables(mess);
				break;
			case 99:
				prepareColumns(mess);
				break;
			case 101:
				preparePrimaryKeys(mess);
				break;
			case 103:
				prepareForeignKeys(mess);
				break;
			case 105: {
				// After the three search strings come two numeric values in this fixed order: the
				// unique switch, then approx, which is passed on to StatisticsStatement.
				String[] params = metaList(mess, 3);
				boolean unique = ((Long) mess.getData()).intValue() != 0;
				int approx = ((Long) mess.getData()).intValue();
				mess.clear();
				mess.op = 106;
				// index_mode-index_mode/2*2 is index_mode modulo 2 in integer arithmetic:
				// index_mode 3 gives 3-1*2=1, so NON_UNIQUE is 1-1=0, and index_mode 2 gives 0, so
				// NON_UNIQUE is 1.
				StringBuffer sql = new StringBuffer(
				"SELECT t.table_catalog\"TABLE_CAT\""+
				   ",t.table_schema\"TABLE_SCHEM\""+
				   ",t.table_name\"TABLE_NAME\""+
				   ",CAST(COALESCE(\"NON_UNIQUE\",0)AS SMALLINT)\"NON_UNIQUE\""+
				   ",\"INDEX_QUALIFIER\""+
				   ",\"INDEX_NAME\""+
				   ",\"TYPE\""+
				   ",\"ORDINAL_POSITION\""+
				   ",\"COLUMN_NAME\""+
				   ",\"ASC_OR_DESC\""+
				   ",0\"CARDINALITY\""+
				   ",0\"PAGES\""+
				   ",''\"FILTER_CONDITION\""+
				"FROM definition_schema.systables t "+
				"LEFT OUTER JOIN(SELECT 1-(index_mode-index_mode/2*2)\"NON_UNIQUE\""+
				           ",CAST(''AS VARCHAR(128))\"INDEX_QUALIFIER\""+
				           ",x.index_name\"INDEX_NAME\""+
				           ",CAST(3 AS SMALLINT)\"TYPE\""+
				           ",CAST(ordinal_position AS SMALLINT)\"ORDINAL_POSITION\""+
				           ",key_name\"COLUMN_NAME\""+
				           ",CAST(CASE key_flag WHEN 0 THEN'D'ELSE'A'END AS CHAR(1))\"ASC_OR_DESC\""+
				           ",table_catalog,table_schema,table_name "+
				      "FROM definition_schema.sysindexes x,definition_schema.sysindkeys k "+
				      "WHERE x.index_catalog=k.index_catalog"+
				        " AND x.index_schema=k.index_schema"+
				        " AND x.index_name=k.index_name");
				// This condition is appended while the subquery is still open, so it filters the
				// joined index rows before the closing parenthesis, not the outer table rows.
				if (unique) {
					appendWhere(sql,"index_mode-index_mode/2*2=1");
				}
				// The left outer join keeps tables without indexes; their index columns come back
				// null and COALESCE makes NON_UNIQUE 0 for them.
				sql.append(") i ON i.table_catalog=t.table_catalog"+
				          " AND i.table_schema=t.table_schema"+
				          " AND i.table_name=t.table_name");
				StringBuffer where = new StringBuffer();
				searchString(where,"t.table_catalog",params[0]);
				try {
					// Schema and table are checked by the NotNull variants, which can throw
					// ServerException; the catch then writes that error into the reply instead of
					// a result.
					searchStringNotNull(where,"t.table_schema",params[1]);
					searchStringNotNull(where,"t.table_name",params[2]);
					// The order is NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION, using their
					// positions in the select list.
					sql.append(where + " ORDER BY 4,7,6,8");
					ServerStatement covStnt=metaPrepareCover(sql.toString(),connectId,mess);
					if (covStnt != null) {
						LocalDescr[] outDescr=cloneDescr(covStnt.getInto());
						outDescr[0].flags|=1;
						outDescr[1].flags|=1;
						outDescr[2].flags&=~1;
						// Column 3 is replaced outright by a bit descriptor (type code -7 with the
						// "bit" type name) instead of the SMALLINT produced by the query.
						outDescr[3]=new LocalDescr(-7,1,0,1,0,"NON_UNIQUE","NON_UNIQUE","bit");//bool
						outDescr[5].flags|=1;//name
						outDescr[6].flags&=~1;
						outDescr[7].flags&=~1;
						outDescr[8].flags|=1;
						outDescr[12].flags&=~1;
						sqlServer.putIntoDescr(mess,outDescr);
						StatisticsStatement indexStnt=new StatisticsStatement(connect,covStnt,approx);
						sqlServer.addStnt(indexStnt);
					}
				}catch(ServerException e){
					e.put(mess);
					// The error is stored by e.put, and the id is chosen from the op that put
					// leaves in the message.
					mess.id=(mess.op==69)?15:0;
				}
				break;
			}
			case 108: {
				// The column-type value comes before the three search strings, and scope and
				// nullable come after them; reading them in another order would misassign every
				// value.
				int colType=((Long) mess.getData()).intValue();
				String[] params = metaList(mess, 3);
				int scope=((Long) mess.getData()).intValue();
				boolean nullable=((Long) mess.getData()).intValue() != 0;
				mess.clear();
				mess.op = 109;
				// The CASE maps stored type names to the integer codes used by the descriptors in
				// this class, such as 12 for varchar and 4 for int; any name not listed becomes
				// 1111.
				StringBuffer sql=new StringBuffer(
				"SELECT "+
				 "CAST(2 AS SMALLINT)\"SCOPE\"" +
				",key_name\"COLUMN_NAME\"" +
				",CAST(CASE data_type WHEN'char'THEN 1 WHEN'int'THEN 4 WHEN'float'THEN 6 WHEN'double'THEN 8 WHEN'dec'THEN 3 WHEN'varchar'THEN 12 WHEN'character varying'THEN 12 WHEN'bigint'THEN -5 WHEN'smallint'THEN 5 WHEN'date'THEN 91 WHEN'time'THEN 92 WHEN'timestamp'THEN 93 WHEN'tinyint'THEN -6 WHEN'time with time zone'THEN 92 WHEN'timestamp with time zone'THEN 93 ELSE 1111 END AS SMALLINT)\"DATA_TYPE\"" +
				",CASE WHEN data_type IS NULL THEN (SELECT class_name FROM definition_schema.sysdomains d WHERE d."+
					"domain_catalog=c.domain_catalog"+
					" AND d.domain_schema=c.domain_schema"+
					" AND d.domain_name=c.domain_name)ELSE data_type END\"TYPE_NAME\"" +
				",data_precision\"COLUMN_SIZE\"" +
				",0\"BUFFER_LENGTH\"" +
				",CAST(data_scale AS SMALLINT)\"DECIMAL_DIGITS\"" +
				",CAST(1 AS SMALLINT)\"PSEUDO_COLUMN\"" +
				",index_name"+
				",index_type"+
				",k.ordinal_position"+
				",c.is_nullable "+

				"FROM definition_schema.sysindexes x,definition_schema.sysindkeys k,("+
					"SELECT*FROM definition_schema.syscolumns c "+
					"LEFT OUTER JOIN definition_schema.sysdatatypes d ON "+
					"table_catalog=table_or_domain_catalog"+
					" AND table_schema=table_or_domain_schema"+
					" AND table_name=table_or_domain_name"+
					" AND c.column_name=d.column_name) c "+

				"WHERE index_mode-index_mode/2*2=1 "+
				"AND x.index_catalog=k.index_catalog"+
				" AND x.index_schema=k.index_schema"+
				" AND x.index_name=k.index_name"+
				" AND x.table_catalog=c.table_catalog"+
				" AND x.table_schema=c.table_schema"+
				" AND x.table_name=c.table_name"+
				" AND k.key_name=c.column_name");
				// The SQL already has a WHERE clause, so the search conditions are appended to sql
				// itself instead of to a separate where buffer.
				searchString(sql,"x.table_catalog",params[0]);
				try {
					searchStringNotNull(sql,"x.table_schema",params[1]);
					searchStringNotNull(sql,"x.table_name",params[2]);
					// Column 1 is the constant SCOPE, so the rows are ordered by index_type
					// descending, then index name, then key position.
					sql.append(" ORDER BY 1,index_type desc,index_name,ordinal_position");
					ServerStatement covStnt=metaPrepareCover(sql.toString(),connectId,mess);
					if (covStnt != null) {
						// The query selects twelve columns, and the last four serve only the ORDER
						// BY; the clone is passed 8, and indices 0 to 7 are the ones adjusted
						// below.
						LocalDescr[] outDescr=cloneDescr(covStnt.getInto(),8);
						outDescr[1].flags&=~1;
						outDescr[2].flags&=~1;
						outDescr[3].flags&=~1;
						outDescr[5].flags&=~1;
						outDescr[6].flags&=~1;
						outDescr[7].flags&=~1;
						sqlServer.putIntoDescr(mess,outDescr);
						// colType, scope and nullable are not used in the SQL; they are handed to
						// SpecialStatement along with the prepared query.
						SpecialStatement specialStnt=new SpecialStatement(covStnt,colType,scope,nullable);
						sqlServer.addStnt(specialStnt);
					}
				}catch(ServerException e){
					e.put(mess);
					mess.id=(mess.op==69)?15:0;
				}
				break;
			}
			case 85: {
				prepareUDTs(mess);
				break;
			}
			case 110: {
				short dataType=((Long) mess.getData()).shortValue();
				mess.clear();
				mess.op=111;
				// The id assignment inside the call links the reply to this TypeStatement, which
				// also receives the requested dataType.
				TypeStatement stnt=new TypeStatement(getTypeValues(),mess.id=sqlServer.nextStntId(),dataType);
				sqlServer.addStnt(stnt);
				// Eighteen columns in a fixed order; each uses a type code and name pair, such as
				// 5 with "smallint" and -7 with "bit".
				ServerDescr[] typeDescr = {
					new LocalDescr(12,128,"TYPE_NAME","varchar"),
					new LocalDescr(5,5,"DATA_TYPE","smallint"),
					new LocalDescr(4,11,"PRECISION","int"),
					new LocalDescr(12,0,1,128,0,"LITERAL_PREFIX","LITERAL_PREFIX","varchar"),
					new LocalDescr(12,0,1,128,0,"LITERAL_SUFFIX","LITERAL_SUFFIX","varchar"),
					new LocalDescr(12,0,1,128,0,"CREATE_PARAMS","CREATE_PARAMS","varchar"),
					new LocalDescr(5,5,"NULLABLE","smallint"),
					new LocalDescr(-7,1,"CASE_SENSITIVE","bit"),
					new LocalDescr(5,5,"SEARCHABLE","smallint"),
					new LocalDescr(-7,1,"UNSIGNED_ATTRIBUTE","bit"),
					new LocalDescr(-7,1,"FIXED_PREC_SCALE","bit"),
					new LocalDescr(-7,1,"AUTO_INCREMENT","bit"),
					new LocalDescr(12,0,1,128,0,"LOCAL_TYPE_NAME","LOCAL_TYPE_NAME","varchar"),
					new LocalDescr(5,5,"MINIMUM_SCALE","smallint"),
					new LocalDescr(5,5,"MAXIMUM_SCALE","smallint"),
					new LocalDescr(4,11,"SQL_DATA_TYPE","int"),
					new LocalDescr(4,11,"SQL_DATETIME_SUB","int"),
					new LocalDescr(4,11,"NUM_PREC_RADIX","int")
				};
				sqlServer.putIntoDescr(mess,typeDescr);
				break;
			}
			case 113: {
				String[] params = metaList(mess, 3);
				mess.clear();
				mess.op = 114;
				// Two bits of infoFlags pick the query shape: with the 0x10... bit set, only real
				// grants are returned; with it clear and the 0x40... bit set, only synthetic
				// SELECT rows are returned; with both clear, both parts are joined by UNION ALL.
				boolean owned=(infoFlags&0x1000000000000000L)!=0;
				boolean grantedOnly=!owned && ((infoFlags&0x4000000000000000L)!=0);
				
				StringBuffer sql=new StringBuffer();
				if (!grantedOnly) {
				sql.append(
				"SELECT table_catalog\"TABLE_CAT\""+
				",table_schema\"TABLE_SCHEM\""+
				",table_name\"TABLE_NAME\""+
				",grantor\"GRANTOR\""+
				",grantee\"GRANTEE\""+
				",CAST(UPPER(privilege_type)AS VARCHAR(128))\"PRIVILEGE\""+
				",CAST(CASE is_grantable WHEN 1 THEN'YES'ELSE'NO'END AS VARCHAR(3))\"IS_GRANTABLE\""+
				"FROM definition_schema.systableprivileges");
				StringBuffer where = new StringBuffer();
				searchString(where,"table_catalog",params[0]);
				searchPattern(where,"table_schema",params[1]);
				searchPattern(where,"table_name",params[2]);
				sql.append(where);
				// UNION ALL is added only when the second SELECT follows, so an owned-only query
				// ends cleanly after its WHERE clause.
				if (!owned) sql.append(" UNION ALL ");
				}
				if (!owned) {
				// Every table is reported as readable by public, granted by _system and not
				// grantable.
				sql.append(
				"SELECT table_catalog\"TABLE_CAT\""+
				",table_schema\"TABLE_SCHEM\""+
				",table_name\"TABLE_NAME\""+
				",CAST('_system'AS VARCHAR(128))\"GRANTOR\""+
				",CAST('public'AS VARCHAR(128))\"GRANTEE\""+
				",CAST('SELECT'AS VARCHAR(128))\"PRIVILEGE\""+
				",CAST('NO'AS VARCHAR(3))\"IS_GRANTABLE\""+
				"FROM definition_schema.systables");
				StringBuffer where = new StringBuffer();
				searchString(where,"table_catalog",params[0]);
				searchPattern(where,"table_schema",params[1]);
				searchPattern(where,"table_name",params[2]);
				// In the combined form, the synthetic rows are limited to the user's own catalog
				// and schema; in the granted-only form they are not.
				if (!grantedOnly) {
					searchString(where,"table_catalog",sqlServer.userCatalog);
					searchString(where,"table_schema",sqlServer.userDatabase);
				}
				sql.append(where);
				}
				// ORDER BY after a UNION ALL sorts the combined result, by catalog, schema, table
				// and IS_GRANTABLE.
				sql.append(" ORDER BY 1,2,3,7");
				ServerStatement covStnt=metaPrepareCover(sql.toString(), connectId, mess);
				if (covStnt != null) {
					LocalDescr[] outDescr=cloneDescr(covStnt.getInto());
					outDescr[0].flags|=1;
					outDescr[1].flags|=1;
					outDescr[3].flags&=~1;
					outDescr[4].flags&=~1;
					outDescr[5].flags&=~1;
					outDescr[6].flags&=~1;
					sqlServer.putIntoDescr(mess,outDescr);
					PrivilegeStatement prStnt=new PrivilegeStatement(covStnt,5,false);
					sqlServer.addStnt(prStnt);
				}
				break;
			}
			case 115: {
				// Four search strings, with the column-name pattern last; schema and table must be
				// non-null, as enforced inside the try.
				String[] params = metaList(mess, 4);
				mess.clear();
				mess.op = 116;
				boolean owned=(infoFlags&0x1000000000000000L)!=0;
				boolean grantedOnly=!owned && ((infoFlags&0x4000000000000000L)!=0);
				
				StringBuffer sql=new StringBuffer();
				// Both parts call searchStringNotNull, so the try covers query building as well as
				// preparation.
				try {
					if (!grantedOnly) {
					sql.append(
					"SELECT table_catalog\"TABLE_CAT\""+
					",table_schema\"TABLE_SCHEM\""+
					",table_name\"TABLE_NAME\""+
					",column_name\"COLUMN_NAME\""+
					",grantor\"GRANTOR\""+
					",grantee\"GRANTEE\""+
					",CAST(UPPER(privilege_type)AS VARCHAR(128))\"PRIVILEGE\""+
					",CAST(CASE is_grantable WHEN 1 THEN'YES'ELSE'NO'END AS VARCHAR(3))\"IS_GRANTABLE\""+
					"FROM definition_schema.syscolumnprivileges");
					StringBuffer where = new StringBuffer();
					searchString(where,"table_catalog",params[0]);
					searchStringNotNull(where,"table_schema",params[1]);
					searchStringNotNull(where,"table_name",params[2]);
					searchPattern(where,"column_name",params[3]);
					sql.append(where);
					if (!owned) sql.append(" UNION ALL ");
					}
					if (!owned) {
					sql.append(
					"SELECT table_catalog\"TABLE_CAT\""+
					",table_schema\"TABLE_SCHEM\""+
					",table_name\"TABLE_NAME\""+
					",column_name\"COLUMN_NAME\""+
					",CAST('_system' AS VARCHAR(128))\"GRANTOR\""+
					",table_schema\"GRANTEE\""+
					",CAST('SELECT' AS VARCHAR(128))\"PRIVILEGE\""+
					",CAST('NO' AS VARCHAR(3))\"IS_GRANTABLE\""+
					"FROM definition_schema.syscolumns");
					StringBuffer where = new StringBuffer();
					searchString(where,"table_catalog",params[0]);
					searchStringNotNull(where,"table_schema",params[1]);
					searchStringNotNull(where,"table_name",params[2]);
					searchPattern(where,"column_name",params[3]);
					if (!grantedOnly) {
						searchString(where,"table_catalog",sqlServer.userCatalog);
						searchString(where,"table_schema",sqlServer.userDatabase);
					}
					sql.append(where);
					}
					sql.append(" ORDER BY 1,2,3,4");
					ServerStatement covStnt=metaPrepareCover(sql.toString(),connectId,mess);
					if (covStnt != null) {
						LocalDescr[] outDescr=cloneDescr(covStnt.getInto());
						outDescr[0].flags|=1;
						outDescr[1].flags|=1;
						outDescr[4].flags&=~1;
						outDescr[5].flags&=~1;
						outDescr[6].flags&=~1;
						outDescr[7].flags&=~1;
						sqlServer.putIntoDescr(mess,outDescr);
						PrivilegeStatement prStnt=new PrivilegeStatement(covStnt,6,true);
						sqlServer.addStnt(prStnt);
					}
				}catch(ServerException e){
					e.put(mess);
					mess.id=(mess.op==69)?15:0;
				}
				break;
			}
			default:
				// An unknown op code gets a new message with code 1 in place of the request.
				mess=newMessage((short) 1,1,mess.sess);
		}
		// Every branch except the connection check and the default case returns the same message
		// object, now holding the reply.
		return mess;
	}
}
