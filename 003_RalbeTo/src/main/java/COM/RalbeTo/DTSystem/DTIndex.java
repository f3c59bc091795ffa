package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.KeyedAccess;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Access path selection, run after the optimizer on every table of a statement. In a product
 * (op 2) with a condition, each base table may be read through one of its indexes: the leading
 * key columns compared for equality with values of tables read before it (or constants) become
 * the lookup key. The other conjuncts of the condition are placed on the first table at which all
 * they read is at hand (ScanExp), the consumed ones removed from the product (ScanDelete), and the
 * tables ordered so that every table comes after those it depends on.
 * <p>
 * An index table has op 7: relTab[0] the base relation, relTab[1] a relation naming the index and
 * its owner, attr the key columns, exp "seq"(key value 1 .. n, remaining condition or null).
 * <p>
 * The dependency maps hold for each table of the product the tables available when it is read:
 * itself and the tables it depends on, transitively.
 */
final class DTIndex
{
    private DTIndex() {
    }

    static void index(DTSystem sys, DTTable tab) throws DTException, DBException {
	index(sys, tab, new Hashtable());
    }

    static void index(DTSystem sys, Edge exp) throws DTException, DBException {
	index(sys, exp, new Hashtable());
    }

    static void index(DTSystem sys, DTTable tab, Hashtable done) throws DTException, DBException {
	// done stops shared tables and cycles: each table is visited once per pass.
	if (tab == null || done.containsKey(tab))
	    return;
	done.put(tab, tab);
	// Inner tables and the tables in the condition get their access paths before this product
	// does.
	if (tab.tab != null)
	    for (int i = 0; i < tab.tab.length; i++)
		index(sys, tab.tab[i], done);
	index(sys, tab.exp, done);
	// A product with a check option keeps its condition whole: DTTable.check reads it.
	if (tab.op == DTTable.PRODUCT && tab.save == null && tab.exp != null && tab.tab != null
	    && tab.relTab != null && (tab.flag & DTTable.CHECK) == 0)
	    access(sys, tab);
    }

    static void index(DTSystem sys, Edge exp, Hashtable done) throws DTException, DBException {
	if (exp == null)
	    return;
	switch (exp.op) {
	case Edge.TABLE:
	    index(sys, (DTTable)exp.obj, done);
	    break;
	case Edge.NODE: {
	    Node node = (Node)exp.obj;
	    if (node.edge != null)
		for (int i = 0; i < node.edge.length; i++)
		    index(sys, node.edge[i], done);
	    break;
	}
	default:
	    break;
	}
    }

