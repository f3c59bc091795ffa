/*
 * Builds and runs small fixed query plans over data-dictionary tables for a DTSystem: scans that
 * return rows, inserts that add a row, and purges that delete matching rows. Each method pops its
 * arguments from the ValueStack into the system's shared bind buffer, with the top value going to
 * the highest slot. On first use it builds the table, its index metadata and its comparison, key
 * and column lists, links the table into s.head, and caches the plan on the DTSystem. Later calls
 * reuse that plan, whose StackBuffers read the bind slots when it runs, so rebinding is how new
 * arguments reach it. scanDB, purgeDB and insertDB drive each plan: exec(stack, 0) primes it, and
 * exec(stack, 1) steps it, with 0 taken as success.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ColDescr;
import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaObject;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableId;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecBlock;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecExec;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.ExecProd;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackDump;
import COM.RalbeTo.DBSystem.StackLiteral;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

/**
 * Internal DDL executables
 */
public class ExecDDLx {
    /**
     * Useful pushable values
     */
    public static Value markString = new ValueDescr((byte) 69, (byte) 2);
    public static Value emptyString = new ValueDescr((byte) 69, "");

    /**
     * Useful pushables
     */
    public static Interpretable markChar = new StackLiteral(markString);
    /**
     * emptyChar and markChar wrap the two shared values in StackLiterals. Being static, one
     * instance of each serves every ExecDDLx.
     */
    public static Interpretable emptyChar = new StackLiteral(emptyString);
    /**
     * Condition list handed to each of the four ExecInsert plans built below. It holds only a
     * literal Boolean true, and the same static array is shared by all of them.
     */
    public static Interpretable[] test = {
        new StackLiteral(new ValueDescr((byte) 1, new Boolean(true)))
    };

