package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.CatalogHeader;
import COM.RalbeTo.DBSystem.ColDescr;
import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableId;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueStack;
import COM.RalbeTo.Dbcp.LocalEnvironment;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Build tool: creates the initial database. It writes the catalog header at level 1, describes
 * the definition_schema tables in the catalog through the catalog's own insert plans, and runs
 * the upgrade to level 2 (ExecDDLu), which adds the users adm and demo and the grants.
 * <p>Usage: CatalogCreate &lt;directory&gt; &lt;serial&gt;
 */
public class CatalogCreate
{
	/**
	 * The operation DBSystem.code applies for each key bit j (j &lt; 31) is CYC[j % 17]; 7 and 9
	 * do nothing (the slot after operation 0 is written as 7). INV gives each operation's inverse.
	 */
	static final int[] CYC = {6, 5, 4, 3, 2, 1, 0, 7, 15, 14, 13, 12, 11, 10, 9, 8, 7};
	static final int[] INV = {0, 13, 14, 12, 11, 5, 10, 7, 8, 9, 6, 4, 3, 1, 2, 15};

	public static void main(String[] args) throws Exception
	{
		File dir = new File(args[0]);
		String serial = args[1];
		// The serial goes into the header as 12 bytes; characters 8 to 11 also form the key r.
		if (serial.length() != 12)
			fail("serial must have 12 characters: " + serial);
		dir.mkdirs();
		// read() decodes the encoded area with the serial key r, write() encodes it with its first
		// int w, so w must undo r
		int r = ((serial.charAt(11) & 0xFF) << 24 | (serial.charAt(10) & 0xFF) << 16
			| (serial.charAt(9) & 0xFF) << 8 | serial.charAt(8) & 0xFF) & 0x7FFFFFFF;
		// r keeps only bits 0 to 30, the bits inverseKey walks; each character contributes only
		// its low byte.
		int w = inverseKey(r);
		// Fixed part of the header; every field of the encoded area is placed relative to a.
		byte[] h = new byte[CatalogHeader.HDR_FIXED];
		int a = CatalogHeader.HDR_ENCRYPT_OFFSET;
		// Major version in the high byte, low byte 0.
		Value.putShort(CatalogHeader.HDR_MAJOR << 8, h, CatalogHeader.HDR_LEVEL);
		Value.putInt(CatalogHeader.HDR_FIXED, h, CatalogHeader.HDR_LENGTH_FIXED);
		Value.putInt(CatalogHeader.HDR_ENCRYPT_LENGTH, h, CatalogHeader.HDR_LENGTH_ENCRYPT);
		Value.putShort(CatalogHeader.HDR_STRINGS_COUNT, h, CatalogHeader.HDR_COUNT_STRINGS);
		// This getBytes keeps only the low byte of each character.
		serial.getBytes(0, 12, h, CatalogHeader.HDR_SERIAL);
		Value.putInt(w, h, a + CatalogHeader.HDR_ENCRYPT);
		Value.putShort(CatalogHeader.HDR_DB_MAJOR << 8, h, a + CatalogHeader.HDR_DB_LEVEL);
		// passwords: the client codes with DBCP_ENCRYPT, the server decodes with DBCP_DECRYPT and
		// stores with PWD_ENCRYPT
		Value.putInt(r, h, a + CatalogHeader.HDR_PWD_DECRYPT);
		// Both password key pairs reuse the area's r and w.
		Value.putInt(w, h, a + CatalogHeader.HDR_PWD_ENCRYPT);
		Value.putInt(r, h, a + CatalogHeader.HDR_DBCP_DECRYPT);
		Value.putInt(w, h, a + CatalogHeader.HDR_DBCP_ENCRYPT);
		// level 1 (the upgrade raises it), configuration BASIC, every cache mode allowed
		Value.putShort(CatalogHeader.HDR_MODE_LEVEL_BETA1 | CatalogHeader.MODE_CONFIG_BASIC
			>> CatalogHeader.MODE_CONFIG_SHIFT << CatalogHeader.HDR_MODE_CONFIG_SHIFT,
			h, a + CatalogHeader.HDR_MODE);
		CatalogHeader hdr = new CatalogHeader();
		// Reading the header back at once stops the build before the catalog is touched when the
		// write or the level is wrong.
		if (!hdr.write(dir, h, new String[] {LocalEnvironment.LOCAL_NAME, "", "", "", "", ""})
			|| !hdr.read(dir) || hdr.getUpgrade() != CatalogHeader.HDR_MODE_LEVEL_BETA1)
			fail("header not written");

		// a private session on the catalog, as LocalEnvironment.recover opens one
		LocalEnvironment env = new LocalEnvironment();
		if (env.lock(dir, LocalEnvironment.LOCAL_NAME, LocalEnvironment.LOCAL_CONTROL) != 1)
			fail("database not locked");
		DBSession session = new DBSession();
		session.control = env;
		DBSystem.init(env);
		DTCompile system = session.connect(0);
		// Catalog writes go through this log, which is deleted only after the database has been
		// opened through JDBC.
		session.startTransactions(new File(dir, LocalEnvironment.LOG_FILE));
		// The level-1 description must be complete before ExecDDLu raises the level; the new level
		// is checked through env.
		describe(new ExecDDLt(system), system);
		new ExecDDLu(system).exec(system.stack, -1);
		if (env.getUpgrade() != CatalogHeader.HDR_MODE_LEVEL_BETA2)
			fail("upgrade failed");
		// The catalog is committed while the lock is still held.
		session.commitSession();
		session.remove();
		if (env.unlock() != 1)
			fail("database not unlocked");

		// read it back
		if (!hdr.read(dir) || hdr.getUpgrade() != CatalogHeader.HDR_MODE_LEVEL_BETA2)
			fail("header not readable");
		Class.forName("COM.RalbeTo.Dbcp.DbcpDriver");
		// A JDBC connection as the demo user checks that the new catalog opens and that this user
		// exists.
		Connection c = DriverManager.getConnection("jdbc:dbcp://local;user="
			+ ExecDDLu.DEMO_USER + ";database.path=" + dir.getAbsolutePath());
		c.close();
		// Both must succeed, which they cannot while a lock from this run is left.
		if (hdr.lock(dir, LocalEnvironment.LOCAL_NAME, LocalEnvironment.LOCAL_CONTROL) != 1
			|| hdr.unlock() != 1)
			fail("database left locked");
		new File(dir, LocalEnvironment.LOG_FILE).delete();
		System.out.println("database created in " + dir);
	}

