package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBIndirectClass;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackConvert;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.StackLiteral;
import COM.RalbeTo.DBSystem.StackOp;
import COM.RalbeTo.DBSystem.ValueBuffer;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

import java.util.Hashtable;
import java.util.Vector;

/**
 * catalog services for the FirstSQL data-types system.
 *
 */
public class DTCatalog extends DBCatalog {

	/**
	 * SQL type lookup table for type names. This hash-table is used by
	 * {@link #typeLookup} to convert SQL type names ("int", "varchar", etc.)
	 * to internal type values.
	 * 
	 * @category FirstSQL
	 */
	public static Hashtable typeHash = new Hashtable();

	public static final byte COMPILE_PROC = 1; 

	protected DTUsing using = new DTUsing();
	/**
	 * Interpreter value stack for the data types system.
	 * 
	 * @category FirstSQL
	 */
	public ValueStack stack = new ValueStack(this);

	public ExecInsert tdti = null;
	public ExecInsert ndxi = null;
	public ExecDelete tdtd = null;

	public Executable adti = null;
	public Executable adtd = null;

	public Executable ndki = null;
	public Executable ndxd = null;
	public Executable ndkd = null;

	public Executable ddti = null;
	public Executable ddtd = null;

	public Executable vdti = null;
	public Executable vdtd = null;
	public Executable vtti = null;
	public Executable vttd = null;
	public Executable vcti = null;
	public Executable vctd = null;
	public Executable vddi = null;
	public Executable vddd = null;
	public Executable vft = null;
	public Executable dcti = null;
	public Executable dctd = null;

	public Executable ptt = null;
	public Executable pct = null;
	public Executable ptti = null;
	public Executable pcti = null;
	public Executable pttd = null;
	public Executable pctd = null;
	public Executable ptgd = null;
	public Executable pcgd = null;

	public Executable udti = null;
	public Executable udtd = null;
	public Executable udtu = null;

	public Executable tds = null;
	public Executable dcs = null;
	public Executable dst = null;

	public Executable vfd = null;
	public Executable afd = null;

	public byte mode = 0; 

	DBIndirectClass dtPrivilegeClass = null;
	Object dtPrivilegeInstance = null;

	public DTClassCtl classCtl;

	/**
	 * Shared empty result.
	 * 
	 * @category FirstSQL
	 */
	static public final DBResult emptyResult;

	public static DBIndirectClass execDDL;

	public static DBIndirectClass classCtlIndirect;

	static {
		// Names are case-sensitive keys, and aliases map to the same code ("varchar" and
		// "character varying"). Every code must fit in a byte, because typeLookup narrows it.
		typeHash.put("char", new Integer(65));

		typeHash.put("int", new Integer(19));
		typeHash.put("float", new Integer(33));
		typeHash.put("double", new Integer(34));
		typeHash.put("dec", new Integer(49));

		typeHash.put("varchar", new Integer(69));
		typeHash.put("character varying", new Integer(69));

		typeHash.put("bigint", new Integer(20));
		typeHash.put("smallint", new Integer(18));

		typeHash.put("date", new Integer(81));
		typeHash.put("time", new Integer(97));
		typeHash.put("timestamp", new Integer(113));
		typeHash.put("tinyint", new Integer(17));

		typeHash.put("time with time zone", new Integer(98));
		typeHash.put("timestamp with time zone", new Integer(
				114));

		typeHash.put("interval year", new Integer(-126));
		typeHash.put("interval year to month", new Integer(
				-125));
		typeHash.put("interval month", new Integer(-127));
		typeHash.put("interval day", new Integer(-104));
		typeHash.put("interval day to hour", new Integer(
				-100));
		typeHash.put("interval day to minute", new Integer(
				-98));
		typeHash.put("interval day to second", new Integer(
				-97));
		typeHash.put("interval hour", new Integer(-108));
		typeHash.put("interval hour to minute", new Integer(
				-106));
		typeHash.put("interval hour to second", new Integer(
				-105));
		typeHash.put("interval minute", new Integer(-110));
		typeHash.put("interval minute to second", new Integer(
				-109));
		typeHash.put("interval second", new Integer(-111));

		typeHash.put("object", new Integer(2));

		// One result instance is shared by all callers, so it must not be modified.
		emptyResult = new DBResult((byte) 1, null);

		execDDL = new DBIndirectClass(
				"COM.RalbeTo.DTSystem.ExecDDL", 7);

		classCtlIndirect = new DBIndirectClass(
				"COM.RalbeTo.DTSystem.BaseClassCtl", 12);
	}

