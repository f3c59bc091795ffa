/*
 * Runs schema (DDL) statements that arrive as a parse tree of Node and Edge objects. exec looks up
 * the root node's name in ddTable, which maps it either to an Integer code handled by a switch or
 * to a DBIndirectClass that builds another Executable around this object. The create paths check
 * the tree, then push catalog row values onto a ValueStack in a fixed order and call insert
 * helpers such as tdtInsert, adtInsert, ndxInsert and vdtInsert. Lookups work through
 * system.stack: a search call consumes a name and owner and leaves a row that callers pop or drop
 * by count. Statements run one at a time under a lock on the static ddTable, and each run ends by
 * cleaning every table and index file chained from system.head.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBIndirectClass;
import COM.RalbeTo.DBSystem.DBObjLocator;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableFile;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.Keyed;
import COM.RalbeTo.DBSystem.KeyedAccess;
import COM.RalbeTo.DBSystem.KeyedNdx;
import COM.RalbeTo.DBSystem.Sortable;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Instances are built per statement: the constructor binds the statement edge, and
 * exec(ValueStack, int) runs it once; catalog names come from the inherited session (userDatabase,
 * catalogName).
 */
public class ExecDDL extends ExecDDLs implements Executable {

    /**
     * Codes stored as Integer values in ddTable and switched on in exec; a result of 0 from the
     * generic exec means an indirect executor has already run the statement.
     */
    public static final int DDCREATETABLE = 1, DDDROPTABLE = 2, DDCREATEINDEX = 3, DDCREATEUNIQUE = 4, DDDROPINDEX = 5, DDCREATEVIEW = 6, DDDROPVIEW = 7, DDCREATECLASS = 8, DDDROPCLASS = 9, DDREINDEX = 10, DDDROPFK = 11;
    /**
     * Keys are root node names; the same static table also serves as the lock that makes DDL
     * execution single-threaded across all instances.
     */
    public static Hashtable ddTable = new Hashtable();
    /**
     * Cached statement root, equal to edge.obj cast to Node.
     */
    Node node;
    Edge edge;
    DTTable tab;

    /**
     * Lazily filled Class caches: execDdlClass is set during static initialisation,
     * serializableClass on the first createClass.
     */
    static Class execDdlClass;
    static Class serializableClass;

    static {
        // Constructor parameter types for the indirect executors: a single ExecDDL, matching the
        // new Object[]{this} that exec passes to makeInstance.
        Class cs[] = {
            execDdlClass != null
            ? execDdlClass : (execDdlClass = classForName("COM.RalbeTo.DTSystem.ExecDDL"))
        };
        // One DBIndirectClass object is stored under three user keys and another under two
        // privilege keys, so the code does not tell those statements apart; the built instance
        // receives this ExecDDL, whose edge still holds the statement node.
        DBIndirectClass createUser = new DBIndirectClass("COM.RalbeTo.DTSystem.ExecDDLa", cs, null, 3);
        DBIndirectClass createPriv = new DBIndirectClass("COM.RalbeTo.DTSystem.ExecDDLb", cs, null, 5);
        ddTable.put("createtable", new Integer(DDCREATETABLE));
        ddTable.put("droptable", new Integer(DDDROPTABLE));
        ddTable.put("createindex", new Integer(DDCREATEINDEX));
        ddTable.put("createunique", new Integer(DDCREATEUNIQUE));
        ddTable.put("dropindex", new Integer(DDDROPINDEX));
        ddTable.put("createview", new Integer(DDCREATEVIEW));
        ddTable.put("dropview", new Integer(DDDROPVIEW));
        ddTable.put("createclass", new Integer(DDCREATECLASS));
        ddTable.put("dropclass", new Integer(DDDROPCLASS));
        ddTable.put("reindex", new Integer(DDREINDEX));
        ddTable.put("dropfk", new Integer(DDDROPFK));
        ddTable.put("createuser", createUser);
        ddTable.put("dropuser", createUser);
        ddTable.put("alteruser", createUser);
        ddTable.put("grantprivilege", createPriv);
        ddTable.put("revokeprivilege", createPriv);
    }

    /**
     * The edge must be non-null and its obj a Node, or the cast fails with ClassCastException.
     */
    public ExecDDL(DTSystem system, Edge e, DTTable t) {
	super(system);
	edge = e;
	node = (Node) (edge.obj);
	tab = t;
    }

    /**
	 * Add columns for view creation
	 */
    protected int addColumns(DTSystem system, ValueStack stack, String tName, Edge e,
    DTAttr[] dTAttr) throws DBException {
	// For each view attribute, twelve values are pushed in catalog column order and loadDBClass
	// adds three more, then adtInsert stores the row. Columns get positions 1, 2, 3 in array
	// order. The loop stops at the first failed insert and returns -13; an empty array returns 0
	// and inserts nothing.
	int ret = 0;
	int pos = 1;
	for (int i = 0; ret == 0 && i < dTAttr.length; i++) {
	    TypeDescr tD = dTAttr[i].type;
	    byte type = tD.type;
	    int width = tD.width;
	    int len = tD.len;
	    int scale = tD.scale;
	    long flag = tD.flag;

	    stack.pushValue((byte) 69, dTAttr[i].name);
	    stack.pushValue((byte) 69, tName);
	    stack.pushValue((byte) 69, session.userDatabase);
	    // Where the table version pushes the column's byte offset in the record, view columns push
	    // the fixed value 2.
	    stack.pushValue((byte) 19, (byte) 2);
	    stack.pushValue((byte) 19, new Long(width));
	    // Class-typed columns (type 2) store no type name; their class is described by the three
	    // values loadDBClass pushes.
	    stack.pushValue((byte) 69, type == 2 ? null : Value.typeName(type));
	    stack.pushValue((byte) 19, new Long(pos++));
	    // Bit 2 is stripped from the stored flags and becomes the separate value pushed three
	    // lines below: 1 when the bit is clear, 0 when set. Example: flag 3 is stored as 1,
	    // followed by 0.
	    stack.pushValue((byte) 19, new Long(flag & (~2L)));
	    stack.pushValue((byte) 19, new Long(scale));
	    stack.pushValue((byte) 19, new Long(len));
	    stack.pushValue((byte) 17, new Long((flag & 2L) == 0L ? 1 : 0));
	    stack.pushValue((byte) 69, session.catalogName);
	    loadDBClass(stack, tD);
	    // The boolean tells adtInsert whether the column is class-typed.
	    if (!adtInsert(system, stack, type == 2)) {
		ret = -13;
	    }
	}
	return ret;
    }

    /**
	 * Add Columns for table creation
	 */
    protected int addColumns(DTSystem system, ValueStack stack, String tName, Node n,
    int i, int cVarHead, int cFixHead, int pos) throws DBException {
	// Walks the create node from edge i, skipping nodes that are not "type" column definitions.
	// cVarHead and cFixHead are running byte offsets: variable columns (types 2, 69, 70) are
	// placed from cVarHead, the rest from cFixHead. Example with createTable's start values:
	// type-69 widths 10 and 20 then a fixed width 8 give nVarWidth 30, offsets 1 and 11, and the
	// fixed column at 1 + 30 = 31.
	int ret = 0;
	for (; ret == 0 && i < n.edge.length; i++) {
	    Node nln = (Node) (n.edge[i].obj);
	    if (nln.name.equals("type")) {
		TypeDescr tD = (TypeDescr) nln.edge[1].obj;
		byte type = tD.type;
		int width = tD.width;
		int scale = tD.scale;
		int len = tD.len;
		boolean longAttr = false;
		// Class-typed columns are recorded with width 10 and zero length and scale, whatever the
		// descriptor holds.
		if (type == 2) {
		    width = 10;
		    longAttr = true;
		    len = scale = 0;
		} else {
		    switch (type) {
			case 69:
			case 70:
			    longAttr = true;
			    break;
		    }
		}
		long flag = tD.flag;

		stack.pushValue((byte) 69, nln.edge[0].obj);
		stack.pushValue((byte) 69, tName);
		stack.pushValue((byte) 69, session.userDatabase);
		stack.pushValue((byte) 19, new Long(longAttr ? cVarHead
		: cFixHead));
		stack.pushValue((byte) 19, new Long(width));
		stack.pushValue((byte) 69, type == 2 ? null : Value.typeName(type));
		stack.pushValue((byte) 19, new Long(pos++));
		stack.pushValue((byte) 19, new Long(flag & (~2L)));
		// A negative scale is stored as 0; the foreign key type check clamps both sides the same
		// way.
		if (scale < 0) {
		    scale = 0;
		}
		stack.pushValue((byte) 19, new Long(scale));
		stack.pushValue((byte) 19, new Long(len));
		stack.pushValue((byte) 17, new Long((flag & 2L) == 0L ? 1 : 0));
		stack.pushValue((byte) 69, session.catalogName);
		loadDBClass(stack, tD);
		// Offsets advance only after a successful insert; a failure sets -13, which ends the loop.
		if (adtInsert(system, stack, type == 2)) {
		    if (longAttr) {
			cVarHead += width;
		    } else {
			cFixHead += width;
		    }
		} else {
		    ret = -13;
		}
	    }
	}
	return ret;
    }

