/*
 * Builds the catalog access for one session: the users table and the domains table with two
 * indexes are opened and chained into the statement's table list, and three prepared plans are
 * assembled from them. dct and djt look up domains through an index, udt scans users by name.
 * Every plan reads its parameters from the shared 20-slot ValueBuffer bind through the four
 * StackBuffer wrappers bind0 to bind3, so a caller fills bind before running a plan. udtSearch is
 * the one method here that fills bind and runs a plan.
 */
package COM.RalbeTo.DBSystem;

import java.io.File;

public class DBUserCatalog extends DBStnt
{
	public static final int SYSSIZENAME = 128;
	public static final int SYSWIDTHNAME = 128;
	public static final String USERS_TABLE = "t4.tab";
	public static final int USERS_BLKL = 512;
	public static final int USERS_RECL = 46;
	public static final int USERS_VARCOUNT = 4;
	public static final int USERS_RECALLOC = 46;
	/**
	 * Column descriptors of the users table; udt reads the name from index 0 and returns indexes
	 * 1, 4 and 3.
	 */
	public static final ColDescr [] USERS_COLUMNS = {
		new ColDescr ((byte) 69, 128, 1),
		new ColDescr ((byte) 69, 32, 11),
		new ColDescr ((byte) 69, 128, 21),
		new ColDescr ((byte) 69, 128, 31),
		new ColDescr ((byte) 19, 5, 41)};
	public static final String DOMAINS_TABLE = "t12.tab";
	public static final int DOMAINS_BLKL = 2048;
	public static final int DOMAINS_RECL = 105;
	public static final int DOMAINS_VARCOUNT = 10;
	public static final int DOMAINS_RECALLOC = 105;
	public static final String DOMAINS_DATA = "t12.dat";
	public static final int DOMAINS_INDEX_BLKL = 512;
	public static final int DOMAINS_INDEX_RECL = 39;
	public static final String DOMAINS_INDEX = "n6144.ndx";
	public static final String DOMAINS_SUPER_INDEX = "n6145.ndx";
	public static final int DOMAINS_SUPER_BLKL = DOMAINS_INDEX_BLKL;
	public static final int DOMAINS_SUPER_RECL = 69;
	public static final String DOMAINS_JAVA_INDEX = "n6146.ndx";
	public static final int DOMAINS_JAVA_BLKL = DOMAINS_INDEX_BLKL;
	public static final int DOMAINS_JAVA_RECL = 19;
	/**
	 * Column descriptors of the domains table; DOMAINS_VARCOUNT is 10 and the count of byte-69
	 * entries here is also 10.
	 */
	public static final ColDescr [] DOMAINS_COLUMNS = {
		new ColDescr ((byte) 69, 128, 1),
		new ColDescr ((byte) 69, 128, 11),
		new ColDescr ((byte) 69, 128, 21),
		new ColDescr ((byte) 69, 32, 31),
		new ColDescr ((byte) 69, 65536, 41),
		new ColDescr ((byte) 69, 128, 51),
		new ColDescr ((byte) 69, 128, 61),
		new ColDescr ((byte) 69, 128, 71),
		new ColDescr ((byte) 69, 256, 81),
		new ColDescr ((byte) 69, 65536, 91),
		new ColDescr ((byte) 17, 2, 101),
		new ColDescr ((byte) 17, 2, 103)};
	public static final int DB_CATALOG = 1;
	public static final DBTableId id =
		new DBTableId ("definition_schema", DB_CATALOG, 0L, 4);
	public static final DBTableId idx =
		new DBTableId ("definition_schema", DB_CATALOG, 0L, 2);
	public static final DBTableId ido =
		new DBTableId ("definition_schema", DB_CATALOG, 0L, 5);

	public int dbCatalog = DB_CATALOG;
	public Executable udt;
	public Executable dct;
	public Executable djt;
	public DBResource tabResource;
	public DBResource ndxResource;
	protected DBTable user;
	protected DBTable dom;
	/**
	 * Shared comparison operator appended to every bind-to-column condition below.
	 */
	protected Interpretable compEq = makeComp (2);
	protected Interpretable bind0;
	protected Interpretable bind1;
	protected Interpretable bind2;
	protected Interpretable bind3;
	protected Interpretable [] binds;