	/**
	 * Construct a new data types catalog interface.
	 * 
	 * @param session
	 *          associated database session.
	 * @exception DBException
	 *              may be thrown during object initialization.
	 * @category FirstSQL
	 */
	public DTCatalog(DBSession session) throws DBException {
		super(session);
	}

	/**
	 * Fill the result array with the first aLength elements of a followed by
	 * the leading elements of b.
	 * 
	 * @category FirstSQL
	 */
	public static Object[] ArrCombine(Object[] result, Object[] a, int aLength,
			Object[] b) {
		// When aLength is 0, a is not read and may be null, which save relies on for its first
		// element.
		if (aLength > 0)
			System.arraycopy(a, 0, result, 0, aLength);
		// b must hold at least result.length - aLength elements. With result length 3 and aLength
		// 2, a[0..1] and b[0] are copied.
		if (result.length > aLength)
			System.arraycopy(b, 0, result, aLength, result.length - aLength);
		return result;
	}

	/**
	 * Put the elements from a vector into an array of a specified class. This
	 * array must have at least as many slots as the vector has elements.
	 * 
	 * @param result
	 *          target array space.
	 * @param obj
	 *          source vector space.
	 * @category FirstSQL
	 */
	public static Object[] VectorToArray(Object[] result, Vector obj) {
		// The array must be at least as long as the vector, or copyInto throws. Extra slots are
		// left untouched.
		obj.copyInto(result);
		return result;
	}

	/**
	 * Search the adt table. The key values are taken from the value stack, the
	 * catalog name from the session.
	 * 
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean adtSearch() throws DBException {
		// The catalog always comes from the session and fills key 3. The top of the stack fills
		// key 2, so callers push key 0 first.
		bind.putValue(new ValueDescr((byte) 69, session.catalogName),
				3, 0);
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return searchDB(adt);
	}

	/**
	 * Search the adt table with all key values taken from the value stack.
	 * 
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean adtSearchEx() throws DBException {
		// Pop order is key 2, then key 3, then key 1, then key 0. Callers therefore push key 0,
		// key 1, key 3 (the catalog), then key 2.
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 3, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return searchDB(adt);
	}

	/**
	 * Scan the allattr table with key values taken from the value stack. If
	 * called with <i>false</i>, the scan continues from the prior position.
	 * 
	 * @param reset
	 *          if true, reset the prior search.
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean allaScan(boolean reset) throws DBException {
		// The top of the stack fills key 2, so callers push keys 0, 1, 2 in that order. Keys are
		// rebound on every call, including continuation calls.
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return scanDB(allattr, reset);
	}

	/**
	 * Find the base relation of an attribute within a table. The result is
	 * <it>null</it> when the attribute's relation is not in the table or the
	 * containing table is not a base table.
	 * 
	 * @param table
	 *          table being interpreted.
	 * @param attr
	 *          attribute being found.
	 * @return base relation, otherwise <it>null</it>.
	 * @category FirstSQL
	 */
	public DTRel attrBase(DTTable table, DTAttr attr) {
		DTRel result = null;
		// Matches either the entry's own relation or one of its parents.
		int id = idFromDTRel(table, attr.rel);
		if (id >= 0) {
			DTTable tmp = table.relTab[id].table;
			// Only a table with op 1 yields a result. The entry's offset within its table picks
			// the relation from that table's relTab.
			if (tmp.op == 1)
				result = tmp.relTab[relParent(table.relTab, id)].rel;
		}
		return result;
	}