	/**
	 * Ends the JVM with status 1; no caller continues past it.
	 */
	static void fail(String msg)
	{
		System.err.println("CatalogCreate: " + msg);
		System.exit(1);
	}

	/**
	 * The key whose coding undoes the coding with key r: r's operations in reverse order, each
	 * replaced by its inverse, placed on the lowest key bits that apply them (15 acts as 0, 8 as 5).
	 */
	static int inverseKey(int r)
	{
		// At most 31 operations, one for each key bit 0 to 30.
		int[] ops = new int[31];
		int n = 0;
		// r's operations in bit order, leaving out 7 and 9, which do nothing.
		for (int j = 0; j < 31; j++)
			if ((r >> j & 1) != 0 && CYC[j % 17] != 7 && CYC[j % 17] != 9)
				ops[n++] = CYC[j % 17];
		int w = 0;
		int j = 0;
		// Taken from last to first; each inverse goes on the next bit at or above j whose
		// operation matches, so the bits of w apply them in the reversed order.
		while (n > 0) {
			int op = same(INV[ops[--n]]);
			while (j < 31 && same(CYC[j % 17]) != op)
				j++;
			// Bits only rise, so an inverse with no matching bit left ends the build.
			if (j == 31)
				fail("no key inverts the serial key " + Integer.toHexString(r));
			// j++ keeps two inverses from landing on the same bit.
			w |= 1 << j++;
		}
		return w;
	}

	static int same(int op)
	{
		return op == 15 ? 0 : op == 8 ? 5 : op;
	}