	/**
	 * Order matters: bind and its wrappers must exist before the conditions reference them, and
	 * both tables before the plans.
	 */
	public DBUserCatalog (DBSession xsession) throws DBException
 {
		super (null);
		session = xsession;
		// Slots 0 to 3 of this buffer are exposed as bind0 to bind3; plans read whatever values
		// are in them at execution time.
		bind = new ValueBuffer (20);
		bind0 = new StackBuffer (bind, 0, 1);
		bind1 = new StackBuffer (bind, 1, 1);
		bind2 = new StackBuffer (bind, 2, 1);
		bind3 = new StackBuffer (bind, 3, 1);
		binds = new Interpretable [] {bind0, bind1, bind2, bind3};
		user = new DBMetaVariable (
			id,
			"",
			USERS_TABLE,
			USERS_BLKL,
			USERS_RECL,
			USERS_VARCOUNT,
			USERS_RECALLOC,
			null,
			USERS_COLUMNS,
			null,
			session.catMeta).makeTable (this, 0);

		// Key of the first domains index: three 10-wide parts at offsets 1, 11 and 21, matching
		// the three leading domain columns the dct condition compares.
		KeyDescr [] dcnx = new KeyDescr [] {
			new KeyDescr ((byte) 69, 10, 1, true),
			new KeyDescr ((byte) 69, 10, 11, true),
			new KeyDescr ((byte) 69, 10, 21, true)};
		// Key of the second domains index, one part at offset 81, the same offset as domain column
		// 8 that djt compares.
		KeyDescr [] djnx = new KeyDescr [] {
			new KeyDescr ((byte) 69, 10, 81, true)};
		DBMetaKeyed dcnxMeta = new DBMetaKeyed (
			idx,
			"",
			DOMAINS_INDEX,
			DOMAINS_INDEX_BLKL,
			DOMAINS_INDEX_RECL,
			0,
			0,
			null,
			1,
			dcnx,
			session.indexMeta);
		DBMetaKeyed djnxMeta = new DBMetaKeyed (
			idx,
			"",
			DOMAINS_JAVA_INDEX,
			DOMAINS_JAVA_BLKL,
			DOMAINS_JAVA_RECL,
			0,
			0,
			null,
			1,
			djnx,
			session.indexMeta);
		dom = new DBMetaVariable (
			id,
			"",
			DOMAINS_TABLE,
			DOMAINS_BLKL,
			DOMAINS_RECL,
			DOMAINS_VARCOUNT,
			DOMAINS_RECALLOC,
			new DBMetaObject (ido, "", DOMAINS_DATA),
			DOMAINS_COLUMNS,
			new DBMeta [] {dcnxMeta, djnxMeta},
			session.catMeta).makeTable (this, 0);
		// Puts users first in the statement's table chain, followed by domains and then whatever
		// head held before.
		dom.link = head;
		(head = user).link = dom;

		// domain lookup by the first three columns through the first index
		Interpretable [] dcnxCond0 = {
			binds [0], new StackBuffer (dom, DOMAINS_COLUMNS [0], 1), compEq};
		Interpretable [] dcnxCond1 = {
			binds [1], new StackBuffer (dom, DOMAINS_COLUMNS [1], 1), compEq,
			((StackLogf) makeOp (new StackLogf (), 0)).set (dcnxCond0)};
		Interpretable [] dcnxCond = {
			binds [2], new StackBuffer (dom, DOMAINS_COLUMNS [2], 1), compEq,
			((StackLogf) makeOp (new StackLogf (), 0)).set (dcnxCond1)};
		Interpretable [] dcnxKeys = {binds [0], binds [1], binds [2]};
		Interpretable [] dctColumns = {
			new StackBuffer (dom, DOMAINS_COLUMNS [8], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [9], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [10], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [11], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [5], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [6], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [7], 1)};
		// Probes the first index with bind slots 0 to 2 and returns columns 8 to 11 followed by 5
		// to 7.
		dct = new ExecExec (
			new ExecIndex (dom, dom.head, dcnxKeys, dcnxCond),
			dctColumns);

		// domain lookup by column 8 through the second index
		Interpretable [] djnxCond = {
			binds [0], new StackBuffer (dom, DOMAINS_COLUMNS [8], 1), compEq};
		Interpretable [] djnxKeys = {binds [0]};
		Interpretable [] djtColumns = {
			new StackBuffer (dom, DOMAINS_COLUMNS [0], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [1], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [2], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [9], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [10], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [11], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [5], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [6], 1),
			new StackBuffer (dom, DOMAINS_COLUMNS [7], 1)};
		// Probes the index after dom.head in its chain with bind slot 0 and returns columns 0 to
		// 2, 9 to 11 and 5 to 7.
		djt = new ExecExec (
			new ExecIndex (dom, dom.head.chain, djnxKeys, djnxCond),
			djtColumns);

		// user lookup by name through a scan of the users table
		Executable [] userScan = {new ExecBlock (user)};
		Interpretable [] udtCond = {
			binds [0], new StackBuffer (user, USERS_COLUMNS [0], 1), compEq};
		Interpretable [] udtColumns = {
			new StackBuffer (user, USERS_COLUMNS [1], 1),
			new StackBuffer (user, USERS_COLUMNS [4], 1),
			new StackBuffer (user, USERS_COLUMNS [3], 1)};
		// Scans the users table block by block, keeping rows whose name equals bind slot 0.
		udt = new ExecExec (
			new ExecProd (userScan, udtCond, 0),
			udtColumns);
	}

	public void addDBIndex (DBTable indexTable) throws DBException {
	}

	/**
	 * An absolute path is used as is; a relative one is resolved under folder.
	 */
	public File appendDefault (File folder, String path) {
		File file = new File (path);
		if (! file.isAbsolute ()) file = formPath (folder, path);
		return (file);
	}

	public File formPath (
		File dir,
		String xname)
 {
		File file;
		// A null or empty name yields the directory itself.
		if (xname != null && xname.length () > 0) file = new File (dir, xname);
		else file = dir;
		return (file);
	}

	public int lock (
		DBTable xtable,
		int checkpoint)
 {
		int fileNode = 0;
		return (fileNode);
	}

	public static Interpretable makeComp (
		int xcomp)
 {
		return (makeOp (new StackComp (), xcomp));
	}

		public DBTable makeDBTable (
				DBStnt stnt,
				long objectId,
				int tableCode,
				int mode) throws DBException {
				return (null);
	}

	/**
	 * Stores the code as a byte on the operator and returns the same object, so calls can be
	 * chained.
	 */
	public static StackOp makeOp (
		StackOp op,
		int opCode)
 {
		op.set ((byte) opCode);
		return (op);
	}

	/**
	 * Puts the name into bind slot 0, runs udt with 0 and then with 1; a result of 0 from the
	 * second call counts as the user found.
	 */
	public boolean udtSearch (
		ValueStack xscope,
		String udtName) throws DBException
 {
		bind.putValue (new ValueDescr ((byte) 66, udtName), 0, 0);
		udt.exec (xscope, 0);
		boolean exists =
			udt.exec (xscope, 1) == 0;
		return (exists);
	}

	public void unlock (
		DBTable xtable)
 {
	}

}
