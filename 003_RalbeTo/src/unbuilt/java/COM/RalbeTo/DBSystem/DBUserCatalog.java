package COM.RalbeTo.DBSystem;

import java.io.File;

/**
* metadata support for users and definitions.
*/

public class DBUserCatalog extends DBStnt {
/**
* maximum length of a full sys. name.
*/
	public static final int SYSSIZENAME = 128;
/**
* max. length of a sys. biz. name, must be <= SYSSIZENAME!
*/
	public static final int SYSWIDTHNAME = 128;

/**
* table for users.
*/
	public final static String USERS_TABLE = "t4.tab";
	/**
	 * Record layouts, column offsets and file names below define the on-disk catalog format;
	 * changing them makes existing catalog files unreadable.
	 */
	public final static int USERS_BLKL = 512;
	/**
	 * 46 matches the last column's offset 41 plus its width 5.
	 */
	public final static int USERS_RECL = 46;
	public final static int USERS_VARCOUNT = 4;
	public final static int USERS_RECALLOC = 46;

	public final static ColDescr[] USERS_COLUMNS = {
		new ColDescr((byte)69, SYSSIZENAME, 1),
		new ColDescr((byte)69, 32, 11),
		new ColDescr((byte)69, SYSSIZENAME, 21),
		new ColDescr((byte)69, SYSSIZENAME, 31),
		new ColDescr((byte)19, 5, 41),
		};

/**
* table defining user-defined types.
*/
	public final static String DOMAINS_TABLE = "t12.tab";
	public final static int DOMAINS_BLKL = 2048;
	/**
	 * 105 matches the last column's offset 103 plus its width 2.
	 */
	public final static int DOMAINS_RECL = 105;
	public final static int DOMAINS_VARCOUNT = 10;
	public final static int DOMAINS_RECALLOC = 105;
	public final static String DOMAINS_DATA = "t12.dat";

	public final static int DOMAINS_INDEX_BLKL = 512;
	public final static int DOMAINS_INDEX_RECL = 39;
	public final static String DOMAINS_INDEX = "n6144.ndx";

	public final static String DOMAINS_SUPER_INDEX = "n6145.ndx";

	public final static int DOMAINS_SUPER_BLKL = 512;
	public final static int DOMAINS_SUPER_RECL = 69;
	public final static String DOMAINS_JAVA_INDEX = "n6146.ndx";
	public final static int DOMAINS_JAVA_BLKL = 512;
	public final static int DOMAINS_JAVA_RECL = 19;
	public final static ColDescr[] DOMAINS_COLUMNS = {
		new ColDescr((byte)69, SYSSIZENAME, 1),
		new ColDescr((byte)69, SYSWIDTHNAME, 11),
		new ColDescr((byte)69, SYSWIDTHNAME, 21),
		new ColDescr((byte)69, 32, 31),
		new ColDescr((byte)69, 65536, 41),
		new ColDescr((byte)69, SYSWIDTHNAME, 51),
		new ColDescr((byte)69, SYSWIDTHNAME, 61),
		new ColDescr((byte)69, SYSWIDTHNAME, 71),
		new ColDescr((byte)69, 256, 81),
		new ColDescr((byte)69, 65536, 91),
		new ColDescr((byte)17, 2, 101),
		new ColDescr((byte)17, 2, 103),
		};

	public static final int DB_CATALOG = 1;

	protected static final DBTableId id = new DBTableId("definition_schema",
					1, 0L, 4);
	protected static final DBTableId idx = new DBTableId("definition_schema",
					1, 0L, 2);
	protected static final DBTableId ido = new DBTableId("definition_schema",
					1, 0L, 5);

	public int dbCatalog = DB_CATALOG;

	public Executable udt;

	public Executable dct;
	public Executable djt;

	protected DBTable user;
	protected DBTable dom;

	protected Interpretable compEq = makeComp(2);
	protected Interpretable bind0;
	protected Interpretable bind1;
	protected Interpretable bind2;