	/**
	 * Initialize for compilation. This procedure allocates a buffer for a
	 * relation if it has none yet.
	 * 
	 * @param rel
	 *          working relation.
	 * @param size
	 *          buffer size.
	 * @category FirstSQL
	 */
	public void compile(DTRel rel, int size) {
		// An existing buffer is kept even if it was made with a different size.
		if (rel.compile == null)
			rel.compile = new ValueBuffer(size);
	}

	public boolean dctSearch() throws DBException {
		return session.findDBClassDomain(stack) != null;
	}

	/**
	 * Search the domains system table. The key values are taken from the value
	 * stack, the catalog name from the session.
	 * 
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean ddtSearch() throws DBException {
		bind.putValue(new ValueDescr((byte) 69, session.catalogName),
				3, 0);
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return searchDB(ddt);
	}

	/**
	 * Search the domains system table with all key values taken from the value
	 * stack.
	 * 
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean ddtSearchEx() throws DBException {
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 3, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return searchDB(ddt);
	}

	public boolean djtSearch() throws DBException {
		return session.findDBClass(stack) != null;
	}

	/**
	 * Scan the fndx table with key values taken from the value stack. If
	 * called with <i>false</i>, the scan continues from the prior position.
	 * 
	 * @param reset
	 *          if true, reset the prior search.
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean fndxScanEx(boolean reset) throws DBException {
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return scanDB(fndx, reset);
	}

	/**
	 * Factory routine for {@link StackOp} objects. The argument contains a
	 * reference to a class which defines the specific operation.
	 * 
	 * @param cls
	 *          instruction class reference.
	 * @param op
	 *          instruction operation.
	 * @return compiled stack instruction, or null if it can't be created.
	 * @category FirstSQL
	 */
	public StackOp generate(Class cls, byte op) {
		// Stays null if the class cannot be instantiated or accessed, so callers must check for
		// null. A failure inside set propagates.
		StackOp result = null;
		try {
			result = (StackOp) cls.newInstance();
			result.set(op);
		} catch (IllegalAccessException e) {
		} catch (InstantiationException e) {
		}
		return result;
	}

	/**
	 * Convert a vector of interpretable objects to an {@link Interpretable}
	 * array.
	 * 
	 * @param vec
	 *          interpretable object vector.
	 * @return interpretable objects array.
	 * @category FirstSQL
	 */
	public Interpretable[] generate(Vector vec) {
		return (Interpretable[]) VectorToArray(new Interpretable[vec.size()], vec);
	}

	/**
	 * Push a buffer reference to an attribute, optionally preceded by a
	 * {@link StackConvert} operation for its type.
	 * 
	 * @param vec
	 *          interpretable object vector.
	 * @param attr
	 *          attribute referenced.
	 * @param convert
	 *          include StackConvert operation if true.
	 * @category FirstSQL
	 */
	public void generate(Vector vec, DTAttr attr, boolean convert) {
		if (convert)
			generate(vec, attr.type);
		// The buffer is the relation's compile buffer, so compile(rel, size) must have run for
		// attr.rel before this.
		vec.addElement(new StackBuffer(attr.rel.getCompile(), attr.disp, attr.type.type,
				attr.type.width, 2));
	}

	/**
	 * Push a conversion operation to the type specified by the parameter.
	 * 
	 * @param vec
	 *          interpretable object vector.
	 * @param td
	 *          type-descriptor.
	 * @category FirstSQL
	 */
	public void generate(Vector vec, TypeDescr td) {
		vec.addElement(makeConvert(td));
	}

	/**
	 * Retrieve DTAttr references. An array of direct attribute references is
	 * generated from an array of {@link Edge} attribute references.
	 * 
	 * @param arg
	 *          attribute references.
	 * @return dereferenced attribute array.
	 * @category FirstSQL
	 */
	public DTAttr[] getAttrs(Edge[] arg) {
		DTAttr[] result = new DTAttr[arg.length];
		for (int scan = 0; scan < result.length; scan++) {
			result[scan] = (DTAttr) arg[scan].obj;
		}
		return result;
	}

