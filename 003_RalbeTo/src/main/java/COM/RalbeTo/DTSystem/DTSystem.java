package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ColDescr;
import COM.RalbeTo.DBSystem.DBConstraint;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBFile;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaFile;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaObject;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableId;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.Keyed;
import COM.RalbeTo.DBSystem.KeyedAccess;
import COM.RalbeTo.DBSystem.Sortable;
import COM.RalbeTo.DBSystem.StackAgg;
import COM.RalbeTo.DBSystem.StackArith;
import COM.RalbeTo.DBSystem.StackComp;
import COM.RalbeTo.DBSystem.StackDateTime;
import COM.RalbeTo.DBSystem.StackIs;
import COM.RalbeTo.DBSystem.StackLike;
import COM.RalbeTo.DBSystem.StackLog;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.StackString;
import COM.RalbeTo.DBSystem.StackSys;
import COM.RalbeTo.DBSystem.StackTransaction;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDateTime;
import COM.RalbeTo.DBSystem.ValueDescr;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The compiler's base between the catalog (DTCatalog) and the statement compiler (DTCompile): the
 * node tables, the compile-time type stack and scopes, name resolution against the catalog, type
 * checking of operators, privilege checks, and the opening of tables, indexes and sorts through
 * the storage classes.
 */
public abstract class DTSystem extends DTCatalog
{
    /**
     * Analysis error codes (DTException) raised here.
     */
    public static final int ERR_COLUMN = 52;		// column not found
    public static final int ERR_TABLE = 53;		// table or view not found
    public static final int ERR_TYPE = 56;		// operand types do not fit
    public static final int ERR_PRIVILEGE = 59;		// privilege not granted
    public static final int ERR_AGGREGATE = 76;		// aggregate mixed with row values or nested
    public static final int ERR_QUALIFIER = 32;		// type unknown, or length or scale not valid

    /**
     * Name of the node getTable builds for a view reference (relational code 24); the leading
     * blank keeps it apart from every name the parser makes.
     */
    public static final String VIEWREF = " view";

    /**
     * Relational nodes: node name to the code DTCompile.analyse switches on. Code 0 passes the
     * table of edge 0 through.
     */
    protected static final Hashtable relational = new Hashtable();

    /**
     * Expression nodes: node name to NodeDescr, further overloads chained.
     */
    protected static final Hashtable operators = new Hashtable();

    /**
     * Compile-time descriptor stack.
     */
    public DescrStack ctStack = new DescrStack();

    /**
     * Table in whose scope names resolve; its parents are the enclosing scopes.
     */
    public DTTable curTable = null;

    /**
     * Both start as the shared static tables, so a put through either affects every instance.
     */
    public Hashtable dtTable = relational;
    public Hashtable nodeTable = operators;

    /**
     * Compiler trace output; discards everything unless tracing is set up.
     */
    public PrintWriter debug = new PrintWriter(new NullWriter());

    /**
     * Statement being compiled; the tables it opens are chained on it.
     */
    public DBStnt stnt = null;

    public File dbPath = null;

    /**
     * Columns of the relation walked by findDTAttr(DTRel, boolean).
     */
    protected DTAttr[] relScan = null;
    protected int relPos = 0;

    /**
     * Shared by all sessions; newSortable advances it under the class lock.
     */
    static int tempNumber = 0;

    static {
	// names and codes are parallel arrays. " distinct" keeps a leading blank here, apart from the
	// operator "distinct".
	String[] names = {
	    "declare", "output", "using",
	    "select", "from", "where", "insert1", "insert2", "union", "unionall", "exists",
	    "order", "value", "alias", "qual", "assign", "group", " distinct",
	    "outerjoinleft", "outerjoinright", "update", "delete", "ddl", "program", "auth",
	    "check", VIEWREF, "call" };
	int[] codes = {
	    1, 0, 0,
	    3, 4, 5, 6, 6, 8, 8, 9,
	    10, 11, 12, 13, 14, 15, 16,
	    17, 17, 18, 19, 20, 21, 22,
	    23, 24, 25 };
	for (int i = 0; i < names.length; i++)
	    relational.put(names[i], new Integer(codes[i]));

	final int LOG = NodeDescr.LOG;
	final int CHAR = NodeDescr.CHAR;
	final int NUM = NodeDescr.NUMERIC;
	final int INT = NodeDescr.INT;
	final int YM = NodeDescr.INTERVALYEARMONTH;
	final int DT = NodeDescr.INTERVALDAYTIME;
	final int DAY = NodeDescr.DATE | NodeDescr.TIMESTAMP;
	final int ALLDT = NodeDescr.DATE | NodeDescr.TIME | NodeDescr.TIMESTAMP;
	final int REV = NodeDescr.REVERSE;

	// Nodes with a mode of their own: no overloads, no instruction of their own
	String[] special = { "under", "exists", "value", "name", "desc", "distinct", "cast",
	    "coalesce", "sql", "var", "case", "method", "new", "inherits", "evalmethod" };
	int[] modes = { NodeDescr.UNDER, NodeDescr.EXISTS, NodeDescr.VALUE, NodeDescr.NAME,
	    NodeDescr.NAME, NodeDescr.NAME, NodeDescr.CAST, NodeDescr.COALESCE, NodeDescr.SQL,
	    NodeDescr.HOST_VAR, NodeDescr.CASE, NodeDescr.METHOD, NodeDescr.NEW,
	    NodeDescr.INHERITS, NodeDescr.METHOD_EVAL };
	for (int i = 0; i < special.length; i++)
	    node(special[i], modes[i], 0, null, 0, null);
	node("sys_value", NodeDescr.SYS_VALUE, 0, null, 0, StackSys.class);
	node("extract", NodeDescr.EXTRACT, 0, null, 0, StackDateTime.class);
	node("diff", NodeDescr.DIFF, 0, null, 0, StackDateTime.class);
	node("commit", NodeDescr.TRANS, 0, null, 1, StackTransaction.class);
	node("rollback", NodeDescr.TRANS, 0, null, 0, StackTransaction.class);
	// Lists: code for each edge, no instruction
	node("seq", 0, 0, null, 0, null);
	node("by", 0, 0, null, 0, null);

	// Logic
	node("andf", NodeDescr.LOGF, LOG, new int[] { LOG, LOG }, StackLogf.AND, StackLogf.class);
	node("orf", NodeDescr.LOGF, LOG, new int[] { LOG, LOG }, StackLogf.OR, StackLogf.class);
	node("not", 0, LOG, new int[] { LOG }, StackLog.NOT, StackLog.class);
	node("maybe", 0, LOG, new int[] { LOG }, StackLog.MAYBE, StackLog.class);

	// Comparisons, one overload for each family of comparable types
	String[] comps = { "=", "<>", "<", ">", "<=", ">=" };
	byte[] masks = { StackComp.EQ, StackComp.NE, StackComp.LT, StackComp.GT, StackComp.LE,
	    StackComp.GE };
	// DAY includes TIMESTAMP, so a timestamp compares with dates and with times.
	int[] families = { NUM, CHAR, DAY, NodeDescr.TIME | NodeDescr.TIMESTAMP, YM, DT, LOG };
	for (int i = 0; i < comps.length; i++)
	    for (int j = 0; j < families.length; j++)
		node(comps[i], 0, LOG, new int[] { families[j], families[j] }, masks[i],
		    StackComp.class);

	// The IS tests accept every type
	node("null", 0, LOG, new int[] { NodeDescr.ALL }, StackIs.NULL, StackIs.class);
	node("missing", 0, LOG, new int[] { NodeDescr.ALL }, StackIs.MISSING, StackIs.class);
	node("a_marked", 0, LOG, new int[] { NodeDescr.ALL }, StackIs.A_MARKED, StackIs.class);
	node("i_marked", 0, LOG, new int[] { NodeDescr.ALL }, StackIs.I_MARKED, StackIs.class);

	node("like", 0, LOG, new int[] { CHAR, NodeDescr.MATCHCHAR }, StackLike.LIKE,
	    StackLike.class);
	node("elike", 0, LOG, new int[] { CHAR, NodeDescr.MATCHCHAR, CHAR }, StackLike.ELIKE,
	    StackLike.class);

	// Arithmetic; date and time values move by intervals, intervals scale by numbers
	arith("+", Value.ADD, new int[][] {
	    { NUM, NUM, NUM }, { DAY, YM, DAY }, { ALLDT, DT, ALLDT },
	    { YM, DAY, DAY | REV }, { DT, ALLDT, ALLDT | REV }, { YM, YM, YM }, { DT, DT, DT } });
	// No form subtracts a date or time value from an interval.
	arith("-", Value.SUB, new int[][] {
	    { NUM, NUM, NUM }, { DAY, YM, DAY }, { ALLDT, DT, ALLDT }, { YM, YM, YM },
	    { DT, DT, DT } });
	arith("*", Value.MULT, new int[][] {
	    { NUM, NUM, NUM }, { YM | DT, NUM, YM | DT }, { NUM, YM | DT, YM | DT | REV } });
	arith("/", Value.DIV, new int[][] {
	    { NUM, NUM, NUM }, { YM | DT, NUM, YM | DT } });

	// Character functions
	node("concat", 0, CHAR, new int[] { CHAR, CHAR }, StackString.CONCAT, StackString.class);
	node("upper", 0, CHAR, new int[] { CHAR }, StackString.UPPER, StackString.class);
	node("lower", 0, CHAR, new int[] { CHAR }, StackString.LOWER, StackString.class);
	node("substr", 0, CHAR, new int[] { CHAR, NUM }, StackString.SUBSTR, StackString.class);
	node("substrlen", 0, CHAR, new int[] { CHAR, NUM, NUM }, StackString.SUBSTRLEN,
	    StackString.class);
	node("leading", 0, CHAR, new int[] { CHAR, CHAR }, StackString.LEADING, StackString.class);
	node("trailing", 0, CHAR, new int[] { CHAR, CHAR }, StackString.TRAILING,
	    StackString.class);
	node("both", 0, CHAR, new int[] { CHAR, CHAR }, StackString.BOTH, StackString.class);
	node("position", 0, INT, new int[] { CHAR, CHAR }, StackString.POSITION, StackString.class);
	node("charlen", 0, INT, new int[] { CHAR }, StackString.CHARLEN, StackString.class);
	node("octlen", 0, INT, new int[] { CHAR }, StackString.OCTLEN, StackString.class);

	// Aggregates (StackAgg op codes); the result type is worked out in aggregateType
	node("count", NodeDescr.AGGREGATE, INT, new int[] { NodeDescr.ALL }, StackAgg.COUNT, null);
	node("countall", NodeDescr.AGGREGATE, INT, new int[0], StackAgg.COUNTALL, null);
	node("sum", NodeDescr.AGGREGATE, NUM | YM | DT, new int[] { NUM | YM | DT }, StackAgg.SUM,
	    null);
	node("avg", NodeDescr.AGGREGATE, NUM, new int[] { NUM }, StackAgg.AVG, null);
	node("max", NodeDescr.AGGREGATE, NodeDescr.TYPEMASK, new int[] { NodeDescr.TYPEMASK },
	    StackAgg.MAX, null);
	node("min", NodeDescr.AGGREGATE, NodeDescr.TYPEMASK, new int[] { NodeDescr.TYPEMASK },
	    StackAgg.MIN, null);
    }