	/**
	 * The level-1 catalog: the definition_schema tables, their columns and their indexes.
	 */
	static void describe(ExecDDLt et, DTSystem s) throws DBException
	{
		String[] names;
		names = new String[] {"table_catalog", "table_schema", "table_name", "table_type",
			"block_length", "record_length", "variable_count", "record_allocation", "table_path",
			"table_file", "file_type", "object_path", "object_file", "object_type"};
		// After the file: block length, data file (null for none), columns, names, and the number
		// of leading key columns that are not nullable.
		table(et, s, ExecDDLu.TABLES, DBCatalog.TABLES_TABLE, 2048, null,
			DBCatalog.TABLES_COLUMNS, names, 3);
		// After the file: record length, mode (1 unique, 0 not), the names, and the positions in
		// names of the key columns in key order.
		index(et, s, ExecDDLu.TABLES, ExecDDLu.TABLES, DBCatalog.TABLES_INDEX, 39, 1, names,
			new int[] {0, 1, 2});

		names = new String[] {"table_catalog", "table_schema", "table_name", "column_name",
			"ordinal_position", "domain_catalog", "domain_schema", "domain_name", "column_default",
			"is_nullable", "column_offset"};
		table(et, s, ExecDDLu.COLUMNS, DBCatalog.COLUMNS_TABLE, 2048, DBCatalog.COLUMNS_DATA,
			DBCatalog.COLUMNS_COLUMNS, names, 4);
		index(et, s, ExecDDLu.COLUMNS, ExecDDLu.COLUMNS, DBCatalog.COLUMNS_INDEX, 49, 1, names,
			new int[] {0, 1, 2, 3});

		names = new String[] {"table_or_domain_catalog", "table_or_domain_schema",
			"table_or_domain_name", "column_name", "data_type", "data_flags", "data_precision",
			"data_scale", "data_width", "collation_catalog", "collation_schema", "collation_name"};
		table(et, s, ExecDDLu.DATA_TYPES, DBCatalog.DATATYPES_TABLE, 2048, null,
			DBCatalog.DATATYPES_COLUMNS, names, 4);
		index(et, s, ExecDDLu.DATA_TYPES, ExecDDLu.DATA_TYPES, DBCatalog.DATATYPES_INDEX, 49, 1,
			names, new int[] {0, 1, 2, 3});

		names = new String[] {"user_name", "user_password", "user_catalog", "user_schema",
			"user_privileges"};
		table(et, s, ExecDDLu.USERS, DBUserCatalog.USERS_TABLE, 512, null,
			DBUserCatalog.USERS_COLUMNS, names, 1);

		names = new String[] {"index_catalog", "index_schema", "index_name", "table_catalog",
			"table_schema", "table_name", "parent_catalog", "parent_schema", "parent_name",
			"index_mode", "index_type", "block_length", "record_length", "index_path", "index_file",
			"file_type", "object_path", "object_file", "object_type"};
		table(et, s, ExecDDLu.INDEXES, "t5.tab", 2048, null, DBCatalog.INDEXES_COLUMNS, names, 3);
		index(et, s, ExecDDLu.INDEXES, ExecDDLu.INDEXES, "n2051.ndx", 39, 1, names,
			new int[] {0, 1, 2});
		index(et, s, "sysindexestables", ExecDDLu.INDEXES, "n2052.ndx", 39, 0, names,
			new int[] {3, 4, 5});
		index(et, s, "sysindexesforeign", ExecDDLu.INDEXES, "n2053.ndx", 39, 0, names,
			new int[] {6, 7, 8});

		names = new String[] {"index_catalog", "index_schema", "index_name", "key_name",
			"ordinal_position", "key_flag"};
		table(et, s, ExecDDLu.INDEX_KEYS, "t6.tab", 512, null, DBCatalog.INDKEYS_COLUMNS, names, 3);
		index(et, s, ExecDDLu.INDEX_KEYS, ExecDDLu.INDEX_KEYS, "n2054.ndx", 44, 1, names,
			new int[] {0, 1, 2, 4});

		names = new String[] {"table_catalog", "table_schema", "table_name", "view_definition",
			"check_option", "is_updatable"};
		table(et, s, ExecDDLu.VIEWS, "t7.tab", 512, "t7.dat", DBCatalog.VIEWS_COLUMNS, names, 3);
		index(et, s, ExecDDLu.VIEWS, ExecDDLu.VIEWS, "n4096.ndx", 39, 1, names,
			new int[] {0, 1, 2});

		names = new String[] {"view_catalog", "view_schema", "view_name", "table_catalog",
			"table_schema", "table_name", "is_updatable"};
		table(et, s, ExecDDLu.VIEW_TABLES, "t8.tab", 512, null, et.VIEW_TABLES_COLUMNS, names, 6);
		index(et, s, ExecDDLu.VIEW_TABLES, ExecDDLu.VIEW_TABLES, "n4097.ndx", 69, 1, names,
			new int[] {0, 1, 2, 3, 4, 5});
		index(et, s, "sysviewtablesforeign", ExecDDLu.VIEW_TABLES, "n4098.ndx", 69, 1, names,
			new int[] {3, 4, 5, 0, 1, 2});

		names = new String[] {"view_catalog", "view_schema", "view_name", "table_catalog",
			"table_schema", "table_name", "column_name", "view_column_name"};
		table(et, s, ExecDDLu.VIEW_COLUMNS, "t9.tab", 512, null, et.VIEW_COLUMNS_COLUMNS, names, 7);
		index(et, s, ExecDDLu.VIEW_COLUMNS, ExecDDLu.VIEW_COLUMNS, "n4099.ndx", 79, 1, names,
			new int[] {0, 1, 2, 3, 4, 5, 6});

		names = new String[] {"grantor", "grantee", "table_catalog", "table_schema", "table_name",
			"privilege_type", "is_grantable"};
		table(et, s, ExecDDLu.TABLE_PRIVILEGES, DBCatalog.TABLE_PRIVILEGES_TABLE, 512, null,
			et.TABLE_PRIVILEGES_COLUMNS, names, 6);
		// Key order differs from column order: table_catalog, table_schema, table_name, grantor,
		// privilege_type, grantee.
		index(et, s, ExecDDLu.TABLE_PRIVILEGES, ExecDDLu.TABLE_PRIVILEGES,
			DBCatalog.TABLE_PRIVILEGES_INDEX, 69, 1, names, new int[] {2, 3, 4, 0, 5, 1});
		// The same columns with grantee and grantor swapped, for lookups by grantee.
		index(et, s, "systableprivilegesgrantee", ExecDDLu.TABLE_PRIVILEGES,
			DBCatalog.TABLE_PRIVILEGES_GRANTEE_INDEX, 69, 1, names, new int[] {2, 3, 4, 1, 5, 0});

		names = new String[] {"grantor", "grantee", "table_catalog", "table_schema", "table_name",
			"column_name", "privilege_type", "is_grantable"};
		table(et, s, ExecDDLu.COLUMN_PRIVILEGES, DBCatalog.COLUMN_PRIVILEGES_TABLE, 512, null,
			et.COLUMN_PRIVILEGES_COLUMNS, names, 7);
		index(et, s, ExecDDLu.COLUMN_PRIVILEGES, ExecDDLu.COLUMN_PRIVILEGES,
			DBCatalog.COLUMN_PRIVILEGES_INDEX, 79, 1, names, new int[] {2, 3, 4, 0, 6, 1, 5});

		names = new String[] {"domain_catalog", "domain_schema", "domain_name", "domain_type",
			"domain_default", "super_catalog", "super_schema", "super_name", "class_name",
			"class_code", "class_mode", "class_flags"};
		table(et, s, ExecDDLu.DOMAINS, DBUserCatalog.DOMAINS_TABLE, 2048,
			DBUserCatalog.DOMAINS_DATA, DBUserCatalog.DOMAINS_COLUMNS, names, 3);
		index(et, s, ExecDDLu.DOMAINS, ExecDDLu.DOMAINS, DBUserCatalog.DOMAINS_INDEX, 39, 1, names,
			new int[] {0, 1, 2});
		index(et, s, "sysdomainssuper", ExecDDLu.DOMAINS, DBUserCatalog.DOMAINS_SUPER_INDEX, 69, 1,
			names, new int[] {5, 6, 7, 0, 1, 2});
		index(et, s, "sysdomainsjava", ExecDDLu.DOMAINS, DBUserCatalog.DOMAINS_JAVA_INDEX, 19, 1,
			names, new int[] {8});
	}

