package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableId;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.ExecUpdate;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.Loadable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.ValueStack;

public class ExecDDLu extends ExecDDLr
	implements Loadable
{
	public static final String TABLES =				"systables";
	public static final String COLUMNS =			"syscolumns";
	public static final String DATA_TYPES =			"sysdatatypes";
	public static final String USERS =				"sysusers";
	public static final String INDEXES =			"sysindexes";
	public static final String INDEX_KEYS =			"sysindkeys";
	public static final String VIEWS =              "sysviews";
	public static final String VIEW_TABLES =        "sysviewtables";
	public static final String VIEW_COLUMNS =       "sysviewcolumns";
	public static final String TABLE_PRIVILEGES =   "systableprivileges";
	public static final String COLUMN_PRIVILEGES =  "syscolumnprivileges";
	public static final String DOMAINS =			"sysdomains";
    public static final String VIEW_DOMAINS =       "sysviewdomains";
	public static final String VIEW_DOMAINS_PRIMARY = "sysviewdomains";
	public static final String VIEW_DOMAINS_FOREIGN = "sysviewdomainsforeign";
	public static final String COLUMN_DOMAINS =     "syscolumndomains";
	public static final String SYS_SCHEMA = "definition_schema";
	public static final String VARCHAR = "character varying";
	public static final String ADM_USER = "adm";
	public static final String DEMO_USER = "demo";
	public static final String BETA_USER = "beta";
	protected DTSystem system;
	protected static Executable ddtu = null;

	public ExecDDLu()
	{
	}

	/**
	 * The form DBConnect.upgrade loads by reflection; it attaches the system as init would.
	 */
	public ExecDDLu(DTSystem system)
	{
		this.system = system;
	}

	/**
	 * Grants select on a definition_schema table to public, recorded as granted by _system. The
	 * seven values are pushed in the order pttInsert reads them.
	 */
	protected boolean addTablePrivilege(ExecDDLt et, ValueStack vs, String table)
		throws DBException
	{
		vs.pushValue((byte) 69, system.session.catalogName); // table catalog
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 69, table); // table name
		vs.pushValue((byte) 69, "select"); // privilege
		vs.pushValue((byte) 17, new Long(0L)); // grant option
		vs.pushValue((byte) 69, "_system"); // granted by
		vs.pushValue((byte) 69, "public"); // grantees
		et.showStack(system, vs, "pttInsert", 0);
		// Returns false if the insert fails; exec stops granting at the first false.
		return ExecDDLb.pttInsert(et, system, vs);
	}

	/**
	 * Sets one column of the data-types catalog row whose key is catalog, schema, table and column
	 * name, all taken from the stack along with the new value. Returns what updateDB returns.
	 */
	protected boolean ddtUpdate(DTSystem sys, ValueStack vs)
		throws DBException
	{
		// copy the input values into the bind row
		sys.bind.putValue(vs.popValue(), 4, 0);
		sys.bind.putValue(vs.popValue(), 3, 0);
		sys.bind.putValue(vs.popValue(), 2, 0);
		sys.bind.putValue(vs.popValue(), 1, 0);
		sys.bind.putValue(vs.popValue(), 0, 0);
		// The update plan is built on the first call of each exec run and kept in a static field,
		// so later calls in that run reuse the table it opened.
		if (ddtu == null)
		{
			final KeyDescr[] ks = {
				new KeyDescr   // table catalog
					((byte) 69, 10, 1, true),
				new KeyDescr   // table schema
					((byte) 69, 10, 11, true),
				new KeyDescr   // table name
					((byte) 69, 10, 21, true),
				new KeyDescr   // column name
					((byte) 69, 10, 31, true)
				};
			// Every key comparison in os0..os3 must match a key here, so the order catalog,
			// schema, table, column has to stay as it is.
			final DBMetaKeyed k = new DBMetaKeyed
				(new DBTableId(null, 0, 0L, 2), "", "n2050.ndx",
				512,
				49,
				0, 0,
				null,
				1025,
				ks,
				sys.session.indexMeta);
			final DBTable tab = (new DBMetaVariable
				(new DBTableId(null, 0, 0L, 4), "", "t3.tab",
				2048,
				101,
				8,
				101,
				null,
				DBCatalog.DATATYPES_COLUMNS,
				new DBMeta[] {k},
				sys.session.catMeta)).makeTable
				(sys, 0);
			// The table goes onto the system's list of open tables before it is opened, so the
			// list holds it even if open(2) throws.
			tab.link = sys.head; sys.head = tab; // link into list of opened tables
			tab.open(2);
			// Each osN compares bind slot N with catalog column N and ANDs that with osN-1, so os3
			// tests all four key columns at once.
			final Interpretable[] os0 = {new StackBuffer(sys.bind, 0, 1),
				new StackBuffer(tab, DBCatalog.DATATYPES_COLUMNS[0], 1),
				DBUserCatalog.makeComp(2)};
			final Interpretable[] os1 = {new StackBuffer(sys.bind, 1, 1),
				new StackBuffer(tab, DBCatalog.DATATYPES_COLUMNS[1], 1),
				DBUserCatalog.makeComp(2),
				((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0)).set(os0)};
			final Interpretable[] os2 = {new StackBuffer(sys.bind, 2, 1),
				new StackBuffer(tab, DBCatalog.DATATYPES_COLUMNS[2], 1),
				DBUserCatalog.makeComp(2),
				((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0)).set(os1)};
			final Interpretable[] os3 = {new StackBuffer(sys.bind, 3, 1),
				new StackBuffer(tab, DBCatalog.DATATYPES_COLUMNS[3], 1),
				DBUserCatalog.makeComp(2),
				((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0)).set(os2)};
			// The four bind values that hold the key of the row to be updated, in the same order
			// as the index keys in ks.
			final Interpretable[] os = {new StackBuffer(sys.bind, 0, 1),
				new StackBuffer(sys.bind, 1, 1),
				new StackBuffer(sys.bind, 2, 1),
				new StackBuffer(sys.bind, 3, 1)};
			// Writes bind slot 4, the last value pushed by the caller, into DATATYPES_COLUMNS[5]
			// of the row that matched.
			final Interpretable[] is = {new StackBuffer(sys.bind, 4, 1),
				new StackBuffer(tab, DBCatalog.DATATYPES_COLUMNS[5], 2)};
			ddtu =
				new ExecUpdate
				(tab,
				is,
				ExecDDLx.test,
				new ExecIndex
				(tab, tab.head, os, os3),
				null);
		}
		return updateDB(vs, ddtu, true);
	}

	/**
	 * Takes out everything exec adds so that exec can be run again from the start. It runs before
	 * the upgrade and again after a failed one. Each purge is meant to act on a missing entry
	 * without failing, because on a first run nothing has been added yet.
	 */
	protected void dropUpgrade(ExecDDLt et, ValueStack vs)
		throws DBException
	{
		//purge users
		vs.pushValue((byte) 69, system.session.catalogName); // catalog
		vs.pushValue((byte) 69, ADM_USER); // authorization
		et.showStack(system, vs, "udtPurge("+ADM_USER+")", 0);
		udtPurge(et, system, vs, true);
		vs.pushValue((byte) 69, system.session.catalogName); // catalog
		vs.pushValue((byte) 69, DEMO_USER); // authorization
		et.showStack(system, vs, "udtPurge("+DEMO_USER+")", 0);
		udtPurge(et, system, vs, true);

		//drop all new definition_schema tables
		//purge indexes
		boolean any = false;
		// The purge takes its key off the stack, so the key is pushed again on every pass. The
		// loop goes on while ndkPurge reports that it removed a key, and !any tells it whether
		// this is the first pass.
		do
		{
			vs.pushValue((byte) 69, VIEW_DOMAINS_PRIMARY); // table name
			vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
			vs.pushValue((byte) 69, system.session.catalogName); // table catalog
		}
		while (any = et.ndkPurge(system, vs, !any));
		// The index entry can be purged only once all of its key rows are gone, so this comes
		// after the loop.
		vs.pushValue((byte) 69, VIEW_DOMAINS_PRIMARY); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 69, system.session.catalogName); // table catalog
		et.ndxPurge(system, vs);
		do
		{
			vs.pushValue((byte) 69, VIEW_DOMAINS_FOREIGN); // table name
			vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
			vs.pushValue((byte) 69, system.session.catalogName); // table catalog
		}
		while (any = et.ndkPurge(system, vs, !any));
		vs.pushValue((byte) 69, VIEW_DOMAINS_FOREIGN); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 69, system.session.catalogName); // table catalog
		et.ndxPurge(system, vs);

		//purge columns
		do
		{
			vs.pushValue((byte) 69, VIEW_DOMAINS); // table name
			vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
			vs.pushValue((byte) 69, system.session.catalogName); // table catalog
		}
		while (any = et.adtPurge(system, vs, !any));
		//purge data types
		do
		{
			vs.pushValue((byte) 69, VIEW_DOMAINS); // table name
			vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
			vs.pushValue((byte) 69, system.session.catalogName); // table catalog
		}
		while (any = et.ddtPurge(system, vs, !any));

		//purge table
		vs.pushValue((byte) 69, VIEW_DOMAINS); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 69, system.session.catalogName); // table catalog
		//pttPurge at end
		et.tdtPurge(system, vs);

		//purge syscolumndomains index
		do
		{
			vs.pushValue((byte) 69, COLUMN_DOMAINS); // table name
			vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
			vs.pushValue((byte) 69, system.session.catalogName); // table catalog
		}
		while (any = et.ndkPurge(system, vs, !any));
		vs.pushValue((byte) 69, COLUMN_DOMAINS); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 69, system.session.catalogName); // table catalog
		et.ndxPurge(system, vs);

		//remove table privileges
		removeTablePrivilege(et, vs, TABLES); // table name
		removeTablePrivilege(et, vs, COLUMNS); // table name
		removeTablePrivilege(et, vs, DATA_TYPES); // table name
		removeTablePrivilege(et, vs, USERS); // table name
		removeTablePrivilege(et, vs, INDEXES); // table name
		removeTablePrivilege(et, vs, INDEX_KEYS); // table name
		removeTablePrivilege(et, vs, VIEWS); // table name
		removeTablePrivilege(et, vs, VIEW_TABLES); // table name
		removeTablePrivilege(et, vs, VIEW_COLUMNS); // table name
		removeTablePrivilege(et, vs, TABLE_PRIVILEGES); // table name
		removeTablePrivilege(et, vs, COLUMN_PRIVILEGES); // table name
		removeTablePrivilege(et, vs, DOMAINS); // table name
		removeTablePrivilege(et, vs, VIEW_DOMAINS_PRIMARY); // table name
	}

	/**
	 * Upgrades the definition schema. It adds the adm and demo users, adds sysviewdomains with its
	 * two indexes and the syscolumndomains index, grants select to public on the system tables,
	 * and updates two data-type entries. After that it removes the sysviewdomains table itself and
	 * keeps its catalog rows. The upgrade level is set to 2 only if every step succeeds; any
	 * failure rolls back through dropUpgrade. The return value is always 0, and ei is used only in
	 * the trace.
	 */
	public int exec(ValueStack vs, int ei)
		throws DBException
	{
		final ExecDDLs ddls = new ExecDDLs();
		ddls.init(new Object[]{system});
		boolean upgrade = false;
		ddtu = null;
		system.session.tracel(0, 0, "ExecDDLu entered op="+ei);
		system.tracel(0,
		 "LEVEL_BETA2="+system.session.checkMode(2)+" ... "+
		 system.session.control.getUpgrade());

		// Clears whatever an earlier run left behind, so the inserts below never meet a duplicate.
		dropUpgrade(ddls, vs);

		ddls.showStack(system, vs, "ExecDDLu start", 0);

		vs.pushValue((byte) 69, system.session.catalogName); // catalog
		vs.pushValue((byte) 69, ADM_USER); // schema
		vs.pushValue((byte) 69, ADM_USER); // authorization
		// The adm user gets a nonzero code and demo gets 0. The value is stored as it stands.
		vs.pushValue((byte) 19, new Long(4194048L)); // usr code
		vs.pushValue((byte) 69, ""); // password
		ddls.showStack(system, vs, "udtInsert("+ADM_USER+")", 0);
		udtInsert(ddls, system, vs);

		vs.pushValue((byte) 69, system.session.catalogName); // catalog
		vs.pushValue((byte) 69, DEMO_USER); // schema
		vs.pushValue((byte) 69, DEMO_USER); // authorization
		vs.pushValue((byte) 19, new Long(0L)); // usr code
		vs.pushValue((byte) 69, ""); // password
		ddls.showStack(system, vs, "udtInsert("+DEMO_USER+")", 0);
		udtInsert(ddls, system, vs);

		////table 'sysviewdomains'
		vs.pushValue((byte) 69, VIEW_DOMAINS); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 19, new Long(71L));
		vs.pushValue((byte) 19, new Long(512L));
		vs.pushValue((byte) 69, "t13.tab"); // table file name
		vs.pushValue((byte) 17, new Long(3L));
		vs.pushValue(ExecDDLx.emptyString);
		vs.pushValue((byte) 19, new Long(71L));
		vs.pushValue((byte) 19, new Long(7L)); // columns
		vs.pushValue(ExecDDLx.markString); // time create
		vs.pushValue(ExecDDLx.markString); // time compact
		vs.pushValue((byte) 17, (byte) 2); // flags
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "tdtInsert("+VIEW_DOMAINS+")", 0);
		// From here on, each step runs only while every step before it has succeeded. After the
		// first failure the rest are skipped, but their values are still pushed onto the stack.
		boolean any = ddls.tdtInsert(system, vs, (byte) 1);
		////col 'sysviewdomains.view_catalog'
		vs.pushValue((byte) 69, "view_catalog"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		// The column offsets step by 10: 1, 11, 21 and so on up to 61, one per column. The 10
		// pushed next is the width of each column.
		vs.pushValue((byte) 19, new Long(1L));
		vs.pushValue((byte) 19, new Long(10L));
		vs.pushValue((byte) 69, VARCHAR); // datatype name
		vs.pushValue((byte) 19, new Long(1L)); // ordinal position
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(128L)); // max chars
		vs.pushValue((byte) 17, new Long(0L)); // nullable
		vs.pushValue((byte) 69, system.session.catalogName);
		vs.pushValue(ExecDDLx.markString); // created
		vs.pushValue(ExecDDLx.markString); // last modified
		vs.pushValue((byte) 17, (byte) 2); // flags
		ddls.showStack(system, vs, "adtInsert("+VIEW_DOMAINS+".view_catalog)", 0);
		if (any) {any = ddls.adtInsert(system, vs, false);}
		////col 'sysviewdomains.view_schema'
		vs.pushValue((byte) 69, "view_schema"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 19, new Long(11L));
		vs.pushValue((byte) 19, new Long(10L));
		vs.pushValue((byte) 69, VARCHAR); // datatype name
		vs.pushValue((byte) 19, new Long(2L)); // ordinal position
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(128L)); // max chars
		vs.pushValue((byte) 17, new Long(0L)); // nullable
		vs.pushValue((byte) 69, system.session.catalogName);
		vs.pushValue(ExecDDLx.markString); // created
		vs.pushValue(ExecDDLx.markString); // last modified
		vs.pushValue((byte) 17, (byte) 2); // flags
		ddls.showStack(system, vs, "adtInsert("+VIEW_DOMAINS+".view_schema)", 0);
		if (any) {any = ddls.adtInsert(system, vs, false);}
		////col 'sysviewdomains.view_name'
		vs.pushValue((byte) 69, "view_name"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 19, new Long(21L));
		vs.pushValue((byte) 19, new Long(10L));
		vs.pushValue((byte) 69, VARCHAR); // datatype name
		vs.pushValue((byte) 19, new Long(3L)); // ordinal position
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(128L)); // max chars
		vs.pushValue((byte) 17, new Long(0L)); // nullable
		vs.pushValue((byte) 69, system.session.catalogName);
		vs.pushValue(ExecDDLx.markString); // created
		vs.pushValue(ExecDDLx.markString); // last modified
		vs.pushValue((byte) 17, (byte) 2); // flags
		ddls.showStack(system, vs, "adtInsert("+VIEW_DOMAINS+".view_name)", 0);
		if (any) {any = ddls.adtInsert(system, vs, false);}
		////col 'sysviewdomains.domain_catalog'
		vs.pushValue((byte) 69, "domain_catalog"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 19, new Long(31L));
		vs.pushValue((byte) 19, new Long(10L));
		vs.pushValue((byte) 69, VARCHAR); // datatype name
		vs.pushValue((byte) 19, new Long(4L)); // ordinal position
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(128L)); // max chars
		vs.pushValue((byte) 17, new Long(0L)); // nullable
		vs.pushValue((byte) 69, system.session.catalogName);
		vs.pushValue(ExecDDLx.markString); // created
		vs.pushValue(ExecDDLx.markString); // last modified
		vs.pushValue((byte) 17, (byte) 2); // flags
		ddls.showStack(system, vs, "adtInsert("+VIEW_DOMAINS+".domain_catalog)", 0);
		if (any) {any = ddls.adtInsert(system, vs, false);}
		////col 'sysviewdomains.domain_schema'
		vs.pushValue((byte) 69, "domain_schema"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 19, new Long(41L));
		vs.pushValue((byte) 19, new Long(10L));
		vs.pushValue((byte) 69, VARCHAR); // datatype name
		vs.pushValue((byte) 19, new Long(5L)); // ordinal position
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(128L)); // max chars
		vs.pushValue((byte) 17, new Long(0L)); // nullable
		vs.pushValue((byte) 69, system.session.catalogName);
		vs.pushValue(ExecDDLx.markString); // created
		vs.pushValue(ExecDDLx.markString); // last modified
		vs.pushValue((byte) 17, (byte) 2); // flags
		ddls.showStack(system, vs, "adtInsert("+VIEW_DOMAINS+".domain_schema)", 0);
		if (any) {any = ddls.adtInsert(system, vs, false);}
		////col 'sysviewdomains.domain_name'
		vs.pushValue((byte) 69, "domain_name"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 19, new Long(51L));
		vs.pushValue((byte) 19, new Long(10L));
		vs.pushValue((byte) 69, VARCHAR); // datatype name
		vs.pushValue((byte) 19, new Long(6L)); // ordinal position
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(128L)); // max chars
		vs.pushValue((byte) 17, new Long(0L)); // nullable
		vs.pushValue((byte) 69, system.session.catalogName);
		vs.pushValue(ExecDDLx.markString); // created
		vs.pushValue(ExecDDLx.markString); // last modified
		vs.pushValue((byte) 17, (byte) 2); // flags
		ddls.showStack(system, vs, "adtInsert("+VIEW_DOMAINS+".domain_name)", 0);
		if (any) {any = ddls.adtInsert(system, vs, false);}
		////col 'sysviewdomains.domain_reference'
		vs.pushValue((byte) 69, "domain_reference"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // table name
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 19, new Long(61L));
		vs.pushValue((byte) 19, new Long(10L));
		vs.pushValue((byte) 69, VARCHAR); // datatype name
		vs.pushValue((byte) 19, new Long(7L)); // ordinal position
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(128L)); // max chars
		vs.pushValue((byte) 17, new Long(0L)); // nullable
		vs.pushValue((byte) 69, system.session.catalogName);
		vs.pushValue(ExecDDLx.markString); // created
		vs.pushValue(ExecDDLx.markString); // last modified
		vs.pushValue((byte) 17, (byte) 2); // flags
		ddls.showStack(system, vs, "adtInsert("+VIEW_DOMAINS+".domain_reference)", 0);
		if (any) {any = ddls.adtInsert(system, vs, false);}
		////index 'sysviewdomains'
		vs.pushValue((byte) 69, VIEW_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(1L));
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(69L));
		vs.pushValue((byte) 19, new Long(512L));
		vs.pushValue((byte) 66, "n1001.ndx"); // index file name
		vs.pushValue((byte) 17, new Long(4L));
		// Both indexes name VIEW_DOMAINS_PRIMARY as their table. That is the same name as
		// VIEW_DOMAINS, so they index the sysviewdomains table.
		vs.pushValue((byte) 69, VIEW_DOMAINS_PRIMARY); // table name
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue(ExecDDLx.emptyString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue((byte) 17, (byte) 2);
		vs.pushValue((byte) 69, system.session.catalogName);
		vs.pushValue(ExecDDLx.markString);
		ddls.showStack(system, vs, "ndxInsert("+VIEW_DOMAINS_PRIMARY+")", 0);
		if (any) {any = ddls.ndxInsert(system, vs);}
		////keys in 'sysviewdomains'
		vs.pushValue((byte) 69, "view_catalog"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(1L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS+".view_catalog)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "view_schema"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(2L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS+".view_schema)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "view_name"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(3L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS+".view_name)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "domain_catalog"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(4L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS+".domain_catalog)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "domain_schema"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(5L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS+".domain_schema)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "domain_name"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(6L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS+".domain_name)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		////index 'sysviewdomainsforeign'
		vs.pushValue((byte) 69, VIEW_DOMAINS_FOREIGN); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(1L));
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(69L));
		vs.pushValue((byte) 19, new Long(512L));
		vs.pushValue((byte) 66, "n1002.ndx"); // index file name
		vs.pushValue((byte) 17, new Long(4L));
		vs.pushValue((byte) 69, VIEW_DOMAINS_PRIMARY); // table name
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue(ExecDDLx.emptyString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue((byte) 17, (byte) 2);
		vs.pushValue((byte) 69, system.session.catalogName);
		vs.pushValue(ExecDDLx.markString);
		ddls.showStack(system, vs, "ndxInsert("+VIEW_DOMAINS_FOREIGN+")", 0);
		if (any) {any = ddls.ndxInsert(system, vs);}
		////keys in 'sysviewdomainsforeign'
		vs.pushValue((byte) 69, "domain_catalog"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS_FOREIGN); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(1L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS_FOREIGN+".domain_catalog)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "domain_schema"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS_FOREIGN); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(2L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS_FOREIGN+".domain_schema)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "domain_name"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS_FOREIGN); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(3L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS_FOREIGN+".domain_name)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "view_catalog"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS_FOREIGN); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(4L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS_FOREIGN+".view_catalog)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "view_schema"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS_FOREIGN); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(5L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS_FOREIGN+".view_schema)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "view_name"); // column name
		vs.pushValue((byte) 69, VIEW_DOMAINS_FOREIGN); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(6L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+VIEW_DOMAINS_FOREIGN+".view_name)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		////index 'syscolumndomains'
		vs.pushValue((byte) 69, COLUMN_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(1L));
		vs.pushValue((byte) 19, new Long(0L));
		vs.pushValue((byte) 19, new Long(79L));
		vs.pushValue((byte) 19, new Long(512L));
		vs.pushValue((byte) 66, "n1003.ndx"); // index file name
		vs.pushValue((byte) 17, new Long(4L));
		vs.pushValue((byte) 69, COLUMNS); // table name
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue(ExecDDLx.emptyString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue(ExecDDLx.markString);
		vs.pushValue((byte) 17, (byte) 2);
		vs.pushValue((byte) 69, system.session.catalogName);
		vs.pushValue(ExecDDLx.markString);
		ddls.showStack(system, vs, "ndxInsert("+COLUMN_DOMAINS+")", 0);
		if (any) {any = ddls.ndxInsert(system, vs);}
		//keys in 'syscolumndomains'
		vs.pushValue((byte) 69, "domain_catalog"); // column name
		vs.pushValue((byte) 69, COLUMN_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(1L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+COLUMN_DOMAINS+".domain_catalog)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "domain_schema"); // column name
		vs.pushValue((byte) 69, COLUMN_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(2L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+COLUMN_DOMAINS+".domain_schema)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "domain_name"); // column name
		vs.pushValue((byte) 69, COLUMN_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(3L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+COLUMN_DOMAINS+".domain_name)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "table_catalog"); // column name
		vs.pushValue((byte) 69, COLUMN_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(4L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+COLUMN_DOMAINS+".table_catalog)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "table_schema"); // column name
		vs.pushValue((byte) 69, COLUMN_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(5L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+COLUMN_DOMAINS+".table_schema)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "table_name"); // column name
		vs.pushValue((byte) 69, COLUMN_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(6L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+COLUMN_DOMAINS+".table_name)", 0);
		if (any) {any = ddls.ndkInsert(system, vs);}
		vs.pushValue((byte) 69, "column_name"); // column name
		vs.pushValue((byte) 69, COLUMN_DOMAINS); // index name
		vs.pushValue((byte) 69, SYS_SCHEMA); // index schema
		vs.pushValue((byte) 19, new Long(7L)); // key position
		vs.pushValue((byte) 17, new Long(1L));
		vs.pushValue((byte) 69, system.session.catalogName);
		ddls.showStack(system, vs, "ndkInsert("+COLUMN_DOMAINS+".column_name)", 0);
		// The last key insert is where any turns into ok, and every step after it is chained on
		// ok.
		boolean ok = any && ddls.ndkInsert(system, vs);
		//adding table privileges for the system tables
		ok = ok && addTablePrivilege(ddls, vs, TABLES);
		ok = ok && addTablePrivilege(ddls, vs, COLUMNS);
		ok = ok && addTablePrivilege(ddls, vs, DATA_TYPES);
		ok = ok && addTablePrivilege(ddls, vs, USERS);
		ok = ok && addTablePrivilege(ddls, vs, INDEXES);
		ok = ok && addTablePrivilege(ddls, vs, INDEX_KEYS);
		ok = ok && addTablePrivilege(ddls, vs, VIEWS);
		ok = ok && addTablePrivilege(ddls, vs, VIEW_TABLES);
		ok = ok && addTablePrivilege(ddls, vs, VIEW_COLUMNS);
		ok = ok && addTablePrivilege(ddls, vs, TABLE_PRIVILEGES);
		ok = ok && addTablePrivilege(ddls, vs, COLUMN_PRIVILEGES);
		ok = ok && addTablePrivilege(ddls, vs, DOMAINS);
		ok = ok && addTablePrivilege(ddls, vs, VIEW_DOMAINS);
		//update the sysdatatypes entries of sysviews.view_definition and sysdomains.class_code
		if (ok)
		{
			vs.pushValue((byte) 69, system.session.catalogName); // table catalog
			vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
			vs.pushValue((byte) 69, VIEWS); // table name
			vs.pushValue((byte) 69, "view_definition"); // column name
			// This is the value ddtUpdate writes into DATATYPES_COLUMNS[5] of the row for
			// sysviews.view_definition.
			vs.pushValue((byte) 19, new Long(2L));
			ddls.showStack(system, vs, "ddtUpdate", 0);
			ok = ddtUpdate(system, vs);
		}
		if (ok)
		{
			vs.pushValue((byte) 69, system.session.catalogName); // table catalog
			vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
			vs.pushValue((byte) 69, DOMAINS); // table name
			vs.pushValue((byte) 69, "class_code"); // column name
			vs.pushValue((byte) 19, new Long(4L));
			ddls.showStack(system, vs, "ddtUpdate", 0);
			ok = ddtUpdate(system, vs);
		}
		//remove the sysviewdomains table
		if (ok)
		{
			final DBTable tab = ddls.getTable(system,
									VIEW_DOMAINS		// table name
									,SYS_SCHEMA	// schema
									,false);
			ok = (tab != null);
			if (ok)
			{
				// The table is opened in mode 3 before remove(); ddtUpdate opens its table with 2.
				tab.open(3);
				tab.remove();
			}
		}
		system.session.tracel(0,0,"ExecDDLu success="+ok);
		if (ok)
		{
			upgrade = true;
			//trace where the adti table sits in the list of opened tables
			if (system.adti != null)
			{
				final DBTable tabi = ((ExecInsert)system.adti).tab;
				DBTable next;
				for (DBTable nxt = system.head; nxt != null; nxt = next)
				{
					next = nxt.link;
					system.session.tracel(0,0,"ExecDDLu next "+tabi);
					if (next == tabi)
					{
						system.session.tracel(0,0,"ExecDDLu found atdi"+system.adti+" is "+tabi);
					}
				}
			}
		}
		else
		{
			// Rolls back the partial upgrade. The upgrade level stays as it was.
			dropUpgrade(ddls, vs);
		}
		system.session.tracel(0, 0, "ExecDDLu upgrade="+upgrade);
		if (upgrade)
		{
			// Set only after success, so a failed run can be tried again.
			system.session.control.setUpgrade((short) 2);
		}

		// Called on both the success path and the failure path. An exception thrown above skips
		// it.
		ddls.close();
		ddls.showStack(system, vs, "ExecDDLu end", 0);
		system.tracel(0,
		 "LEVEL_BETA2="+system.session.checkMode(2)+" ... "+
		 system.session.control.getUpgrade());
		return 0;
	}

	/**
	 * parms[0] must be the DTSystem this instance works on, and it has to be set before exec is
	 * called.
	 */
	public void init(Object[] parms)
	{
		system = (DTSystem)parms[0];
	}

	/**
	 * Undoes addTablePrivilege for one table. The grant option is not pushed here, so pttPurge
	 * takes one value fewer than pttInsert.
	 */
	protected boolean removeTablePrivilege(ExecDDLt et, ValueStack vs, String table)
		throws DBException
	{
		vs.pushValue((byte) 69, system.session.catalogName); // table catalog
		vs.pushValue((byte) 69, SYS_SCHEMA); // table schema
		vs.pushValue((byte) 69, table); // table name
		vs.pushValue((byte) 69, "select"); // privilege
		vs.pushValue((byte) 69, "_system"); // granted by
		vs.pushValue((byte) 69, "public"); // grantees
		et.showStack(system, vs, "pttPurge", 0);
		return ExecDDLb.pttPurge(et, system, vs);
	}
}