    /**
     * Files a descriptor; a second one of the same name is chained as an overload.
     */
    static void node(String name, int mode, int ret, int[] arg, int op, Class instance) {
	NodeDescr d = new NodeDescr(name, mode, ret, arg, (byte)op, instance);
	// Overloads are appended at the end of the chain, keeping the order in which they were filed.
	NodeDescr first = (NodeDescr)operators.get(name);
	if (first == null)
	    operators.put(name, d);
	else {
	    while (first.chain != null)
		first = first.chain;
	    first.chain = d;
	}
    }

    /**
     * Files the overloads of an arithmetic operator, each given as {left, right, result}.
     */
    static void arith(String name, byte op, int[][] forms) {
	for (int i = 0; i < forms.length; i++)
	    node(name, 0, forms[i][2], new int[] { forms[i][0], forms[i][1] }, op, StackArith.class);
    }

    public DTSystem(DBSession session) throws DBException {
	super(session);
    }

    /**
     * Analyses edge[i] (DTCompile).
     */
    public abstract int analyse(Edge[] edge, int i) throws DTException;

/******************************
*********** scopes ************
******************************/

    /**
     * A new product table over t in the current scope; it becomes the current scope. It keeps the
     * flags a table put on top must keep: EMPTY, ASSIGN and the insert, update and delete marks
     * (a grant wrapper's flags are privileges and stay behind).
     */
    public DTTable nextTable(DTTable t) {
	DTTable n = new DTTable(DTTable.PRODUCT);
	// A grant wrapper's flags are privileges, not table marks, so the new table starts with no
	// flags.
	if (t.op != DTTable.GRANT)
	    n.flag = t.flag & (DTTable.EMPTY | DTTable.ASSIGN | DTTable.APPEND | DTTable.UPDATE
		| DTTable.DELETE);
	n.attach(t);
	n.parent = curTable;
	curTable = n;
	return n;
    }

    /**
     * Makes e the table edge of t and returns to t's enclosing scope. Like every analysed edge it
     * leaves a descriptor at the stack base, so that the slot of a table operand exists.
     */
    public void firmTable(Edge e, DTTable t) {
	e.op = Edge.TABLE;
	e.obj = t;
	// t must be the table nextTable made, so its parent is the scope that was current before it.
	curTable = t.parent;
	ctStack.replace(tableDescr());
    }

    /**
     * The descriptor standing for a table on the compile-time stack.
     */
    static StackDescr tableDescr() {
	return descr(0, 0, 0);
    }

    /**
     * Gives t the correlation name (flag 32) or view name (flag 8). An unnamed derived relation
     * (a select list's or union's save relation) is named in place, owner left null, so that the
     * optimizer can still merge it; a named relation gets an alias relation over it.
     */
    public DTTable alias(DTTable tab, String name, String owner, int flag) {
	DTTable t = nextTable(tab);
	DTRel rel;
	// A single relation without name, owner or parent is an unnamed derived relation and is named
	// in place; any other is wrapped in an alias relation whose parent it becomes.
	if (t.relTab != null && t.relTab.length == 1) {
	    rel = t.relTab[0].rel;
	    if (rel.name == null && rel.owner == null && rel.parent == null) {
		rel.name = name;
		rel.type |= flag;
	    } else {
		DTRel a = new DTRel(name, owner, flag);
		a.parent = rel;
		t.relTab[0] = new DTRelTab(a, t.relTab[0].table);
	    }
	} else {
	    // Several relations are projected into one named save relation.
	    Edge[] list = new Edge[t.attr != null ? t.attr.length : 0];
	    for (int i = 0; i < list.length; i++)
		list[i] = new Edge(Edge.COLUMN, t.attr[i]);
	    t.exp = new Edge(Edge.NODE, new Node("seq", list));
	    save(t.attr, t.save = new DTRel(name, null, flag));
	}
	return t;
    }

/******************************
******* name resolution *******
******************************/

    static DTRel root(DTRel rel) {
	while (rel.parent != null)
	    rel = rel.parent;
	return rel;
    }

    /**
     * Whether rel answers to the qualifier (the rule of DTCompile's qualified names).
     */
    static boolean relMatches(DTRel rel, String db, String relName, boolean mySchema) {
	return rel.name != null && rel.name.equals(relName)
	    && ((db == null || rel.owner == null) ? mySchema : db.equals(rel.owner));
    }

    /**
     * The first attribute of the list with the name, or null.
     */
    static DTAttr attrNamed(DTAttr[] attr, String name) {
	if (attr != null)
	    for (int i = 0; i < attr.length; i++)
		if (name.equals(attr[i].name))
		    return attr[i];
	return null;
    }

    /**
     * The attribute of tab with the name that belongs to relTab[relIdx], or null.
     */
    DTAttr attrOf(DTTable tab, int relIdx, String name) {
	if (tab.attr != null)
	    for (int i = 0; i < tab.attr.length; i++)
		if (name.equals(tab.attr[i].name) && idFromDTRel(tab, tab.attr[i].rel) == relIdx)
		    return tab.attr[i];
	return null;
    }

    /**
     * The attribute of t that the qualified column is, or null when it is not within t.
     */
    DTAttr qualified(DTTable t, String db, String relName, boolean mySchema, String col) {
	if (t == null)
	    return null;
	if (t.save != null) {
	    if (t.save.name != null)
		return relMatches(t.save, db, relName, mySchema) ? attrNamed(t.attr, col) : null;
	    // An unnamed save relation is looked through to the first table below it, and the match is
	    // mapped back to this table's attribute.
	    return t.tab != null ? saved(t, qualified(t.tab[0], db, relName, mySchema, col)) : null;
	}
	DTAttr a;
	if (t.relTab != null)
	    for (int j = 0; j < t.relTab.length; j++) {
		DTRel rel = t.relTab[j].rel;
		// A named relation is matched by its qualifier; an unnamed one (a derived table) is
		// searched through recursively.
		if (rel.name != null) {
		    if (relMatches(rel, db, relName, mySchema) && (a = attrOf(t, j, col)) != null)
			return a;
		} else if ((a = qualified(t.relTab[j].table, db, relName, mySchema, col)) != null)
		    return a;
	    }
	return null;
    }

    /**
     * The attribute of t (unnamed save relation) saved from the attribute a of the table below
     * it: a grouping or distinct table lists the attributes it saved first in its exp; else the
     * first attribute with a's name.
     */
    static DTAttr saved(DTTable t, DTAttr a) {
	if (a == null)
	    return null;
	if (t.exp != null && t.exp.op == Edge.NODE) {
	    Edge[] win = ((Node)t.exp.obj).edge;
	    if (win.length > 0 && win[0] != null && win[0].op == Edge.NODE) {
		Edge[] list = ((Node)win[0].obj).edge;
		// The saved attributes are mapped by position; the length check keeps k within t.attr.
		if (list != null && t.attr != null && list.length <= t.attr.length)
		    for (int k = 0; k < list.length; k++)
			if (list[k].obj == a)
			    return t.attr[k];
	    }
	}
	// Without such a list the match is by name, so of several attributes with a's name the first
	// is taken.
	return attrNamed(t.attr, a.name);
    }

    /**
     * Resolves a qualified column against the save relation of tab or an unnamed relation of its
     * relTab; a column of the underlying tables is found in tab's attributes by its name.
     */
    public boolean findDTAttr(DTTable tab, DTRel rel, Edge e, String db, String relName,
			      boolean mySchema, int mark) {
	String col = (String)e.obj;
	DTAttr a = null;
	if (rel == tab.save) {
	    if (rel.name != null) {
		if (relMatches(rel, db, relName, mySchema))
		    a = attrNamed(tab.attr, col);
	    } else if (tab.tab != null)
		a = saved(tab, qualified(tab.tab[0], db, relName, mySchema, col));
	} else if (tab.relTab != null)
	    for (int j = 0; j < tab.relTab.length; j++)
		if (tab.relTab[j].rel == rel) {
		    if (qualified(tab.relTab[j].table, db, relName, mySchema, col) != null)
			a = attrOf(tab, j, col);
		    break;
		}
	if (a == null)
	    return false;
	e.op = Edge.COLUMN;
	e.obj = a;
	// Descriptors pushed since mark (the qualifier's parts) are dropped before the column's
	// descriptor is put.
	ctStack.set(mark);
	ctStack.replace(new StackDescr(a.type));
	return true;
    }

    /**
     * Resolves a column of relTab[relIdx].
     */
    public boolean findDTAttr(DTTable tab, int relIdx, Edge e) {
	DTAttr a = attrOf(tab, relIdx, (String)e.obj);
	if (a == null)
	    return false;
	e.op = Edge.COLUMN;
	e.obj = a;
	return true;
    }

    /**
     * Resolves a bare column name in tab, then in the enclosing scopes. A name that several
     * relations of a scope have is the first of them in FROM order (the catalog queries of
     * MetaServer and MetaSubs rely on this). Returns 3 for a column of the current scope, 5 for an
     * outer reference.
     */
    public int findDTAttr(DTTable tab, Edge e) throws DTException {
	String col = (String)e.obj;
	int result = 3;
	// result becomes 5 from the second scope on, marking an outer reference.
	for (DTTable t = tab; t != null; t = t.parent, result = 5) {
	    DTAttr found = attrNamed(t.attr, col);
	    if (found != null) {
		e.op = Edge.COLUMN;
		e.obj = found;
		return result;
	    }
	}
	// No scope having the name is an error, never a null result.
	throw new DTException(ERR_COLUMN, e);
    }