	/**
	 * Build a relation name from a possibly qualified object name. Missing
	 * qualifiers default to the session's catalog and database.
	 * 
	 * @param arg
	 *          table identifier.
	 * @return relation name.
	 * @category FirstSQL
	 */
	public DTRel getAuthName(Edge arg) {
		String catalog = session.catalogName;
		String database;
		int spec = 0;
		// A qualified name is a node of 2 or 3 parts. With parts (c, d, t) the catalog is c, the
		// database d and the name t. With (d, t) the catalog comes from the session.
		if (arg.op == 4) {
			Node node = (Node) arg.obj;
			Edge[] arr = node.edge;
			if (arr.length > 2)
				catalog = (String) arr[spec++].obj;
			database = (String) arr[spec++].obj;
			arg = arr[spec];
		} else
			database = session.database;
		return new DTRel((String) arg.obj, database, catalog);
	}

	/**
	 * Attach privileges for a relation not owned by the session's user. The
	 * table is wrapped in a new table and DTPrivilege is invoked on it; if
	 * DTPrivilege is unavailable, the wrapping table is flagged instead.
	 * 
	 * @param table
	 *          table operated.
	 * @param authName
	 *          relation name.
	 * @category FirstSQL
	 */
	protected DTTable grantAttach(DTTable table, DTRel authName)
			throws DBException {
		String catalog = authName.catalog;
		String database = authName.owner;
		// A null table passes through without any privilege handling.
		if (table == null)
			return table;
		// Relations in the user's own database and catalog are returned unwrapped.
		if (database.equals(session.userDatabase)
				&& catalog.equals(session.userCatalog))
			return table;
		DTTable result = table;
		// Wrapping in an op 8 table lets idFromDTTable see through to the original table.
		table = new DTTable(8);
		table.attach(result);

		// The privilege class is looked up only once per catalog. If makeInstance returns null
		// then, every later call flags the table instead of retrying.
		if (dtPrivilegeClass == null) {
			dtPrivilegeClass = new DBIndirectClass(
					"COM.RalbeTo.DTSystem.DTPrivilege",true, 5);
			dtPrivilegeInstance = dtPrivilegeClass.makeInstance(session, new Object[] {
					this });
		}

		if (dtPrivilegeInstance == null) {
			table.flag |= 8;
		} else {
			// Catalog, database and name are pushed for the privilege call. The three values are
			// dropped afterwards so the stack stays balanced.
			stack.pushValue((byte) 65, catalog);
			stack.pushValue((byte) 65, database);
			stack.pushValue((byte) 65, authName.name);
			dtPrivilegeClass.invokeDB(dtPrivilegeInstance, new Object[] { table, });
			stackDrop(3);
		}
		return table;
	}

	/**
	 * Find the relation identifier. The result of this procedure is the index
	 * of the relation table entry whose relation, or one of its parents, is the
	 * specified relation.
	 * 
	 * @param table
	 *          base table.
	 * @param rel
	 *          search link.
	 * @return the corresponding ID within the table, or -1.
	 * @category FirstSQL
	 */
	public int idFromDTRel(DTTable table, DTRel rel) {
		// The first matching entry wins, even if a later entry also has the relation in its parent
		// chain.
		for (int scan = 0; scan < table.relTab.length; scan++) {
			DTRel tmp = table.relTab[scan].rel;
			do {
				if (rel == tmp)
					return scan;
			} while ((tmp = tmp.parent) != null);
		}
		return -1;
	}

	/**
	 * Find the index of a child table within a parent table. If there is no
	 * direct association between the child and parent tables, return -1.
	 * 
	 * @param table
	 *          parent table.
	 * @param from
	 *          child table.
	 * @return index within the parent table for the child table.
	 * @category FirstSQL
	 */
	public int idFromDTTable(DTTable table, DTTable from) {
		for (int scan = 0; scan < table.tab.length; scan++) {
			if (from == table.tab[scan])
				return scan;
		}
		// Tables with a single child (op 2) and wrapper tables (op 8) are looked through
		// recursively. Any other op returns -1.
		switch (from.op) {
		case 2:
			if (from.tab.length==1)
				return idFromDTTable(table,from.tab[0]);
			break;
		case 8:
			return idFromDTTable(table,from.tab[0]); 
		}
		return -1;
	}