    /**
	 * Follows an attribute down to the relation it is derived from
	 */
    private void attrDescend(DTTable table, DTAttr attr) {
	// i is the index of the attribute's relation in this table's relTab, j that relation's parent;
	// relParent is called only with a valid index.
	int i = system.idFromDTRel(table, attr.rel);
	int j = (i < 0) ? i : system.relParent(table.relTab, i);
	// A base table's relation has no table under it (DTSystem gives base tables their columns).
	if (i < 0 || table.relTab[i].table == null) {
	    return;
	}
	// Descends one level into the sub-table that supplies the relation, then looks for the
	// matching attribute under the parent relation.
	table = table.relTab[i].table;
	DTRel rel = table.relTab[j].rel;
	if (table.attr != null) {
	    for (int k = 0; k < table.attr.length; k++) {
		// An attribute matches only when it belongs to the very same DTRel object (identity test)
		// and equals the given attribute.
		if (rel != table.attr[k].rel || !attr.equals(table.attr[k])) {
		    continue;
		}
		// Recurses from the match and stops at the first one; when none matches, the walk ends at
		// this level.
		attrDescend(table, table.attr[k]);
		break;
	    }
	}
    }

    /**
     * Returns the name of the attribute at the bottom of its derivation chain; createView uses
     * this to map each view column to its base column name. Tables with flag 0x1000 stop at once.
     * Example: a view column "total" built from a sub-select column that comes from base column
     * "amount" returns "amount".
     */
    protected String attrSource(DTTable table, DTAttr attr) {
	if ((table.flag & 0x1000) != 0) {
	    return attr.name;
	}
	// The loop body runs at most once, since it either returns or breaks; deeper levels are
	// reached by the recursive call.
	for (int i = system.idFromDTRel(table, attr.rel); i >= 0 && table.relTab[i].table != null;) {
	    int j = system.relParent(table.relTab, i);
	    table = table.relTab[i].table;
	    DTRel rel = table.relTab[j].rel;
	    for (int k = 0; table.attr != null && k < table.attr.length; k++) {
		if (rel != table.attr[k].rel || !attr.equals(table.attr[k])) {
		    continue;
		}
		return attrSource(table, table.attr[k]);
	    }
	    break;
	}
	return attr.name;
    }

    /**
     * True when the class itself, any of its interfaces (searched recursively), or its superclass
     * chain has the given name. The superclass is followed only when DBSession.checkClass rejects
     * the current class's name, so the climb stops at the first class that check accepts.
     */
    protected boolean checkImplements(Class javaClass, String cName) {
	if (javaClass.getName().equals(cName)) {
	    return true;
	}
	Class sup = javaClass.getSuperclass();
	if (sup != null) {
	    String className = javaClass.getName();
	    if (!DBSession.checkClass(className) && checkImplements(sup, cName)) {
		return true;
	    }
	}
	int i = 0;
	Class[] intf = javaClass.getInterfaces();
	while (i < intf.length && !checkImplements(intf[i], cName)) {
	    i++;
	}
	return i < intf.length;
    }