    /**
     * Walks the columns of a relation (from the catalog), first = true starting over; null at the
     * end.
     */
    public DTAttr findDTAttr(DTRel rel, boolean first) throws DTException, DBException {
	if (first) {
	    // The catalog is asked under the root relation's name, since an alias relation has the
	    // alias as its name.
	    DTRel base = root(rel);
	    relScan = relAttrs(rel, base.name, base.owner);
	    relPos = 0;
	}
	// relScan and relPos are shared by every walk, so starting a second walk with first = true
	// ends the first.
	return relScan != null && relPos < relScan.length ? relScan[relPos++] : null;
    }

    /**
     * The column whose name is on top of the stack, over catalog, schema and table name (the
     * frame DTPrivilege pushes); all four values are taken.
     */
    public DTAttr findDTAttrEx(DTRel rel) throws DBException {
	// The column name is taken off and the value under it dropped; the two values still below stay
	// as the frame for adtSearch.
	Value col = stack.popValue();
	stack.popValue();
	int depth = stack.size();
	stack.pushValue(col);
	stackOver(0, 3);
	DTAttr a = adtSearch() ? setDTAttr(rel) : null;
	// depth - 2 drops whatever the search left plus the two frame values, so all four pushed
	// values are gone either way.
	stack.setSize(depth - 2);
	return a;
    }

    /**
     * The "seq" node of all attributes of tab.
     */
    public Node listDTAttr(DTTable tab) {
	int n = tab.attr != null ? tab.attr.length : 0;
	Edge[] list = new Edge[n];
	for (int i = 0; i < n; i++)
	    list[i] = new Edge(Edge.COLUMN, tab.attr[i]);
	return new Node("seq", list);
    }

    /**
     * The "seq" node of the attributes of relTab[relIdx].
     */
    public Node listDTAttr(DTTable tab, int relIdx) {
	Vector v = new Vector();
	if (tab.attr != null)
	    for (int i = 0; i < tab.attr.length; i++)
		if (idFromDTRel(tab, tab.attr[i].rel) == relIdx)
		    v.addElement(new Edge(Edge.COLUMN, tab.attr[i]));
	Edge[] list = new Edge[v.size()];
	v.copyInto(list);
	return new Node("seq", list);
    }

    /**
     * Resolves a table or view name into a table edge. A base table becomes a BASE table over a
     * new relation with the catalog's columns; a view is parsed from its stored text and analysed
     * in a scope of its own. A relation of another schema is wrapped for its privileges.
     */
    public DTTable getTable(Edge e, String name, String schema) throws DTException {
	try {
	    int depth = stack.size();
	    // tabSearch answers with the relation's kind on top; the rest of its frame is discarded.
	    stack.pushValue((byte)66, name);
	    stack.pushValue((byte)66, schema);
	    if (!tabSearch())
		throw new DTException(ERR_TABLE, e);
	    int kind = stack.popValue().toLong().intValue();
	    stack.setSize(depth);
	    DTRel rel = new DTRel(name, schema);
	    DTTable t;
	    // Kind 2 is taken as a view; any other kind is opened as a base table.
	    if (kind == 2)
		t = viewTable(e, rel);
	    else {
		t = setDTRel(rel);
		t.attr = relAttrs(rel, name, schema);
	    }
	    // The grant wrapper goes over the finished table, so a view's privileges are checked on
	    // the view and not on the tables it reads.
	    t = grantAttach(t, rel);
	    e.op = Edge.TABLE;
	    e.obj = t;
	    ctStack.replace(tableDescr());
	    return t;
	} catch (DBException x) {
	    throw new DTException(x);
	}
    }

    /**
     * The table of a view: its definition (the text after the view name) is parsed as production
     * 950 and analysed under a view reference node.
     */
    protected DTTable viewTable(Edge e, DTRel rel) throws DTException, DBException {
	int depth = stack.size();
	stack.pushValue((byte)66, rel.name);
	stack.pushValue((byte)66, rel.owner);
	if (!viewSearch())
	    throw new DTException(ERR_TABLE, e);
	Value updatable = stack.popValue();
	stack.popValue();
	String text = stack.popValue().toString();
	stack.setSize(depth);
	// Only edge[0] of the parsed body is used as the view's query.
	Edge body = DTParse.parser(session, null, text, 950);
	if (body == null || body.op != Edge.NODE)
	    throw new DTException(ERR_TABLE, e);
	Node ref = new Node(VIEWREF, new Edge[] { ((Node)body.obj).edge[0],
	    new Edge(Edge.NAME, rel.name), new Edge(Edge.NAME, rel.owner),
	    new Edge(Edge.LITERAL, new ValueDescr((byte)19,
		new Long(updatable.getMark() == 0 ? updatable.toLong().longValue() : 0L))) });
	Edge[] view = { new Edge(Edge.NODE, ref) };
	DTTable scope = curTable;
	// The view body is analysed with no enclosing scope, so its names cannot resolve against the
	// query that references it; finally restores the scope also when analysis throws.
	curTable = null;
	try {
	    analyse(view, 0);
	} finally {
	    curTable = scope;
	}
	return (DTTable)view[0].obj;
    }

    /**
     * The columns of the table from the catalog, in column order, as attributes of rel.
     */
    protected DTAttr[] relAttrs(DTRel rel, String name, String owner) throws DBException {
	int depth = stack.size();
	Vector v = new Vector();
	stack.pushValue((byte)66, name);
	stack.pushValue((byte)66, owner);
	for (boolean first = true;; first = false) {
	    stackOver(0, 2);
	    if (!allaScan(first))
		break;
	    DTAttr a = setDTAttr(rel);
	    // Name and owner stay on the stack for the next round of allaScan; everything above them
	    // is dropped.
	    stack.setSize(depth + 2);
	    if (a != null) {
		int k = v.size();
		// Insertion by seq puts the columns in column order whatever order the scan returns; equal
		// seq keeps scan order.
		while (k > 0 && ((DTAttr)v.elementAt(k - 1)).seq > a.seq)
		    k--;
		v.insertElementAt(a, k);
	    }
	}
	stack.setSize(depth);
	DTAttr[] attr = new DTAttr[v.size()];
	v.copyInto(attr);
	return attr;
    }

/******************************
********* privileges **********
******************************/

    /**
     * Checks the privileges of the grant wrappers under tab: read (target null) needs SELECT on
     * all; a modification (target == tab) needs the insert, update or delete privilege on the
     * target relation, within the granted columns for an update, and SELECT on the others.
     */
    public void testPrivilege(DTTable tab, DTTable target, Edge e) throws DTException {
	int need = DTTable.SELECT;
	DTRel rel = null;
	if (target != null) {
	    need = target.flag & (DTTable.APPEND | DTTable.UPDATE | DTTable.DELETE);
	    if (target.relTab != null && target.relTab.length > 0)
		rel = target.relTab[0].rel;
	}
	checkGrants(tab, rel, need, target, e);
    }

    static boolean sameRel(DTRel a, DTRel b) {
	// True when either relation is the other or one of its ancestors through parent.
	for (DTRel x = b; x != null; x = x.parent)
	    if (x == a)
		return true;
	for (DTRel x = a; x != null; x = x.parent)
	    if (x == b)
		return true;
	return false;
    }

    protected void checkGrants(DTTable t, DTRel rel, int need, DTTable target, Edge e)
	    throws DTException {
	if (t == null)
	    return;
	if (t.op == DTTable.GRANT) {
	    // The target's wrapper must grant the modification; every other wrapper must grant SELECT.
	    boolean isTarget = rel != null && t.relTab != null && t.relTab.length > 0
		&& sameRel(t.relTab[0].rel, rel);
	    int flag = isTarget ? need : DTTable.SELECT;
	    if ((t.flag & flag) != flag)
		throw new DTException(ERR_PRIVILEGE, e);
	    // Column grants for update come as an "update" node listing the columns.
	    if (isTarget && (need & DTTable.UPDATE) != 0 && t.exp != null
		&& t.exp.op == Edge.NODE && target.attr != null) {
		Edge[] cols = ((Node)t.exp.obj).edge;
		for (int i = 0; i < target.attr.length; i++) {
		    int j = 0;
		    // Each column of the target must be among the granted columns, matched by disp and
		    // name.
		    while (j < cols.length && (((DTAttr)cols[j].obj).disp != target.attr[i].disp
			    || !((DTAttr)cols[j].obj).name.equals(target.attr[i].name)))
			j++;
		    if (j >= cols.length)
			throw new DTException(ERR_PRIVILEGE, e);
		}
	    }
	    // A grant wrapper ends the descent: tables under it are not checked again.
	    return;
	}
	// Non-grant tables pass the check on to every table below them.
	if (t.tab != null)
	    for (int i = 0; i < t.tab.length; i++)
		checkGrants(t.tab[i], rel, need, target, e);
    }

/******************************
*********** typing ************
******************************/

    /**
     * The type of a parameter once resolved, otherwise the descriptor itself.
     */
    TypeDescr real(TypeDescr d) {
	TypeDescr r;
	// A parameter (type 8) not yet resolved keeps its own descriptor.
	return d.type == 8 && (r = using.typeDescr((int)d.id)) != null ? r : d;
    }

    static int family(byte type) {
	return type & 0xf0;
    }

    /**
     * Digits of a number type.
     */
    static int digits(TypeDescr t) {
	switch (t.type) {
	case 17: return 3;
	case 18: return 5;
	case 19: return 10;
	case 20: return 19;
	// Types 17 to 20 have fixed digit counts; any other type uses len, or 18 when len is 0 or
	// less.
	default: return t.len > 0 ? t.len : 18;
	}
    }

    static StackDescr descr(int type, int len, int scale) {
	return new StackDescr((byte)type, 0, len, scale, 0L, 0L);
    }

