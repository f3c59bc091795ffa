/*
 * Creates tables, a view, indexes, grants and Java classes, then reads DatabaseMetaData result
 * sets back and compares them with the catalog entries they should reflect. The helper rows reads
 * the chosen columns by label and joins each row with '|', so one expected string pins down many
 * JDBC columns at once. tablesColumnsAndKeys covers tables, columns and keys,
 * indexesBestRowAndPrivileges covers indexes, row identifiers and grants, and
 * typesProceduresUdtsAndLists covers functions, types, procedures, UDTs and the catalog lists.
 * Expected lists are compared in order, except where sorted is used.
 */
package COM.RalbeTo.Dbcp;

import static COM.RalbeTo.Dbcp.TestDb.sorted;
import static COM.RalbeTo.Dbcp.TestDb.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import COM.RalbeTo.DBSystem.DBConnect;

/** DatabaseMetaData answered from the catalog for tables the tests create. */
public class MetaDataTest {

	@Rule
	public TestDb db = new TestDb();

	/** The named columns of the rows, each row as its values joined by '|'; the set closed. */
	static List<String> rows(ResultSet rs, String... cols) throws SQLException {
		// Values come from getObject by label and are appended through StringBuilder, so SQL NULL
		// shows as "null"; the result set is closed here, so callers pass a fresh one each time.
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < cols.length; i++)
				b.append(i > 0 ? "|" : "").append(rs.getObject(cols[i]));
			rows.add(b.toString());
		}
		rs.close();
		return rows;
	}

	/**
	 * The column labels that getImportedKeys, getExportedKeys and getCrossReference have in
	 * common, so all three are checked against one expected row.
	 */
	static final String[] KEY_COLUMNS = {"PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME",
		"KEY_SEQ", "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME"};

	@Test
	public void tablesColumnsAndKeys() throws Exception {
		try (Connection c = db.demo()) {
			update(c, "CREATE TABLE dept (id INT PRIMARY KEY, name VARCHAR(20) NOT NULL)");
			update(c, "CREATE TABLE emp (id INT PRIMARY KEY, dept INT REFERENCES dept ON DELETE CASCADE,"
				+ " pay DECIMAL(8,2))");
			update(c, "CREATE VIEW rich AS SELECT id, pay FROM emp WHERE pay > 100");
			DatabaseMetaData m = c.getMetaData();

			// Schema "demo" with pattern "%" and null types lists all three objects the test
			// created; the view is typed VIEW.
			assertEquals(Arrays.asList("demo|dept|TABLE", "demo|emp|TABLE", "demo|rich|VIEW"),
				rows(m.getTables(null, "demo", "%", null), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
			// A null schema applies no schema filter, and the type array alone restricts the
			// result to the view.
			assertEquals(Arrays.asList("demo|rich|VIEW"),
				rows(m.getTables(null, null, "%", new String[] {"VIEW"}), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
			// a type the catalog does not have matches no table
			assertEquals(Arrays.asList("demo|rich|VIEW"),
				rows(m.getTables(null, null, "%", new String[] {"SYNONYM", "VIEW"}), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
			// SYNONYM on its own matches nothing, and together with VIEW (above) it adds no rows.
			assertEquals(Arrays.asList(),
				rows(m.getTables(null, null, "%", new String[] {"SYNONYM"}), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
			// Catalog tables are in definition_schema with type "SYSTEM TABLE", and a name with no
			// wildcards matches that one table.
			assertEquals(Arrays.asList("definition_schema|systables|SYSTEM TABLE"),
				rows(m.getTables(null, null, "systables", new String[] {"SYSTEM TABLE", "TABLE"}), "TABLE_SCHEM",
					"TABLE_NAME", "TABLE_TYPE"));

			String[] cols = {"TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS",
				"NULLABLE", "ORDINAL_POSITION"};
			// INT is reported as type 4 with size 10, and DECIMAL(8,2) as type 3 with size 8 and 2
			// digits; NULLABLE is 0 for the primary key id and 1 for the other columns.
			assertEquals(Arrays.asList("emp|id|4|int|10|0|0|1", "emp|dept|4|int|10|0|1|2", "emp|pay|3|dec|8|2|1|3"),
				rows(m.getColumns(null, "demo", "emp", "%"), cols));
			// In the patterns, '%' lets "de%" match dept but not emp, and '_' lets "na_e" match
			// name; name's NOT NULL gives NULLABLE 0.
			assertEquals(Arrays.asList("dept|name|12|varchar|20|0|0|2"),
				rows(m.getColumns(null, "demo", "de%", "na_e"), cols));

			// Here PK_NAME is the table's own name, emp.
			assertEquals(Arrays.asList("emp|id|1|emp"),
				rows(m.getPrimaryKeys(null, "demo", "emp"), "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"));
			// emp.dept references dept.id with no update rule, so it is NO ACTION, and with ON
			// DELETE CASCADE; f1_emp and dept are the names the engine gives to the foreign key
			// and the primary key.
			List<String> key = Arrays.asList("dept|id|emp|dept|1|" + DatabaseMetaData.importedKeyNoAction + "|"
				+ DatabaseMetaData.importedKeyCascade + "|f1_emp|dept");
			// The same foreign key row is found from the referencing side, from the referenced
			// side, and as the dept-to-emp cross reference.
			assertEquals(key, rows(m.getImportedKeys(null, "demo", "emp"), KEY_COLUMNS));
			assertEquals(key, rows(m.getExportedKeys(null, "demo", "dept"), KEY_COLUMNS));
			assertEquals(key, rows(m.getCrossReference(null, "demo", "dept", null, "demo", "emp"), KEY_COLUMNS));
			// dept references no table, and the cross reference with the two tables swapped is
			// empty.
			assertEquals(Arrays.asList(), rows(m.getImportedKeys(null, "demo", "dept"), KEY_COLUMNS));
			assertEquals(Arrays.asList(), rows(m.getCrossReference(null, "demo", "emp", null, "demo", "dept"), KEY_COLUMNS));

			// the key and index requests need schema and table
			try {
				// Unlike getTables, where null means any schema, a null schema is refused here
				// with error 20.
				m.getPrimaryKeys(null, null, "emp");
				fail("no schema");
			} catch (SQLException e) {
				assertEquals(20, e.getErrorCode());
			}
		}
	}

	@Test
	public void indexesBestRowAndPrivileges() throws Exception {
		try (Connection c = db.demo()) {
			// Both rows have the same b and c, so only the unique key on a tells the rows apart.
			update(c, "CREATE TABLE u (a INT NOT NULL, b INT, c INT, UNIQUE (a))");
			update(c, "CREATE INDEX ub ON u (b DESC, c)");
			update(c, "INSERT INTO u VALUES (1, 2, 3)");
			update(c, "INSERT INTO u VALUES (2, 2, 3)");
			update(c, "CREATE TABLE p (k INT PRIMARY KEY, s INT)");
			update(c, "CREATE TABLE q (x INT, UNIQUE (x))");
			update(c, "GRANT SELECT ON u TO adm");
			DatabaseMetaData m = c.getMetaData();

			String[] cols = {"NON_UNIQUE", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME", "ASC_OR_DESC",
				"CARDINALITY"};
			// The first row is the table statistic (TYPE 0) with 2 rows; s1_u, the unique key on
			// a, and ub are TYPE 3, and ub lists b descending as D and c as A.
			assertEquals(Arrays.asList("false|null|0|0|null|null|2", "false|s1_u|3|1|a|A|2", "true|ub|3|1|b|D|0",
				"true|ub|3|2|c|A|0"), rows(m.getIndexInfo(null, "demo", "u", false, false), cols));
			// With unique=true the non-unique ub drops out, and with approximate=true the
			// cardinalities read 0.
			assertEquals(Arrays.asList("false|null|0|0|null|null|0", "false|s1_u|3|1|a|A|0"),
				rows(m.getIndexInfo(null, "demo", "u", true, true), cols));

			cols = new String[] {"SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "PSEUDO_COLUMN"};
			// SCOPE 2 is bestRowSession and PSEUDO_COLUMN 1 is bestRowNotPseudo; for u the
			// identifier is its unique NOT NULL column a.
			assertEquals(Arrays.asList("2|a|4|int|1"),
				rows(m.getBestRowIdentifier(null, "demo", "u", DatabaseMetaData.bestRowSession, false), cols));
			// For p the identifier is its primary key k.
			assertEquals(Arrays.asList("2|k|4|int|1"),
				rows(m.getBestRowIdentifier(null, "demo", "p", DatabaseMetaData.bestRowSession, false), cols));
			// a unique key over a nullable column only when nullable columns are asked for
			assertEquals(Arrays.asList(),
				rows(m.getBestRowIdentifier(null, "demo", "q", DatabaseMetaData.bestRowSession, false), cols));
			// The same request with nullable=true now returns q's unique column x.
			assertEquals(Arrays.asList("2|x|4|int|1"),
				rows(m.getBestRowIdentifier(null, "demo", "q", DatabaseMetaData.bestRowSession, true), cols));

			// The owner demo's INSERT, UPDATE and DELETE rows and a SELECT row for public have
			// _system as grantor, and the GRANT at 406 adds demo's SELECT to adm; sorted makes the
			// order fixed.
			assertEquals(Arrays.asList("u|_system|demo|DELETE", "u|_system|demo|INSERT",
				"u|_system|demo|UPDATE", "u|_system|public|SELECT", "u|demo|adm|SELECT"),
				sorted(rows(m.getTablePrivileges(null, "demo", "u"), "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE")));
			// The column grant adds a demo-to-adm UPDATE on b, next to the owner's own row for b.
			update(c, "GRANT UPDATE (b) ON u TO adm");
			assertEquals(Arrays.asList("b|_system|demo|UPDATE", "b|demo|adm|UPDATE"),
				sorted(rows(m.getColumnPrivileges(null, "demo", "u", "b"), "COLUMN_NAME", "GRANTOR", "GRANTEE",
					"PRIVILEGE")));
		}
	}

	@Test
	public void typesProceduresUdtsAndLists() throws Exception {
		try (Connection c = db.demo()) {
			// The classes created here supply the calc procedures and the counter type that are
			// read below.
			CallableTest.createClasses(c, "Counter", "Calc");
			DatabaseMetaData m = c.getMetaData();

			DBConnect server = new DBConnect();
			assertEquals(server.getProduct(), m.getDatabaseProductName());
			// The version integer is split into major and minor parts; for example 123 becomes "1"
			// + "." + "23", and 105 becomes "1.5" with no zero padding.
			assertEquals(server.getVersion() / 100 + "." + server.getVersion() % 100, m.getDatabaseProductVersion());
			assertEquals("character_length,char_length,lower,octet_length,position,substring,trim,upper",
				m.getStringFunctions());
			assertEquals("coalesce,current_user,database,session_user,system_user,user", m.getSystemFunctions());
			assertEquals("current_date,current_time,current_timestamp,extract", m.getTimeDateFunctions());
			// Wrapping the list in commas makes contains match a whole entry, not part of a longer
			// name.
			assertTrue(m.getNumericFunctions(), ("," + m.getNumericFunctions() + ",").contains(",math.ceil,"));
			assertTrue(m.getSQLKeywords(), ("," + m.getSQLKeywords() + ",").contains(",inherits,"));

			// All 29 types are counted, and four of them are checked by name, JDBC type and case
			// sensitivity.
			List<String> types = rows(m.getTypeInfo(), "TYPE_NAME", "DATA_TYPE", "CASE_SENSITIVE");
			assertEquals(29, types.size());
			assertTrue(types.toString(), types.containsAll(Arrays.asList("int|4|false", "varchar|12|true",
				"timestamp|93|false", "object|1111|false")));

			// Procedure names are the class domain and method joined by a dot; bump returns no
			// result and every other calc procedure returns one.
			assertEquals(Arrays.asList("calc.above|" + DatabaseMetaData.procedureReturnsResult,
				"calc.bump|" + DatabaseMetaData.procedureNoResult, "calc.driverRows|" + DatabaseMetaData.procedureReturnsResult,
				"calc.firstOf|" + DatabaseMetaData.procedureReturnsResult, "calc.greet|" + DatabaseMetaData.procedureReturnsResult,
				"calc.plus|" + DatabaseMetaData.procedureReturnsResult, "calc.rows|" + DatabaseMetaData.procedureReturnsResult,
				"calc.twice|" + DatabaseMetaData.procedureReturnsResult),
				sorted(rows(m.getProcedures(null, "demo", "calc.%"), "PROCEDURE_NAME", "PROCEDURE_TYPE")));
			// bump's first parameter is a jdbcprocs.Counter object, reported as IN OUT with type
			// 1111 (OTHER); the second is a plain int IN.
			assertEquals(Arrays.asList("calc.bump|param_1|" + DatabaseMetaData.procedureColumnInOut + "|1111|jdbcprocs.Counter",
				"calc.bump|param_2|" + DatabaseMetaData.procedureColumnIn + "|4|int"),
				rows(m.getProcedureColumns(null, null, "calc.bump", "%"), "PROCEDURE_NAME", "COLUMN_NAME",
					"COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME"));
			// greet's first row is its return value, with an empty name and type 12 (VARCHAR);
			// subList keeps only that row.
			assertEquals(Arrays.asList("|" + DatabaseMetaData.procedureColumnReturn + "|12"),
				rows(m.getProcedureColumns(null, null, "calc.greet", "%"), "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE")
					.subList(0, 1));

			String[] udt = {"TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME", "DATA_TYPE"};
			// The counter class appears as a JAVA_OBJECT UDT in schema demo, and asking only for
			// STRUCT finds no UDTs.
			assertEquals(Arrays.asList("demo|counter|jdbcprocs.Counter|JAVA_OBJECT"),
				rows(m.getUDTs(null, null, "count%", new int[] {Types.JAVA_OBJECT}), udt));
			assertEquals(Arrays.asList(), rows(m.getUDTs(null, null, "%", new int[] {Types.STRUCT}), udt));

			// The schema list holds adm, definition_schema and demo.
			assertEquals(Arrays.asList("adm", "definition_schema", "demo"), rows(m.getSchemas(), "TABLE_SCHEM"));
			// There is exactly one catalog, the connection's own.
			assertEquals(Arrays.asList(c.getCatalog()), rows(m.getCatalogs(), "TABLE_CAT"));
			// These are the three table types that the getTables queries above filter by.
			assertEquals(Arrays.asList("SYSTEM TABLE", "TABLE", "VIEW"), rows(m.getTableTypes(), "TABLE_TYPE"));
		}
	}
}