    /**
     * Chooses the indexes and places the conditions of the product.
     */
    static void access(DTSystem sys, DTTable tab) throws DTException, DBException {
	int n = tab.tab.length;
	Vector candidates = new Vector();
	Edge[] where = { tab.exp };
	sys.scanNode(where, 0, new ScanIndex(tab, candidates), 0);

	// Best candidates first: a whole unique key, then the longest key.
	Vector sorted = new Vector();
	Vector scores = new Vector();
	for (int i = 0; i < candidates.size(); i++) {
	    KeyNode k = (KeyNode)candidates.elementAt(i);
	    // Only base tables of this product can be read through an index; out-of-range table
	    // numbers are dropped.
	    if (k.tab < 0 || k.tab >= n || tab.tab[k.tab].op != DTTable.BASE)
		continue;
	    if ((k.mode & KeyedAccess.UNIQUE) != 0)
		k.flag |= KeyNode.UNIQUE;
	    int m = prefix(sys, tab, k, new Vector(), new BitMap(), null);
	    if (m == 0)
		continue;
	    // A unique, not partial index matched on all its 2 keys scores 2 * 2 + 1000 = 1004; a
	    // 3-column prefix of any other index scores 6.
	    int score = m * 2 + ((k.flag & KeyNode.UNIQUE) != 0 && (k.flag & KeyNode.PARTIAL) == 0
		&& m == k.keys.size() ? 1000 : 0);
	    int j = 0;
	    // >= keeps candidates of equal score in the order found.
	    while (j < scores.size() && ((Integer)scores.elementAt(j)).intValue() >= score)
		j++;
	    sorted.insertElementAt(k, j);
	    scores.insertElementAt(new Integer(score), j);
	}

	KeyNode[] chosen = new KeyNode[n];
	BitMap[] deps = new BitMap[n];
	for (int i = 0; i < n; i++) {
	    deps[i] = new BitMap();
	    deps[i].putBit(i, true);
	}
	Vector used = new Vector();
	for (int s = 0; s < sorted.size(); s++) {
	    KeyNode k = (KeyNode)sorted.elementAt(s);
	    // A table takes at most one index: the best-scoring one that still works.
	    if (chosen[k.tab] != null)
		continue;
	    BitMap need = new BitMap();
	    Vector picks = new Vector();
	    // Measured again with used: an equality already keying another table cannot serve twice,
	    // so the prefix may now be shorter.
	    int m = prefix(sys, tab, k, used, need, picks);
	    if (m == 0)
		continue;
	    // A table the key needs must not itself need this one.
	    boolean cycle = false;
	    // Bits come back as number + 1, with 0 when none is left.
	    for (int b = 0; !cycle && (b = need.scanBit(b)) > 0;)
		cycle = deps[b - 1].testBit(k.tab);
	    if (cycle)
		continue;
	    chosen[k.tab] = k;
	    // The key list is cut to the matched prefix; place builds the lookup from exactly these
	    // columns.
	    k.keys.setSize(m);
	    for (int j = 0; j < m; j++) {
		Vector kv = (Vector)k.keys.elementAt(j);
		for (int e = 0; e < kv.size(); e++) {
		    KeyEdge ke = (KeyEdge)kv.elementAt(e);
		    // Key edges not used as the lookup key are left to be tested.
		    if (ke != picks.elementAt(j))
			ke.type = 4;
		}
		// Used by identity in isUsed, so the same equality cannot key a second table.
		used.addElement(((KeyEdge)picks.elementAt(j)).node);
	    }
	    need.putBit(k.tab, false);
	    buildDependency(deps, need, k.tab);
	    // Tables that already depend on this one now also need what it needs, keeping the maps
	    // transitive.
	    propogateDependency(deps, k.tab);
	}

	Vector[] arrIndex = new Vector[n];
	for (int i = 0; i < n; i++) {
	    arrIndex[i] = new Vector();
	    // Slot 0 is the chosen index or null; the conditions placed by ScanExp follow it, and
	    // place reads them from slot 1.
	    arrIndex[i].addElement(chosen[i]);
	}
	ScanExp.scan(sys, tab, arrIndex, deps);
	where[0] = tab.exp;
	// The conditions now held in the lists are removed from the product's condition, and the rest
	// stored back.
	sys.scanNode(where, 0, new ScanDelete(arrIndex), 0);
	tab.exp = where[0];

	// Every table after the tables it depends on, otherwise in the given order.
	boolean[] placed = new boolean[n];
	DTTable[] order = new DTTable[n];
	for (int p = 0; p < n; p++) {
	    int pick = -1;
	    // The lowest-numbered table whose dependencies are all placed; the fallback takes any
	    // unplaced one, so n tables are always placed even if the maps hold a cycle.
	    for (int i = 0; i < n && pick < 0; i++)
		if (!placed[i] && ready(deps[i], i, placed))
		    pick = i;
	    for (int i = 0; i < n && pick < 0; i++)
		if (!placed[i])
		    pick = i;
	    placed[pick] = true;
	    order[p] = place(tab, pick, chosen[pick], arrIndex[pick]);
	}
	tab.tab = order;
    }

    static boolean ready(BitMap dep, int i, boolean[] placed) {
	for (int b = 0; (b = dep.scanBit(b)) > 0;)
	    if (b - 1 != i && b - 1 < placed.length && !placed[b - 1])
		return false;
	return true;
    }

    /**
     * The number of leading key columns of the index that an equality gives a value for from
     * other tables or constants. With picks given, the key edges chosen are put there, nodes in
     * used are not taken, and the tables the key values read are set in need.
     */
    static int prefix(DTSystem sys, DTTable tab, KeyNode k, Vector used, BitMap need,
		      Vector picks) {
	int m = 0;
	for (int j = 0; j < k.keys.size(); j++) {
	    Vector kv = (Vector)k.keys.elementAt(j);
	    KeyEdge pick = null;
	    for (int e = 0; e < kv.size() && pick == null; e++) {
		KeyEdge ke = (KeyEdge)kv.elementAt(e);
		// Only a two-argument comparison of type 2 whose node is not yet used can give a key
		// value.
		if (ke.type != 2 || ke.node.edge == null || ke.node.edge.length != 2
		    || isUsed(used, ke.node))
		    continue;
		BitMap d = new BitMap();
		// arg is the side holding the key column; the other side gives the lookup value.
		Edge other = ke.node.edge[1 - ke.arg];
		// The value must not read the indexed table itself, which is not yet read when the lookup
		// is made.
		if (!sys.scanDependency(tab, new Node("seq", new Edge[] { other }), d)
		    || d.testBit(k.tab))
		    continue;
		pick = ke;
		need.or(d);
	    }
	    // A key column without a value ends the prefix; later columns cannot be used without it.
	    if (pick == null)
		break;
	    if (picks != null)
		picks.addElement(pick);
	    m++;
	}
	return m;
    }