    /**
     * The type of the result of numbers a and b: double if one is floating, decimal if one is
     * decimal (for a sum or difference one more digit, for a product the digits and scales add;
     * op 0 gives the type holding both), else a long integer.
     */
    static StackDescr numeric(TypeDescr a, TypeDescr b, int op) {
	int fa = family(a.type), fb = family(b.type);
	// Family 0x20 wins over 0x30, which wins over integers.
	if (fa == 0x20 || fb == 0x20)
	    return descr(34, 56, 0);
	if (fa == 0x30 || fb == 0x30) {
	    int sa = fa == 0x30 ? Math.max(a.scale, 0) : 0;
	    int sb = fb == 0x30 ? Math.max(b.scale, 0) : 0;
	    int scale = op == Value.MULT ? sa + sb : Math.max(sa, sb);
	    // A product adds the integer digits of both operands, while a sum or difference takes the
	    // larger count plus one carry digit; the scale is added back afterwards. Example: decimals
	    // (7,2) and (5,3) added give scale 3 and len max(5,2)+1+3 = 9; multiplied they give scale
	    // 5 and len 5+2+5 = 12.
	    int len = op == Value.MULT ? digits(a) - sa + digits(b) - sb
		: Math.max(digits(a) - sa, digits(b) - sb)
		    + (op == Value.ADD || op == Value.SUB ? 1 : 0);
	    len += scale;
	    // Precision is capped at 38, so a product of two wide decimals loses integer digits here
	    // rather than failing.
	    return descr(49, Math.min(len, 38), scale);
	}
	return descr(20, 19, 0);
    }

    /**
     * Descriptor of a literal, marked CONSTANT (and NOMARK when it holds a value).
     */
    public StackDescr typeLiteral(Value v) {
	byte type = v.getType();
	int len = 0;
	int scale = 0;
	switch (family(type)) {
	case 0x10:
	case 0x20:
	    len = digits(descr(type, 0, 0));
	    if (type == 33)
		len = 24;
	    else if (type == 34)
		len = 56;
	    break;
	case 0x30: {
	    Object raw = v.getMark() == 0 ? v.getRaw() : null;
	    if (raw instanceof BigDecimal) {
		// Example: BigDecimal 0.05 has precision 1 and scale 2, so len becomes 2.
		scale = Math.max(((BigDecimal)raw).scale(), 0);
		len = Math.max(((BigDecimal)raw).precision(), scale);
	    }
	    break;
	}
	case 0x40: {
	    String s = v.toString();
	    len = s != null ? s.length() : 0;
	    break;
	}
	default:
	    break;
	}
	// A marked literal gets no flags.
	return new StackDescr(type, v.getMark() == 0 ? TypeDescr.NOMARK | TypeDescr.CONSTANT : 0,
	    len, scale, 0L, 0L);
    }

    /**
     * The type of a type node written at e[i] (name, length, scale) as an op-12 edge, returned as
     * a descriptor.
     */
    public StackDescr typeBuild(Edge[] e, int i) throws DTException {
	Edge given = e[i];
	// The edge is kept because typeConvert replaces e[i], and the error should point at what was
	// written.
	if (typeConvert(e, i) == 0)
	    throw new DTException(ERR_QUALIFIER, given);
	return new StackDescr((TypeDescr)e[i].obj);
    }

    /**
     * The descriptor of the op-12 type edge e[i].
     */
    public StackDescr descrExtract(Edge[] e, int i) {
	return new StackDescr((TypeDescr)e[i].obj);
    }

    /**
     * Result type of EXTRACT: seconds as an exact number with fraction, other fields as int.
     */
    public StackDescr extractResult(Edge field) {
	return ((Value)field.obj).toLong().intValue() == 7 ? descr(49, 11, 9) : descr(19, 10, 0);
    }

    /**
     * The type of the type node at e[i] (its name, then length and scale): e[i] becomes an op-12
     * edge holding the TypeDescr, also when the type is not valid; that gives type 0. A name that
     * is no SQL type names a class.
     */
    public byte typeConvert(Edge[] e, int i) throws DTException {
	if (e[i].op == Edge.TYPE)
	    return ((TypeDescr)e[i].obj).type;
	byte type = e[i].obj instanceof String ? typeLookup(e[i].obj) : 0;
	DTClass cls = null;
	// A name that is no SQL type, or type 2, is looked up as a class; the class's SQL type then
	// stands.
	if (type == 0 || type == 2) {
	    cls = findClass(e[i]);
	    type = cls != null ? cls.getSqlType() : 0;
	}
	TypeDescr td = type != 0 ? buildType(type, e, i) : null;
	// An invalid type still becomes a TYPE edge (type 0), so a second call returns 0 without
	// looking it up again.
	if (td == null)
	    td = new TypeDescr((byte)0, 0, 0, 0, 0, 0L);
	td.setClass(cls);
	e[i] = new Edge(Edge.TYPE, td);
	return td.type;
    }

    /**
     * Checks the length and scale following the type name at e[i] for the type; the type
     * descriptor, or DTException for an invalid qualifier.
     */
    public static TypeDescr typeConvert(byte type, Edge[] e, int i) throws DTException {
	TypeDescr td = buildType(type, e, i);
	if (td == null)
	    throw new DTException(ERR_QUALIFIER, e[i]);
	return td;
    }

    static int qualifier(Edge[] e, int i) {
	Long l;
	return i < e.length && e[i] != null && e[i].obj instanceof Value
	    && (l = ((Value)e[i].obj).toLong()) != null ? l.intValue() : -1;
    }

    /**
     * The type descriptor for the type with the length and scale at e[i+1] and e[i+2] (-1 when
     * not given), or null when they do not fit the type.
     */
    static TypeDescr buildType(byte type, Edge[] e, int i) {
	int len = qualifier(e, i + 1);
	int scale = qualifier(e, i + 2);
	switch (type) {
	case 65:
	case 69:
	    // A missing length gives 1; a length of 0 or below -1 is invalid.
	    if (len == 0 || len < -1)
		return null;
	    return new TypeDescr(type, 0, 0, len < 0 ? 1 : len, 0, 0L);
	case 17:
	case 18:
	case 19:
	case 20:
	    return new TypeDescr(type, 0, 0, digits(descr(type, 0, 0)), 0, 0L);
	case 33:
	case 34:
	    // Example: length 30 is above 24, so the type becomes 34 with len 30.
	    if (len < 0)
		len = type == 33 ? 24 : 56;
	    if (len == 0 || len > 56)
		return null;
	    return new TypeDescr(len > 24 ? (byte)34 : (byte)33, 0, 0, len, 0, 0L);
	case 49:
	    if (len < 0)
		len = 18;
	    if (scale < 0)
		scale = 0;
	    // Defaults are 18 digits and scale 0; more than 38 digits or a scale above the length is
	    // invalid.
	    if (len == 0 || len > 38 || scale > len)
		return null;
	    return new TypeDescr(type, 0, 0, len, scale, 0L);
	case 81:
	    return new TypeDescr(type, 0, 0, 0, 0, 0L);
	case 97:
	case 98:
	case 113:
	case 114:
	    if (scale < 0)
		scale = len >= 0 && len <= 9 ? len : (type >= 113 ? 6 : 0);
	    if (scale > 9)
		return null;
	    return new TypeDescr(type, 0, 0, 0, scale, 0L);
	case 2:
	    return new TypeDescr(type, 0, 0, 0, 0, 0L);
	default:
	    if (type < 0) {
		// Intervals: leading precision, and the fraction of the seconds field
		if (len < 0)
		    len = 2;
		// Only an interval with a seconds field of the day-time kind keeps a fraction.
		if ((type & Value.SUBSECOND) == 0 || (type & Value.FLAGMASK) != Value.FLAGDAYTIME)
		    scale = 0;
		else if (scale < 0)
		    scale = 6;
		if (len == 0 || len > 9 || scale > 9)
		    return null;
		return new TypeDescr(type, 0, 0, len, scale, 0L);
	    }
	    return null;
	}
    }

    /**
     * Common type of the top n descriptors (COALESCE, CASE); nulls and parameters take no part,
     * parameters are then given the common type.
     */
    public StackDescr setResult(int n, Edge e) throws DTException {
	TypeDescr r = null;
	for (int i = 0; i < n; i++) {
	    TypeDescr d = real(ctStack.at(i));
	    // Nulls (9) and parameters (8) do not shape the common type; if all are, it is an error.
	    if (d.type == 8 || d.type == 9)
		continue;
	    r = r == null ? d : common(r, d, e);
	}
	if (r == null)
	    throw new DTException(ERR_TYPE, e);
	StackDescr res = new StackDescr(r);
	// The flags are cleared, so nothing the result descriptor carries is taken from one operand.
	res.flag = 0;
	for (int i = 0; i < n; i++)
	    if (ctStack.at(i).type == 8) {
		// Each parameter gets its own copy of the common type.
		int s = using.resolve(ctStack.at(i), new StackDescr(res));
		if (s != 0)
		    throw new DTException(s, e);
	    }
	return res;
    }

    /**
     * The common type of two comparable types.
     */
    TypeDescr common(TypeDescr a, TypeDescr b, Edge e) throws DTException {
	int[] ta = NodeDescr.type(using, a);
	int[] tb = NodeDescr.type(using, b);
	// The types fit when either side accepts the other.
	if ((ta[1] & tb[0]) == 0 && (tb[1] & ta[0]) == 0)
	    throw new DTException(ERR_TYPE, e);
	switch (family(a.type)) {
	case 0x10:
	case 0x20:
	case 0x30:
	    if (a.type == b.type && a.scale == b.scale)
		return a.len >= b.len ? a : b;
	    return numeric(a, b, 0);
	case 0x40:
	    if (a.type == b.type)
		return a.len >= b.len ? a : b;
	    // Character types that differ give type 69 of the greater length.
	    return descr(69, Math.max(a.len, b.len), 0);
	case 0x50:
	    // In the two date-time families the side with TIMESTAMP wins.
	    return (tb[0] & NodeDescr.TIMESTAMP) != 0 ? b : a;
	case 0x60:
	    return (tb[0] & NodeDescr.TIMESTAMP) != 0 ? b : a;
	default:
	    if (a.type == 2) {
		StackDescr c = commonSuper(new StackDescr(a), new StackDescr(b));
		if (c == null)
		    throw new DTException(ERR_TYPE, e);
		return c;
	    }
	    return a;
	}
    }