	/**
	 * Search the KNDX system table. The key values are taken from the value
	 * stack, the catalog name from the session.
	 * 
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean kndxSearch() throws DBException {
		bind.putValue(new ValueDescr((byte) 69, session.catalogName),
				3, 0);
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return searchDB(kndx);
	}

	/**
	 * Search the KNDX system table with all key values taken from the value
	 * stack.
	 * 
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean kndxSearchEx() throws DBException {
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 3, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return searchDB(kndx);
	}

	/**
	 * Find an attribute in an array, by scanning. If found, this method returns
	 * its index. Otherwise, the result of this procedure is the given size.
	 * 
	 * @param arr
	 *          attribute list.
	 * @param size
	 *          number of entries to scan.
	 * @param attr
	 *          matching attribute.
	 * @category FirstSQL
	 */
	public int listScan(DTAttr[] arr, int size, DTAttr attr) {
		int scan = 0;
		// Returns size when nothing matches, so callers compare the result against size rather
		// than -1.
		while (scan < size && !attr.equalsExact(arr[scan]))
			scan++;
		return scan;
	}

	/**
	 * Generate a StackConvert operation for a type descriptor. A negative scale
	 * is passed as zero, and the Java class is bound if the type has one.
	 * 
	 * @category FirstSQL
	 */
	public Interpretable makeConvert(TypeDescr td) {
		DTClass dtc = td.getJavaClass();
		// A negative scale is passed as 0. Types without a Java class get a null class reference.
		return new StackConvert(td.type, td.len, td.scale < 0 ? 0 : td.scale, dtc != null ? dtc
				.getClassReference() : null);
	}

	/**
	 * Push a marker literal of the attribute's type followed by the converted
	 * attribute reference.
	 * 
	 * @param vec
	 *          generated phase-array.
	 * @param attr
	 *          referenced attribute.
	 * @category FirstSQL
	 */
	public void markAttr(Vector vec, DTAttr attr) {
		// The marker literal goes before the convert and buffer instructions, so it sits below the
		// attribute value on the stack.
		vec.addElement(new StackLiteral(new ValueDescr(attr.type.type, (byte) 2)));

		generate(vec, attr, true);
	}

	/**
	 * Whether a string is found within an array of strings.
	 * 
	 * @param vec
	 *          array to be scanned.
	 * @param obj
	 *          string to match.
	 * @return true if the name matches.
	 * @category FirstSQL
	 */
	public static boolean match(String[] vec, String obj) {
		int scan = 0;
		// obj must be non-null. Null entries in vec just fail to match.
		while (scan < vec.length && !obj.equals(vec[scan]))
			scan++;
		return scan < vec.length;
	}

	/**
	 * Scan the PNDX system table with key values taken from the value stack. If
	 * called with <i>false</i>, the scan continues from the prior position.
	 * 
	 * @param reset
	 *          if true, reset the prior search.
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean pndxScanEx(boolean reset) throws DBException {
		// Same key order as the Ex searches: pushes go key 0, key 1, key 3, then key 2.
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 3, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return scanDB(pndx, reset);
	}

	/**
	 * Count the preceding relation table entries that belong to the same table
	 * as the specified entry.
	 * 
	 * @param arg
	 *          relation table entries.
	 * @param relIdx
	 *          index of the entry.
	 * @return offset of the entry within its table.
	 * @category FirstSQL
	 */
	public int relParent(DTRelTab[] arg, int relIdx) {
		DTTable tab = arg[relIdx].table;
		int pos = relIdx;
		// Entries of one table must be contiguous. If entries 3, 4 and 5 belong to the same table,
		// index 5 gives 2.
		while (pos > 0 && tab == arg[pos - 1].table)
			pos--;
		return relIdx - pos;
	}