    /**
     * Useful constants
     */
    protected final ColDescr[] VIEW_TABLES_COLUMNS = {
	new ColDescr((byte) 69, 128, 1),
	new ColDescr((byte) 69, 128, 11),
	new ColDescr((byte) 69, 128, 21),
	new ColDescr((byte) 69, 128, 31),
	new ColDescr((byte) 69, 128, 41),
	new ColDescr((byte) 69, 128, 51),
	new ColDescr((byte) 17, 2, 61)
    };
    /**
     * Column layout of t9.tab, used by vctInsert and vctPurge. VIEW_TABLES_COLUMNS above plays the
     * same role for t8.tab in vftScan, vttInsert and vttPurge. The array positions used below,
     * such as [3], name columns in insert lists, where chains and result lists.
     */
    protected final ColDescr[] VIEW_COLUMNS_COLUMNS = {
	new ColDescr((byte) 69, 128, 1),
	new ColDescr((byte) 69, 128, 11),
	new ColDescr((byte) 69, 128, 21),
	new ColDescr((byte) 69, 128, 31),
	new ColDescr((byte) 69, 128, 41),
	new ColDescr((byte) 69, 128, 51),
	new ColDescr((byte) 69, 128, 61),
	new ColDescr((byte) 69, 128, 71)
    };
    /**
     * Seven-column layout of t13.tab, shared by vddInsert, vddPurge and vfdScan, so all three
     * plans address the same columns.
     */
    protected final ColDescr[] VIEW_DOMAINS_COLUMNS = {
	new ColDescr((byte) 69, 128, 1),
	new ColDescr((byte) 69, 128, 11),
	new ColDescr((byte) 69, 128, 21),
	new ColDescr((byte) 69, 128, 31),
	new ColDescr((byte) 69, 128, 41),
	new ColDescr((byte) 69, 128, 51),
	new ColDescr((byte) 69, 128, 61)
    };
    /**
     * The key lists are protected instance arrays, not statics, so each ExecDDLx carries its own
     * copies and a subclass can read or replace them before a plan is built.
     */
    protected KeyDescr[] tdtk = {
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true)
    };
    protected KeyDescr[] adtk = {
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 69, 10, 31, true)
    };
    protected KeyDescr[] ddtk = {
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 69, 10, 31, true)
    };
    protected KeyDescr[] ndxk = {
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true)
    };
    protected KeyDescr[] ndtk = {
        new KeyDescr((byte) 69, 10, 71, true),
        new KeyDescr((byte) 69, 10, 81, true),
        new KeyDescr((byte) 69, 10, 91, true)
    };
    protected KeyDescr[] ndpk = {
        new KeyDescr((byte) 69, 10, 101, true),
        new KeyDescr((byte) 69, 10, 111, true),
        new KeyDescr((byte) 69, 10, 121, true)
    };
    protected KeyDescr[] ndkk = {
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 19, 5, 41, true)
    };
    /**
     * Keys for n4096.ndx. Both vdtInsert and vdtPurge pass this list when they describe that
     * index, so the two plans describe it identically.
     */
    protected KeyDescr[] vdtk = {
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true)
    };
    /**
     * Keys for n4097.ndx, described by both vttInsert and vttPurge.
     */
    protected KeyDescr[] vttk = {
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 69, 10, 31, true),
        new KeyDescr((byte) 69, 10, 41, true),
        new KeyDescr((byte) 69, 10, 51, true)
    };
    /**
     * Keys for n4098.ndx, shared by vftScan, vttInsert and vttPurge. It holds the same six
     * descriptors as vttk, but with the last three placed ahead of the first three.
     */
    protected KeyDescr[] vftk = {
        new KeyDescr((byte) 69, 10, 31, true),
        new KeyDescr((byte) 69, 10, 41, true),
        new KeyDescr((byte) 69, 10, 51, true),
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true)
    };
    /**
     * Keys for n4099.ndx, used when vctInsert and vctPurge describe the index of t9.tab.
     */
    protected KeyDescr[] vctk = {
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 69, 10, 31, true),
        new KeyDescr((byte) 69, 10, 41, true),
        new KeyDescr((byte) 69, 10, 51, true),
        new KeyDescr((byte) 69, 10, 61, true)
    };
    protected KeyDescr[] dctk = {
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true)
    };
    /**
     * Keys for n6145.ndx in dstScan. Like vftk, it lists its later three descriptors before the
     * first three.
     */
    protected KeyDescr[] dstk = {
        new KeyDescr((byte) 69, 10, 51, true),
        new KeyDescr((byte) 69, 10, 61, true),
        new KeyDescr((byte) 69, 10, 71, true),
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true)
    };
    protected KeyDescr[] djtk = {
        new KeyDescr((byte) 69, 10, 81, true)
    };
    /**
     * Keys for n1003.ndx. afdScan uses them only when the session is in mode 2.
     */
    protected KeyDescr[] addk = {
        new KeyDescr((byte) 69, 10, 41, true),
        new KeyDescr((byte) 69, 10, 51, true),
        new KeyDescr((byte) 69, 10, 61, true),
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 69, 10, 31, true)
    };
    /**
     * Keys for n1001.ndx, the first index vddInsert and vddPurge describe on t13.tab.
     */
    protected KeyDescr[] vddk = {
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 69, 10, 31, true),
        new KeyDescr((byte) 69, 10, 41, true),
        new KeyDescr((byte) 69, 10, 51, true)
    };
    /**
     * Keys for n1002.ndx, shared by vddInsert, vddPurge and vfdScan. Its descriptors match vftk's
     * in content and order.
     */
    protected KeyDescr[] vfdk = {
        new KeyDescr((byte) 69, 10, 31, true),
        new KeyDescr((byte) 69, 10, 41, true),
        new KeyDescr((byte) 69, 10, 51, true),
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 21, true)
    };
    protected KeyDescr[] pttk = {
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 69, 10, 31, true),
        new KeyDescr((byte) 69, 10, 41, true),
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 51, true),
        new KeyDescr((byte) 69, 10, 11, true)
    };
    protected KeyDescr[] ptgk = {
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 69, 10, 31, true),
        new KeyDescr((byte) 69, 10, 41, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 51, true),
        new KeyDescr((byte) 69, 10, 1, true)
    };
    protected KeyDescr[] pctk = {
        new KeyDescr((byte) 69, 10, 21, true),
        new KeyDescr((byte) 69, 10, 31, true),
        new KeyDescr((byte) 69, 10, 41, true),
        new KeyDescr((byte) 69, 10, 1, true),
        new KeyDescr((byte) 69, 10, 61, true),
        new KeyDescr((byte) 69, 10, 11, true),
        new KeyDescr((byte) 69, 10, 51, true)
    };

    /**
     * DDL session control
     */
    DTSystem system;
    /**
     * Set from system.session by exec. Every table build below takes catMeta from this field, and
     * afdScan and vfdScan call its checkMode, rather than using the session of the DTSystem
     * argument.
     */
    DBSession session;
    /**
     * Statement released by close. Null means close has nothing to do.
     */
    DBStnt stnt = null;

    /**
     * Construct an unattached executable
     */
    public ExecDDLx() {
	// Leaves the instance unattached. Any method that reads session.catMeta or session.checkMode
	// throws NullPointerException until exec or init attaches a system.
	system = null;
	session = null;
    }

    /**
     * Construct an executable attached to a DDL system
     */
    public ExecDDLx(DTSystem s) {
	// Delegates to exec so both ways of attaching set system and session the same way. s must not
	// be null, because exec reads s.session.
	exec(s);
    }

    /**
     * Show the DD all attributes for a table
     */
    protected boolean afdScan(DTSystem s, ValueStack stack, boolean first) throws DBException {
	// Pops three arguments into bind slots 2, 1, 0, so the last value pushed lands in slot 2. This
	// runs on every call, before the cache check, because the cached plan reads these slots each
	// time it executes.
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// The plan is built once per DTSystem and cached in s.afd. Every later call reuses it,
	// whatever first is.
	if (s.afd == null) {
	    // The mode is read only here, while the plan is built. Whichever search form was chosen
	    // then stays cached for later calls.
	    boolean indexed = session.checkMode(2);
	    // In mode 2 the table gets one keyed index, n1003.ndx over addk. Otherwise it gets no
	    // index list, and the search below falls back to a block scan.
	    DBMeta[] indexes = indexed
		? new DBMeta[] { new DBMetaKeyed(
		    new DBTableId(null, 0,0,2),
		    "", "n1003.ndx",
		    512, 79, 0, 0, null,
		    1, 3, addk, s.session.indexMeta)
		}
		: null;
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t2.tab", 2048, 93,
		8, 93,
		null,
		DBCatalog.COLUMNS_COLUMNS,
		indexes,
		session.catMeta
	    ).makeTable(s, 0);
	    // Pushes the new table onto the front of the chain headed by s.head. s.head then points at
	    // the most recently built table, which links to the earlier ones.
	    table.link = s.head;
	    s.head = table;
	    // Opened with mode 1, as in every scan method; the insert and purge methods open with 2.
	    table.open(1);

	    /* Compare each bound name with its column, chaining the tests */

	    Interpretable[] test0 = {
		new StackBuffer(s.bind, 0, 1),
		new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[5], 1),
		DBUserCatalog.makeComp(2)
	    };
	    // Compares slot 1 with column 6, and folds in test0's comparison of slot 0 with column 5
	    // through a StackLogf built by makeOp(..., 0). The chain grows by one comparison at each
	    // level.
	    Interpretable[] test1 = {
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[6], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test0)
	    };
	    // Repeats the pattern for slot 2 against column 7 and embeds test1. One where list thus
	    // carries all three comparisons: slot 0 with column 5, slot 1 with column 6, and slot 2
	    // with column 7.
	    Interpretable[] where = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[7], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test1)
	    };
	    // Key values for the index search, in slot order 0, 1, 2.
	    Interpretable[] keys = {
		new StackBuffer(s.bind, 0, 1),
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(s.bind, 2, 1)
	    };
	    // For each row accepted by where, ExecExec yields columns 0 to 3 of COLUMNS_COLUMNS.
	    Interpretable[] result = {
		new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[0], 1),
		new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[1], 1),
		new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[2], 1),
		new StackBuffer(table, DBCatalog.COLUMNS_COLUMNS[3], 1)
	    };
	    Executable search;
	    // In indexed mode, ExecIndex searches through table.head with the keys and still applies
	    // where. Otherwise ExecProd applies where over a single ExecBlock on the table.
	    if (indexed) {
		search = new ExecIndex(table, table.head, keys, where);
	    } else {
		search = new ExecProd(new Executable[] { new ExecBlock(table) }, where, 0);
	    }
	    s.afd = new ExecExec(search, result);
	}
	// With first true, scanDB primes the plan before stepping it. Later steps pass false and skip
	// the priming exec(stack, 0), but each step must still find three values on the stack, since
	// they are popped above.
	return(scanDB(stack, s.afd, first));
    }

    /**
     * Release the statement, if any
     */
    protected void close() throws DBException {
	// When no statement is held there is nothing to release, and the method returns without
	// effect.
	if (stnt != null) {
	    stnt.remove();
	}
    }

    /**
     * Show the DD domain definition for the specified name
     */
    protected boolean dstScan(DTSystem s, ValueStack stack, boolean first) throws DBException {
	// Same argument order as afdScan: the last value pushed goes to slot 2.
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// Cached in s.dst. Unlike afdScan, this plan always searches through its index, n6145.ndx over
	// dstk, with no mode check.
	if (s.dst == null) {
	    DBMetaKeyed index = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n6145.ndx",
		512, 69, 0, 0, null, 1, 3,
		dstk, s.session.indexMeta);
	    // t12.tab is described together with a separate data object, t12.dat, as t7.tab is in the
	    // view-tables methods.
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t12.tab", 2048, 105,
		10, 105,
		new DBMetaObject(
		    new DBTableId(null, 0,0,5),
		    "", "t12.dat"),
		DBUserCatalog.DOMAINS_COLUMNS,
		new DBMeta[] { index },
		session.catMeta
	    ).makeTable(s, 0);
	    table.link = s.head;
	    s.head = table;
	    table.open(1);
	    Interpretable[] test0 = {
		new StackBuffer(s.bind, 0, 1),
		new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[5], 1),
		DBUserCatalog.makeComp(2)
	    };
	    Interpretable[] test1 = {
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[6], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test0)
	    };
	    // Chains slot 0 to column 5, slot 1 to column 6 and slot 2 to column 7 of DOMAINS_COLUMNS.
	    // These are the same positions afdScan tests in COLUMNS_COLUMNS.
	    Interpretable[] where = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[7], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test1)
	    };
	    Interpretable[] keys = {
		new StackBuffer(s.bind, 0, 1),
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(s.bind, 2, 1)
	    };
	    // Returns the first three domain columns for each match.
	    Interpretable[] result = {
		new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[0], 1),
		new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[1], 1),
		new StackBuffer(table, DBUserCatalog.DOMAINS_COLUMNS[2], 1)
	    };
	    s.dst = new ExecExec(new ExecIndex(table, table.head, keys, where), result);
	}
	return(scanDB(stack, s.dst, first));
    }

    /**
     * Attach to a DDL system
     */
    public void exec(DTSystem s) {
	// Both fields are needed: session supplies catMeta and checkMode to every builder below.
	this.system = s;
	this.session = system.session;
    }

    /**
     * Attach to a DDL system given as args[0]
     */
    public void init(Object[] args) {
	// args[0] must be a DTSystem. Any other type throws ClassCastException, and an empty array
	// throws ArrayIndexOutOfBoundsException.
	exec((DTSystem)args[0]);
    }

    /**
     * Prime and execute an insert
     */
    static boolean insertDB(ValueStack stack, Executable query) throws DBException {
	// Primes on every call, because each insert runs in a single call with no first flag. The
	// result is true only when the step call returns 0.
	query.exec(stack, 0);
	return((query.exec(stack, 1) == 0));
    }

    /**
     * Prime (on the first call) and execute a purge
     */
    static boolean purgeDB(ValueStack stack, Executable query, boolean first) throws DBException {
	// Priming only on the first call lets later calls step the same purge without priming again. A
	// caller that always passes false never primes the plan.
	if (first) {
	    query.exec(stack, 0);
	}
	return((query.exec(stack, 1) == 0));
    }

    /**
     * Prime (on the first call) and execute a query
     */
    static boolean scanDB(ValueStack stack, Executable query, boolean first) throws DBException {
	// Example: a caller passes true for its first step, then false for each further step, so the
	// priming exec(stack, 0) runs once per scan.
	if (first) {
	    query.exec(stack, 0);
	}
	return(query.exec(stack, 1) == 0);
    }

    /**
     * Show the stack
     */
    protected void showStack(DTSystem s, ValueStack stack, String where, int depth) {
	// Writes a trace header, then dumps the whole stack; depth only sets how many values are
	// popped afterwards. For example, depth 2 removes the top two values, and zero or a negative
	// depth removes none.
	s.tracel(0, "stack(" + depth + ") for " + where);
	(new StackDump()).exec(stack);
	while (depth-- > 0) stack.popValue();
    }

    /**
     * Add view columns definition
     */
    protected boolean vctInsert(DTSystem s, ValueStack stack) throws DBException {
	// Pops seven arguments into slots 6 down to 0, so the last value pushed lands in slot 6.
	s.bind.putValue(stack.popValue(), 6, 0);
	s.bind.putValue(stack.popValue(), 5, 0);
	s.bind.putValue(stack.popValue(), 4, 0);
	s.bind.putValue(stack.popValue(), 3, 0);
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// Built once and cached in s.vcti. n4099.ndx over vctk is the same index file that vctPurge
	// describes.
	if (s.vcti == null) {
	    DBMetaKeyed index = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n4099.ndx",
		512, 79, 0, 0, null, 1025,
		vctk, s.session.indexMeta);
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t9.tab", 512, 81,
		8, 81,
		null,
		VIEW_COLUMNS_COLUMNS,
		new DBMeta[] { index },
		session.catMeta
	    ).makeTable(s, 0);
	    table.link = s.head;
	    s.head = table;
	    // Opened with mode 2, as in all the insert and purge methods.
	    table.open(2);
	    // Each pair feeds a bind slot into a target column, using mode 2 on the target. Columns 0
	    // to 7 take slots 6, 4, 3, 6, 1, 0, 2, 5, so slot 6 fills two columns. Example: pushing a,
	    // b, c, d, e, f, g gives the row g, e, d, g, b, a, c, f.
	    s.vcti = new ExecInsert(
		table,
		new Interpretable[] {
		    new StackBuffer(s.bind, 6, 1),
		    new StackBuffer(table, VIEW_COLUMNS_COLUMNS[0], 2),
		    new StackBuffer(s.bind, 4, 1),
		    new StackBuffer(table, VIEW_COLUMNS_COLUMNS[1], 2),
		    new StackBuffer(s.bind, 3, 1),
		    new StackBuffer(table, VIEW_COLUMNS_COLUMNS[2], 2),
		    new StackBuffer(s.bind, 6, 1),
		    new StackBuffer(table, VIEW_COLUMNS_COLUMNS[3], 2),
		    new StackBuffer(s.bind, 1, 1),
		    new StackBuffer(table, VIEW_COLUMNS_COLUMNS[4], 2),
		    new StackBuffer(s.bind, 0, 1),
		    new StackBuffer(table, VIEW_COLUMNS_COLUMNS[5], 2),
		    new StackBuffer(s.bind, 2, 1),
		    new StackBuffer(table, VIEW_COLUMNS_COLUMNS[6], 2),
		    new StackBuffer(s.bind, 5, 1),
		    new StackBuffer(table, VIEW_COLUMNS_COLUMNS[7], 2)
		},
		test,
		null,
		null
	    );
	}
	// insertDB primes and steps in this one call, returning true when the step reports 0.
	return(insertDB(stack, s.vcti));
    }

    /**
     * Remove view columns definition
     */
    protected boolean vctPurge(DTSystem s, ValueStack stack, boolean first) throws DBException {
	// Three arguments; the last one pushed goes to slot 2.
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// Cached in s.vctd, apart from s.vcti. The insert and the purge each build their own t9.tab
	// table object and each link it into s.head.
	if (s.vctd == null) {
	    DBMetaKeyed index = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n4099.ndx",
		512, 79, 0, 0, null, 1025, 3,
		vctk, s.session.indexMeta);
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t9.tab", 512, 81,
		8, 81,
		null,
		VIEW_COLUMNS_COLUMNS,
		new DBMeta[] { index },
		session.catMeta
	    ).makeTable(s, 0);
	    table.link = s.head;
	    s.head = table;
	    table.open(2);
	    Interpretable[] test0 = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(table, VIEW_COLUMNS_COLUMNS[0], 1),
		DBUserCatalog.makeComp(2)
	    };
	    Interpretable[] test1 = {
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(table, VIEW_COLUMNS_COLUMNS[1], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test0)
	    };
	    // Tests slot 2 with column 0, slot 1 with column 1 and slot 0 with column 2. By
	    // vctInsert's mapping, those columns hold its fourth, fifth and seventh pushed values. So
	    // pushing those three values in that order selects the row; for the row above, the pushes
	    // are d, e, g.
	    Interpretable[] where = {
		new StackBuffer(s.bind, 0, 1),
		new StackBuffer(table, VIEW_COLUMNS_COLUMNS[2], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test1)
	    };
	    // Keys follow column order 0, 1, 2, which means slots 2, 1, 0.
	    Interpretable[] keys = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(s.bind, 0, 1)
	    };
	    // The delete takes its rows from an index search that applies the same where chain.
	    s.vctd = new ExecDelete(
		table,
		new ExecIndex(table, table.head, keys, where),
		null
	    );
	}
	// first controls priming, as in scanDB. Three arguments are popped on every call regardless of
	// first.
	return(purgeDB(stack, s.vctd, first));
    }

    /**
     * Add view domains definition
     */
    protected boolean vddInsert(DTSystem s, ValueStack stack) throws DBException {
	// Seven arguments go into slots 6 down to 0, the last one pushed into slot 6.
	s.bind.putValue(stack.popValue(), 6, 0);
	s.bind.putValue(stack.popValue(), 5, 0);
	s.bind.putValue(stack.popValue(), 4, 0);
	s.bind.putValue(stack.popValue(), 3, 0);
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// Cached in s.vddi. The table is described with both n1001.ndx (vddk) and n1002.ndx (vfdk);
	// the second is the index vfdScan searches.
	if (s.vddi == null) {
	    DBMetaKeyed index = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n1001.ndx",
		512, 71, 0, 0, null,
		1025, vddk, s.session.indexMeta);
	    DBMetaKeyed index2 = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n1002.ndx",
		512, 69, 0, 0, null,
		1025, vfdk, s.session.indexMeta);
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t13.tab", 512, 71,
		7, 71,
		null,
		VIEW_DOMAINS_COLUMNS,
		new DBMeta[] { index, index2 },
		session.catMeta
	    ).makeTable(s, 0);
	    table.link = s.head;
	    s.head = table;
	    table.open(2);
	    // Columns 0 to 6 take slots 6, 5, 4, 2, 1, 0, 3. Example: pushing a, b, c, d, e, f, g
	    // gives the row g, f, e, c, b, a, d.
	    s.vddi = new ExecInsert(
		table,
		new Interpretable[] {
		    new StackBuffer(s.bind, 6, 1),
		    new StackBuffer(table, VIEW_DOMAINS_COLUMNS[0], 2),
		    new StackBuffer(s.bind, 5, 1),
		    new StackBuffer(table, VIEW_DOMAINS_COLUMNS[1], 2),
		    new StackBuffer(s.bind, 4, 1),
		    new StackBuffer(table, VIEW_DOMAINS_COLUMNS[2], 2),
		    new StackBuffer(s.bind, 2, 1),
		    new StackBuffer(table, VIEW_DOMAINS_COLUMNS[3], 2),
		    new StackBuffer(s.bind, 1, 1),
		    new StackBuffer(table, VIEW_DOMAINS_COLUMNS[4], 2),
		    new StackBuffer(s.bind, 0, 1),
		    new StackBuffer(table, VIEW_DOMAINS_COLUMNS[5], 2),
		    new StackBuffer(s.bind, 3, 1),
		    new StackBuffer(table, VIEW_DOMAINS_COLUMNS[6], 2)
		},
		test,
		null,
		null
	    );
	}
	// Returns true only when the step call reports 0.
	return (insertDB(stack, s.vddi));
    }

    /**
     * Remove view domains definition
     */
    protected boolean vddPurge(DTSystem s, ValueStack stack, boolean first) throws DBException {
	// Three arguments; the last one pushed goes to slot 2.
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// Cached in s.vddd. It describes the same two indexes on t13.tab as vddInsert.
	if (s.vddd == null) {
	    DBMetaKeyed index = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n1001.ndx",
		512, 71, 0, 0, null,
		1025, 3, vddk, s.session.indexMeta);
	    DBMetaKeyed index2 = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n1002.ndx",
		512, 69, 0, 0, null,
		1025, vfdk, s.session.indexMeta);
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t13.tab", 512, 71,
		7, 71,
		null,
		VIEW_DOMAINS_COLUMNS,
		new DBMeta[] { index, index2 },
		session.catMeta
	    ).makeTable(s, 0);
	    table.link = s.head;
	    s.head = table;
	    table.open(2);
	    Interpretable[] test0 = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(table, VIEW_DOMAINS_COLUMNS[0], 1),
		DBUserCatalog.makeComp(2)
	    };
	    Interpretable[] test1 = {
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(table, VIEW_DOMAINS_COLUMNS[1], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test0)
	    };
	    // Tests slot 2 with column 0, slot 1 with column 1 and slot 0 with column 2. By
	    // vddInsert's mapping, those hold its fifth, sixth and seventh pushed values. Pushing
	    // those in their original order, e, f, g in the example above, addresses that row.
	    Interpretable[] where = {
		new StackBuffer(s.bind, 0, 1),
		new StackBuffer(table, VIEW_DOMAINS_COLUMNS[2], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test1)
	    };
	    Interpretable[] keys = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(s.bind, 0, 1)
	    };
	    // The delete reads its rows through table.head with keys in slot order 2, 1, 0.
	    s.vddd = new ExecDelete(
		table,
		new ExecIndex(table, table.head, keys, where),
		null
	    );
	}
	// Priming follows first, as in vctPurge.
	return(purgeDB(stack, s.vddd, first));
    }

    /**
     * Add view tables definition
     */
    protected boolean vdtInsert(DTSystem s, ValueStack stack) throws DBException {
	// Six arguments go into slots 5 down to 0, the last one pushed into slot 5.
	s.bind.putValue(stack.popValue(), 5, 0);
	s.bind.putValue(stack.popValue(), 4, 0);
	s.bind.putValue(stack.popValue(), 3, 0);
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// Cached in s.vdti. t7.tab is described with its data object, t7.dat, and one index, n4096.ndx
	// over vdtk.
	if (s.vdti == null) {
	    DBMetaKeyed index = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n4096.ndx",
		512, 39, 0, 0, null,
		1025, vdtk, s.session.indexMeta);
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t7.tab",
		512, 53, 5, 53,
		new DBMetaObject(
		    new DBTableId(null, 0,0,5),
		    "", "t7.dat"),
		DBCatalog.VIEWS_COLUMNS,
		new DBMeta[] { index },
		session.catMeta
	    ).makeTable(s, 0);
	    table.link = s.head;
	    s.head = table;
	    table.open(2);
	    // Columns 0 to 5 take slots 5, 1, 0, 2, 3, 4. Example: pushing a, b, c, d, e, f gives the
	    // row f, b, a, c, d, e.
	    s.vdti = new ExecInsert(
		table,
		new Interpretable[] {
		    new StackBuffer(s.bind, 5, 1),
		    new StackBuffer(table, DBCatalog.VIEWS_COLUMNS[0], 2),
		    new StackBuffer(s.bind, 1, 1),
		    new StackBuffer(table, DBCatalog.VIEWS_COLUMNS[1], 2),
		    new StackBuffer(s.bind, 0, 1),
		    new StackBuffer(table, DBCatalog.VIEWS_COLUMNS[2], 2),
		    new StackBuffer(s.bind, 2, 1),
		    new StackBuffer(table, DBCatalog.VIEWS_COLUMNS[3], 2),
		    new StackBuffer(s.bind, 3, 1),
		    new StackBuffer(table, DBCatalog.VIEWS_COLUMNS[4], 2),
		    new StackBuffer(s.bind, 4, 1),
		    new StackBuffer(table, DBCatalog.VIEWS_COLUMNS[5], 2)
		},
		test,
		null,
		null
	    );
	}
	// Returns true only when the step call reports 0.
	return(insertDB(stack, s.vdti));
    }

    /**
     * Remove view tables definition
     */
    protected boolean vdtPurge(DTSystem s, ValueStack stack) throws DBException {
	// Three arguments; the last one pushed goes to slot 2.
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// Cached in s.vdtd. It describes the same table, data object and index as vdtInsert.
	if (s.vdtd == null) {
	    DBMetaKeyed index = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n4096.ndx",
		512, 39, 0, 0, null,
		1025, vdtk, s.session.indexMeta);
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t7.tab",
		512, 53, 5, 53,
		new DBMetaObject(
		    new DBTableId(null, 0,0,5),
		    "", "t7.dat"),
		DBCatalog.VIEWS_COLUMNS,
		new DBMeta[] { index },
		session.catMeta
	    ).makeTable(s, 0);
	    table.link = s.head;
	    s.head = table;
	    table.open(2);
	    Interpretable[] test0 = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(table, DBCatalog.VIEWS_COLUMNS[0], 1),
		DBUserCatalog.makeComp(2)
	    };
	    Interpretable[] test1 = {
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(table, DBCatalog.VIEWS_COLUMNS[1], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test0)
	    };
	    // Tests slot 2 with column 0, slot 1 with column 1 and slot 0 with column 2. By
	    // vdtInsert's mapping, those hold its sixth, second and first pushed values. Pushing a, b,
	    // f for the example row above therefore addresses it.
	    Interpretable[] where = {
		new StackBuffer(s.bind, 0, 1),
		new StackBuffer(table, DBCatalog.VIEWS_COLUMNS[2], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test1)
	    };
	    Interpretable[] keys = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(s.bind, 0, 1)
	    };
	    s.vdtd = new ExecDelete(
		table,
		new ExecIndex(table, table.head, keys, where),
		null
	    );
	}
	// Unlike the other purge methods, this one has no first parameter and passes true. Every call
	// therefore primes the delete before stepping it.
	return(purgeDB(stack, s.vdtd, true));
    }

    /**
     * Show the DD view table information for a domain
     */
    protected boolean vfdScan(DTSystem s, ValueStack stack, boolean first) throws DBException {
	// Three arguments; the last one pushed goes to slot 2.
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// The arguments are popped before this check, so the stack ends the same whether or not the
	// mode allows the scan. Without mode 2, the method returns false and builds nothing.
	if (!session.checkMode(2)) {
	    return(false);
	}
	// Cached in s.vfd. It reads t13.tab through n1002.ndx, the second index that vddInsert
	// describes.
	if (s.vfd == null) {
	    DBMetaKeyed index = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n1002.ndx",
		512, 69, 0, 0, null, 1, 3,
		vfdk, s.session.indexMeta);
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t13.tab", 512, 71,
		7, 71,
		null,
		VIEW_DOMAINS_COLUMNS,
		new DBMeta[] { index },
		session.catMeta
	    ).makeTable(s, 0);
	    table.link = s.head;
	    s.head = table;
	    table.open(1);
	    Interpretable[] test0 = {
		new StackBuffer(s.bind, 0, 1),
		new StackBuffer(table, VIEW_DOMAINS_COLUMNS[3], 1),
		DBUserCatalog.makeComp(2)
	    };
	    Interpretable[] test1 = {
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(table, VIEW_DOMAINS_COLUMNS[4], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test0)
	    };
	    // Chains slot 0 with column 3, slot 1 with column 4 and slot 2 with column 5. By
	    // vddInsert's mapping, those hold its third, second and first pushed values, so pushing c,
	    // b, a finds the example row g, f, e, c, b, a, d.
	    Interpretable[] where = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(table, VIEW_DOMAINS_COLUMNS[5], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test1)
	    };
	    // Keys are given in slot order 0, 1, 2.
	    Interpretable[] keys = {
		new StackBuffer(s.bind, 0, 1),
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(s.bind, 2, 1)
	    };
	    // Returns columns 0, 1, 2 and 6. Column 6 holds vddInsert's fourth pushed value.
	    Interpretable[] result = {
		new StackBuffer(table, VIEW_DOMAINS_COLUMNS[0], 1),
		new StackBuffer(table, VIEW_DOMAINS_COLUMNS[1], 1),
		new StackBuffer(table, VIEW_DOMAINS_COLUMNS[2], 1),
		new StackBuffer(table, VIEW_DOMAINS_COLUMNS[6], 1)
	    };
	    s.vfd = new ExecExec(new ExecIndex(table, table.head, keys, where), result);
	}
	return(scanDB(stack, s.vfd, first));
    }

    /**
     * Show the DD view table information for a table
     */
    protected boolean vftScan(DTSystem s, ValueStack stack, boolean first) throws DBException {
	// Three arguments; the last one pushed goes to slot 2.
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// Cached in s.vft. It reads t8.tab through n4098.ndx, the second index that vttInsert
	// describes.
	if (s.vft == null) {
	    DBMetaKeyed index = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n4098.ndx",
		512, 69, 0, 0, null, 1, 3,
		vftk, s.session.indexMeta);
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t8.tab",
		512, 63, 6, 63,
		null,
		VIEW_TABLES_COLUMNS,
		new DBMeta[] { index },
		session.catMeta
	    ).makeTable(s, 0);
	    table.link = s.head;
	    s.head = table;
	    table.open(1);
	    Interpretable[] test0 = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(table, VIEW_TABLES_COLUMNS[3], 1),
		DBUserCatalog.makeComp(2)
	    };
	    Interpretable[] test1 = {
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(table, VIEW_TABLES_COLUMNS[4], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test0)
	    };
	    // Chains slot 2 with column 3, slot 1 with column 4 and slot 0 with column 5. By
	    // vttInsert's mapping, those hold its sixth, second and first pushed values. So pushing a,
	    // b, f finds the row built from a to f.
	    Interpretable[] where = {
		new StackBuffer(s.bind, 0, 1),
		new StackBuffer(table, VIEW_TABLES_COLUMNS[5], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test1)
	    };
	    // Keys are given in slot order 2, 1, 0, that is, the values tested against columns 3, 4
	    // and 5.
	    Interpretable[] keys = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(s.bind, 0, 1)
	    };
	    // Returns the first three columns of each matching row.
	    Interpretable[] result = {
		new StackBuffer(table, VIEW_TABLES_COLUMNS[0], 1),
		new StackBuffer(table, VIEW_TABLES_COLUMNS[1], 1),
		new StackBuffer(table, VIEW_TABLES_COLUMNS[2], 1)
	    };
	    s.vft = new ExecExec(new ExecIndex(table, table.head, keys, where), result);
	}
	return(scanDB(stack, s.vft, first));
    }

    /**
     * Add view tables definition
     */
    protected boolean vttInsert(DTSystem s, ValueStack stack) throws DBException {
	// Six arguments go into slots 5 down to 0, the last one pushed into slot 5.
	s.bind.putValue(stack.popValue(), 5, 0);
	s.bind.putValue(stack.popValue(), 4, 0);
	s.bind.putValue(stack.popValue(), 3, 0);
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// Cached in s.vtti. t8.tab is described with n4097.ndx (vttk) and n4098.ndx (vftk).
	if (s.vtti == null) {
	    DBMetaKeyed index = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n4097.ndx",
		512, 69, 0, 0, null,
		1025, vttk, s.session.indexMeta);
	    DBMetaKeyed index2 = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n4098.ndx",
		512, 69, 0, 0, null,
		1025, vftk, s.session.indexMeta);
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t8.tab",
		512, 63, 6, 63,
		null,
		VIEW_TABLES_COLUMNS,
		new DBMeta[] { index, index2 },
		session.catMeta
	    ).makeTable(s, 0);
	    table.link = s.head;
	    s.head = table;
	    table.open(2);
	    // Columns 0 to 6 take slots 5, 3, 2, 5, 1, 0, 4, so slot 5 fills two columns. Example:
	    // pushing a, b, c, d, e, f gives the row f, d, c, f, b, a, e.
	    s.vtti = new ExecInsert(
		table,
		new Interpretable[] {
		    new StackBuffer(s.bind, 5, 1),
		    new StackBuffer(table, VIEW_TABLES_COLUMNS[0], 2),
		    new StackBuffer(s.bind, 3, 1),
		    new StackBuffer(table, VIEW_TABLES_COLUMNS[1], 2),
		    new StackBuffer(s.bind, 2, 1),
		    new StackBuffer(table, VIEW_TABLES_COLUMNS[2], 2),
		    new StackBuffer(s.bind, 5, 1),
		    new StackBuffer(table, VIEW_TABLES_COLUMNS[3], 2),
		    new StackBuffer(s.bind, 1, 1),
		    new StackBuffer(table, VIEW_TABLES_COLUMNS[4], 2),
		    new StackBuffer(s.bind, 0, 1),
		    new StackBuffer(table, VIEW_TABLES_COLUMNS[5], 2),
		    new StackBuffer(s.bind, 4, 1),
		    new StackBuffer(table, VIEW_TABLES_COLUMNS[6], 2)
		},
		test,
		null,
		null
	    );
	}
	// Returns true only when the step call reports 0.
	return(insertDB(stack, s.vtti));
    }

    /**
     * Remove view tables definition
     */
    protected boolean vttPurge(DTSystem s, ValueStack stack, boolean first) throws DBException {
	// Three arguments; the last one pushed goes to slot 2.
	s.bind.putValue(stack.popValue(), 2, 0);
	s.bind.putValue(stack.popValue(), 1, 0);
	s.bind.putValue(stack.popValue(), 0, 0);
	// Cached in s.vttd. It describes the same two indexes as vttInsert.
	if (s.vttd == null) {
	    DBMetaKeyed index = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n4097.ndx",
		512, 69, 0, 0, null,
		1025, 3, vttk, s.session.indexMeta);
	    DBMetaKeyed index2 = new DBMetaKeyed(
		new DBTableId(null, 0,0,2),
		"", "n4098.ndx",
		512, 69, 0, 0, null,
		1025, vftk, s.session.indexMeta);
	    DBTable table = new DBMetaVariable(
		new DBTableId(null, 0,0,4),
		"", "t8.tab",
		512, 63, 6, 63,
		null,
		VIEW_TABLES_COLUMNS,
		new DBMeta[] { index, index2 },
		session.catMeta
	    ).makeTable(s, 0);
	    table.link = s.head;
	    s.head = table;
	    table.open(2);
	    Interpretable[] test0 = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(table, VIEW_TABLES_COLUMNS[0], 1),
		DBUserCatalog.makeComp(2)
	    };
	    Interpretable[] test1 = {
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(table, VIEW_TABLES_COLUMNS[1], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test0)
	    };
	    // Tests slot 2 with column 0, slot 1 with column 1 and slot 0 with column 2. By
	    // vttInsert's mapping, those hold its sixth, fourth and third pushed values, so pushing c,
	    // d, f addresses the example row.
	    Interpretable[] where = {
		new StackBuffer(s.bind, 0, 1),
		new StackBuffer(table, VIEW_TABLES_COLUMNS[2], 1),
		DBUserCatalog.makeComp(2),
		((StackLogf) DBUserCatalog.makeOp(new StackLogf(), 0)).set(test1)
	    };
	    Interpretable[] keys = {
		new StackBuffer(s.bind, 2, 1),
		new StackBuffer(s.bind, 1, 1),
		new StackBuffer(s.bind, 0, 1)
	    };
	    s.vttd = new ExecDelete(
		table,
		new ExecIndex(table, table.head, keys, where),
		null
	    );
	}
	// Priming follows first, as in the other purges that take that flag.
	return(purgeDB(stack, s.vttd, first));
    }
}