    /**
     * Checks that the type of a value may be assigned to the target type.
     */
    void assignable(TypeDescr target, TypeDescr source, Edge e) throws DTException {
	source = real(source);
	if (source.type == 8 || source.type == 9)
	    return;
	int[] tt = NodeDescr.type(using, target);
	int[] ts = NodeDescr.type(using, source);
	// Only the target has to accept the source, unlike common.
	if ((tt[1] & ts[0]) == 0)
	    throw new DTException(ERR_TYPE, e);
	if (target.type == 2 && target.obj != null && source.obj != null)
	    castSuper(target.obj, source.obj, e, ERR_TYPE);
    }

    /**
     * Checks the analysed value (top descriptor) against the column for INSERT and UPDATE; a
     * parameter takes the column's type.
     */
    public void attrResult(DTAttr target, Edge value) throws DTException {
	StackDescr d = ctStack.at(0);
	// An unresolved parameter takes the column's type and is not checked further.
	if (d.type == 8 && using.typeDescr((int)d.id) == null) {
	    int s = using.resolve(d, new StackDescr(target.type));
	    if (s != 0)
		throw new DTException(s, value);
	    return;
	}
	assignable(target.type, d, value);
    }

    /**
     * Checks a source column against the target column for INSERT ... SELECT.
     */
    public void forceResult(TypeDescr target, TypeDescr source, Edge e) throws DTException {
	assignable(target, source, e);
    }

    /**
     * Chooses among d and its overloads the one whose operand types (the descriptors at 0..n-1)
     * fit, types parameters from their partner or from the operand's type, and replaces the
     * operands with the result descriptor. With e null (code generation) parameters are left as
     * they are.
     */
    public NodeDescr nodeResult(NodeDescr d, Edge e) throws DTException {
	int n = d.arg != null ? d.arg.length : 0;
	int[][] t = new int[n][];
	for (int i = 0; i < n; i++)
	    t[i] = NodeDescr.type(using, ctStack.at(i));
	NodeDescr c = d;
	// Overloads are tried in the order node() filed them, so the order in the static block decides
	// between forms that both fit.
	for (; c != null; c = c.chain) {
	    int i = 0;
	    // An operand whose type mask is 0 fits every overload, so the first overload in the chain
	    // is taken when nothing else decides.
	    while (i < n && (t[i][0] == 0 || (t[i][0] & c.arg[i]) != 0))
		i++;
	    if (i >= n)
		break;
	}
	if (c == null)
	    throw new DTException(ERR_TYPE, e);
	// An aggregate within the argument of an aggregate
	if (e != null && c.mode == NodeDescr.AGGREGATE && e.op == Edge.NODE
	    && hasAggregate(((Node)e.obj).edge))
	    throw new DTException(ERR_AGGREGATE, e);
	// With e null (evaluate) the parameters are left untyped and the nesting check is skipped.
	if (e != null)
	    for (int i = 0; i < n; i++) {
		StackDescr p = ctStack.at(i);
		if (p.type != 8 || using.typeDescr((int)p.id) != null)
		    continue;
		int s = 0;
		int j = 0;
		// The partner is the first other operand that is not a null (type 9) and whose type fits
		// this argument; a parameter beside only nulls or parameters falls through to force().
		while (j < n && (j == i || ctStack.at(j).type == 9
			|| (NodeDescr.type(using, real(ctStack.at(j)))[0] & c.arg[i]) == 0))
		    j++;
		if (j < n) {
		    // The partner's type without its flags: a parameter may be null. A literal gives
		    // only its kind of type, not its size.
		    StackDescr q = new StackDescr(real(ctStack.at(j)));
		    // Widening keeps a short literal from fixing the parameter's size: beside 'abc' the
		    // parameter gets type 69 with len 0, not len 3.
		    if ((q.flag & TypeDescr.CONSTANT) != 0)
			q = widen(q);
		    q.flag = 0;
		    s = using.resolve(p, q);
		}
		else {
		    int m = c.arg[i];
		    // Counts and positions take an integer, arithmetic a floating number.
		    if ((m & NodeDescr.NUMERIC) == NodeDescr.NUMERIC && c.instance != StackArith.class)
			m = NodeDescr.INT;
		    s = using.force(p, t[i], m);
		}
		if (s != 0)
		    throw new DTException(s, e);
	    }
	ctStack.replace(resultType(c, n));
	return c;
    }

    /**
     * Whether an aggregate is among the edges (subqueries not looked into).
     */
    boolean hasAggregate(Edge[] edge) {
	if (edge != null)
	    for (int i = 0; i < edge.length; i++)
		if (edge[i] != null && edge[i].op == Edge.NODE) {
		    Node node = (Node)edge[i].obj;
		    NodeDescr d = (NodeDescr)nodeTable.get(node.name);
		    // The first descriptor of a name stands for all its overloads; edges of op TABLE
		    // (subqueries) are not entered.
		    if (d != null && d.mode == NodeDescr.AGGREGATE || hasAggregate(node.edge))
			return true;
		}
	return false;
    }

    /**
     * The widest type of the kind of the literal's type.
     */
    static StackDescr widen(StackDescr d) {
	switch (family(d.type)) {
	case 0x10:
	    return descr(20, 19, 0);
	case 0x20:
	    return descr(34, 56, 0);
	case 0x30:
	    return descr(49, 38, Math.max(d.scale, 0));
	case 0x40:
	    return descr(69, 0, 0);
	default:
	    return d;
	}
    }

    /**
     * The result descriptor of the chosen operator over its n operands.
     */
    StackDescr resultType(NodeDescr c, int n) {
	// REVERSE only marks a form in the table; it is stripped before typing.
	int ret = c.ret & ~NodeDescr.REVERSE;
	TypeDescr r = null;
	if (c.mode == NodeDescr.AGGREGATE)
	    return aggregateType(c, n > 0 ? real(ctStack.at(0)) : null);
	if (ret == NodeDescr.NUMERIC) {
	    for (int i = 0; i < n; i++) {
		TypeDescr d = real(ctStack.at(i));
		if ((NodeDescr.type(using, d)[0] & NodeDescr.NUMERIC) != 0)
		    r = r == null ? d : numeric(r, d, c.op);
	    }
	    // An integer result is widened to type 20.
	    if (r != null && family(r.type) == 0x10)
		r = descr(20, 19, 0);
	} else if (c.instance == StackString.class && c.op == StackString.CONCAT) {
	    int len = 0;
	    for (int i = 0; i < n; i++)
		len += real(ctStack.at(i)).len;
	    // Example: concatenating lengths 10 and 5 gives type 69 of length 15.
	    r = descr(69, len, 0);
	} else if (c.instance == StackString.class && n == 2 && (c.op == StackString.LEADING
		|| c.op == StackString.TRAILING || c.op == StackString.BOTH))
	    r = real(ctStack.at(1));
	else {
	    for (int i = 0; i < n && r == null; i++) {
		TypeDescr d = real(ctStack.at(i));
		if ((NodeDescr.type(using, d)[0] & ret) != 0)
		    r = d;
	    }
	    // Intervals added or subtracted: the fields of both
	    TypeDescr d;
	    // Example: adding two intervals of the same family gives the fields of both and the larger
	    // fraction.
	    if (r != null && c.instance == StackArith.class && n == 2
		&& (ret == NodeDescr.INTERVALYEARMONTH || ret == NodeDescr.INTERVALDAYTIME)
		&& family((d = real(ctStack.at(1))).type) == family(r.type))
		r = descr(ValueDateTime.fields(r.type, d.type), r.len, Math.max(r.scale, d.scale));
	}
	// With no usable operand (none fits, or only nulls or parameters) the result comes from the
	// return mask.
	if (r == null || r.type == 8 || r.type == 9)
	    r = NodeDescr.argToDescr(ret);
	StackDescr res = new StackDescr(r);
	res.flag = 0;
	return res;
    }

    /**
     * Counts are long integers; a sum is long, decimal or double as its argument; an average is
     * decimal with four more digits of scale, or double; max and min keep the argument's type.
     */
    StackDescr aggregateType(NodeDescr c, TypeDescr arg) {
	StackDescr res;
	switch (c.op) {
	case StackAgg.COUNT:
	case StackAgg.COUNTALL:
	    return descr(20, 19, 0);
	case StackAgg.SUM:
	    if (arg == null || family(arg.type) == 0x10)
		return descr(20, 19, 0);
	    if (family(arg.type) == 0x30)
		return descr(49, 38, Math.max(arg.scale, 0));
	    if (family(arg.type) == 0x20)
		return descr(34, 56, 0);
	    // A sum over intervals falls through and keeps its argument's type.
	    break;
	case StackAgg.AVG:
	    if (arg != null && family(arg.type) == 0x20)
		return descr(34, 56, 0);
	    // Example: the average of a decimal with scale 2 has scale 6.
	    return descr(49, 38, (arg != null ? Math.max(arg.scale, 0) : 0) + 4);
	default:
	    break;
	}
	if (arg == null || arg.type == 8 || arg.type == 9)
	    return descr(34, 56, 0);
	res = new StackDescr(arg);
	res.flag = 0;
	return res;
    }

    /**
     * Combines two analysis result codes of an expression or a select list: 1 a list of bare
     * attributes, 2 a value of the group (an aggregate of a grouping table, a scalar subquery),
     * 3 a column, 4 an expression, 5 an outer reference, 6 an expression over columns, 8
     * aggregates. An aggregate next to a value of the row is an error.
     */
    public static int coalesce(int a, int b, Edge e) throws DTException {
	int fa = resultFlags(a);
	int fb = resultFlags(b);
	int f = fa | fb;
	// Examples: coalesce(3, 8) has the row flag 2 beside the aggregate flag 8 and throws;
	// coalesce(3, 5) gives 1, coalesce(5, 5) gives 5, coalesce(3, 4) gives 6, and coalesce(2, 3)
	// gives 2.
	if ((f & 8) != 0) {
	    if ((f & 2) != 0)
		throw new DTException(ERR_AGGREGATE, e);
	    return 8;
	}
	if ((f & 4) != 0)
	    return 2;
	if ((fa & fb & 1) != 0)
	    return (f & 2) != 0 ? 1 : 5;
	return (f & 2) != 0 ? 6 : 4;
    }