	/**
	 * Scan the rndx table with key values taken from the value stack. If
	 * called with <i>false</i>, the scan continues from the prior position.
	 * 
	 * @param reset
	 *          if true, reset the prior search.
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean rndxScanEx(boolean reset) throws DBException {
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return scanDB(rndx, reset);
	}

	/**
	 * Generate a sequence node of the table's attributes that belong to a
	 * relation. If the target relation differs, each attribute is copied and
	 * moved to the target first.
	 * 
	 * @param arg
	 *          table searched.
	 * @param compile
	 *          attribute source relation.
	 * @param target
	 *          target relation.
	 * @category FirstSQL
	 */
	public Node save(DTTable arg, DTRel compile, DTRel target) {
		Edge[] obj = null;
		Edge[] target1 = new Edge[1];
		int count = 0;
		for (int scan = 0; scan < arg.attr.length; scan++) {
			DTAttr attr = arg.attr[scan];
			// Only attributes of the compile relation are kept, and they are copied before being
			// rebound so the table's own attributes stay unchanged.
			if (attr.rel == compile) {
				if (target != compile) {
					attr = (DTAttr) attr.copy();
					attr.rel = target;
				}
				target1[0] = new Edge(5, attr);
				// The array grows by one per match. If nothing matches, the node's edge array
				// stays null.
				obj = (Edge[]) ArrCombine(new Edge[count + 1], obj, count, target1);
				count++;
			}
		}
		return new Node("seq", obj);
	}

	/**
	 * Replace each attribute by a copy bound to the given relation, with
	 * displacement and sequence set from its index.
	 * 
	 * @param arg
	 *          attributes being saved.
	 * @param rel
	 *          target relation.
	 * @category FirstSQL
	 */
	public void save(DTAttr[] arg, DTRel rel) {
		if (arg != null) {
			for (int scan = 0; scan < arg.length; scan++) {
				// Elements are replaced by copies in place. disp is zero-based and seq is
				// one-based, so index 2 gives disp 2 and seq 3.
				arg[scan] = (DTAttr) arg[scan].copy();
				arg[scan].disp = scan;
				arg[scan].seq = scan + 1;
				arg[scan].rel = rel;
			}
		}
		else
			return;
	}

	/**
	 * Scan and optionally reset an executable. Operation 0 resets the
	 * executable, operation 1 fetches the next row.
	 * 
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean scanDB(Executable arg,boolean reset) throws DBException {
		// Operation 0 restarts the scan. A result of 0 from operation 1 means a row was found.
		if (reset) arg.exec(stack,0);
		return arg.exec(stack, 1)==0;
	}

	/**
	 * Check that a relation isn't already used as the base relation of a table
	 * within the table tree or its expression.
	 * 
	 * @param demand
	 *          relationship being verified.
	 * @param table
	 *          table tree.
	 * @param owner
	 *          edge reported in the exception.
	 * @category FirstSQL
	 */
	public void scanDTRel(DTRel demand, DTTable table, Edge owner)
			throws DTException {
		switch (table.op) {
		case 1:
			// A base table (op 1) compares only its first relation entry. Other ops recurse into
			// every child.
			if (demand.equals(table.relTab[0].rel))
				throw new DTException(55, owner);
			break;
		default:
			for (int scan = 0; scan < table.tab.length; scan++) {
				scanDTRel(demand, table.tab[scan], owner);
			}
		}
		// The table's expression is checked as well, since it can contain nested tables (edge op
		// 3).
		scanDTRel(demand, table.exp);
	}

	/**
	 * Check that a relation isn't already used within an expression tree.
	 * 
	 * @param rel
	 *          relationship being verified.
	 * @param expr
	 *          expression tree.
	 * @category FirstSQL
	 */
	public void scanDTRel(DTRel rel, Edge expr) throws DTException {
		Edge[] tmp;
		if (expr != null)
			switch (expr.op) {
			case 3:
				scanDTRel(rel, (DTTable) expr.obj, expr);
				break;
			case 4:
				tmp = ((Node) expr.obj).edge;
				if (tmp != null)
					for (int i = 0; i < tmp.length; i++)
						scanDTRel(rel, tmp[i]);
			}
	}

	/**
	 * Search for a single entry.
	 * 
	 * @category FirstSQL
	 */
	public boolean searchDB(Executable arg) throws DBException {
		return scanDB(arg,true);
	}