	/**
	 * Writes the systables row of a definition_schema table and a syscolumns and sysdatatypes row
	 * for each column; the first keyed columns are not nullable. Values are pushed in the order
	 * tdtInsert and adtInsert take them (see ExecDDL.createTable and addColumns).
	 */
	static void table(ExecDDLt et, DTSystem s, String name, String file, int blkl, String objFile,
		ColDescr[] cols, String[] names, int keyed) throws DBException
	{
		ValueStack vs = s.stack;
		int recl = 0;
		int varCount = 0;
		// Record length is where the furthest column ends, not a sum: a string at disp 40 with its
		// 10-byte head makes recl at least 50.
		for (int i = 0; i < cols.length; i++) {
			recl = Math.max(recl, cols[i].disp + width(cols[i]));
			// Type 69 columns are the variable ones counted in variable_count.
			if (cols[i].type == 69)
				varCount++;
		}
		// Pushed in the order tdtInsert takes them; any reordering puts values into the wrong
		// columns.
		vs.pushValue((byte) 69, name);
		vs.pushValue((byte) 69, ExecDDLu.SYS_SCHEMA);
		vs.pushValue((byte) 19, new Long(recl));
		vs.pushValue((byte) 19, new Long(blkl));
		vs.pushValue((byte) 69, file);
		vs.pushValue((byte) 17, new Long(DBCatalog.VARTABLE));
		vs.pushValue(ExecDDLx.emptyString);
		vs.pushValue((byte) 19, new Long(recl));
		vs.pushValue((byte) 19, new Long(varCount));
		if (objFile != null) {
			vs.pushValue(ExecDDLx.emptyString);
			vs.pushValue((byte) 69, objFile);
			vs.pushValue((byte) 17, new Long(DBCatalog.VARTABLE));
		} else {
			// Without a data file the object path and file are marked and the file type is 2.
			vs.pushValue(ExecDDLx.markString);
			vs.pushValue(ExecDDLx.markString);
			vs.pushValue((byte) 17, (byte) 2);
		}
		vs.pushValue((byte) 69, s.session.catalogName);
		if (!et.tdtInsert(s, vs, (byte) 1))
			fail("table " + name + " not inserted");
		for (int i = 0; i < cols.length; i++) {
			byte type = cols[i].type;
			vs.pushValue((byte) 69, names[i]);
			vs.pushValue((byte) 69, name);
			vs.pushValue((byte) 69, ExecDDLu.SYS_SCHEMA);
			vs.pushValue((byte) 19, new Long(cols[i].disp));
			vs.pushValue((byte) 19, new Long(width(cols[i])));
			vs.pushValue((byte) 69, type == 69 ? ExecDDLu.VARCHAR : Value.typeName(type));
			vs.pushValue((byte) 19, new Long(i + 1));
			vs.pushValue((byte) 19, new Long(0L));
			vs.pushValue((byte) 19, new Long(0L));
			// precision: characters, or the digits of the integer type
			vs.pushValue((byte) 19, new Long(type == 69 ? cols[i].len : type == 19 ? 10 : 3));
			// is_nullable: 0 for the first keyed columns, 1 for the rest; keyed 3 makes
			// table_catalog, table_schema and table_name not nullable.
			vs.pushValue((byte) 17, new Long(i < keyed ? 0L : 1L));
			vs.pushValue((byte) 69, s.session.catalogName);
			vs.pushValue(ExecDDLx.markString);
			vs.pushValue(ExecDDLx.markString);
			vs.pushValue(ExecDDLx.markString);
			if (!et.adtInsert(s, vs, false))
				fail("column " + name + "." + names[i] + " not inserted");
		}
		// The DDL scans some tables read-only before anything is written to them (sysviewtables
		// on every DROP TABLE): their file must exist, with its header.
		if (objFile == null && !new File(s.session.control.getPath(2), file).exists()) {
			// Only tables without a data file get this; the table is linked at s.head like the
			// session's other open tables, then opened in mode 2.
			DBTable t = new DBMetaVariable(new DBTableId(null, 0, 0L, 4), "", file, blkl, recl,
				varCount, recl, null, cols, new DBMeta[0], s.session.catMeta).makeTable(s, 0);
			t.link = s.head;
			s.head = t;
			t.open(2);
		}
	}