    /**
     * Flags of a result code: 1 bare attribute, 2 row value, 4 value of the group, 8 aggregate.
     */
    static int resultFlags(int code) {
	switch (code) {
	case 1:
	case 3:
	    return 1 | 2;
	case 2:
	    return 4;
	case 5:
	    return 1;
	case 6:
	    return 2;
	case 8:
	    return 8;
	default:
	    return 0;
	}
    }

    /**
     * Puts the result descriptor of an analysed expression on the stack, generating nothing.
     */
    public void evaluate(Edge e) throws DTException {
	if (e == null)
	    return;
	switch (e.op) {
	case Edge.LITERAL:
	    ctStack.replace(typeLiteral((Value)e.obj));
	    break;
	case Edge.MARK:
	    ctStack.replace(descr(9, 0, 0));
	    break;
	case Edge.NODE:
	    evaluate((Node)e.obj);
	    break;
	case Edge.COLUMN:
	    ctStack.replace(new StackDescr(((DTAttr)e.obj).type));
	    break;
	case Edge.STKREF: {
	    // A reference that is not found (index 0 or below) leaves the stack as it is.
	    int i = ctStack.find(((Long)e.obj).longValue());
	    if (i > 0)
		ctStack.replace(ctStack.ref(i));
	    break;
	}
	case Edge.TYPE:
	    ctStack.replace(new StackDescr((TypeDescr)e.obj));
	    break;
	default:
	    break;
	}
    }

    protected void evaluate(Node node) throws DTException {
	NodeDescr d = (NodeDescr)nodeTable.get(node.name);
	int mark = ctStack.get();
	if (d == null) {
	    ctStack.replace(descr(9, 0, 0));
	    return;
	}
	switch (d.mode) {
	case NodeDescr.LOGF:
	case NodeDescr.EXISTS:
	case NodeDescr.INHERITS:
	    ctStack.replace(descr(1, 0, 0));
	    break;
	case NodeDescr.UNDER:
	    evaluate(node.edge[0]);
	    // The ref tag lets STKREF edges inside edge[1] find edge[0]'s descriptor.
	    ctStack.at(0).ref = ((Long)node.edge[2].obj).longValue();
	    ctStack.up();
	    evaluate(node.edge[1]);
	    ctStack.set(mark);
	    ctStack.replace(ctStack.at(1));
	    break;
	case NodeDescr.VALUE:
	    ctStack.replace(new StackDescr(((DTTable)node.edge[0].obj).attr[0].type));
	    break;
	case NodeDescr.NAME:
	    evaluate(node.edge[0]);
	    break;
	case NodeDescr.AGGREGATE:
	    // countall has no argument to evaluate.
	    if (d.arg.length > 0)
		evaluate(node.edge[0]);
	    ctStack.set(mark);
	    nodeResult(d, null);
	    break;
	case NodeDescr.CAST:
	case NodeDescr.COALESCE:
	    ctStack.replace(descrExtract(node.edge, 1));
	    break;
	case NodeDescr.CASE:
	case NodeDescr.DIFF:
	    ctStack.replace(descrExtract(node.edge, 2));
	    break;
	case NodeDescr.SYS_VALUE: {
	    byte type = (byte)((Value)node.edge[2].obj).toLong().intValue();
	    ctStack.replace(new StackDescr(type, 0, 0, type != 98 && type != 114 ? 0
		: ((Value)node.edge[3].obj).toLong().intValue(), 0L, 0L));
	    break;
	}
	case NodeDescr.HOST_VAR:
	    ctStack.replace(new StackDescr((byte)8, 0, 0, 0,
		((Value)node.edge[0].obj).toLong().longValue(), 0L));
	    break;
	case NodeDescr.EXTRACT:
	    ctStack.replace(extractResult(node.edge[1]));
	    break;
	case NodeDescr.METHOD:
	case NodeDescr.METHOD_EVAL:
	    ctStack.replace(methodReturn((Method)node.edge[1].obj, node.edge[1]));
	    break;
	case NodeDescr.NEW:
	    ctStack.replace(new StackDescr((TypeDescr)node.edge[2].obj));
	    break;
	default:
	    // Each operand takes its own slot; mark goes back to the first before nodeResult reads
	    // them.
	    if (node.edge != null)
		for (int i = 0; i < node.edge.length; i++) {
		    evaluate(node.edge[i]);
		    ctStack.up();
		}
	    ctStack.set(mark);
	    // List nodes ("seq", "by") have return 0 and leave no typed result.
	    if (d.ret != 0)
		nodeResult(d, null);
	    break;
	}
    }

/******************************
********** scanning ***********
******************************/

    /**
     * The scan type of a predicate node: the comparison mask of a comparison (2 =, 5 <>, 1 <,
     * 3 <=, 4 >, 6 >=), 0 for any other node. ScanIndex and ScanKey take operands of 0 and 5 for
     * no key; DTIndex sets 4 on key edges it does not use, which ScanExp and ScanDelete skip.
     */
    protected int scanType(Node node) {
	NodeDescr d = (NodeDescr)nodeTable.get(node.name);
	// Only a two-operand comparison has a scan type; all six comparison masks keep the comparison
	// in their low three bits.
	return d != null && d.instance == StackComp.class && node.edge != null
	    && node.edge.length == 2 ? d.op & 7 : 0;
    }

    /**
     * Runs the predicate over the conjuncts of the expression (the operands of "andf" chains).
     */
    public void scanNode(Edge edge, ScanPredicate pred, int level) throws DBException {
	Edge[] e = { edge };
	scanNode(e, 0, pred, level);
    }

    /**
     * Runs the predicate over the conjuncts of edge[i]; a conjunct for which it returns null is
     * removed, and edge[i] becomes null when none is left.
     */
    public void scanNode(Edge[] edge, int i, ScanPredicate pred, int level) throws DBException {
	Edge e = edge[i];
	if (e == null || e.op != Edge.NODE)
	    return;
	Node node = (Node)e.obj;
	if ("andf".equals(node.name) && node.edge != null && node.edge.length == 2) {
	    scanNode(node.edge, 0, pred, level);
	    scanNode(node.edge, 1, pred, level);
	    // When both conjuncts are gone edge[i] takes node.edge[1], which is null.
	    if (node.edge[0] == null)
		edge[i] = node.edge[1];
	    else if (node.edge[1] == null)
		edge[i] = node.edge[0];
	    return;
	}
	// The predicate's node replaces the old one inside the same edge.
	Node r = pred.scan(this, node, scanType(node), level);
	if (r == null)
	    edge[i] = null;
	else
	    e.obj = r;
    }

    /**
     * Puts into dep the positions in tab.tab of the tables whose columns the predicate reads
     * (columns of enclosing queries are constants here); false when it holds a subquery or a
     * column not placeable.
     */
    public boolean scanDependency(DTTable tab, Node node, BitMap dep) {
	if (node.edge != null)
	    for (int i = 0; i < node.edge.length; i++) {
		Edge e = node.edge[i];
		if (e == null)
		    continue;
		switch (e.op) {
		case Edge.TABLE:
		    return false;
		case Edge.NODE:
		    if (!scanDependency(tab, (Node)e.obj, dep))
			return false;
		    break;
		case Edge.COLUMN: {
		    int j = idFromDTRel(tab, ((DTAttr)e.obj).rel);
		    // A column of no relation of tab belongs to an enclosing query and adds no dependency.
		    if (j >= 0) {
			DTTable t = tab.relTab[j].table;
			int p = t != null ? idFromDTTable(tab, t) : -1;
			// A column whose relation has no table in tab.tab cannot be placed.
			if (p < 0)
			    return false;
			dep.putBit(p, true);
		    }
		    break;
		}
		default:
		    break;
		}
	    }
	return true;
    }

/******************************
*********** storage ***********
******************************/

    static int number(Value v) {
	// A marked value counts as 0.
	Long l = v.getMark() == 0 ? v.toLong() : null;
	return l != null ? l.intValue() : 0;
    }

    static String text(Value v) {
	String s = v.getMark() == 0 ? v.toString() : null;
	// A marked value counts as the empty string.
	return s != null ? s : "";
    }

    /**
     * The object file of a table or index, or null when the catalog marks it absent.
     */
    DBMetaObject objectMeta(Value space, Value file, long tag) {
	// A marked file value means no object file.
	return file.getMark() == 0 && file.toString() != null
	    ? new DBMetaObject(new DBTableId(session.catalogName, dbCatalog, tag, 5), text(space),
		file.toString())
	    : null;
    }

    /**
     * Looks up a base table; true leaves on the stack the ten values newDBTable takes.
     */
    protected boolean tableEntry(String name, String owner) throws DBException {
	stack.pushValue((byte)66, name);
	stack.pushValue((byte)66, owner);
	if (!tabSearch())
	    return false;
	if (stack.popValue().toLong().intValue() != 1) {
	    // On a kind other than 1 the rest of the frame is dropped, eleven values in all.
	    stackDrop(11);
	    return false;
	}
	// The value under the kind is dropped; the ten below it are newDBTable's.
	stack.popValue();
	return true;
    }

    /**
     * Opens the base table of rel for the statement, so that rel.getCompile() gives its DBTable.
     */
    public void compile(DTRel rel) throws DTException, DBException {
	if (rel.getCompile() != null)
	    return;
	DTRel base = root(rel);
	// Every alias of a table shares the one DBTable opened for its root relation.
	if (base.compile == null) {
	    int depth = stack.size();
	    if (!tableEntry(base.name, base.owner)) {
		stack.setSize(depth);
		throw new DTException(ERR_TABLE, null);
	    }
	    DBTable t = newDBTable(stnt, base.owner, base.name, 1);
	    // Chained at the statement's head, so the statement holds every table it opened.
	    t.link = stnt.head;
	    stnt.head = t;
	    t.stnt = stnt;
	    base.compile = t;
	    base.meta = t.getMeta();
	}
    }