	/**
	 * Build an attribute from the column description on the value stack.
	 * 
	 * @param name
	 *          name of attribute.
	 * @param rel
	 *          attribute owner.
	 * @param dc
	 *          class of attribute.
	 * @return the constructed attribute.
	 * @category FirstSQL
	 */
	public DTAttr setDTAttr(String name, DTRel rel, DTClass dc) {
		// Stack layout from the top: varying, precision, scale, length, type name, nullable flag,
		// seq, disp. All eight are consumed.
		int varying = stack.popValue().toLong().intValue();
		int prec = stack.popValue().toLong().intValue();
		int cale = stack.popValue().toLong().intValue();
		int len = stack.popValue().toLong().intValue();
		String type = stack.popValue().toString();
		int inull = stack.popValue().toLong().intValue();

		byte type1 = typeLookup(type);
		int seq = stack.popValue().toLong().intValue();
		Long dispValue = stack.popValue().toLong();
		// A null displacement is stored as 0.
		int disp = (dispValue != null ? dispValue.intValue() : 0);

		int assign = 0;
		// && binds tighter than ||. assign is 128 when bit 4 of varying is set, or when bit 2 is
		// set and rel is not owned by the current user.
		if ((varying & 4) != 0 || ((varying & 2) != 0)
				&& !(rel != null && rel.owner != null && rel.owner
						.equals(session.currentUser)))
			assign = 128;
		// A nullable flag of 0 adds bit 2 to the assignment flags.
		if (inull == 0)
			assign |= 2;
		TypeDescr size = new TypeDescr(type1, assign, len, cale, prec, 0L);
		size.setClass(dc);
		return new DTAttr(name, size, seq, disp, rel);
	}

	/**
	 * Build an attribute from the values on the stack. An unmarked type value
	 * is resolved as a class, otherwise the type is looked up as a domain.
	 * 
	 * @return the constructed attribute, or null if the class or domain isn't
	 *         found.
	 * @category FirstSQL
	 */
	public DTAttr setDTAttrEx(DTRel rel) throws DBException {
		DTAttr result = null;
		// Copies a stack value up to the top before the name is popped, so the original column
		// values stay below.
		stackOver(6, 1);

		String name = stack.popValue().toString();
		// An unmarked value is resolved as a class. In that case "object", 10 and 0 stand in for
		// the type name, length and scale that setDTAttr expects.
		if (stack.peekValue().getMark() == 0) {
			DTClass dc = classCtl.findClass();
			if (dc != null) {
				stack.pushValue((byte) 69, "object");
				stack.pushValue((byte) 19, new Long(10));
				stack.pushValue((byte) 19, new Long(0));
				stackOver(0, 1);
				stackOver(0, 1);
				result = setDTAttr(name, rel, dc);
			}
		} else {
			// For a domain, three values are dropped and four are copied up to form the
			// ddtSearchEx keys. If the search fails, three more are dropped.
			stackDrop(3);
			stackOver(3, 4);
			if (ddtSearchEx()) {
				result = setDTAttr(name, rel, null);
			} else {
				stackDrop(3);
			}
		}
		return result;
	}

	/**
	 * Define a simple table base from a relation name.
	 * 
	 * @param authName
	 *          relation name being used.
	 * @return table base for this relation.
	 * @category FirstSQL
	 */
	public DTTable setDTRel(DTRel authName) {
		DTTable result = new DTTable(1);
		// A base table holds one relation entry with no table reference.
		result.attach(0, new DTRelTab[] { new DTRelTab(authName, null) }, null);
		return result;
	}

	/**
	 * Execute a {@link StackCtl} instruction on the value stack.
	 * 
	 * @category FirstSQL
	 */
	public void stackCtl(int pull, int shift) {
		new StackCtl(pull, shift).exec(stack);
	}

	/**
	 * Drop items from the value stack.
	 * 
	 * @param pull
	 *          number of items to drop.
	 * @category FirstSQL
	 */
	public void stackDrop(int pull) {
		// A count of 0 or less drops nothing.
		while (pull-- > 0)
			stack.pop();
	}