    /**
     * inherits holds the class names listed in the CREATE CLASS statement; a matching entry is set
     * to null to mark it satisfied, and only the first equal entry is cleared. A supertype that is
     * not listed must pass DBSession.checkClass, else -55.
     */
    protected void checkInherits(String[] inherits, String cName, Edge e) throws DBException {
	for (int i = 0; i < inherits.length; i++) {
	    if (cName.equals(inherits[i])) {
		inherits[i] = null;
		return;
	    }
	}
	if (!DBSession.checkClass(cName)) {
	    throw new DDException(-55, e);
	}
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the static initialiser
     * and createClass can call it without a throws clause.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException ce) {
	    throw new NoClassDefFoundError(ce.getMessage());
	}
    }

    /**
     * Only DBTableFile instances have their file page cleaned; any other table is only traced.
     */
    protected void clean(DBTable table) throws DBException {
	system.session.tracel(1, 0,
	"ddl:clean(" + table + ")");
	if (table instanceof DBTableFile) {
	    DBTableFile tab = (DBTableFile) table;
	    tab.file.cleanPage(tab);
	}
    }

    /**
     * Builds the catalog entries for a key constraint index of a new table, then starts and
     * removes the sortable without filling it, since createTable calls this right after emptying
     * the new table. The mode is 4 when session mode 10 is set, else 6. A null sortable gives -32.
     */
    protected void controlIndex(DTSystem system, ValueStack stack, String indexName,
    String tableName, String indexType, int uniqueness,
    int dbms, Edge edge, String fkeyOwner, String fkeyCatalog) throws DBException {
	int ret = 0;
	Sortable S = makeIndex(system, stack, indexName, tableName, indexType,
	system.session.checkMode(10) ? 4 : 6,
	dbms, uniqueness, edge, fkeyOwner, fkeyCatalog);
	if (S != null) {
	    S.start(system, 4);
	    S.remove();
	} else {
	    throw new DDException(-32, edge);
	}
    }

    /**
	 * Create a class
	 */
    protected void createClass(DTSystem system, ValueStack stack, Node ddtCreate) throws DBException {
	// Edge 0 holds the SQL class name and edge 1 the Java class name. An optional edge 2 is either
	// a list node (op 4) of inherited classes, in which case a fourth edge turns on primaryKey, or
	// any other edge, which turns it on alone.
	checkAuthName(system, ddtCreate.edge[0]);
	String user = getAuthName(ddtCreate.edge[0]);
	String className = ddtCreate.edge[1].obj.toString();
	String[] inherits = new String[0];
	int primaryKey;
	if (ddtCreate.edge.length > 2) {
	    edge = ddtCreate.edge[2];
	    if (edge.op == 4) {
		primaryKey = (ddtCreate.edge.length > 3) ? 1 : 0;
		Node nln = (Node) edge.obj;
		inherits = new String[nln.edge.length];
		for (int i = 0; i < inherits.length; i++) {
		    // Each inherited name is resolved as a class domain, -58 if unknown; after six values
		    // are dropped the next value popped is taken as that domain's Java class name.
		    system.loadClassReference(stack, nln.edge[i]);
		    if (system.session.findDBClassDomain(stack) == null) {
			throw new DDException(-58, nln.edge[i]);
		    }
		    stackDrop(stack, 6);
		    inherits[i] = stack.popValue().toString();
		}

	    } else {
		primaryKey = 1;
	    }
	} else {
	    primaryKey = 0;
	}
	// The class bytes come from the session and are defined through a ForceClassLoader; missing
	// bytes, ClassNotFoundException and LinkageError all end in -41.
	byte[] classBytes = session.loadClassBytes(className);
	if (classBytes == null) {
	    throw new DDException(-41, ddtCreate.edge[1]);
	}
	Class newClass = null;
	try {
	    newClass = (Class) (new ForceClassLoader(session, className,
	    classBytes)).loadClass(className);
	} catch (ClassNotFoundException ce) {
	    throw new DDException(-41, ddtCreate.edge[1]);
	} catch (LinkageError ce) {
	    throw new DDException(-41, ddtCreate.edge[1]);
	}
	String wholeClassName = newClass.getName();
	// -45 when the SQL name is a built-in class or checkJava refuses the Java name; -42 unless the
	// SQL name equals the Java simple name ignoring case, e.g. "point" matches "geo.Point".
	if (DTCatalog.findBuiltInClass(user) != null || !checkJava(wholeClassName)) {
	    throw new DDException(-45, ddtCreate.edge[1]);
	}
	if (!user.equalsIgnoreCase(wholeClassName.substring(
	wholeClassName.lastIndexOf('.') + 1))) {
	    throw new DDException(-42, ddtCreate.edge[1]);
	}
	// The superclass must be listed or pass checkInherits; its name is kept for the row only when
	// it cleared the first listed entry, inherits[0].
	Class sc = newClass.getSuperclass();
	String clName = null;
	if (sc != null) {
	    clName = sc.getName();
	    checkInherits(inherits, clName, ddtCreate.edge[1]);
	    if (inherits.length == 0 || inherits[0] != null) {
		clName = null;
	    }
	}
	// Serializable counts when it is a direct interface or reachable through checkImplements on
	// superclasses and super-interfaces.
	String serializableName = (serializableClass != null ? serializableClass
	: (serializableClass = classForName("java.io.Serializable"))).getName();
	int i = 0;
	boolean implSer = false;
	Class[] intf = newClass.getInterfaces();
	while (i < intf.length) {
	    String interfaceName = intf[i].getName();
	    implSer = implSer || serializableName.equals(interfaceName);
	    // Each direct interface is checked like the superclass, clearing its entry or needing
	    // DBSession.checkClass.
	    checkInherits(inherits, interfaceName, ddtCreate.edge[1]);
	    i++;
	}
	implSer = implSer || checkImplements(newClass, serializableName);
	if (inherits.length != intf.length + 1) {
	    // Any entry still non-null names a listed class the Java class neither extends nor
	    // implements, giving -56.
	    for (i = 0; i < inherits.length; i++) {
		if (inherits[i] != null) {
		    throw new DDException(-56, ddtCreate.edge[1]);
		}
	    }
	}
	// Type code chosen in this order: 0 for an interface, 1 for an abstract class, 5 for a
	// concrete class implementing Serializable, 2 for any other concrete class.
	int type;
	if (newClass.isInterface()) {
	    type = 0;
	} else {
	    int mod = newClass.getModifiers();
	    if (Modifier.isAbstract(mod)) {
		type = 1;
	    } else if (Modifier.isInterface(mod)) {
		type = 1;
	    } else if (implSer) {
		type = 5;
	    } else {
		type = 2;
	    }
	}
	// Row values: catalog, schema, SQL name, the language "java", then one value pushed with (69,
	// 2).
	stack.pushValue((byte) 69, session.catalogName);
	stack.pushValue((byte) 69, session.userDatabase);
	stack.pushValue((byte) 69, user);
	stack.pushValue((byte) 69, "java");
	stack.pushValue((byte) 69, (byte) 2);
	// When the superclass is a known class, findDBClass's result, after six values are dropped,
	// supplies the superclass part of the row; otherwise three (69, 2) values are pushed in its
	// place.
	if (clName != null) {
	    stack.pushValue((byte) 69, clName);
	    if (session.findDBClass(stack) != null) {
		stackDrop(stack, 6);
	    } else {
		clName = null;
	    }
	}
	if (clName == null) {
	    stack.pushValue((byte) 69, (byte) 2);
	    stack.pushValue((byte) 69, (byte) 2);
	    stack.pushValue((byte) 69, (byte) 2);
	}
	stack.pushValue((byte) 69, wholeClassName);
	// With a primary key the class bytes are not stored and a (69, 2) value is pushed; otherwise a
	// DBObjLocator over the bytes is stored.
	if (primaryKey != 0) {
	    stack.pushValue((byte) 69, (byte) 2);
	} else {
	    stack.pushValue((byte) 69, new DBObjLocator(system.session,
	    classBytes));
	}
	// The type code chosen above and a constant 0 end the row; a failed dctInsert gives -43.
	stack.pushValue((byte) 17, new Long(type));
	stack.pushValue((byte) 17, new Long(0L));
	showStack(system, stack, "dctInsert", 0);
	if (!dctInsert(system, stack)) {
	    throw new DDException(-43, ddtCreate.edge[0]);
	}
    }

    /**
	 * Create an Index
	 */
    protected void createIndex(DTSystem system, ValueStack stack, Node ddtCreate, boolean unique) throws DBException {
	// The unique flag is passed in makeIndex's dbms position, with 0 as its uniqueness argument.
	checkAuthName(system, ddtCreate.edge[0]);
	checkAuthName(system, ddtCreate.edge[1]);
	String indexName = getAuthName(ddtCreate.edge[0]);
	String tableName = getAuthName(ddtCreate.edge[1]);
	Sortable S = makeIndex(system, stack, indexName, tableName, ".ndx",
	system.session.checkMode(10) ? 4 : 6,
	unique ? 1 : 0, 0, ddtCreate.edge[2], null, null);
	int error;
	// After makeIndex records the index, buildIndex fills it from the table's rows; on any nonzero
	// result the index is purged by name and schema, and result 4 is reported as -68.
	if (S == null) {
	    error = -32;
	} else if ((error = buildIndex(system, stack, S, tableName)) != 0) {
	    stack.pushValue((byte) 66, indexName);
	    stack.pushValue((byte) 66, session.userDatabase);
	    purgeIndex(system, stack);
	    if (error == 4) {
		error = -68;
	    }
	}
	if (error != 0) {
	    throw new DDException(error, ddtCreate.edge[0]);
	}
    }

    /**
	 * Create table
	 */
    protected void createTable(DTSystem system, ValueStack stack, Node ddtCreate) throws DBException {
	// The first pass sizes the record: var and fixed widths, the count of variable column heads,
	// and nVarLen, the summed length of mid-sized text columns used in the block estimate.
	boolean longRecords = false;
	int nVarWidth = 0, nFixWidth = 0, nVarHeads = 0;
	int nVarLen = 0;
	for (int i = 1; i < ddtCreate.edge.length; i++) {
	    Node nln = (Node) (ddtCreate.edge[i].obj);
	    if (nln.name.equals("type")) {
		byte type;
		// A typeConvert failure that wraps a DBException rethrows it; otherwise type becomes 0,
		// which the switch below reports as -41.
		try {
		    type = system.typeConvert(nln.edge, 1);
		} catch (DTException dte) {
		    DBException dbe = dte.getException();
		    if (dbe != null)
			throw dbe;
		    type = 0;
		}
		TypeDescr tD = (TypeDescr) nln.edge[1].obj;
		// Edge 4 is 1 when the column constraints held NOT NULL or NOT MARKED.
		if (((Value) (nln.edge[4].obj)).toLong().intValue() != 0) {
		    tD.flag |= 2;
		}
		int len = tD.len;
		int width = tD.width;
		switch (type) {
		    case 0:
			throw new DDException(-41, ddtCreate.edge[i]);
		    case 2: {
			// Class-typed columns are accepted only when their class reports mode 3 or 5, else
			// -44; they always make the record long.
			byte mode = tD.obj.getMode();
			if (mode != 3 && mode != 5) {
			    throw new DDException(-44, ddtCreate.edge[i]);
			}
			nVarWidth += width;
			longRecords = true;
			nVarHeads++;
			break;
		    }
		    case 69:
		    case 70:
			// Type 70 length is doubled before the tests. Example: a type-70 column of length 150
			// counts as 300 and makes the record long; a type-69 column of length 20 adds 20 to
			// nVarLen; lengths of 4 or less add nothing.
			nVarWidth += width;
			if (type == 70)
			    len *= 2;
			if (len > 256) {
			    longRecords = true;
			} else if (len > 4) {
			    nVarLen += len;
			}
			nVarHeads++;
			break;
		    default:
			nFixWidth += width;
			break;
		}
		// Each column is compared against every later column definition; a repeated name gives -13
		// on the later one.
		for (int j = i + 1; j < ddtCreate.edge.length; j++) {
		    if (!((Node) (ddtCreate.edge[j].obj)).name.equals("type"))
			continue;
		    if (((String) nln.edge[0].obj)
		    .equals(((Node) (ddtCreate.edge[j].obj)).edge[0].obj)) {
			throw new DDException(-13, ddtCreate.edge[j]);
		    }
		}
	    }
	}
	ddtCreate.publish(system.debug, 2);
	// One leading byte plus all widths. Example: var widths 30 and fixed 8 give recWidth 39, with
	// var columns starting at offset 1 and fixed ones at 31.
	int recWidth = 1 + nVarWidth + nFixWidth;
	int cVarHead = 1;
	int cFixHead = 1 + nVarWidth;
	boolean foundPrim = false;
	// The second pass checks constraints: pk and sk lists may not repeat a column (-13), may not
	// match another pk or sk (-30), must name existing columns, and only one pk is allowed (-26);
	// fk lists are checked for repeats and against their referenced table.
	for (int i = 1; i < ddtCreate.edge.length; i++) {
	    Node tabNode = (Node) (ddtCreate.edge[i].obj);
	    boolean primary;
	    if ((primary = tabNode.name.equals("pk"))
	    || tabNode.name.equals("sk")) {
		int dup;
		Node ddtColumn = (Node) (tabNode.edge[0].obj);
		if ((dup = duplicates(ddtColumn)) >= 0) {
		    throw new DDException(-13, ddtColumn.edge[dup]);
		}
		if (matchUnique(ddtCreate, i)) {
		    throw new DDException(-30, ddtCreate.edge[i]);
		}
		// For a pk this also sets bit 2 on each key column, so addColumns later records them as
		// not nullable.
		scanKeys(ddtCreate, i, primary ? 1 : 0);
		if (primary) {
		    if (foundPrim) {
			throw new DDException(-26, ddtCreate.edge[i]);
		    }
		    // Checks the new primary key against any key index fndxScan finds under this table
		    // name.
		    scanPrimary(system, stack, ddtCreate, i);
		    foundPrim = true;
		}
	    } else if (tabNode.name.equals("fk")) {
		int dup;
		Node ddtColumn = (Node) (tabNode.edge[0].obj);
		if ((dup = duplicates(ddtColumn)) >= 0) {
		    throw new DDException(-13, ddtColumn.edge[dup]);
		}
		scanForeign(system, stack, ddtCreate, i);
	    }
	}
	checkAuthName(system, ddtCreate.edge[0]);
	// Record width is capped at 16777216 bytes; larger gives -12.
	if (recWidth > 16777216) {
	    throw new DDException(-12, ddtCreate.edge[1]);
	}
	// Mode 10 selects scheme 3 and the ".tab" extension, otherwise scheme 5 and ".tmp".
	int scheme = system.session.checkMode(10) ? 3 : 5;
	String user = getAuthName(ddtCreate.edge[0]);
	// Block estimate example: recWidth 39 and nVarLen 20 give (39 + 10) * 3 + 29 = 176 as the
	// second argument.
	int hiblocks = system.blockSelect(recWidth,
	(recWidth + nVarLen / 2) * 3 + 29, scheme);
	stack.pushValue((byte) 69, user);
	stack.pushValue((byte) 69, session.userDatabase);
	stack.pushValue((byte) 19, new Long(recWidth));
	stack.pushValue((byte) 19, new Long(hiblocks));
	stack.pushValue((byte) 66, (system.session.checkMode(10) ? ".tab"
	: ".tmp"));
	stack.pushValue((byte) 17, new Long(scheme));
	stack.pushValue(ExecDDLx.emptyString);
	stack.pushValue((byte) 19, new Long(recWidth));
	stack.pushValue((byte) 19, new Long(nVarHeads));
	// Long records get a ".dat" file value with code 3; otherwise two mark strings and (17, 2) are
	// pushed in those three places.
	if (longRecords) {
	    stack.pushValue(ExecDDLx.emptyString);
	    stack.pushValue((byte) 66, (".dat"));
	    stack.pushValue((byte) 17, new Long(3L));
	} else {
	    stack.pushValue(ExecDDLx.markString);
	    stack.pushValue(ExecDDLx.markString);
	    stack.pushValue((byte) 17, (byte) 2);
	}
	stack.pushValue((byte) 69, session.catalogName);
	if (!tdtInsert(system, stack, (byte) 1)) {
	    throw new DDException(-39, ddtCreate.edge[0]);
	}
	// Columns are inserted from edge 1 with position 1 and the offsets computed above; then the
	// new table is opened in mode 3, emptied, and one index is created for each constraint in
	// declaration order.
	try {
	    int error = addColumns(system, stack, user, ddtCreate, 1, cVarHead,
	    cFixHead, 1);
	    if (error == 0) {
		DBTable ddTable = getTable(system, user);
		if (ddTable != null) {
		    ddTable.open(3);
		    ddTable.remove();
		    int skl = 0;
		    int frl = 0;
		    for (int i = 1; i < ddtCreate.edge.length; i++) {
			Node tabNode = (Node) (ddtCreate.edge[i].obj);
			if (tabNode.name.equals("pk")) {
			    controlIndex(system, stack, user, user, ".ndx",
			    1, 129,
			    tabNode.edge[0], null, null);
			} else if (tabNode.name.equals("sk")) {
			    // Secondary and foreign key indexes are numbered per table, e.g. a table "orders"
			    // with two unique keys and one foreign key gets s1_orders, s2_orders and
			    // f1_orders; the pk index takes the table's own name.
			    String sk = "s" + (++skl);
			    controlIndex(system, stack,
			    sk + "_" + user, user, ".ndx", 2,
			    524289,
			    tabNode.edge[0], null, null);
			} else if (tabNode.name.equals("fk")) {
			    int dbms = 0;
			    // The action and option codes on edges 2 and up are ORed into the index's dbms
			    // value.
			    for (int k = 2; k < tabNode.edge.length; k++) {
				dbms |= (((Value) (tabNode.edge[k].obj))
				.toLong()).intValue();
			    }
			    // default update and delete actions when none given
			    if ((dbms & 0x70) == 0) {
				dbms |= 0x10;
			    }
			    if ((dbms & 0xe) == 0) {
				dbms |= 2;
			    }
			    // Example: if the edges carry only 0x100, dbms ends as 0x112 after both defaults.
			    String fk = "f" + (++frl);
			    Edge fE = tabNode.edge[1];
			    // A referenced table given with a column list is a list node whose first edge is
			    // the table; its owner comes from the auth node's second edge, or the session
			    // schema when the name is unqualified.
			    if (fE.op == 4
			    && !(((Node) (fE.obj)).name.equals("auth"))) {
				fE = ((Node) (fE.obj)).edge[0];
			    }
			    controlIndex(system, stack,
			    fk + "_" + user, user, ".ndx", 4, dbms,
			    tabNode.edge[0], getAuthName(fE),
			    fE.op == 4 ? (String) ((Node) (fE.obj)).edge[1].obj
			    : session.userDatabase);
			}
		    }
		} else {
		    error = 1;
		}
	    }
	    if (error != 0) {
		throw new DDException(error, ddtCreate.edge[1]);
	    }
	} catch (DDException ddt) {
	    stack.pushValue((byte) 66, user);
	    stack.pushValue((byte) 66, session.userDatabase);
	    stack.pushValue((byte) 66, session.catalogName);
	    dropTable(system, stack, (byte) 1, false, false);
	    throw ddt;
	}
    }

    /**
	 * Create a view
	 */
    protected void createView(DTSystem system, ValueStack stack, Node ddtCreate) throws DBException {
	// Edge 3 holds the query, which analyse turns into a DTTable; an analysis error carrying a
	// DBException rethrows it, otherwise its code is thrown against the query edge.
	ddtCreate.publish(system.debug, 2);
	checkAuthName(system, ddtCreate.edge[0]);
	String view = getAuthName(ddtCreate.edge[0]);
	try {
	    system.analyse(ddtCreate.edge, 3);
	} catch (DTException e) {
	    if (e.getException() != null) {
		throw e.getException();
	    }
	    throw new DDException(e.err, ddtCreate.edge[3]);
	}
	ddtCreate.edge[3].publish(system.debug, 0);
	DTTable tabx = (DTTable) (ddtCreate.edge[3].obj);
	// Every view column needs a non-empty name (-25) and no two may be equal (-14).
	for (int i = 0; i < tabx.attr.length; i++) {
	    String name = tabx.attr[i].name;
	    if (name == null || name.length() == 0) {
		throw new DDException(-25, ddtCreate.edge[3]);
	    }
	    for (int j = i + 1; j < tabx.attr.length; j++) {
		if (name.equals(tabx.attr[j].name)) {
		    throw new DDException(-14, ddtCreate.edge[3]);
		}
	    }
	}
	for (int i = 0; i < tabx.attr.length; i++) {
	    attrDescend(tabx, tabx.attr[i]);
	}
	DTUsage usage = new DTUsage(ddtCreate.edge[3]);
	usage.publish(system.debug);
	DTRelUsage view1Rel = null;
	Hashtable attrs = new Hashtable();
	DTTable scan = tabx, ztab = tabx;
	String option = null;
	// A check option is found in flag bits 0x600, with 0x400 meaning local and otherwise cascaded;
	// as the walk below descends, a lower level that sets those bits overrides the option.
	if ((ztab.flag & 0x600) != 0) {
	    option = (ztab.flag & 0x400) != 0 ? "local" : "cascaded";
	}
	if ((ztab.flag & 0x100) != 0 && ztab.relTab.length == 1 && ztab.save == null) {
	    ztab = ztab.tab[0];
	    if ((ztab.flag & 0x600) != 0) {
		option = (ztab.flag & 0x400) != 0 ? "local" : "cascaded";
	    }
	}
	// Descends through single-relation, unsaved sub-selects to ztab, the lowest table the view
	// could update through.
	while (ztab.op == 2 && ztab.relTab.length == 1
		&& ztab.save == null
		&& ztab.tab[0].op != 1
		&& (ztab.flag & 0x800) == 0) {
	    ztab = ztab.tab[0];
	    if ((ztab.flag & 0x600) != 0) {
		option = (ztab.flag & 0x400) != 0 ? "local" : "cascaded";
	    }
	}
	system.tracel(9, "bottom updateTab " + ztab);
	// The view is updatable only when that bottom level reads directly from one base relation, or
	// carries flag 0x1000; a scan failure along the path clears ztab.
	if (ztab.op == 2 && ((ztab.relTab.length == 1 && ztab.save == null && ztab.tab[0].op == 1) || (ztab.flag & 0x1000) != 0)) {
	    DTRel zrel;
	    if ((ztab.flag & 0x800) != 0) {
		zrel = ztab.relTab[0].rel;
		system.tracel(9, "bottom rel " + zrel);
	    } else {
		zrel = ztab.tab[0].relTab[0].rel;
		system.tracel(9, "bottom rel " + zrel);
		try {
		    while (scan != ztab) {
			system.scanDTRel(zrel, scan.exp);
			scan = scan.tab[0];
		    }
		} catch (DTException de) {
		    ztab = null;
		}
		system.tracel(9, "self reference scan: " + ztab);
	    }
	    // The base relation must also appear in the usage, and no two view columns may map to the
	    // same base column name; attrs maps base name to view column name, e.g. "amount" to
	    // "total".
	    if (ztab != null && (view1Rel = usage.findRel(zrel)) != null) {
		system.tracel(9, "traced");
		for (int i = 0; i < tabx.attr.length; i++) {
		    String attrName = attrSource(tabx, tabx.attr[i]);
		    system.tracel(9, "  \"" + tabx.attr[i].name
			    + "\" => \"" + attrName + "\"");
		    if (attrs.containsKey(attrName)) {
			ztab = null;
			break;
		    }
		    attrs.put(attrName, tabx.attr[i].name);
		}
		if (ztab != null) {
		    ztab.flag |= 0x80;
		}
	    } else {
		ztab = null;
	    }
	} else {
	    ztab = null;
	}
	system.tracel(9, "update table=" + ztab);
	// A check option on a view that is not updatable gives -38.
	if (ztab == null && option != null) {
	    throw new DDException(-38, ddtCreate.edge[0]);
	}
	system.dumpTable(tabx);
	// The view's table row carries only name and schema; the remaining fields are mark or (x, 2)
	// values, and tdtInsert is given type 2 where createTable uses 1.
	stack.pushValue((byte) 69, view);
	stack.pushValue((byte) 69, session.userDatabase);
	stack.pushValue((byte) 19, (byte) 2);
	stack.pushValue((byte) 19, (byte) 2);
	stack.pushValue(ExecDDLx.markString);
	stack.pushValue((byte) 17, (byte) 2);
	stack.pushValue(ExecDDLx.markString);
	stack.pushValue((byte) 19, (byte) 2);
	stack.pushValue((byte) 19, (byte) 2);
	stack.pushValue(ExecDDLx.markString);
	stack.pushValue(ExecDDLx.markString);
	stack.pushValue((byte) 17, (byte) 2);
	stack.pushValue((byte) 69, session.catalogName);
	if (!tdtInsert(system, stack, (byte) 2)) {
	    throw new DDException(-16, ddtCreate.edge[0]);
	}
	int error = addColumns(system, stack, view, ddtCreate.edge[0], tabx.attr);
	if (error == 0) {
	    stack.pushValue((byte) 69, view);
	    stack.pushValue((byte) 69, session.userDatabase);
	    // Stores the statement text between the offsets held in edges 1 and 2 of the source in
	    // edge 4; offsets 20 and 55 store 35 characters.
	    stack.pushValue((byte) 69,
		    ((String) (ddtCreate.edge[4]
		    .obj)).substring(
		    ((Value) (ddtCreate.edge[1]
		    .obj)).toLong().intValue(),
		    ((Value) (ddtCreate.edge[2]
		    .obj)).toLong().intValue()));
	    stack.pushValue((byte) 69, option != null ? option : "none");
	    // 1 marks the view as updatable.
	    stack.pushValue((byte) 17, new Long(ztab != null ? 1 : 0));
	    stack.pushValue((byte) 69, session.catalogName);
	    if (!vdtInsert(system, stack)) {
		error = -39;
	    } else {
		Enumeration en;
		DTRelUsage relUsage;
		try {
		    // Records every relation the view uses, flagging with 1 the one found as the updatable
		    // base.
		    for (en = usage.getRels(); en.hasMoreElements();) {
			relUsage = (DTRelUsage) (en.nextElement());
			DTRel rel = relUsage.getRel();
			stack.pushValue((byte) 69, rel.name);
			stack.pushValue((byte) 69, rel.owner != null ? rel.owner : session.userDatabase);
			stack.pushValue((byte) 69, view);
			stack.pushValue((byte) 69, session.userDatabase);
			// The flag is 1 only for the relation chosen as the updatable base.
			stack.pushValue((byte) 17, new Long(relUsage == view1Rel ? 1 : 0));
			stack.pushValue((byte) 69, session.catalogName);
			if (!vttInsert(system, stack)) {
			    error = -39;
			}
		    }
		} catch (NoSuchElementException e) {
		}
		try {
		    // Records every attribute used per relation; for the base relation the matching view
		    // column name is stored, for others a (69, 2) value.
		    for (en = usage.getRels(); en.hasMoreElements();) {
			DTAttr attr;
			relUsage = (DTRelUsage) (en.nextElement());
			DTRel rel = relUsage.getRel();
			try {
			    for (Enumeration na = relUsage.getAttrs(); na.hasMoreElements();) {
				attr = (DTAttr) (na.nextElement());
				stack.pushValue((byte) 69, rel.name);
				stack.pushValue((byte) 69, rel.owner != null ? rel.owner : session.userDatabase);
				stack.pushValue((byte) 69, attr.name);
				stack.pushValue((byte) 69, view);
				stack.pushValue((byte) 69, session.userDatabase);
				String source = relUsage == view1Rel
				    ? (String) (attrs.get(attr.name)) : null;
				stack.pushValue(new ValueDescr(
				(byte) 69, source != null
				? (byte) 0 : (byte) 2,
				source));
				stack.pushValue((byte) 69, session.catalogName);
				if (!vctInsert(system, stack)) {
				    error = -39;
				}
			    }
			} catch (NoSuchElementException e) {
			}
		    }
		} catch (NoSuchElementException e) {
		}
		try {
		    // Records each class domain a view column depends on, as "exact" when flag 0x20 is
		    // set, else "base".
		    for (en = usage.getDomains(); en.hasMoreElements();) {
			TypeDescr tD = (TypeDescr) (en.nextElement());
			if (tD.type == 2) {
			    DTClass cl = tD.obj;
			    stack.pushValue((byte) 69, cl.getDomainName());
			    stack.pushValue((byte) 69, cl.getDomainSchema());
			    stack.pushValue((byte) 69, cl.getDomainCatalog());
			    stack.pushValue((byte) 69,
			    (tD.flag & 0x20) != 0 ? "exact" : "base");
			    stack.pushValue((byte) 69, view);
			    stack.pushValue((byte) 69, session.userDatabase);
			    stack.pushValue((byte) 69, session.catalogName);
			    // Insert failures do not stop the loops; error stays -39 and the view is dropped
			    // below.
			    if (!vddInsert(system, stack)) {
				error = -39;
			    }
			}
		    }
		} catch (NoSuchElementException e) {
		}
	    }
	}
	// Any error drops the partly created view by name, schema and catalog and then throws.
	if (error != 0) {
	    stack.pushValue((byte) 69, view);
	    stack.pushValue((byte) 69, session.userDatabase);
	    stack.pushValue((byte) 69, session.catalogName);
	    dropView(system, stack, false, false);
	    throw new DDException(error, ddtCreate.edge[0]);
	}
    }

    /**
     * Pops two names: the first pop is the value exec pushed last. Each rndxScan hit is tested,
     * and the index is purged when it belongs to the session schema and its name value compares to
     * refName with result 2. puddly is true only on the first scan call. Returns 0 when at least
     * one index was purged, -46 when none matched, or the first purge error.
     */
    protected int dropForeign(DTSystem system, ValueStack stack) throws DBException {
	Value refTable = stack.popValue();
	Value refName = stack.popValue();
	int error = -46;
	boolean puddly = true;
	for (;;) {
	    system.stack.pushValue(refTable);
	    system.stack.pushValue((byte) 69, session.userDatabase);
	    if (system.rndxScan(puddly)) {
		system.stack.popValue();
		boolean self = session.userDatabase.equals(system.stack.popValue().toString());
		boolean drop = system.stack.popValue().compare(refName) == 2 && self;
		Value indexName = system.stack.popValue();
		if (drop) {
		    stack.pushValue((byte) 66, indexName);
		    stack.pushValue((byte) 66, session.userDatabase);
		    if ((error = purgeIndex(system, stack)) != 0) {
			return error;
		    }
		}
		puddly = false;
		continue;
	    }
	    break;
	}
	return error;
    }

    /**
     * The row's dbms value decides whether DROP INDEX may remove it: any of the low three bits set
     * gives error 16, and createTable's pk (129) and secondary (524289) indexes have bit 1 set.
     */
    protected void dropIndex(DTSystem system, ValueStack stack, Node ddtDrop) throws DBException {
	checkAuthName(system, ddtDrop.edge[0]);
	String indexName = getAuthName(ddtDrop.edge[0]);
	system.stack.pushValue((byte) 66, indexName);
	system.stack.pushValue((byte) 66, session.userDatabase);
	if (system.xndxSearch()) {
	    system.stackDrop(9);
	    int dbms = system.stack.popValue().toLong().intValue();
	    system.stackDrop(5);
	    if ((dbms & 7) != 0) {
		throw new DDException(16, ddtDrop.edge[0]);
	    } else {
		stack.pushValue((byte) 66, indexName);
		stack.pushValue((byte) 66, session.userDatabase);
	    }
	    purgeIndex(system, stack);
	} else {
	    // purgeIndex still runs when the index is not found, before -28 is thrown.
	    stack.pushValue((byte) 66, indexName);
	    stack.pushValue((byte) 66, session.userDatabase);
	    purgeIndex(system, stack);
	    throw new DDException(-28, ddtDrop.edge[0]);
	}
    }

    /**
     * Starts the drop at depth 0.
     */
    protected int dropTable(DTSystem system, ValueStack stack, byte type, boolean cascade, boolean sysTabs) throws DBException {
	return dropTable(system, stack, type, cascade, sysTabs, 0);
    }

    /**
     * Returns the index of a repeated name in the list, or -1. For each element, scanList is
     * called repeatedly, skipping the element's own position. Example [a, b, a]: for i 0, k 0 is
     * itself and is skipped, then k 2 is returned. An empty list returns -1.
     */
    protected int duplicates(Node atL) {
	for (int i = 0; i < atL.edge.length; i++) {
	    for (int k = -1;;) {
		if ((k = scanList(atL, (String) (atL.edge[i].obj), k)) >= 0) {
		    if (k == i) {
			continue;
		    }
		    return k;
		}
		break;
	    }
	}
	return -1;
    }

    /**
	 * Schema manipulation statement executor
	 */
    public int exec(ValueStack globals, int list) throws DBException {
	// A list value of 0 skips the statement, and the method returns 0 in every completed case.
	int level = 0;
	if (list != 0) {
	    synchronized (ddTable) {
		try {
		    system.tracel(9, "executing ddl...");
		    edge.publish(system.debug, 2);
		    Node ddtLn = (Node) edge.obj;
		    // stnt is reset and system.stack emptied so lookups start without values left by an
		    // earlier statement.
		    stnt = null;
		    system.stack.clear();
		    int stmt = exec(globals, ddTable);
		    switch (stmt) {
			case 0:
			    break;
			case DDCREATETABLE:
			    createTable(system, globals, ddtLn);
			    break;
			case DDDROPTABLE:
			    checkAuthName(system, ddtLn.edge[0]);
			    globals.pushValue((byte) 66,
			    getAuthName(ddtLn.edge[0]));
			    globals.pushValue((byte) 66, session.userDatabase);
			    globals.pushValue((byte) 66, session.catalogName);
			    // cascade is true when there is no second edge or its value is 0; a value of 1
			    // makes it false.
			    boolean cascade = ddtLn.edge.length < 2
			    || ((ValueDescr) (ddtLn.edge[1].obj))
			    .toLong().intValue()
			    == 0;
			    int dropError;
			    if ((dropError = dropTable(system, globals, (byte) 1, cascade, true)) != 0) {
				throw new DDException(dropError, ddtLn.edge[0]);
			    }
			    break;
			case DDCREATEINDEX:
			case DDCREATEUNIQUE:
			    createIndex(system, globals, ddtLn,
			    stmt == DDCREATEUNIQUE);
			    break;
			case DDDROPINDEX:
			    dropIndex(system, globals, ddtLn);
			    break;
			case DDCREATEVIEW:
			    createView(system, globals, ddtLn);
			    break;
			case DDDROPVIEW:
			    checkAuthName(system, ddtLn.edge[0]);
			    globals.pushValue((byte) 66,
			    getAuthName(ddtLn.edge[0]));
			    globals.pushValue((byte) 66, session.userDatabase);
			    globals.pushValue((byte) 66, session.catalogName);
			    cascade = ddtLn.edge.length < 2
			    || ((ValueDescr) (ddtLn.edge[1].obj))
			    .toLong().intValue()
			    == 0;
			    if ((dropError = dropView(system, globals, cascade, true)) != 0) {
				throw new DDException(dropError, ddtLn.edge[0]);
			    }
			    break;
			case DDCREATECLASS:
			    createClass(system, globals, ddtLn);
			    break;
			case DDDROPCLASS:
			    checkAuthName(system, ddtLn.edge[0]);
			    // Unlike table and view drops, a class drop pushes catalog, schema and name in
			    // that order.
			    globals.pushValue((byte) 66, session.catalogName);
			    globals.pushValue((byte) 66, session.userDatabase);
			    globals.pushValue((byte) 66, getAuthName(ddtLn.edge[0]));
			    cascade = ddtLn.edge.length < 2
			    || ((ValueDescr) (ddtLn.edge[1].obj))
			    .toLong().intValue()
			    == 0;
			    if ((dropError = dropClass(system, globals, cascade, true)) != 0) {
				throw new DDException(dropError, ddtLn.edge[0]);
			    }
			    break;
			case DDREINDEX:
			    reIndex(system, globals, ddtLn.edge[0]);
			    break;
			case DDDROPFK:
			    checkAuthName(system, ddtLn.edge[0]);
			    checkAuthName(system, ddtLn.edge[1]);
			    // Pushes edge 1's name, then edge 0's, so dropForeign pops edge 0's name first.
			    globals.pushValue((byte) 66, getAuthName(ddtLn.edge[1]));
			    globals.pushValue((byte) 66, getAuthName(ddtLn.edge[0]));
			    if ((dropError = dropForeign(system, globals)) != 0) {
				throw new DDException(dropError, ddtLn.edge[0]);
			    }
			    break;
			default:
			    throw new DDException(-47, edge);
		    }
		} finally {
		    // Runs on success or failure: after close, each table on the system.head chain and the
		    // table of each KeyedNdx index on it are cleaned.
		    close();
		    system.session.tracel(1, 0, "ddl closedown");
		    for (DBTable tab = system.head; tab != null; tab = tab.link) {
			clean(tab);
			for (KeyedAccess indexSh = tab.head; indexSh != null;
			indexSh = indexSh.chain) {
			    if (indexSh instanceof KeyedNdx) {
				clean(((KeyedNdx) indexSh).tab);
			    }
			}
		    }
		}
	    }
	}
	return level;
    }

    /**
	 * Generic Statement Call
	 */
    int exec(ValueStack globals, Hashtable ht) throws DBException {
	// Returns the switch code for an Integer entry. An indirect entry is built with this object,
	// run with list -1, and 0 is returned so the switch does nothing. An unknown name, or an
	// indirect class that yields no instance, gives -47.
	Object O = ht.get(((Node) (edge.obj)).name);
	if (O instanceof Number) {
	    return ((Number) O).intValue();
	} else if (O instanceof DBIndirectClass) {
	    Executable exec = (Executable)
	    ((DBIndirectClass) O).makeInstance(system.session, new Object[]{this});
	    if (exec != null) {
		exec.exec(globals, -1);
		return 0;
	    }
	}
	throw new DDException(-47, edge);
    }

    /**
     * Pops the index row left by xndxSearch in its fixed field order, rebuilds the keys with
     * buildKeys over the pushed name, owner and table, and wraps them with setIndex. On success
     * the index name, owner and table name are left on system.stack with the table on top, which
     * reIndex relies on; null means not found.
     */
    protected KeyedAccess getIndex(DTSystem system, String indexName) throws DBException {
	KeyedAccess index = null;
	system.stack.pushValue((byte) 66, indexName);
	system.stack.pushValue((byte) 66, session.userDatabase);
	if (system.xndxSearch()) {
	    Value tabName = system.stack.popValue();
	    Value ownerV = system.stack.popValue();
	    Value iName = system.stack.popValue();
	    Value fileH = system.stack.popValue();
	    Value fileName = system.stack.popValue();
	    system.stackDrop(2);
	    Value tabCatalog = system.stack.popValue();
	    long rootB = system.stack.popValue().toLong().longValue();
	    system.stack.popValue();
	    int dbms = system.stack.popValue().toLong().intValue();
	    int mode = system.stack.popValue().toLong().intValue();
	    String fileSpec = system.stack.popValue().toString();
	    int ndepth = system.stack.popValue().toLong().intValue();
	    int nWidth = system.stack.popValue().toLong().intValue();
	    system.stack.pushValue((byte) 66, indexName);
	    system.stack.pushValue(ownerV);
	    system.stack.pushValue(tabName);
	    index = setIndex(system, session.userDatabase,
	    system.buildKeys(null, null), nWidth, ndepth, fileSpec, mode,
	    dbms, rootB, tabCatalog, fileName, fileH);
	    if (index != null) {
		system.stack.pushValue(iName);
		system.stack.pushValue(ownerV);
		system.stack.pushValue(tabName);
	    }
	}
	return index;
    }

    /**
     * Always pushes three class values: when the type is a class and findDBClass finds it, its
     * result after six values are dropped; otherwise the same (69, 2) descriptor three times.
     */
    protected void loadDBClass(ValueStack stack, TypeDescr tD) throws DBException {
	if (tD.type == 2) {
	    stack.pushValue((byte) 69, tD.getDBClass());
	    if (system.session.findDBClass(stack) != null) {
		stackDrop(stack, 6);
		return;
	    }
	}
	ValueDescr vd = new ValueDescr((byte) 69, (byte) 2);
	stack.pushValue(vd);
	stack.pushValue(vd);
	stack.pushValue(vd);
    }

    protected Sortable makeIndex(DTSystem system, ValueStack stack,
    String indexName, String tableName,
    String ext, int mode, int dbms, int uniqueness,
    Edge edge, String fkeyOwner, String fkeyCatalog) throws DBException {
	// The table is looked up first; the first field of its row must be 1, else -35, and a missing
	// table gives -22 at the end.
	system.stack.pushValue((byte) 66, tableName);
	system.stack.pushValue((byte) 69, session.userDatabase);
	if (system.tabSearch()) {
	    if (system.stack.popValue().toLong().intValue() != 1) {
		throw new DDException(-35, edge);
	    }
	    Long fLen = system.stack.popValue().toLong();
	    byte sstate = (byte) (fLen != null ? fLen.intValue() : 0);
	    Value fileH = system.stack.popValue();
	    Value fileName = system.stack.popValue();
	    boolean longKeys = false;
	    system.stackDrop(2);
	    Value tabCatalog = system.stack.popValue();
	    system.stackDrop(5);
	    Node lln = (Node) edge.obj;
	    KeyDescr[] keyDr = new KeyDescr[lln.edge.length];
	    for (int i = 0; i < keyDr.length; i++) {
		boolean asc = true;
		Edge col = lln.edge[i];
		// A key column may be wrapped in a node named "asc" or another name; only "asc" gives
		// ascending order.
		if (col.op == 4) {
		    asc = ((Node) (col.obj)).name.equals("asc");
		    col = ((Node) (col.obj)).edge[0];
		}
		system.stack.pushValue((byte) 66, tableName);
		system.stack.pushValue((byte) 66, session.userDatabase);
		system.stack.pushValue((byte) 66, col.obj);
		system.stackOver(0, 3);
		// The column must exist (-20) and its row's top value must not have mark 0 (-40); its
		// offset and then its type, width and length come from the column and domain rows.
		if (system.adtSearch()) {
		    if (system.stack.peekValue().getMark() == 0) {
			system.stackDrop(9);
			throw new DDException(-40, col);
		    }
		    system.stackDrop(5);
		    int offset = system.stack.popValue()
		    .toLong().intValue();
		    if (system.ddtSearch()) {
			system.stackDrop(2);
			int length = system.stack.popValue()
			.toLong().intValue();
			int width = system.stack.popValue()
			.toLong().intValue();
			byte type = DTCatalog.typeLookup(system.stack.popValue().toString());
			switch (type) {
			    case 2:
			    case 69:
				// Keys need a separate file when a type 2 or 69 column is longer than 256, or a
				// type 70 column longer than 128.
				longKeys = longKeys || length > 256;
				break;
			    case 70:
				longKeys = longKeys || length > 128;
				break;
			    default:
				break;
			}
			keyDr[i] = new KeyDescr(type, width, offset, asc);
		    } else {
			throw new DDException(-20, col);
		    }
		} else {
		    system.stackDrop(3);
		    throw new DDException(-20, col);
		}
	    }
	    // Without long keys, the table's file name and handle are replaced by mark strings, so the
	    // index gets no separate long-key file.
	    if (!longKeys) {
		fileName = ExecDDLx.markString;
		fileH = ExecDDLx.markString;
	    }
	    int indexWidth = Keyed.length(keyDr, keyDr.length);
	    // Key width over 5592391 gives -24; 9 bytes are then added, so keys of 20 bytes give 29
	    // and a block request of 42 + 87 = 129.
	    if (indexWidth > 5592391) {
		throw new DDException(-24,
		lln.edge[lln.edge.length - 1]);
	    }
	    indexWidth += 8 + 1;
	    int ndepth = system.blockSelect(indexWidth,
	    42 + indexWidth * 3,
	    4);
	    stack.pushValue((byte) 69, indexName);
	    stack.pushValue((byte) 69, session.userDatabase);
	    stack.pushValue((byte) 19, new Long(dbms));
	    stack.pushValue((byte) 19, new Long(uniqueness));
	    stack.pushValue((byte) 19, new Long(indexWidth));
	    stack.pushValue((byte) 19, new Long(ndepth));
	    // Without session mode 10 a '$' is appended, e.g. ".ndx$".
	    stack.pushValue((byte) 66,
	    system.session.checkMode(10) ? ext : (ext + '$'));
	    stack.pushValue((byte) 17, new Long(mode));
	    stack.pushValue((byte) 69, tableName);
	    // Foreign key owner and catalog values are marked 0 when given and 2 when null; the last
	    // value pushed uses the same mark with the session catalog.
	    stack.pushValue(new ValueDescr((byte) 69, fkeyOwner != null
	    ? (byte) 0 : (byte) 2, fkeyOwner));
	    stack.pushValue(new ValueDescr((byte) 69, fkeyCatalog != null
	    ? (byte) 0 : (byte) 2, fkeyCatalog));
	    stack.pushValue((byte) 69, session.userDatabase);
	    stack.pushValue(tabCatalog);
	    stack.pushValue(fileName);
	    stack.pushValue(fileH);
	    stack.pushValue(new ValueDescr((byte) 17, fileH.getMark(),
	    new Long(3L)));
	    stack.pushValue((byte) 69, session.catalogName);
	    stack.pushValue(new ValueDescr((byte) 69, fkeyOwner != null
	    ? (byte) 0 : (byte) 2, session.catalogName));
	    if (ndxInsert(system, stack)) {
		// One key row per column, with 1-based position and 1 for ascending; ndkInsert results are
		// not checked.
		for (int i = 0; i < keyDr.length; i++) {
		    Edge col = lln.edge[i];
		    if (col.op == 4) {
			col = ((Node) (col.obj)).edge[0];
		    }
		    stack.pushValue((byte) 69, col.obj);
		    stack.pushValue((byte) 69, indexName);
		    stack.pushValue((byte) 69, session.userDatabase);
		    stack.pushValue((byte) 19, new Long(i + 1));
		    stack.pushValue((byte) 17, new Long(
		    keyDr[i].asc ? 1 : 0));
		    stack.pushValue((byte) 69, session.catalogName);
		    ndkInsert(system, stack);
		}
	    } else {
		throw new DDException(-29, edge);
	    }
	    system.stack.pushValue((byte) 66, indexName);
	    system.stack.pushValue((byte) 66, session.userDatabase);
	    // The new index row is read back for its root block and file spec to build the sortable;
	    // if it cannot be found, error 1 is thrown.
	    if (system.xndxSearch()) {
		system.stackDrop(8);
		long rootB = system.stack.popValue().toLong().longValue();
		system.stackDrop(3);
		String fileSpec = system.stack.popValue().toString();
		system.stackDrop(2);
		Sortable S = setSortable(system, session.userDatabase,
		keyDr, indexWidth, ndepth, fileSpec, mode,
		dbms, rootB, tabCatalog, fileName, fileH);
		return S;
	    }
	    throw new DDException(1, edge);
	}
	throw new DDException(-22, edge);
    }

    /* Whether the key list at the given edge matches another primary or unique key. */
    protected boolean matchUnique(Node fs, int i1) {
	// Compares the key list at edge i1 with the list of every other pk or sk node.
	Node k1 = (Node) ((Node) (fs.edge[i1].obj)).edge[0].obj;
	for (int i2 = 1; i2 < fs.edge.length; i2++) {
	    if (i2 == i1) {
		continue;
	    }
	    Node pk = (Node) (fs.edge[i2].obj);
	    if (!pk.name.equals("pk") && !pk.name.equals("sk")) {
		continue;
	    }
	    Node k2 = (Node) (pk.edge[0].obj);
	    if (matchUnique(k1, k2)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Counts columns of k1 found in knL and matches when the count equals either list's length.
     * Example: (a, b) against (a, b, c) gives 2, k1's length, so true; (a, c) against (a, b) gives
     * 1, false.
     */
    protected boolean matchUnique(Node k1, Node knL) {
	int matchcount = 0;
	for (int i = 0; i < k1.edge.length; i++) {
	    if (scanList(knL, (String) (k1.edge[i].obj), -1) >= 0) {
		matchcount++;
	    }
	}
	return matchcount == k1.edge.length || matchcount == knL.edge.length;
    }

    protected void reIndex(DTSystem system, ValueStack stack, Edge e) throws DBException {
	checkAuthName(system, e);
	Sortable S;
	/* Lookup Index */
	if ((S = (Sortable) (getIndex(system, getAuthName(e))))
	!= null) {
	    int error;
	    // getIndex left the table name on top of system.stack, with owner and index name below it.
	    String tableName = system.stack.popValue().toString();
	    system.stackDrop(2);
	    if ((error = buildIndex(system, stack, S, tableName)) != 0) {
		// A build result of 4 is reported as -68; a missing index gives -23.
		if (error == 4) {
		    error = -68;
		}
		throw new DDException(error, e);
	    }
	} else
	    throw new DDException(-23, e);
    }

    /**
     * Unwraps an ordering node, then returns the first column definition ("type" node) with that
     * name, searching from edge 1 because edge 0 is the table name; null when none.
     */
    protected Node scanAttr(Node fs, Edge edge) {
	if (edge.op == 4) {
	    edge = ((Node) (edge.obj)).edge[0];
	}
	String name = (String) (edge.obj);
	/* Scan for named attribute */
	int m;
	for (m = 1; m < fs.edge.length; m++) {
	    Node attr = (Node) (fs.edge[m].obj);
	    if (attr.name.equals("type") && name.equals(attr.edge[0].obj)) {
		return attr;
	    }
	}
	return null;
    }

    /* Checks a foreign key definition against the referenced table. */
    protected void scanForeign(DTSystem system, ValueStack stack, Node fs, int m) throws DBException {
	// Edge 0 of the fk node is its column list, edge 1 the referenced table, edge 2 an option
	// value, and edges 3 and up action codes. Codes 48 or 6 set en, 64 or 8 set ce.
	boolean en = false, ce = false;
	Node pk1 = (Node) (fs.edge[m].obj);
	Node pk2 = (Node) (pk1.edge[0].obj);
	for (int n = 3; n < pk1.edge.length; n++) {
	    int fk = (((Value) (pk1.edge[n].obj)).toLong()).intValue();
	    en = en || fk == 48 || fk == 6;
	    ce = ce || fk == 64 || fk == 8;
	}
	if (en || ce) {
	    Node pk3;
	    // With such actions, an option of 32768 together with en gives -19, as does any fk column
	    // already flagged with bit 2.
	    if (en && (((Value) (pk1.edge[2].obj)).toLong()).intValue() == 32768) {
		throw new DDException(-19,
		pk1.edge[2]);
	    }
	    for (int n = 0; n < pk2.edge.length; n++) {
		if ((pk3 = scanAttr(fs, pk2.edge[n])) != null) {
		    if (((((TypeDescr) (pk3.edge[1].obj)).flag
		    & 2) != 0)) {
			throw new DDException(-19,
			pk3.edge[0]);
		    }
		}
	    }
	}
	Edge e = pk1.edge[1];
	Node cs = null;
	if (e.op == 4 && !(((Node) (e.obj)).name.equals("auth"))) {
	    cs = (Node) (e.obj);
	    e = cs.edge[0];
	}
	String user = e.op == 4
		? (String) (((Node) (e.obj)).edge[1].obj)
		: session.userDatabase;
	// A reference to the table being created, in the same schema, is checked against its own
	// primary key, since no catalog rows exist for it yet.
	if (getAuthName(e).equals(getAuthName(fs.edge[0]))
		&& session.userDatabase.equals(user)) {
	    Node pk = null;
	    for (int n = 1; pk == null && n < fs.edge.length; n++) {
		pk = (Node) (fs.edge[n].obj);
		if (!pk.name.equals("pk")) {
		    pk = null;
		}
	    }
	    // That table needs a pk (-10), the same column count (-10), a referenced column list
	    // matching the pk length (-6), and fk columns that are not the pk columns themselves
	    // (-33).
	    if (pk == null) {
		throw new DDException(-10, e);
	    }
	    Node pk3 = (Node) (pk.edge[0].obj);
	    if (cs != null && cs.edge.length - 1 != pk3.edge.length) {
		throw new DDException(-6, pk1.edge[1]);
	    }
	    if (pk2.edge.length != pk3.edge.length) {
		throw new DDException(-10, pk1.edge[0]);
	    }
	    if (matchUnique(pk2, pk3)) {
		throw new DDException(-33, pk1.edge[0]);
	    }
	    for (int n = 0; n < pk2.edge.length; n++) {
		if (cs != null && !cs.edge[n + 1].obj.equals(pk3.edge[n].obj)) {
		    throw new DDException(-6, cs.edge[n + 1]);
		}
		Node lattr;
		if ((lattr = scanAttr(fs, pk3.edge[n])) == null) {
		    throw new DDException(-10,
		    pk3.edge[n]);
		}
		TypeDescr tDr = (TypeDescr) (lattr.edge[1].obj);
		String type = Value.typeName(tDr.type);
		// Pushes eight values describing the nth pk column so the type check can compare the nth
		// fk column with it, then drops the three values it leaves.
		system.stack.pushValue((byte) 66, getAuthName(e));
		system.stack.pushValue((byte) 66, user);
		system.stack.pushValue((byte) 66, lattr.edge[0].obj);
		system.stack.pushValue((byte) 66, type);
		system.stack.pushValue(null);
		system.stack.pushValue((byte) 19, new Long(tDr.len));
		system.stack.pushValue((byte) 19, new Long(tDr.scale));
		system.stack.pushValue(null);
		scanForeign(system, fs, pk1, pk2.edge, n);
		system.stackDrop(3);
		// Marks the option value with 0x100 once a self reference has been checked.
		pk1.edge[2].obj = new ValueDescr((byte) 19, new Long(0x100
		| (((Value) (pk1.edge[2].obj))
		.toLong()).intValue()));
	    }
	} else {
	    system.stack.pushValue((byte) 66, getAuthName(e));
	    system.stack.pushValue((byte) 66, user);
	    // An existing referenced table must have type 1 (-34) and its key fields are compared
	    // through the three-argument overload; a table not found leaves only a check that the fk
	    // columns exist and match the given column list in length.
	    if (system.tabSearch()) {
		byte type = (byte) (system.stack.popValue().toLong().intValue());
		system.stackDrop(11);
		if (type != 1) {
		    throw new DDException(-34, e);
		}
		system.stack.pushValue((byte) 66, getAuthName(e));
		system.stack.pushValue((byte) 66, user);
		scanForeign(system, fs, pk1, pk2);
	    } else {
		scanKeys(fs, m, 0);
		if (cs != null && cs.edge.length - 1 != pk2.edge.length) {
		    throw new DDException(-6, pk1.edge[1]);
		}
	    }
	}
    }

    /* Checks the foreign key columns against the key fields of the referenced table. */
    protected void scanForeign(DTSystem system, Node fs, Node pk, Node cS) throws DBException {
	// Expects table name and owner on system.stack. For each fk column it looks up key field n + 1
	// with kndxSearch and that field's domain with ddtSearch, then compares types; a missing field
	// gives -10. After the loop, asking for field cE.length + 1 must fail, so the key has no more
	// fields than the fk list.
	int n;
	int error = 0;
	Edge cE[];
	cE = (cS).edge;
	for (n = 0; error == 0 && n < cE.length; n++) {
	    system.stackOver(0, 2);
	    system.stack.pushValue((byte) 19, new Long(n + 1));
	    if (system.kndxSearch()) {
		system.stackOver(3, 1);
		system.stackCtl(1, 3);
		system.stackOver(0, 3);
		if (system.ddtSearch()) {
		    scanForeign(system, fs, pk, cE, n);
		} else {
		    error = -10;
		}
		system.stackDrop(4);
	    } else {
		error = -10;
	    }
	}
	if (error != 0) {
	    system.stackDrop(2);
	    throw new DDException(error, cE[n - 1]);
	}
	system.stack.pushValue((byte) 19, new Long(n + 1));
	if (system.kndxSearch()) {
	    system.stackDrop(3);
	    throw new DDException(error, cS.edge[cS.edge.length - 1]);
	}
	Node cS2;
	// When the reference names its columns, their count must equal the fk list length, else -10.
	if (pk != null && pk.edge[1].op == 4 && !(((Node) (pk.edge[1].obj)).name.equals("auth"))
	&& (cS2 = (Node) (pk.edge[1].obj)).edge.length - 1 != cE.length) {
	    throw new DDException(-10, pk.edge[1]);
	}
    }

    /* Check that a column exists and that its type matches the referenced field. */
    protected void scanForeign(DTSystem system, Node fs, Node pk, Edge cE[], int n) throws DDException {
	TypeDescr tD;
	int error = 0;
	Node lattr;
	if ((lattr = scanAttr(fs, cE[n])) != null) {
	    tD = (TypeDescr) (lattr.edge[1].obj);
	    // An option value of 32768 flags the fk column with bit 2.
	    if (pk != null && ((Value) (pk.edge[2].obj)).toLong().intValue() == 32768) {
		tD.flag |= 2;
	    }
	    system.stack.popValue();
	    int s = tD.scale;
	    if (s < 0) {
		s = 0;
	    }
	    String fldType = Value.typeName(tD.type);
	    int s1 = system.stack.popValue().toLong().intValue();
	    if (s1 < 0) {
		s1 = 0;
	    }
	    boolean scale = s == s1;
	    boolean length = tD.len == system.stack.popValue().toLong().intValue();
	    boolean width = length && scale;
	    system.stack.popValue();
	    Value v = system.stack.popValue();
	    boolean type = fldType.equals(v.toString());
	    if (!type || !width) {
		error = -8;
	    }
	    Node cS2;
	    if (pk != null && pk.edge[1].op == 4 && !(((Node) (pk.edge[1].obj)).name.equals("auth"))) {
		String fldName2 = (system.stack.peekValue()).toString();
		cS2 = (Node) (pk.edge[1].obj);
		if (!fldName2.equals(cS2.edge[n + 1].obj)) {
		    throw new DDException(-8, cS2.edge[n + 1]);
		}
	    }
	} else {
	    system.stackDrop(8);
	    error = -10;
	}
	if (error != 0) {
	    throw new DDException(error, cE[n]);
	}
    }

    /* Check that the key fields exist in the table; primary key fields become not null. */
    protected void scanKeys(Node fs, int m, int primary)
	    throws DDException {
	// Every key column must be defined in the table (-5); with bit 1 of primary set, each gets bit
	// 2, so addColumns records it as not nullable.
	Node k;
	k = (Node) ((Node) (fs.edge[m].obj)).edge[0].obj;
	for (int n = 0; n < k.edge.length; n++) {
	    Node lattr = scanAttr(fs, k.edge[n]);
	    if (lattr == null) {
		throw new DDException(-5,
		k.edge[n]);
	    }
	    if ((primary & 1) != 0) {
		TypeDescr tD = (TypeDescr) (lattr.edge[1].obj);
		tD.flag |= 2;
	    }
	}
    }

    /* Find the next position of the field in the list after fromIndex. */
    protected int scanList(Node atL, String n, int fromIndex) {
	// Starts after fromIndex, so -1 searches from the start; returns the next equal position or
	// -1.
	while (++fromIndex < atL.edge.length && !n.equals(atL.edge[fromIndex].obj)) {
	}
	if (fromIndex < atL.edge.length) {
	    return fromIndex;
	} else {
	    return -1;
	}
    }

    /**
     * Calls fndxScan repeatedly, with puddly true only on the first call, and checks each key
     * found under this table name against the pk columns; no pk node is passed, so no option or
     * named-column checks apply.
     */
    protected void scanPrimary(DTSystem system, ValueStack stack, Node fs, int m) throws DBException {
	Node k = (Node) ((Node) (fs.edge[m].obj)).edge[0].obj;
	boolean puddly = true;
	for (;;) {
	    system.stack.pushValue((byte) 66, getAuthName(fs.edge[0]));
	    system.stack.pushValue((byte) 66, session.userDatabase);
	    if (system.fndxScan(puddly)) {
		system.stackDrop(3);
		scanForeign(system, fs, null, k);
		puddly = false;
	    } else {
		break;
	    }
	}
    }
}