    /**
     * Makes a table from the ten values setTable pushes: object file and space, variable column
     * count, record allocation, data space, catalog tag, file type, file name, block length and
     * record length (top first). Its columns and indexes come from the catalog; the indexes are
     * maintained on every change. A table of the definition schema is a catalog file (type 4).
     */
    public DBTable newDBTable(DBStnt s, String schema, String name, int info)
	    throws DBException {
	Value objFile = stack.popValue();
	Value objSpace = stack.popValue();
	int varCount = number(stack.popValue());
	int recAlloc = number(stack.popValue());
	String space = text(stack.popValue());
	long tag = stack.popValue().toLong().longValue();
	// The catalog's file type is read past and not used.
	stack.popValue();	// file type: the session's table mode decides
	String fileName = text(stack.popValue());
	int blkl = number(stack.popValue());
	int recl = number(stack.popValue());
	DTAttr[] attr = relAttrs(new DTRel(name, schema), name, schema);
	ColDescr[] cols = new ColDescr[attr.length];
	for (int i = 0; i < cols.length; i++) {
	    TypeDescr t = attr[i].type;
	    // Types 69 and 70 are stored by len; the others by width.
	    cols[i] = new ColDescr(t.type, t.type == 69 || t.type == 70 ? t.len : t.width,
		attr[i].disp);
	}
	Vector index = indexes(name, schema);
	DBMeta[] keys = null;
	if (index.size() > 0) {
	    keys = new DBMeta[index.size()];
	    for (int i = 0; i < keys.length; i++)
		keys[i] = ((IndexInfo)index.elementAt(i)).meta;
	}
	// A table of the definition schema is opened as type 4, whatever info says.
	int typeTab = ExecDDLu.SYS_SCHEMA.equals(schema) ? 4 : info;
	return new DBMetaVariable(new DBTableId(session.catalogName, dbCatalog, tag, typeTab), space,
	    fileName, blkl, recl, varCount, recAlloc, objectMeta(objSpace, objFile, tag), cols,
	    keys, session.baseMeta).makeTable(s, 0);
    }

    /**
     * Rebuilds a user table from its catalog tag (recovery).
     */
    public DBTable makeDBTable(DBStnt s, long objectId, int tableCode, int mode)
	    throws DBException {
	// Only table codes 1 and 4 with a positive id are rebuilt.
	if (tableCode != 1 && tableCode != 4 || objectId <= 0 || !fetchTable(stack, objectId))
	    return null;
	String schema = stack.popValue().toString();
	String name = stack.popValue().toString();
	if (stack.popValue().toLong().intValue() != 1) {
	    stackDrop(11);
	    return null;
	}
	stack.popValue();
	return newDBTable(s, schema, name, 1);
    }

    /**
     * What the catalog says of an index.
     */
    static final class IndexInfo {
	String name;
	String owner;
	String table;
	String refTable;
	String refSchema;
	int dbms;
	int uniqueness;
	DBMetaKeyed meta;
    }

    /**
     * The indexes of a table.
     */
    protected Vector indexes(String table, String owner) throws DBException {
	Vector found = new Vector();
	int depth = stack.size();
	stack.pushValue((byte)66, table);
	stack.pushValue((byte)66, owner);
	for (boolean first = true;; first = false) {
	    stackOver(0, 2);
	    if (!rndxScan(first))
		break;
	    // rndxScan leaves the index name, refTable and refSchema under a value that is dropped.
	    stack.popValue();
	    Value refSchema = stack.popValue();
	    Value refTable = stack.popValue();
	    found.addElement(new Value[] { stack.popValue(), refTable, refSchema });
	}
	stack.setSize(depth);
	Vector result = new Vector();
	// The indexes are looked up only after the scan's frame is dropped, so indexInfo starts from
	// the stack as it was.
	for (int i = 0; i < found.size(); i++) {
	    Value[] v = (Value[])found.elementAt(i);
	    IndexInfo ii = indexInfo(v[0].toString(), owner);
	    if (ii != null) {
		ii.refTable = v[1].getMark() == 0 ? v[1].toString() : null;
		ii.refSchema = v[2].getMark() == 0 ? v[2].toString() : null;
		result.addElement(ii);
	    }
	}
	return result;
    }

    /**
     * An index from the catalog with its keys; its meta is that of a key of the table, kept up
     * to date on every change (MAINTAIN).
     */
    protected IndexInfo indexInfo(String index, String owner) throws DBException {
	int depth = stack.size();
	stack.pushValue((byte)66, index);
	stack.pushValue((byte)66, owner);
	if (!xndxSearch()) {
	    stack.setSize(depth);
	    return null;
	}
	IndexInfo ii = new IndexInfo();
	ii.name = index;
	Value table = stack.popValue();
	Value schema = stack.popValue();
	stack.popValue();
	Value objFile = stack.popValue();
	Value objSpace = stack.popValue();
	stackDrop(2);
	String space = text(stack.popValue());
	long tag = stack.popValue().toLong().longValue();
	ii.uniqueness = number(stack.popValue());
	ii.dbms = number(stack.popValue());
	stack.popValue();	// file type: the session's index mode decides
	String fileName = text(stack.popValue());
	int blkl = number(stack.popValue());
	int recl = number(stack.popValue());
	ii.table = table.toString();
	ii.owner = schema.toString();
	// The frame buildKeys takes, table on top.
	stack.pushValue((byte)66, index);
	stack.pushValue(schema);
	stack.pushValue(table);
	KeyDescr[] keys = buildKeys(null, null);
	stack.setSize(depth);
	ii.meta = new DBMetaKeyed(new DBTableId(session.catalogName, dbCatalog, tag, 2), space,
	    fileName, blkl, recl, 0, 0, objectMeta(objSpace, objFile, tag),
	    ii.dbms | KeyedAccess.MAINTAIN, keys.length, keys, session.indexMeta);
	return ii;
    }

    /**
     * The key columns of an index from the catalog. The index name, owner and table name are
     * taken from the stack (table on top); a table or owner given overrides the one taken.
     */
    public KeyDescr[] buildKeys(String tableName, String owner) throws DBException {
	String table = stack.popValue().toString();
	String schema = stack.popValue().toString();
	String index = stack.popValue().toString();
	if (tableName != null)
	    table = tableName;
	if (owner != null)
	    schema = owner;
	Vector keys = new Vector();
	// Key positions are numbered from 1; the key ends at the first position the catalog lacks, or
	// whose column or type is not found.
	for (int k = 1;; k++) {
	    stack.pushValue((byte)66, index);
	    stack.pushValue((byte)66, schema);
	    stack.pushValue((byte)19, new Long(k));
	    if (!kndxSearch())
		break;
	    String col = stack.popValue().toString();
	    stack.popValue();
	    // Ascending unless the catalog value is 0.
	    boolean asc = number(stack.popValue()) != 0;
	    stack.pushValue((byte)66, table);
	    stack.pushValue((byte)66, schema);
	    stack.pushValue((byte)66, col);
	    stackOver(0, 3);
	    if (!adtSearch()) {
		stackDrop(3);
		break;
	    }
	    stackDrop(5);
	    int offset = number(stack.popValue());
	    if (!ddtSearch())
		break;
	    stackDrop(2);
	    stack.popValue();
	    int width = number(stack.popValue());
	    byte type = typeLookup(stack.popValue().toString());
	    keys.addElement(new KeyDescr(type, width, offset, asc));
	}
	KeyDescr[] k = new KeyDescr[keys.size()];
	keys.copyInto(k);
	return k;
    }

    /**
     * The meta of an index or sort from the ten values setIndex and setSortable push: object file
     * and space, two zeros, data space, catalog tag, file type, file name, block length and
     * record length (top first).
     */
    protected DBMetaKeyed keyedMeta(String catalog, KeyDescr[] keys, int n, int type) {
	Value objFile = stack.popValue();
	Value objSpace = stack.popValue();
	stackDrop(2);
	String space = text(stack.popValue());
	long tag = stack.popValue().toLong().longValue();
	stack.popValue();	// file type: the session's index mode decides
	String fileName = text(stack.popValue());
	int blkl = number(stack.popValue());
	int recl = number(stack.popValue());
	return new DBMetaKeyed(new DBTableId(catalog, dbCatalog, tag, 2), space, fileName, blkl,
	    recl, 0, 0, objectMeta(objSpace, objFile, tag), type, n, keys, session.indexMeta);
    }

    /**
     * An index (ExecDDLs.setIndex), not yet opened.
     */
    public KeyedAccess newKeyedIndex(DBStnt s, String name, KeyDescr[] keys, int n, int type)
	    throws DBException {
	return keyedMeta(name, keys, n, type).makeKeyed(s, 0);
    }

    /**
     * An index to be filled (ExecDDLs.setSortable), not yet started.
     */
    public Sortable newSortable(DBStnt s, KeyDescr[] keys, int n, int type) throws DBException {
	return keyedMeta(s.session.catalogName, keys, n, type).makeSortable(s, 0);
    }

    /**
     * The key of the table that is the index file, or null.
     */
    static KeyedAccess chainIndex(DBTable t, String fileName) {
	for (KeyedAccess a = t.head; a != null; a = a.chain) {
	    DBMeta m = a.getMeta();
	    if (m instanceof DBMetaFile && fileName.equals(((DBMetaFile)m).fileName))
		return a;
	}
	return null;
    }

    /**
     * The index whose name and owner are on the stack (owner on top) over rel's table, looking
     * up n key columns: the table's own key for that index file, else a key opened for it.
     */
    public KeyedAccess newKeyedIndex(DTRel rel, KeyDescr[] keys, int n) throws DBException {
	String owner = stack.popValue().toString();
	String name = stack.popValue().toString();
	IndexInfo ii = indexInfo(name, owner);
	if (ii == null)
	    return null;
	DBTable t = (DBTable)rel.getCompile();
	// The table's own key for that file is reused, so a scan over it sees the key the statement
	// maintains; only without one is a separate read-only key opened.
	KeyedAccess a = t != null ? chainIndex(t, ii.meta.fileName) : null;
	if (a == null) {
	    DBMetaKeyed m = new DBMetaKeyed(ii.meta, ii.meta.keyExp);
	    m.scount = n;
	    a = m.makeKeyed(stnt, 0);
	    a.open(stnt, DBFile.READONLY);
	}
	// Never more leading keys than the index has: n 3 over a two-column index gives 2.
	a.lcount = n < a.count ? n : a.count;
	return a;
    }