	/**
	 * Copy elements from within the stack to the top of the stack.
	 * 
	 * @param pull
	 *          stack position to copy from.
	 * @param shift
	 *          number of elements to copy.
	 * @category FirstSQL
	 */
	public void stackOver(int pull, int shift) {
		// Each exec copies one element from depth pull + shift - 1. Repeating this shift times
		// copies a block of shift elements in their original order.
		StackCtl tmp = new StackCtl(pull + shift - 1, 1);
		while (shift-- > 0)
			tmp.exec(stack);
	}

	/**
	 * Find an object in a vector, adding it at the end if not present.
	 * 
	 * @param vec
	 *          vector searched.
	 * @param key
	 *          object to be found or added.
	 * @return index of the object.
	 * @category FirstSQL
	 */
	public int stuffVector(Vector vec, Object key) {
		// Matching uses equals, not identity. A new key's index is the vector size before it is
		// added.
		int map = vec.indexOf(key);
		if (map < 0) {
			map = vec.size();
			vec.addElement(key);
		}
		return map;
	}

	/**
	 * Fill an array from a source array starting at an offset. The result of
	 * this procedure is the filled array.
	 * 
	 * @param shadowed
	 *          extracted sub-array.
	 * @param sarray
	 *          source array.
	 * @param base
	 *          offset within source array.
	 * @category FirstSQL
	 */
	public static Object[] subarray(Object[] shadowed, Object[] sarray, int base) {
		// sarray needs at least base + shadowed.length elements, or arraycopy throws.
		System.arraycopy(sarray, base, shadowed, 0, shadowed.length);
		return shadowed;
	}

	/**
	 * Search the tables definition. The key values are taken from the value
	 * stack, the catalog name from the session.
	 * 
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean tabSearch() throws DBException {
		// Only two keys come from the stack here. The catalog fills key 2.
		bind.putValue(new ValueDescr((byte) 69, session.catalogName),
				2, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return searchDB(tdt);
	}

	/**
	 * Search the tables definition with all key values taken from the value
	 * stack.
	 * 
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean tabSearchEx() throws DBException {
		// Unlike the other Ex searches, the top of the stack fills key 0, so callers push key 2
		// first.
		bind.putValue(stack.popValue(), 0, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 2, 0);
		return searchDB(tdt);
	}

	/**
	 * Append a type-descriptor edge to an edge array.
	 * 
	 * @param sref
	 *          current edge array.
	 * @param type
	 *          type descriptor attached.
	 * @return the resulting array with type attached.
	 * @category FirstSQL
	 */
	public static Edge[] typeAttach(Edge[] sref, TypeDescr type) {
		int base = sref.length;
		Edge[] result = new Edge[base + 1];
		System.arraycopy(sref, 0, result, 0, base);
		// A new array is allocated on every call. The type edge uses op 12.
		result[base] = new Edge(12, type);
		return result;
	}

	/**
	 * SQL type lookup. The return value is the internal type code for the type
	 * name, or 0 if the name is unknown.
	 * 
	 * @param type
	 *          type being translated.
	 * @return internal corresponding SQL type.
	 * @category FirstSQL
	 */
	public static byte typeLookup(Object type) {
		// A Hashtable rejects null keys, so a null type name throws. Unknown names give 0.
		Integer result = (Integer) typeHash.get(type);
		return (result == null ? 0 : (byte) result.intValue());
	}

	/**
	 * Search the views system table with key values taken from the value stack.
	 * 
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean viewSearch() throws DBException {
		// The top of the stack fills key 2. There is no catalog key here.
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return searchDB(vdt);
	}

	/**
	 * Search the XNDX system table with key values taken from the value stack.
	 * 
	 * @return true if a row is found.
	 * @category FirstSQL
	 */
	public boolean xndxSearchEx() throws DBException {
		bind.putValue(stack.popValue(), 2, 0);
		bind.putValue(stack.popValue(), 1, 0);
		bind.putValue(stack.popValue(), 0, 0);
		return searchDB(xndx);
	}
}