	protected Interpretable[] binds;

/**
* construct users and definition related tables and the search routines
* over them.
*/
	public DBUserCatalog(DBSession session) throws DBException {
		super((DBStnt)null);
		this.session = session;
		// Bind slots 0..2 share one value buffer; searches put their keys into these slots before
		// executing.
		bind = new ValueBuffer(20);
		bind0 = new StackBuffer(bind, 0, 1);
		bind1 = new StackBuffer(bind, 1, 1);
		bind2 = new StackBuffer(bind, 2, 1);
		binds = new Interpretable[3];
		binds[0] = bind0;
		binds[1] = bind1;
		binds[2] = bind2;
		user = new DBMetaVariable(id, "", USERS_TABLE, USERS_BLKL,
			USERS_RECL, USERS_VARCOUNT, USERS_RECALLOC,
			null, USERS_COLUMNS, null, this.session.catMeta)
			.makeTable(this, 0);
		KeyDescr[] keyDescrs = {
			new KeyDescr((byte)69, 10, 1, true),
			new KeyDescr((byte)69, 10, 11, true),
			new KeyDescr((byte)69, 10, 21, true),
			};
		KeyDescr[] keyDescrj = {
			new KeyDescr((byte)69, 10, 81, true)
			};
		// Index on the first three domain columns, used by the dct search.
		DBMetaKeyed usr = new DBMetaKeyed(
			idx, "", DOMAINS_INDEX,
			DOMAINS_INDEX_BLKL, DOMAINS_INDEX_RECL,
			0, 0, null, 1, keyDescrs, this.session.indexMeta);
		// Second index, on the column at offset 81; reached through dom.head.chain by djt, so the
		// order in the DBMeta array matters.
		DBMetaKeyed usj = new DBMetaKeyed(
			idx, "", DOMAINS_JAVA_INDEX,
			DOMAINS_JAVA_BLKL, DOMAINS_JAVA_RECL,
			0, 0, null, 1, keyDescrj, this.session.indexMeta);
		dom = new DBMetaVariable(
			id, "", DOMAINS_TABLE,
			DOMAINS_BLKL, DOMAINS_RECL, DOMAINS_VARCOUNT,
			DOMAINS_RECALLOC,
			new DBMetaObject(ido, "", DOMAINS_DATA),
			DOMAINS_COLUMNS,
			new DBMeta[] { usr, usj}, this.session.catMeta)
			.makeTable(this, 0);
		// Pushes both tables onto this statement's table chain: head becomes user, then dom, then
		// the previous head.
		dom.link = head;
		head = user;
		user.link = dom;

	Interpretable[] compline0 = {
		binds[0], new StackBuffer(dom, DOMAINS_COLUMNS[0], 1), compEq};
	// Each comparison line nests the previous one, so compline2 tests all three key columns
	// against binds 0..2.
	Interpretable[] compline1 = {
		binds[1], new StackBuffer(dom, DOMAINS_COLUMNS[1], 1), compEq,
		((StackLogf)makeOp(new StackLogf(), 0)
		).set(compline0),
		};
	Interpretable[] compline2 = {
		binds[2], new StackBuffer(dom, DOMAINS_COLUMNS[2], 1), compEq,
		((StackLogf)makeOp(new StackLogf(), 0)
		).set(compline1),
		};
	Interpretable[] keyBody = { binds[0], binds[1], binds[2] };
	Interpretable[] dctFieldsSet = {
		new StackBuffer(dom, DOMAINS_COLUMNS[8], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[9], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[10], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[11], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[5], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[6], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[7], 1)
	};
	// dct looks up a domain by the three-part key in binds 0..2 and yields the listed columns.
	dct = new ExecExec(new ExecIndex(dom,
		dom.head, keyBody, compline2), dctFieldsSet);
	Interpretable[] compHP = {
		binds[0],
		new StackBuffer(dom, DOMAINS_COLUMNS[8], 1),
		compEq,
	};
	Interpretable[] djtKeys = {
		binds[0]
	};
	Interpretable[] djtFieldsSet = {
		new StackBuffer(dom, DOMAINS_COLUMNS[0], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[1], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[2], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[9], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[10], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[11], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[5], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[6], 1),
		new StackBuffer(dom, DOMAINS_COLUMNS[7], 1)
	};
	// djt looks up a domain by binds[0] alone through the second index, matching the column at
	// offset 81.
	djt = new ExecExec(new ExecIndex(dom,
		dom.head.chain, djtKeys, compHP), djtFieldsSet);
	Executable[] userSet = { new ExecBlock(user) };
	Interpretable[] userTests = {
		binds[0], new StackBuffer(user, USERS_COLUMNS[0], 1), compEq };
	Interpretable[] userFieldsSet = {
		new StackBuffer(user, USERS_COLUMNS[1], 1),
		new StackBuffer(user, USERS_COLUMNS[4], 1),
		new StackBuffer(user, USERS_COLUMNS[3], 1),
	};
	// udt scans the user table for the name in bind slot 0.
	udt = new ExecExec(new ExecProd(userSet, userTests, 0), userFieldsSet);

	}

/**
* resolve a path against a default location. Absolute paths are used as
* given, relative ones are appended to the default location.
* @param path if a relative path then default is used.
*/
	public File appendDefault(File defloc, String path) {

	File f = new File(path);
	// Absolute paths ignore the default location.
	if(!f.isAbsolute())
		f = formPath(defloc, path);

	return f;
	}

/**
* append a path to a default location, the default location is returned
* when no path is given.
*/
	public File formPath(File defloc, String path) {

	// Null or empty path yields the default location unchanged.
	if(path != null && path.length() > 0)
		defloc = new File(defloc, path);

	return defloc;
	}

/**
* no locks available for the catalog.
* @param tab table to be locked.
* @return status: no errors.
*/
	public int lock(DBTable tab, int lock) {

		return 0;
	}

/**
* construct a comparison operator.
*/
	public static Interpretable makeComp(int comp) {

		return makeOp(new StackComp(), comp);
	}

/**
* get a database table, nothing is needed in here.
*/
	public DBTable makeDBTable(DBStnt head, long mask, int rl, int rf)
		throws DBException {

		return null;
	}

/**
* set the operation of an operator.
*/
	public static StackOp makeOp(StackOp op, int ord) {

		op.set((byte)ord);
		return op;
	}

/**
* search a user definition by name.
* @param vs to contain result.
* @param name a unique name.
* @return found or not.
*/
	public boolean udtSearch(ValueStack vs, String name) throws DBException {

		// The name is bound to slot 0, which is what the udt search compares against.
		bind.putValue(new ValueDescr((byte)66, name), 0, 0);
		// Action 0 starts the search; action 1 fetches, and a status of 0 means a match was found.
		udt.exec(vs, 0);
		return udt.exec(vs, 1) == 0;
	}

/**
* unlock for transaction processing, no locks available for the catalog.
*/
	public void unlock(DBTable tab) {

		;
	}
}