    /**
     * A temporary sort over n leading keys of the records; keys that hold objects or long strings
     * get an object file.
     */
    public Sortable newSortable(KeyDescr[] keys, int n, boolean objKeys) throws DBException {
	String file;
	synchronized (DTSystem.class) {
	    // The counter is shared by all sessions, so it is advanced under the class lock; the
	    // session id keeps names of different sessions apart.
	    file = "x" + session.id + "_" + (++tempNumber) + ".srt";
	}
	int recl = Keyed.length(keys, keys.length) + 9;
	return new DBMetaKeyed(new DBTableId(session.catalogName, 0, 0L, 2), "", file,
	    blockSelect(recl, 42 + recl * 3, 4), recl, 0, 0,
	    objKeys ? new DBMetaObject(new DBTableId(session.catalogName, 0, 0L, 5), "", file + "$")
		: null,
	    0, n, keys, session.tempMeta).makeSortable(stnt, 0);
    }

    public KeyDescr newKey(DTAttr a) {
	// Ascending unless the column carries DESC.
	return new KeyDescr(a.type.type, a.type.width, a.disp, (a.type.flag & TypeDescr.DESC) == 0);
    }

    public KeyDescr[] newKey(DTAttr[] a) {
	KeyDescr[] k = new KeyDescr[a.length];
	for (int i = 0; i < a.length; i++)
	    k[i] = newKey(a[i]);
	return k;
    }

    /**
     * Whether the key holds a Java object or a long string, which need an object file.
     */
    public boolean objKey(DTAttr a) {
	switch (a.type.type) {
	case 2:
	    return true;
	case 69:
	    // Character keys need an object file above 256 for type 69, above 128 for type 70.
	    return a.type.len > 256;
	case 70:
	    return a.type.len > 128;
	default:
	    return false;
	}
    }

    public boolean objKey(DTAttr[] a) {
	for (int i = 0; i < a.length; i++)
	    if (objKey(a[i]))
		return true;
	return false;
    }

    /**
     * Block length for records of the width: a power of two that holds the estimated bytes, at
     * least 512 for indexes (file types 2, 4, 6) and 2048 for tables.
     */
    public int blockSelect(int width, int estimate, int scheme) {
	int size = scheme == 2 || scheme == 4 || scheme == 6 ? 512 : 2048;
	// The doubling stops at 1 << 26 even when the estimate is larger. Example: newSortable with
	// recl 200 asks for an estimate of 42 + 600 = 642; scheme 4 starts at 512 and doubles once, to
	// 1024.
	while ((size < estimate || size < width) && size < (1 << 26))
	    size <<= 1;
	return size;
    }

/******************************
********* constraints *********
******************************/

    /**
     * The constraints of the table modified by tab (mode 4 insert, 1 update, 2 delete): first the
     * foreign keys whose parent row must exist, then the foreign keys of other tables referring to
     * its primary key, each with the constraints of the referring table for cascades. The given
     * constraints come first.
     */
    public DBConstraint[] allIndex(DTTable tab, int mode, DBConstraint[] list)
	    throws DTException, DBException {
	DTRel rel = tab.relTab[0].rel;
	DTRel base = root(rel);
	Vector v = new Vector();
	if (list != null)
	    for (int i = 0; i < list.length; i++)
		v.addElement(list[i]);
	Hashtable tables = new Hashtable();
	Hashtable done = new Hashtable();
	Vector pending = new Vector();
	// rel must have been opened with compile(rel) first; its DBTable's chained keys are what the
	// constraints are built on.
	constraints((DBTable)rel.getCompile(), base.name, base.owner, mode, v, tables, done,
	    pending);
	// Cycles of foreign keys: the lists that were still being built are filled in now.
	for (int i = 0; i < pending.size(); i += 2)
	    ((DBConstraint)pending.elementAt(i)).constraint =
		nonEmpty((DBConstraint[])done.get(pending.elementAt(i + 1)));
	return nonEmpty(toArray(v));
    }

    static DBConstraint[] toArray(Vector v) {
	DBConstraint[] c = new DBConstraint[v.size()];
	v.copyInto(c);
	return c;
    }

    static DBConstraint[] nonEmpty(DBConstraint[] c) {
	return c != null && c.length > 0 ? c : null;
    }

    protected void constraints(DBTable t, String name, String owner, int mode, Vector out,
	    Hashtable tables, Hashtable done, Vector pending) throws DTException, DBException {
	Vector index = indexes(name, owner);
	Vector children = new Vector();
	KeyedAccess pk = null;
	for (int i = 0; i < index.size(); i++) {
	    IndexInfo ii = (IndexInfo)index.elementAt(i);
	    if ((ii.dbms & KeyedAccess.PRIMARY) != 0)
		pk = chainIndex(t, ii.meta.fileName);
	}
	// Only an insert or update can create a row whose parent must exist, so delete skips the
	// outgoing foreign keys.
	if ((mode & (DBTable.INSERT | DBTable.UPDATE)) != 0)
	    for (int i = 0; i < index.size(); i++) {
		IndexInfo ii = (IndexInfo)index.elementAt(i);
		if (ii.uniqueness != KeyedAccess.TYPE_FOREIGN || ii.refTable == null)
		    continue;
		String refSchema = ii.refSchema != null ? ii.refSchema : owner;
		KeyedAccess ctl = chainIndex(t, ii.meta.fileName);
		DBTable p = constraintTable(ii.refTable, refSchema, tables);
		IndexInfo pi = p != null ? indexInfo(ii.refTable, refSchema) : null;
		KeyedAccess ref = pi != null ? chainIndex(p, pi.meta.fileName) : null;
		// A foreign key is left out when either its own key or the parent key is not among the
		// tables' chained keys.
		if (ctl != null && ref != null)
		    out.addElement(new DBConstraint(t, ctl,
			ii.dbms | (ref.mode & (KeyedAccess.PRIMARY | KeyedAccess.SECONDARY)), null,
			ref));
	    }
	// Rows referring to this table's primary key are affected only by update and delete, and only
	// when a primary key is chained on the table.
	if ((mode & (DBTable.UPDATE | DBTable.DELETE)) != 0 && pk != null) {
	    Vector refs = new Vector();
	    int depth = stack.size();
	    stack.pushValue((byte)66, name);
	    stack.pushValue((byte)66, owner);
	    for (boolean first = true;; first = false) {
		stackOver(0, 2);
		if (!fndxScan(first))
		    break;
		stackDrop(2);
		String table = stack.popValue().toString();
		String schema = stack.popValue().toString();
		refs.addElement(new String[] { stack.popValue().toString(), schema, table });
	    }
	    stack.setSize(depth);
	    for (int i = 0; i < refs.size(); i++) {
		String[] r = (String[])refs.elementAt(i);
		DBTable c = constraintTable(r[2], r[1], tables);
		IndexInfo fi = c != null ? indexInfo(r[0], r[1]) : null;
		KeyedAccess ctl = fi != null ? chainIndex(c, fi.meta.fileName) : null;
		if (ctl == null)
		    continue;
		DBConstraint dc = new DBConstraint(c, ctl, fi.dbms, null, pk);
		String key = r[1] + "." + r[2];
		// done holds Boolean.FALSE while a table's constraints are being built and the array once
		// they are; meeting FALSE means a cycle of foreign keys.
		Object sub = done.get(key);
		if (sub instanceof DBConstraint[])
		    dc.constraint = nonEmpty((DBConstraint[])sub);
		else if (sub != null) {
		    pending.addElement(dc);
		    pending.addElement(key);
		} else {
		    // Marked before recursing, so a foreign key back to this table is queued in pending
		    // instead of recursing without end.
		    done.put(key, Boolean.FALSE);
		    Vector cv = new Vector();
		    constraints(c, r[2], r[1], DBTable.UPDATE | DBTable.DELETE, cv, tables, done,
			pending);
		    DBConstraint[] cc = toArray(cv);
		    done.put(key, cc);
		    dc.constraint = nonEmpty(cc);
		}
		children.addElement(dc);
	    }
	}
	// The referring tables' constraints go after this table's own foreign keys, keeping the order
	// allIndex documents.
	for (int i = 0; i < children.size(); i++)
	    out.addElement(children.elementAt(i));
    }

    /**
     * A table of the statement for constraint checks and cascades, one for each table named.
     */
    protected DBTable constraintTable(String name, String owner, Hashtable tables)
	    throws DBException {
	// One DBTable for each owner.name in the whole constraint tree, so cascades through the same
	// table share it.
	String key = owner + "." + name;
	DBTable t = (DBTable)tables.get(key);
	if (t == null) {
	    int depth = stack.size();
	    if (!tableEntry(name, owner)) {
		stack.setSize(depth);
		// A name that is no base table (tableEntry false) yields null, and the constraints over it
		// are left out.
		return null;
	    }
	    t = newDBTable(stnt, owner, name, 1);
	    t.link = stnt.head;
	    stnt.head = t;
	    t.stnt = stnt;
	    tables.put(key, t);
	}
	return t;
    }

/******************************
*********** parsing ***********
******************************/

    /**
     * Parses the program for the goal production (3000 a program, 200 one statement). A COMMIT
     * or ROLLBACK statement is taken out of its "sql" node, so that the program is compiled as a
     * batch that runs the transaction node.
     */
    public Edge parse(DTUsing u, String program, int goal) throws DTException {
	Edge top = DTParse.parser(session, u, program, goal);
	Node prog;
	if (top != null && top.op == Edge.NODE
	    && "program".equals((prog = (Node)top.obj).name) && prog.edge != null)
	    for (int i = 0; i < prog.edge.length; i++) {
		Node sql;
		if (prog.edge[i].op == Edge.NODE
		    && "sql".equals((sql = (Node)prog.edge[i].obj).name)
		    && sql.edge != null && sql.edge.length == 1 && sql.edge[0].op == Edge.NODE) {
		    String n = ((Node)sql.edge[0].obj).name;
		    // COMMIT and ROLLBACK replace their "sql" node in the program.
		    if ("commit".equals(n) || "rollback".equals(n))
			prog.edge[i] = sql.edge[0];
		}
	    }
	return top;
    }

/******************************
*********** tracing ***********
******************************/

    public void dumpTable(DTTable tab) {
	if (tab != null) {
	    tab.publish(debug, 0, true);
	    // Flushed so a trace is complete even if compilation stops afterwards.
	    debug.flush();
	}
    }

    public void tracel(int level, String s) {
	session.tracel(level, 0, s);
    }
}