    /**
     * Whether the very node is in the list (Node.equals compares trees).
     */
    static boolean isUsed(Vector used, Node node) {
	for (int i = 0; i < used.size(); i++)
	    if (used.elementAt(i) == node)
		return true;
	return false;
    }

    /**
     * The table read at this place of the product: an index table when an index was chosen, a
     * product with the table's conditions when there are some, else the table itself.
     */
    static DTTable place(DTTable tab, int i, KeyNode k, Vector attached) {
	DTTable c = tab.tab[i];
	Edge cond = null;
	// Conditions from slot 1 on are joined with andf into one: c1 andf c2 andf c3.
	for (int j = 1; j < attached.size(); j++) {
	    Edge e = new Edge(Edge.NODE, ((ExpEdge)attached.elementAt(j)).node);
	    cond = cond == null ? e : new Edge(Edge.NODE, new Node("andf", new Edge[] { cond, e }));
	}
	DTTable r = c;
	// A single table without index is not wrapped; its conditions join the product's own.
	if (k == null && tab.tab.length == 1) {
	    // A single table without index: its conditions stay with the product.
	    if (cond != null)
		tab.exp = tab.exp == null ? cond
		    : new Edge(Edge.NODE, new Node("andf", new Edge[] { cond, tab.exp }));
	} else if (k != null) {
	    r = new DTTable(DTTable.INDEX);
	    r.relTab = new DTRelTab[] { new DTRelTab(c.relTab[0].rel, null),
		new DTRelTab(new DTRel(k.name, k.rel.owner, DTRel.RELINDEX), null) };
	    r.attr = new DTAttr[k.keys.size()];
	    Edge[] seq = new Edge[r.attr.length + 1];
	    for (int j = 0; j < r.attr.length; j++) {
		KeyEdge ke = null;
		Vector kv = (Vector)k.keys.elementAt(j);
		for (int e = 0; ke == null && e < kv.size(); e++)
		    if (((KeyEdge)kv.elementAt(e)).type != 4)
			ke = (KeyEdge)kv.elementAt(e);
		// The first edge not marked 4 is the one access picked, so attr and seq line up with the
		// chosen key.
		r.attr[j] = (DTAttr)ke.node.edge[ke.arg].obj;
		seq[j] = ke.node.edge[1 - ke.arg];
	    }
	    // The last slot of seq holds the remaining condition, null when there is none.
	    seq[r.attr.length] = cond;
	    r.exp = new Edge(Edge.NODE, new Node("seq", seq));
	    r.parent = c.parent;
	} else if (cond != null) {
	    r = new DTTable(DTTable.PRODUCT);
	    r.attach(c);
	    r.exp = cond;
	    // The wrapper keeps the MAYBE flag of the outer product.
	    r.flag |= tab.flag & DTTable.MAYBE;
	    r.parent = c.parent;
	}
	// relTab entries naming the replaced table are pointed at its replacement.
	if (r != c)
	    for (int j = 0; j < tab.relTab.length; j++)
		if (tab.relTab[j].table == c)
		    tab.relTab[j].table = r;
	return r;
    }

    /**
     * Makes the table use depend on the tables in dependency (use itself not among them) and on
     * what they depend on: the number of tables newly added, or -1 when one of them already
     * depends on use.
     */
    static int buildDependency(BitMap[] arrDependency, BitMap dependency, int use) {
	BitMap add = new BitMap();
	for (int b = 0; (b = dependency.scanBit(b)) > 0;) {
	    int j = b - 1;
	    if (j == use || j >= arrDependency.length)
		continue;
	    // On -1 the map of use is left unchanged.
	    if (arrDependency[j].testBit(use))
		return -1;
	    add.or(arrDependency[j]);
	}
	int count = 0;
	for (int b = 0; (b = add.scanBit(b)) > 0;)
	    if (!arrDependency[use].testBit(b - 1))
		count++;
	arrDependency[use].or(add);
	return count;
    }

    /**
     * Passes the dependencies of use on to every table that depends on use.
     */
    static void propogateDependency(BitMap[] arrDependency, int use) {
	for (int k = 0; k < arrDependency.length; k++)
	    if (k != use && arrDependency[k].testBit(use))
		arrDependency[k].or(arrDependency[use]);
    }
}