	/**
	 * Writes the sysindexes row of an index of a definition_schema table and a sysindkeys row for
	 * each key column (ascending), as ExecDDLu describes its indexes; mode 1 = unique.
	 */
	static void index(ExecDDLt et, DTSystem s, String index, String table, String file, int recl,
		int mode, String[] names, int[] keys) throws DBException
	{
		ValueStack vs = s.stack;
		vs.pushValue((byte) 69, index);
		vs.pushValue((byte) 69, ExecDDLu.SYS_SCHEMA);
		vs.pushValue((byte) 19, new Long(mode));
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(recl));
		vs.pushValue((byte) 19, new Long(512L));
		vs.pushValue((byte) 69, file);
		vs.pushValue((byte) 17, new Long(DBCatalog.VARINDEX));
		vs.pushValue((byte) 69, table);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue((byte) 69, ExecDDLu.SYS_SCHEMA);
		vs.pushValue(ExecDDLx.emptyString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue((byte) 17, (byte) 2);
		vs.pushValue((byte) 69, s.session.catalogName);
		vs.pushValue(ExecDDLx.markString);
		if (!et.ndxInsert(s, vs))
			fail("index " + index + " not inserted");
		for (int i = 0; i < keys.length; i++) {
			vs.pushValue((byte) 69, names[keys[i]]);
			vs.pushValue((byte) 69, index);
			vs.pushValue((byte) 69, ExecDDLu.SYS_SCHEMA);
			// Ordinals follow the order of keys, not the table's column order.
			vs.pushValue((byte) 19, new Long(i + 1));
			vs.pushValue((byte) 17, new Long(1L));
			vs.pushValue((byte) 69, s.session.catalogName);
			if (!et.ndkInsert(s, vs))
				fail("key " + index + "." + names[keys[i]] + " not inserted");
		}
	}

	/**
	 * Bytes of the column in the record: a string keeps a 10-byte head there.
	 */
	static int width(ColDescr col)
	{
		// A type 69 column of len 128 takes 10 bytes; any other type takes its len.
		return col.type == 69 ? 10 : col.len;
	}
}
