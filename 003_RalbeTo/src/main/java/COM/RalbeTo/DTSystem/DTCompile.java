/*
 * Compiles a parsed SQL statement tree into an executable plan. The entry analyse(Edge, DBStnt)
 * walks the tree bottom up through the analyse overloads: they resolve names and types on the
 * compile-time stack ctStack and rewrite operation nodes into layered DTTable operators. It then
 * hands the table tree to DTOptimize.optimize and DTIndex.index. compile turns each DTTable into
 * an Executable according to its op code, and the generate overloads emit Interpretable
 * instruction lists for expressions. State such as curTable, ctStack, stnt and mode is set by
 * analyse and read by compile and generate, so analysis must finish before code is generated.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBConstraint;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.ExecBatch;
import COM.RalbeTo.DBSystem.ExecBlock;
import COM.RalbeTo.DBSystem.ExecCall;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecExec;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.ExecNil;
import COM.RalbeTo.DBSystem.ExecOrder;
import COM.RalbeTo.DBSystem.ExecOuter;
import COM.RalbeTo.DBSystem.ExecProd;
import COM.RalbeTo.DBSystem.ExecSave;
import COM.RalbeTo.DBSystem.ExecUnion;
import COM.RalbeTo.DBSystem.ExecUpdate;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.KeyedAccess;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackCase;
import COM.RalbeTo.DBSystem.StackCoalesce;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.StackDateTime;
import COM.RalbeTo.DBSystem.StackEvaluate;
import COM.RalbeTo.DBSystem.StackExecute;
import COM.RalbeTo.DBSystem.StackInherits;
import COM.RalbeTo.DBSystem.StackInvoke;
import COM.RalbeTo.DBSystem.StackLiteral;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.StackNew;
import COM.RalbeTo.DBSystem.StackResult;
import COM.RalbeTo.DBSystem.StackTable;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueBuffer;
import COM.RalbeTo.DBSystem.ValueDescr;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * Fields used below without a declaration here (ctStack, using, stack, session, curTable, mode,
 * stnt, debug) and helpers such as firmTable, nextTable and save come from DTSystem or its
 * ancestors.
 */
public class DTCompile extends DTSystem
{
    /**
     * generate's aggregate case hands its instruction vector to this object through agg.vector and
     * then calls agg.generate, so it must be set before an aggregate expression is generated.
     */
    public DTAgg agg;

    public DTCompile(DBSession ses) throws DBException, ClassNotFoundException
    {
	// All setup is done by DTSystem for the given session.
	super(ses);
    }

    /** Analyse and compile a new SQL statement top node */
    public void analyse(Edge top, DBStnt stnt) throws DTException, DBException
    {
	Node root = (Node)top.obj;
	Node sql;
        DBResult res;
	DTTable tab;
	DTTable proc = null;
	Executable exec;

	// Per-statement state is reset first: no current table, mode 0, an empty runtime stack, and a
	// bind buffer with one slot per entry in using.
	curTable = null;
	mode = 0;
	this.stnt = stnt;
	stnt.bind = new ValueBuffer(using.size());
	stack.clear();
	
	// A top node with exactly one child named sql is a single statement, which is wrapped in a
	// DBResult. Anything else is analysed as one edge, and that table's own compiled executable
	// becomes the statement's exec.
	if (root.edge.length == 1
	&& (sql = (Node)root.edge[0].obj).name.equals("sql"))
	{
	    // Analysing sql.edge[0] replaces that edge's obj with the DTTable built for the statement,
	    // which is why the cast on the next line holds.
	    analyse(sql.edge, 0);
	    tab = (DTTable)sql.edge[0].obj;
	    // dumpTable is called before and after each pass so the trace shows how optimize and index
	    // changed the table tree.
	    dumpTable(tab);
	    DTOptimize.optimize(tab);
	    tracel(0, "optimized");
	    dumpTable(tab);
	    DTIndex.index(this, tab);
	    tracel(0, "indexed");
	    dumpTable(tab);
	    compile(tab);
	    DBSystem.statistics.sql(stnt);
    
	    // Call Table.compile and create a Result
	    res = new DBResult((byte)0, tab.compile);
	    stnt.result = res;
	    // Flags 0x10, 0x20 and 0x40 are set by the insert, update and delete cases of analyse, and
	    // op 16 is DDL. With none of them the statement returns rows. Otherwise res.op is 3 when
	    // flag 0x10 is clear and the statement is not DDL, and 2 if not. For example an update
	    // (flag 0x20) gets 3, while an insert (flag 0x11) or DDL gets 2.
	    if ((tab.flag & 0x70) == 0
	    && tab.op != 16)
	    {
		if (tab.op != 16)
		{
		    // A procedure call (op 18) is remembered in proc so that its parameter descriptors can
		    // be finished after using.resolve.
		    if (tab.op == 18)
		    {
			proc = tab;
			res.op = 4;
			DBSystem.statistics.callSql(stnt);
		    }
		    else DBSystem.statistics.selectSql(stnt);
		    // Column names and types of the result are copied from the table's attributes, one per
		    // output column.
		    res.into = new TypeDescr[tab.attr.length];
		    res.names = new String[tab.attr.length];
		    for (int i = 0; i < tab.attr.length; i++)
		    {
			res.names[i] = tab.attr[i].name;
			res.into[i] = tab.attr[i].type;
		    }
		}
		else
		{
		    res.op = 2;
		    DBSystem.statistics.ddlSql(stnt);
		}
	    }
	    else res.op = (tab.flag & 0x10) == 0 && tab.op != 16 ? (byte)3 : (byte)2;

	    // Store result and exec generation entry point in stnt
	    Vector vt = new Vector();
	    // The whole statement becomes one StackResult instruction carrying res and stnt, run
	    // inside an ExecBatch with DTCatalog.emptyResult.
	    vt.addElement(new StackResult(res, stnt));
	    exec = new ExecBatch(generate(vt), stnt, DTCatalog.emptyResult);
	}
	else
	{    // Compile a statement that is not a single sql node
	    // A one-element array lets the analyse overload replace the edge in place; afterwards
	    // edge[0] holds the rewritten edge.
	    Edge[] edge = { top };
	    analyse(edge, 0);
	    edge[0].publish(debug, 0);
	    tab = (DTTable)edge[0].obj;
	    dumpTable(tab);
	    // In this branch optimize and index get the table's expression rather than the table
	    // itself.
	    DTOptimize.optimize(tab.exp);
	    tracel(0, "optimized");
	    dumpTable(tab);
	    DTIndex.index(this, tab.exp);
	    tracel(0, "indexed");
	    dumpTable(tab);
	    compile(tab);
	    exec = tab.compile;
	}

	// The types are read once before resolve and again after it, so stnt.using ends with the
	// resolved descriptors. A nonzero error code aborts with the top edge as the error location.
	stnt.using = using.getTypes();
	int error = using.resolve();
	if (error != 0)
	    throw new DTException(error, top);
	stnt.using = using.getTypes();

	// For a procedure call the first using entry is the output target when the call has one
	// attribute, and it gets flag 0x40, the same flag case 25 sets on the out descriptor. Every
	// later entry of type 2 gets 0x10. For example, with an output and three parameters, using[0]
	// is marked 0x40 and using[1] and using[2] are checked for type 2.
	if (proc != null && stnt.using.length > 0)
	{   // Finish procedure parameter metadata
	    int i = 0;
	    if (proc.attr.length > 0)
	    ((TypeDescr)stnt.using[i++]).flag |= 0x40;
	    for (; i < stnt.using.length; i++)
	    {
		TypeDescr descr = ((TypeDescr)stnt.using[i]);
	 	if (descr.type == 2)
		descr.flag |= 0x10;
	    }
	}
	// exec is stored only after resolution succeeded; an exception above leaves stnt.exec
	// untouched by this call.
	stnt.exec = exec;
    }

    /** Analyse all edges of a node, combining their results
    * @param result return value obtained by bottom up compilation */
    public int analyse(Node node, int result) throws DTException
    {
	// Each child's descriptor is left in its own ctStack slot, starting at mark, because
	// ctStack.up advances after every child. The position is then restored to mark so the caller
	// can read the slots with ctStack.at and overwrite them.
	int mark = ctStack.get();
	int i;

	if (node.edge != null)
	for (i = 0; i < node.edge.length; i++)
	{
	    // The running result is combined with each child's result through DTSystem.coalesce, so
	    // the returned code describes the whole list.
	    result = analyse(node.edge, i, result);
	    ctStack.up();
	}

	ctStack.set(mark);
	return(result);
    }

    /** Analyse edge[i], resolve data types and set up compile time types;
	build relational operators */
    public int analyse(Edge[] edge, int i) throws DTException
    {
	Object obj = edge[i].obj;
	// The result code classifies the expression: 4 by default, 3 for a column of the current
	// table, 5 for one found in an enclosing table, 2 for a single-column subquery or an aggregate
	// inside grouping, and 8 for an aggregate otherwise.
	int result = 4;
	switch(edge[i].op)
	{
	case 1: // value
	    // Op 1 is a literal, whose type comes from typeLiteral; op 2 is a parameter, given the
	    // placeholder type 9 until using.resolve fixes it.
	    ctStack.replace(typeLiteral((Value)obj));
	    break;
	case 2: // parameter
	    ctStack.replace(new StackDescr((byte)9, 0, 0, 0, 0L, 0L));
	    break;
	case 4: // operation
	{
	    int mark = ctStack.get();
	    DTClass cls = null;
	    Node node = (Node)obj;
 
	    /* Contextual relational operators */
	    Integer lit = (Integer)dtTable.get(node.name);
	    if (lit != null)
	    {
	    switch(lit.intValue())
	    {
	    case 1:
	    {
		// Case 1 checks privileges only when none of flags 0x78 is set, then wraps the table in an
		// op 3 layer, which compile case 3 turns into an ExecExec over its attributes.
		DTTable tab = (DTTable)getTable(node.edge[0]).obj;
		if ((tab.flag & 0x78) == 0)
		testPrivilege(tab, null, node.edge[0]);
		tab = nextTable(tab);
		tab.op = 3;
		ctStack.set(mark);
		firmTable(edge[i], tab);
		break;
	    }
	    case 3: // select list
	    {
		// The select list makes the FROM table current while its items are analysed, so plain
		// identifiers resolve against it first and then against its parents.
		DTTable tab = (DTTable)getTable(node.edge[0]).obj;

		tab.parent = curTable;
		curTable = tab;
		int flag = 0;
		int rename = 0;
		int n = 0;

		for (int j = 1; j < node.edge.length; j++)
		{
		    // A wildcard arrives as an op 7 edge holding a single quote. It is replaced by the
		    // node from listDTAttr, and flag 3 marks the list as plain columns.
		    if (node.edge[j].op == 7
		    &&  "'".equals(node.edge[j].obj))
		    {
			node.edge[j].op = 4;
			node.edge[j].obj = listDTAttr(tab);
			flag = 3;
		    }
		    else
		    {
			int f;
			// The first item sets flag directly and later items are combined with coalesce. A
			// differing code may raise an error at that item, and a list of only columns keeps bit
			// 1 set.
			if ((f = analyse(node.edge, j)) != flag && j > 1)
			flag = DTSystem.coalesce(flag, f, node.edge[j]);
			else flag = f;
		    }
		    // n counts output columns: an expanded seq contributes its length and any other item
		    // contributes 1. For example, "a, *" over a three-column table gives n = 1 + 3 = 4.
		    n += (node.edge[j].op == 4
		    && ((Node)node.edge[j].obj).edge != null
		    && ((Node)node.edge[j].obj).name.equals("seq"))
			 ? ((Node)node.edge[j].obj).edge.length : 1; 
		    ctStack.up();
		}

		ctStack.set(mark);
		curTable = tab.parent;
		// Only a list that is not plain columns (bit 1 clear) gets a new layer that evaluates the
		// expressions into a save relation; plain columns reuse the FROM table.
		if ((flag & 1) == 0)
		tab = nextTable(tab);
		tab.attr = new DTAttr[n];
		// attr mirrors tab.attr. With plain columns, an alias changes only the copy in attr, so
		// the source columns keep their names and the renamed copy is used by a separate rename
		// layer.
		DTAttr[] attr = new DTAttr[n];
		// pos indexes the ctStack slot of the next computed item; slot 0 holds the FROM table that
		// getTable left there, so items start at 1.
		int pos = 1;

		n = 0;
		for (int j = 1; j < node.edge.length; j++)
		{
		    switch (node.edge[j].op)
		    {
		    case 5:
			tab.attr[n] = attr[n] = (DTAttr)node.edge[j].obj;
			n++;
			pos++;
			break;
		    default:
		    {
			String str = null;
			if (node.edge[j].op == 4)
			{
			    Node n1 = (Node)node.edge[j].obj;
			    if (n1.name.equals("seq"))
			    {
				Edge[] list = n1.edge;
				for (int k = 0; k < list.length; k++)
				{
				    tab.attr[n] = attr[n] = (DTAttr)list[k].obj;
				    n++;
				}
				break;
			    }
			    if (n1.name.equals("name"))
			    {
				// An alias over a column copies that column; over an expression it builds a new
				// attribute from the item's descriptor. The item edge is then replaced by the
				// aliased expression, so the name node no longer appears in the list.
				if (n1.edge[0].op == 5)
				    tab.attr[n] = (DTAttr)((DTAttr)n1.edge[0].obj).copy();
				else tab.attr[n] = new DTAttr(null, ctStack.at(j),
					    0, 0, null);
				str = (String)n1.edge[1].obj;
				if ((flag & 1) != 0)
				{
				    attr[n] = (DTAttr)tab.attr[n].copy();
				    attr[n].name = str;
				}
				else tab.attr[n].name = str;
				n++;
				node.edge[j] = n1.edge[0];
				rename = 1;
				pos++;
				break;
			    }
			    // A sys_value item names its column from its second edge; other computed items
			    // have no name.
			    if (n1.name.equals("sys_value"))
				str = (String)n1.edge[1].obj;
			}
			tab.attr[n] = attr[n]
			= new DTAttr(str, ctStack.at(pos++), 0, 0, null);
			n++;
			break;
		    }
		    }
		}
		// Flag 2 marks a table whose columns come from a projection. ORDER BY requires it (error
		// 102), and grouping clears it while its own items are analysed.
		tab.flag |= 2;

		if ((flag & 1) != 0)
		{
		    // Plain columns with at least one alias get an extra layer that carries the renamed
		    // attributes and flag 0x100, the same flag the rename case sets.
		    if (rename != 0)
		    {
			curTable = tab.parent;
			tab = nextTable(tab);
			tab.attr = attr;
			tab.flag |= 0x100;
		    }
		}
		else
		{
		    // Computed items are evaluated into a new save relation, and exp becomes the list of
		    // item edges without the table edge at position 0.
		    save(tab.attr, tab.save = new DTRel(null, null));
		    tab.exp = new Edge(4, new Node("seq",
			(Edge[])DTCatalog.subarray(new Edge[node.edge.length-1], node.edge, 1)));
		    // Flag 8 means an aggregate appeared without GROUP BY. The items are wrapped as a
		    // grouping window with an empty key list, and op 12 hands compilation to DTAgg.
		    if (flag == 8)
		    {
			Edge[] win = { new Edge(4, new Node("seq", new Edge[0])),
				null, tab.exp, null };
			tab.exp = new Edge(4, new Node("seq", win));
			tab.op = 12;
		    }
		}
		firmTable(edge[i], tab);
		break;
	    }
	    case 4:
	    {
		// Case 4 layers over the first table and attaches every further operand to it, each
		// resolved with curTable reset to the layer's parent.
		DTTable tab = nextTable((DTTable)getTable(node.edge[0]).obj);
		curTable = tab.parent;
		for (int j = 1; j < node.edge.length; j++)
		tab.attach((DTTable)getTable(node.edge[j]).obj);
		ctStack.set(mark);
		firmTable(edge[i], tab);
		break;
	    }
	    case 5: // where
	    {
	 	DTTable tab = (DTTable)getTable(node.edge[0]).obj;
	 	// A bare product layer (op 2 with no condition and no attributes) takes the condition
	 	// directly; otherwise a new layer is stacked so an existing condition or projection is
	 	// kept.
	 	if (tab.op == 2 && tab.exp == null && tab.attr == null)
		{
		    tab.parent = curTable;
		    curTable = tab;
		}
		else tab = nextTable(tab);
		ctStack.set(mark);
		// The condition is analysed after the stack is reset to mark, with tab as curTable, and it
		// becomes the layer's exp.
		analyse(node.edge, 1);
		tab.exp = node.edge[1];
		firmTable(edge[i], tab);
		break;
	    }
	    case 6: // insert
	    {
		DTTable tab = nextTable((DTTable)getTable(node.edge[0]).obj);
		int j;

		// Without an explicit column list the insert targets all columns of the relation.
		if (tab.attr == null)
		tab.attr = getAttrs(listDTAttr(tab, 0).edge);
		tab.op = 5;
		// insert1 holds a VALUES list: each value is analysed and checked against its column by
		// attrResult. Values beyond the column count are left for the count check below.
		if (node.name.equals("insert1"))
		{
		    for (j = 1; j < node.edge.length; j++)
		    {
			analyse(node.edge, j);
			if (j <= tab.attr.length)
			attrResult(tab.attr[j-1], node.edge[j]);
		    }
		}
		else
		{
		    // The other form inserts from a query: the query table is attached, its relation
		    // scanned, and the value list is rebuilt as references to its columns with forced type
		    // conversion.
		    DTTable tab2 = (DTTable)getTable(node.edge[1]).obj;
		    tab.attachTab(tab2);
		    scanDTRel(tab.relTab[0].rel, tab2, node.edge[1]);
		    node.edge = new Edge[tab2.attr.length+1];
		    for (j = 1; j < node.edge.length; j++)
		    {
			node.edge[j] = new Edge(5, tab2.attr[j-1]);
			if (j <= tab.attr.length)
			forceResult(tab.attr[j-1].type, tab2.attr[j-1].type,
				    node.edge[j]);
		    }
		}

		// For example, INSERT INTO t(a,b) VALUES (1,2,3) has four edges including the table, and 4
		// - 1 != 2 raises error 80.
		if (node.edge.length - 1 != tab.attr.length)
		    throw new DTException(80, edge[i]);
		// Edge 0 becomes a constant true literal, which compile case 5 generates as the insert
		// condition while listSet reads values from edge 1 on.
		node.edge[0] = new Edge(1,
				new ValueDescr((byte)1, new Boolean(true)));
		node.name = "seq";
		tab.exp = new Edge(4, node);

		// Flag 0x11 marks an insert; the statement entry reads the 0x10 bit of it to choose result
		// op 2.
		tab.flag |= 0x11;
		firmTable(edge[i], tab);
		testPrivilege(tab, tab, node.edge[0]);
		ctStack.set(mark);
		break;
	    }
	    case 8: // union
	    {
		DTTable tab = nextTable((DTTable)getTable(node.edge[0]).obj);
		tab.op = 4;
		curTable = tab.parent;

		for (int j = 1; j < node.edge.length; j++)
		{
		    DTTable tab2 = (DTTable)getTable(node.edge[j]).obj;
		    // Each union branch must match the first in column count (error 57) and, column by
		    // column, in type (error 56).
		    if (tab2.attr.length != tab.attr.length)
			throw new DTException(57, node.edge[j]);
		    for (int k = 0; k < tab.attr.length; k++)
			if (!tab.attr[k].type.equals(tab2.attr[k].type))
			    throw new DTException(56, node.edge[j]);
		    tab.attachTab(tab2);
		}

		// With relTab cleared, name lookup in case 13 searches only the save relation that holds
		// the union output.
		tab.relTab = null;
		save(tab.attr, tab.save = new DTRel(null, null, 4));
		ctStack.set(mark);
		firmTable(edge[i], tab);
		// Plain union gets an extra distinct layer over the combined rows; other node names
		// reaching this case keep duplicates.
		if (node.name.equals("union"))
		{
		    DTTable tab3 = nextTable(tab);
		    distinct(tab3);
		    firmTable(edge[i], tab3);
		}
		break;
	    }
	    case 9:
	    {
		testPrivilege((DTTable)getTable(node.edge[0]).obj, null, node.edge[0]);
		ctStack.set(mark);
		// After the privilege check the node takes type 1, the type the code pairs with Boolean
		// literals.
		ctStack.replace(new StackDescr((byte)1, 0, 0, 0, 0L, 0L));
		break;
	    }
	    case 10: // order by
	    {
		DTTable tab = nextTable((DTTable)getTable(node.edge[0]).obj);
		tab.op = 6;
		if ((tab.flag & 2) == 0)
		    throw new DTException(102, edge[i]);
		DTTable parent = tab.parent;
		// The parent link is cut while ORDER BY items are analysed, so their names resolve only
		// inside the sorted table and never in an enclosing query.
		tab.parent = null;
		DTAttr[] attr = new DTAttr[tab.attr.length];
		int j;
		int n = 0;

		// Collect the ordering attributes first
		for (j = 1; j < node.edge.length; j++)
		{
		    DTAttr att;
		    // listScan returns n when the attribute is not yet collected, so each sort key is kept
		    // once and items that are not columns are skipped.
		    if ((att = orderDTAttr(tab, node.edge, j)) != null
		    && listScan(attr, n, att) == n)
			attr[n++] = att;
		} 
		// Add all other attributes and remember their position
		for (j = 0; j < tab.attr.length; j++)
		{
		    // seq records where each output column sits in attr. For columns (a,b,c) ordered by c,
		    // attr becomes [c,a,b] with c.seq 0, a.seq 1 and b.seq 2.
		    int seq = listScan(attr, n, tab.attr[j]);
		    if (seq == n)
			attr[n++] = (DTAttr)tab.attr[j].copy();
		    tab.attr[j].seq = seq;
		}
		node.name = "seq";
		node.edge = new Edge[attr.length];
		for (j = 0; j < attr.length; j++)
		    node.edge[j] = new Edge(5, attr[j]);
		tab.exp = new Edge(4, node);
		save(attr, tab.save = new DTRel(null, null));
		// Map tab.attr to the saved attributes
		for (j = 0; j < tab.attr.length; j++)
		    tab.attr[j] = attr[tab.attr[j].seq];
		ctStack.set(mark);
		tab.parent = parent;
		firmTable(edge[i], tab);
		break;
	    }
	    case 11: // single column subquery
	    {
		DTTable tab = (DTTable)getTable(node.edge[0]).obj;

		// A scalar subquery must have exactly one column (error 106); its value is saved in a
		// layer and its type becomes the expression's type.
		if (tab.attr.length != 1)
		    throw new DTException(106, node.edge[0]);
		testPrivilege(tab, null, node.edge[0]);
		node.edge[0].obj = tab = nextTable(tab);
		Edge[] edge0 = new Edge[1];
		edge0[0] = new Edge(5, tab.attr[0]);
		tab.exp = new Edge(4, new Node("seq", edge0));
		save(tab.attr, tab.save = new DTRel(null, null));
		ctStack.set(mark);
		curTable = tab.parent;
		ctStack.replace(new StackDescr(tab.attr[0].type));
		result = 2;
		break;
	    }
	    case 12:
	    {
		DTTable tab = (DTTable)getTable(node.edge[0]).obj;
		// Case 12 aliases the table with mode 32 and the name in edge 1.
		tab = alias(tab, (String)node.edge[1].obj, null, 32);
		ctStack.set(mark);
		firmTable(edge[i], tab);
		break;
	    }
	    case 13: // qualified name
	    {
		int j = 0;
		String databaseName, relationName;
		boolean toMySchema;
		// With more than two parts the first is the catalog (four parts only), which must equal
		// the session's catalog, and the next is the database. toMySchema is true when that
		// database is the session's or none is given.
		if (node.edge.length > 2)
		{
		    if (node.edge.length > 3
		    && !session.catalogName.equals(node.edge[j++].obj))
			throw new DTException(52, edge[i]);
		    databaseName = (String)node.edge[j++].obj;
		    toMySchema = databaseName.equals(session.database);
		}
		else
		{
		    databaseName = null;
		    toMySchema = true;
		}
		relationName = (String)node.edge[j++].obj;
		// The edge is rewritten to its last part, the column name or the wildcard quote, before
		// the search starts.
		edge[i].op = node.edge[j].op;
		edge[i].obj = node.edge[j].obj;

		// Find the qualifier/attribute in nested queries
		DTTable tab;
		// Inside an ORDER BY layer the search starts at the sorted input table.
		if ((tab = curTable).op == 6)
		tab = tab.tab[0];
		result = 3;
		String qual = (String)edge[i].obj;
		boolean wildcard = "'".equals(qual);
		scan:
		while (tab != null)
		{
		    // A layer with a save relation is searched through it, and a wildcard is never
		    // expanded there; otherwise each relation is checked in turn.
		    if (tab.save != null)
		    {
			if (!wildcard && findDTAttr(tab, tab.save, edge[i], databaseName,
							      relationName, toMySchema, mark))
			break scan;
		    }
		    else for (j = 0; j < tab.relTab.length; j++)
		    {
			DTRel rel = tab.relTab[j].rel;

			if (rel.name == null)
			{
			    if (!wildcard && findDTAttr(tab, rel, edge[i], databaseName,
							      relationName, toMySchema, mark))
			    break scan;
			}
			else if (relationName.equals(rel.name)
				&&  (databaseName == null || rel.owner == null
				     ? toMySchema : databaseName.equals(rel.owner)))
			if (wildcard)
			{
			    edge[i].op = 4;
			    edge[i].obj = listDTAttr(tab, j);
			    break scan;
			}
			else if (findDTAttr(tab, j, edge[i]))
			{
			    ctStack.set(mark);
			    ctStack.replace(new StackDescr(((DTAttr)edge[i].obj).type));
			    break scan;
			}
		    }
		    // Each step outward marks the reference as coming from an enclosing table (5) instead
		    // of the current one (3); running past the outermost table raises error 52.
		    result = 5;
			tab = tab.parent;
		}
		if (tab == null)
		    throw new DTException(52, edge[i]);

		break;
	    }
	    case 14: // rename attributes
	    {
		DTTable tab = nextTable((DTTable)getTable(node.edge[0]).obj);
		// A rename list must have exactly one name per column (error 101); columns are copied
		// before renaming so the source table keeps its names.
		if (node.edge.length - 1 != tab.attr.length)
		throw new DTException(101, edge[i]);
		for (int j = 0; j < tab.attr.length; j++)
		{
		    tab.attr[j] = (DTAttr)tab.attr[j].copy();
		    tab.attr[j].name = (String)node.edge[j+1].obj;
		}
		tab.flag |= 0x100;
		ctStack.set(mark);
		firmTable(edge[i], tab);
		break;
	    }
	    case 15: // grouping
	    {
		DTTable tab = nextTable((DTTable)getTable(node.edge[0]).obj);
		// Grouping clears flag 2 while its items are analysed, which makes aggregates inside it
		// report result 2 instead of 8.
		tab.op = 10;
		tab.flag &= ~2;
		analyse(node.edge, 1);
		// The grouping keys first become the layer's attributes and get a save relation, so a
		// second clause in edge 2, when present, is analysed against them.
		tab.attr = getAttrs(((Node)node.edge[1].obj).edge);
		save(tab.attr, tab.save = new DTRel(null, null));
		if (node.edge[2] != null) analyse(node.edge, 2);

		// The window is [keys, edge 2, items, first key]; without keys the fourth entry is
		// omitted. For example, GROUP BY a,b gives length 4 and win[3] refers to a.
		Edge[] win = new Edge[tab.attr != null && tab.attr.length > 0 ? 4 : 3];
		System.arraycopy(node.edge, 1, win, 0, 2);
		tab.exp = new Edge(4, new Node("seq", win));

		// Output items start at edge 3. Each is analysed and evaluated, and aliases are handled as
		// in the select list: the name node is replaced by its expression.
		DTAttr[] attr = new DTAttr[node.edge.length - 3];
		Edge[] list = new Edge[attr.length];
		for (int j = 0; j < attr.length; j++)
		{
		    analyse(node.edge, j+3);
		    if (node.edge[j+3].op == 5)
			attr[j] = (DTAttr)node.edge[j+3].obj;
		    else
		    {
			evaluate(node.edge[j+3]);
			Node n1;
			if (node.edge[j+3].op == 4
			&& (n1 = (Node)node.edge[j+3].obj).name.equals("name"))
			{ 
			    if (n1.edge[0].op == 5)
				attr[j] = (DTAttr)((DTAttr)n1.edge[0].obj).copy();
			    else attr[j] = new DTAttr(null, ctStack.at(0),
					0, 0, null);
			    attr[j].name = (String)n1.edge[1].obj;
			    node.edge[j+3] = n1.edge[0];
			}
			else attr[j] = new DTAttr(null, ctStack.at(0), 0, 0, null);
		    }
		}
		System.arraycopy(node.edge, 3, list, 0, list.length);
		win[2] = new Edge(4, new Node("seq", list));
		if (win.length > 3)
		win[3] = new Edge(5, tab.attr[0]);

		// The output items replace the keys as the layer's attributes, with a new save relation
		// and flag 2 set again.
		tab.attr = attr;
		tab.flag |= 2;
		save(tab.attr, tab.save = new DTRel(null, null));
		firmTable(edge[i], tab);
		break;
	    }
	    case 16: // distinct
	    {
		DTTable tab = (DTTable)getTable(node.edge[0]).obj;
		// As in WHERE, a bare single-table product without a save relation is reused; otherwise
		// distinct is applied to a new layer.
		if (tab.op == 2 && tab.exp == null 
		&& tab.tab.length == 1 && tab.save == null)
		{
		    tab.parent = curTable;
		    curTable = tab;
		}
		else tab = nextTable(tab);
		distinct(tab);
		firmTable(edge[i], tab);
		break;
	    }
	    case 17: // outer join
		{
		DTTable tab = nextTable((DTTable)getTable(node.edge[0]).obj);
		curTable = tab.parent;
		DTTable tab2 = nextTable((DTTable)getTable(node.edge[1]).obj);
		curTable = tab2.parent;
		// outer and inner are chosen by node name, so a right join swaps the roles of the two
		// written operands.
		boolean rightJoin = node.name.equals("outerjoinright");
		DTTable outer = rightJoin ? tab2 : tab;
		DTTable inner = rightJoin ? tab : tab2;
		tab = nextTable(outer);
		tab2 = nextTable(inner);
		analyse(node.edge, 2);
		// The join condition is analysed after both sides are layered and becomes the inner
		// layer's exp.
		tab2.exp = node.edge[2];

		DTTable tab3 = new DTTable(11);
		tab3.parent = tab.parent;
		tab3.flag |= 2;

		tab2.parent = outer;
		curTable = outer;
		// tab4 is an op 13 save layer over the inner side with the outer table as parent. It keeps
		// all inner columns, named after the relation when there is a single one, so compile case
		// 11 can emit markAttr for each of them.
		DTTable tab4 = nextTable(tab2);
		Node n1 = listDTAttr(tab4);
		tab4.exp = new Edge(4, n1);
		tab4.attr = getAttrs(n1.edge);
		tab4.flag |= 2;
		save(tab4.attr, tab4.save = new DTRel(tab4.relTab.length == 1
					? tab4.relTab[0].rel.name : null, null));
		tab4.op = 13;

		// attach is called in written order, then tab[] is rearranged so tab[0] is always the
		// outer table and tab[1] the inner save layer, which is how compile case 11 reads them.
		tab3.attach(rightJoin ? tab4 : outer);
		tab3.attach(rightJoin ? outer : tab4);
		if (rightJoin)
		{
		    tab3.tab[1] = tab4;
		    tab3.tab[0] = outer;
		}
		firmTable(edge[i], tab3);
		break;
	    }
	    case 18: // update
	    {
		DTTable tab = nextTable((DTTable)getTable(node.edge[0]).obj);
		// Edge 1 holds method-call assignments unless it is an op 8 edge. For example, SET a=1,
		// b=2 without such items has four edges, and 4 - 2 + 0 must equal the two target columns
		// or error 3 is raised.
		Node n1 = node.edge[1].op != 8 ? (Node)node.edge[1].obj : null;
		int n = n1 != null ? n1.edge.length : 0;
		if (node.edge.length - 2 + n != tab.attr.length)
		throw new DTException(3, edge[i]);
		tab.op = 14;
		tab.flag |= 0x20;

		// Assignments resolve against the table two layers down, with its parent set to the
		// statement's parent.
		curTable = tab.tab[0].tab[0];
		curTable.parent = tab.parent;
		// Method assignments are analysed first and fill attr[0..n-1]; plain values then map to
		// attr[n] onward, matching the order compile case 14 uses.
		for (int j = 0; j < n; j++)
		analyse(((Node)n1.edge[j].obj).edge, 0);

		for (int j = 2; j < node.edge.length; j++)
		{
		    analyse(node.edge, j);
		    attrResult(tab.attr[j-2+n], node.edge[j]);
		}

		node.edge[0] = new Edge(1,
				new ValueDescr((byte)1, new Boolean(true)));
		node.name = "seq";
		tab.exp = new Edge(4, node);
		firmTable(edge[i], tab);
		testPrivilege(tab, tab, node.edge[0]);
		ctStack.set(mark);
		break;
	    }
	    case 19: // delete
	    {
		DTTable tab = nextTable((DTTable)getTable(node.edge[0]).obj);
		tab.op = 15;
		// Flag 0x41 marks a delete, which gets result op 3 at the statement entry.
		tab.flag |= 0x41;
		firmTable(edge[i], tab);
		testPrivilege(tab, tab, node.edge[0]);
		ctStack.set(mark);
		break;
	    }
	    case 20: // DDL
	    {
		// DDL becomes an op 16 table holding the DDL body as exp; the edge is set directly instead
		// of through firmTable.
		DTTable tab = new DTTable(16);
		tab.exp = node.edge[0];
		edge[i].op = 3;
		edge[i].obj = tab;
		break;
	    }
	    case 21: // batch
	    {
		// A batch makes itself current, analyses every child statement, and keeps them as a seq
		// for compile case 17.
		DTTable batch = new DTTable(17);
		batch.parent = curTable;
		curTable = batch;
		analyse(node, 0);
		node.name = "seq";
		batch.exp = new Edge(4, node); 
		firmTable(edge[i], batch);
		break;
	    }
	    case 22:
		getTable(edge[i], (String)node.edge[1].obj, (String)node.edge[0].obj);
		break;
	    case 23:
	    {
		edge[i] = getTable(node.edge[0]);
		((DTTable)edge[i].obj).flag |= ((Value)node.edge[1].obj).toLong().intValue() == 0
			? 1024 : 512;
		ctStack.set(mark);
		ctStack.replace();
		break;
	    }
	    case 24:
	    {
		DTTable tab = alias((DTTable)getTable(node.edge[0]).obj,
			(String)node.edge[1].obj, (String)node.edge[2].obj, 8);
		// Case 24 aliases with mode 8 and sets flag 0x800, adding 0x1000 when the value in edge 3
		// is positive.
		tab.flag |= 0x800;
		if (((Value)node.edge[3].obj).toLong().intValue() > 0)
		    tab.flag |= 0x1000;
		ctStack.set(mark);
		firmTable(edge[i], tab);
		break;
	    }
	    case 25: // procedure call
	    {
		DTTable tab = new DTTable(18);
		Edge[] args = node.edge;
		DTClass procClass;
		// The procedure class must exist (error 111) and must not have mode 0 (error 120). Its
		// edge then becomes an op 12 type edge that carries the class.
		if ((procClass = findClass(args[0])) == null)
		    throw new DTException(111, args[0]);
		if (procClass.getMode() == 0)
		    throw new DTException(120, args[0]);
		TypeDescr descr = new TypeDescr(procClass.getSqlType(), 32, 0, 0, 0, 0L);
		descr.setClass(procClass);
		args[0].op = 12;
		args[0].obj = descr;
		Node parms = (Node)args[2].obj;
		int n = parms.edge == null ? 0 : parms.edge.length;
		String[][][] argClasses = new String[n][][];
		// Each argument is analysed into its own ctStack slot, and its matching Java class names
		// are collected for findMethod.
		for (int j = 0; j < n; j++)
		{
		    result = analyse(parms.edge, j, result);
		    argClasses[j] = ctStack.at(0).getJavaClassMatch();
		    ctStack.up();
		}
		ctStack.set(mark);
		Method method = findMethod(edge[i], procClass, argClasses, false);
		// A fourth edge is the target receiving the return value, so a void method raises error
		// 125. Statement and ResultSet returns map to types -95 and -94, and any other class goes
		// through class2Descr.
		if (args.length > 3)
		{
		    Class returnType = method.getReturnType();
		    if (returnType.getName().equals(void.class.getName()))
			throw new DTException(125, args[1]);
		    String className = returnType.getName();
		    TypeDescr retDescr;
		    if (className.equals((statementClass != null ? statementClass
				: (statementClass = classLiteral("java.sql.Statement"))).getName()))
			retDescr = new TypeDescr((byte)-95, 0, 0, 0, 0, 0L);
		    else if (className.equals((resultSetClass != null ? resultSetClass
				: (resultSetClass = classLiteral("java.sql.ResultSet"))).getName()))
			retDescr = new TypeDescr((byte)-94, 0, 0, 0, 0, 0L);
		    else retDescr = class2Descr(returnType, args[1]);
		    analyse(args, 3);
		    ctStack.set(mark);
		    StackDescr target = ctStack.at(0);
		    // The target's descriptor is resolved against the return type, and the using entry at
		    // 1 gets flag 0x40 and becomes the call's single output column.
		    int error = using.resolve(target, retDescr);
		    if (error != 0)
			throw new DTException(error, args[1]);
		    TypeDescr outDescr;
		    if ((outDescr = using.typeDescr(1)) != null)
			outDescr.flag |= 0x40;
		    tab.attr = new DTAttr[1];
		    tab.attr[0] = new DTAttr("", outDescr, 1, 0, null);
		}
		else tab.attr = new DTAttr[0];
		tab.exp = new Edge(4, node);
		edge[i].op = 3;
		edge[i].obj = tab;
		break;
	    }
	    default:
	    {
		// Any other code treats edge 0 as a table and replaces this edge with it.
		edge[i] = getTable(node.edge[0]);
		ctStack.set(mark);
		ctStack.replace();
		break;
	    }
	    }
	    break;
	    }

	    /* Expression operators */
	    NodeDescr descr = (NodeDescr)nodeTable.get(node.name);
	    if (descr != null)
	    {
		Edge[] args = node.edge;
		switch (descr.mode)
		{
		case 2:
		{
		    // Mode 2 tags the first operand's slot with the Long id in edge 2, so an op 6 edge
		    // with that id can find it later. The node takes the second operand's type.
		    analyse(args, 0);
		    ctStack.at(0).ref = ((Long)args[2].obj).longValue();
		    ctStack.up();
		    result = analyse(args, 1, result);
		    ctStack.set(mark);
		    ctStack.replace(ctStack.at(1));
		    break;
		}
		case 5:
		    result = analyse(args, 0);
		    break;
		case 6: // aggregate
		{
		    // An aggregate argument is resolved in the table under the grouping layer. countall
		    // has none, and coalesce with 2 checks the argument's result code.
		    DTTable saved = curTable;
		    curTable = saved.tab[0];
		    if (!node.name.equals("countall"))
			DTSystem.coalesce(2, analyse(args, 0), args[0]);
		    // Result 2 means grouping is being analysed (flag 2 cleared in case 15); otherwise 8
		    // tells the select list to wrap itself as a grouping window.
		    result = saved.op == 10 && (saved.flag & 2) == 0 ? 2 : 8;
		    nodeResult(descr, edge[i]);
		    curTable = saved;
		    break;
		}
		case 7: // conversion
		{
		    result = analyse(args, 0, result);
		    StackDescr descr0 = ctStack.at(0);
		    // The target type is built from edge 1 and resolved against the operand, so a
		    // parameter operand takes the target type.
		    StackDescr descr1 = typeBuild(args, 1);
		    using.resolve(descr1, descr0);
		    // A cast to an object type (2) needs an object operand whose class castSuper accepts.
		    // Types 8 and 9, the placeholders for bind parameters and parameters, are allowed; any
		    // other type raises error 124.
		    if (descr1.type == 2)
		    {
			switch(ctStack.at(0).type)
			{
			case 2:
			    castSuper(descr1.obj, ctStack.at(0).obj, edge[i], 3);
			    break;
			case 8:
			case 9:
			    break;
			default:
			    throw new DTException(124, edge[i]);
			}
		    }
		    ctStack.replace(descr1);
		    break;
		}
		case 8: // coalesce
		{
		    result = analyse(node, result);
		    ctStack.set(mark);
		    // setResult combines the types of all operands. The operands are then wrapped into a
		    // single seq with the combined type attached, which is the layout generate case 8
		    // reads.
		    StackDescr descr1 = setResult(args.length, edge[i]);
		    ctStack.replace(descr1);
		    Edge[] list = new Edge[1];
		    list[0] = new Edge(4, new Node("seq", node.edge));
		    node.edge = DTCatalog.typeAttach(list, descr1);
		    break;
		}
		case 13:
		    args[0] = getTable(args[0]);
		    break;
		case 15:
		{
		    // Type 98 and type 114 take a width from edge 3; any other type gets width 0.
		    byte type = (byte)((Value)args[2].obj).toLong().intValue();
		    StackDescr descr1 = new StackDescr(type, 0, 0,
			    type != 98 && type != 114 ? 0 : ((Value)args[3].obj).toLong().intValue(), 0L, 0L);
		    ctStack.replace(descr1);
		    break;
		}
		case 16:
		    // A bind parameter takes type 8 with its index in the descriptor; generate case 16
		    // maps index 1 to slot 0 of stnt.bind.
		    ctStack.replace(new StackDescr((byte)8, 0, 0, 0,
			    ((Value)args[0].obj).toLong().longValue(), 0L));
		    break;
		case 17: // case
		{
		    Edge[] list = ((Node)args[0].obj).edge;
		    // All WHEN conditions are analysed first, then each result into its own slot, then the
		    // ELSE edge. setResult combines the list.length + 1 result types.
		    for (int j = 0; j < list.length; j++)
			result = analyse(((Node)list[j].obj).edge, 0, result);
		    for (int j = 0; j < list.length; j++)
		    {
			result = analyse(((Node)list[j].obj).edge, 1, result);
			ctStack.up();
		    }
		    result = analyse(node.edge, 1, result);
		    ctStack.set(mark);
		    StackDescr descr1 = setResult(list.length + 1, node.edge[0]);
		    ctStack.replace(descr1);
		    node.edge = DTCatalog.typeAttach(node.edge, descr1);
		    break;
		}
		case 18:
		{
		    result = analyse(args, 0, result);
		    ctStack.set(mark);
		    ctStack.replace(extractResult(args[1]));
		    break;
		}
		case 19:
		{
		    result = analyse(args, 1, analyse(args, 0, result));
		    ctStack.set(mark);
		    ctStack.replace(typeBuild(args, 2));
		    break;
		}
		case 22: // method call
		case 25:
		{
		    // A call is dynamic when its target is an expression other than a qual node, or when
		    // no class of that name exists. The target must then be an object value (error 112),
		    // and its class is used.
		    boolean dynamic = args[0].op == 4 && !((Node)args[0].obj).name.equals("qual")
			    || (cls = findClass(args[0])) == null;
		    if (dynamic)
		    {
			if (args[0].op == 4 && ((Node)args[0].obj).name.equals("seq"))
			    args[0] = ((Node)args[0].obj).edge[0];
			result = analyse(args, 0, result);
			if (ctStack.at(0).type != 2)
			    throw new DTException(112, args[0]);
			cls = ctStack.at(0).getJavaClass();
			ctStack.up();
		    }
		    else
		    {
			if (cls.getMode() == 0)
			    throw new DTException(120, args[0]);
			TypeDescr descr1 = new TypeDescr(cls.getSqlType(), 32, 0, 0, 0, 0L);
			descr1.setClass(cls);
			args[0].op = 12;
			args[0].obj = descr1;
		    }
		    Node parms = (Node)args[2].obj;
		    int n = parms.edge == null ? 0 : parms.edge.length;
		    String[][][] argClasses = new String[n][][];
		    for (int j = 0; j < n; j++)
		    {
			result = analyse(parms.edge, j, result);
			argClasses[j] = ctStack.at(0).getJavaClassMatch();
			ctStack.up();
		    }
		    ctStack.set(mark);
		    Method method = findMethod(edge[i], cls, argClasses, dynamic);
		    // Mode 22 is a call used as a value, so its method must return something (error 125);
		    // mode 25 pushes no type.
		    if (descr.mode == 22)
		    {
			if (method.getReturnType().getName().equals(void.class.getName()))
			    throw new DTException(125, args[1]);
			ctStack.replace(methodReturn(method, args[1]));
		    }
		    break;
		}
		case 23: // new object
		{
		    DTClass newClass;
		    if ((newClass = findClass(args[0])) == null)
			throw new DTException(111, args[0]);
		    byte classMode = newClass.getMode();
		    // Only class modes other than 0 and 1 can be constructed (error 120). Edge 2 becomes
		    // the type and edge 0 the matched constructor, as generate case 23 expects.
		    if (classMode != 0 && classMode != 1)
		    {
			TypeDescr descr1 = new TypeDescr(newClass.getSqlType(), 32, 0, 0, 0, 0L);
			descr1.setClass(newClass);
			args[2].op = 12;
			args[2].obj = descr1;
			Node parms = (Node)args[1].obj;
			int n = parms.edge == null ? 0 : parms.edge.length;
			String[][][] argClasses = new String[n][][];
			for (int j = 0; j < n; j++)
			{
			    result = analyse(parms.edge, j, result);
			    argClasses[j] = ctStack.at(0).getJavaClassMatch();
			    ctStack.up();
			}
			ctStack.set(mark);
			Constructor constructor = matchConstructor(using, newClass, argClasses, edge[i], ctStack);
			if (constructor == null)
			    throw new DTException(116, args[0]);
			args[0].op = 10;
			args[0].obj = constructor;
			ctStack.replace(new StackDescr(descr1));
			break;
		    }
		    throw new DTException(120, args[0]);
		}
		case 24: // instance test
		{
		    result = analyse(args, 0, result);
		    TypeDescr descr0 = ctStack.at(0);
		    // The tested operand must be an object (error 122), and castSuper reports error 123
		    // when the class cannot apply to it.
		    if (descr0.type != 2)
			throw new DTException(122, args[0]);
		    DTClass testClass;
		    if ((testClass = findClass(args[1])) == null)
			throw new DTException(111, args[1]);
		    TypeDescr descr1 = new TypeDescr(testClass.getSqlType(), 0, 0, 0, 0, 0L);
		    descr1.setClass(testClass);
		    castSuper(descr0.obj, testClass, args[0], 123);
		    args[1].op = 12;
		    args[1].obj = descr1;
		    ctStack.set(mark);
		    ctStack.replace(new StackDescr((byte)1, 0, 0, 0, 0L, 0L));
		    break;
		}
		default:
		    result = analyse(node, result);
		    // An operator whose result has bit 0x4000 gets its operand list reversed by swapping
		    // ends inward. With four operands, len 3 swaps 0 and 3 and len 1 swaps 1 and 2; with
		    // three, only 0 and 2 swap.
		    if (descr.ret != 0 && (nodeResult(descr, edge[i]).ret & 0x4000) != 0)
		    {   // reverse the operand order
			int len = args.length - 1;
			int j = 0;
			while (len > 0)
			{
			    Edge x = args[j];   
			    args[j] = args[j+len];
			    args[j+len] = x;
			    len -= 2;
			    j++;
			}
		    }
		    break;
		}
	    }
	    break;
	}
	case 6:
	{
	    // An op 6 edge refers to a slot tagged by mode 2 and takes its type. When find returns 0
	    // or less, the slot keeps whatever it held.
	    int found = ctStack.find(((Long)obj).longValue());
	    if (found > 0)
		ctStack.replace(ctStack.ref(found));
	    break;
	}
	case 7: // simple identifier
	case 11:
	    // A plain identifier is resolved against curTable and its enclosing tables, and the edge
	    // is rewritten to the found attribute.
	    result = findDTAttr(curTable, edge[i]);
	    ctStack.replace(new StackDescr(((DTAttr)edge[i].obj).type));
	    break;
	case 8:
	    // Op 8 marks an absent operand and becomes null, which later code tests for (for example
	    // the index condition in compile case 7).
	    edge[i] = null;
	    break;
	default:
	    tracel(0, "***analyse: unsupported Edge.op="+edge[i].op+"  "+obj);
	    break;
	}
	return(result);
    }

    /** Analyse edge[i] and combine its result with the previous one */
    public int analyse(Edge[] edge, int i, int result) throws DTException
    {
	// Analyses one edge and combines its code with the running result.
	return(DTSystem.coalesce(result, analyse(edge, i), edge[i]));
    }

    /**
     * Cached on first use by case 25 and generateMethod; shared by all instances.
     */
    static Class statementClass;
    static Class resultSetClass;

    static Class classLiteral(String name)
    {
	try
	{
	    return(Class.forName(name));
	}
	catch(ClassNotFoundException e)
	{
	    // The checked exception is turned into an unchecked error, so callers need not declare it.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    public void compile(DTTable tab) throws DTException, DBException
    {
	// Children and the save relation are compiled before the switch, so each case can use
	// tab.tab[i].compile. ctStack is restored to mark at the end.
	int mark = this.ctStack.get();
	int i;

	if (tab.save != null)
	compile(tab.save, tab.attr.length);
	tracel(1, "compile ("+tab.op+","+(tab.relTab != null
		&& tab.relTab.length > 0 ? tab.relTab[0].rel.getCompile() : null)+")  "+tab);
	if (tab.tab != null)
	for (i = 0; i < tab.tab.length; i++)
	compile(tab.tab[i]);
	tracel(1, "compile`("+tab.op+","+(tab.relTab != null
	    && tab.relTab.length > 0 ? tab.relTab[0].rel.getCompile() : null)+")  "+tab);

	switch (tab.op)
	{
	// Exec relation
	case 1:
	    compile(tab.relTab[0].rel);
            tab.compile = new ExecBlock((DBTable)tab.relTab[0].rel.getCompile());
	    break;

	// Prod
	case 2:
	{

	    // A product with a save relation evaluates its expression and stores the attributes last
	    // to first, the same reverse order every save sequence in this method uses.
	    if (tab.save != null)
	    {
		Vector vt = new Vector();
		generate(vt, tab.exp);
		i = tab.attr.length;
		while (i-- > 0)
		    generate(vt, tab.attr[i], false);
		tab.compile = new ExecSave(tab.tab[0].compile, generate(vt));
	    }
	    else
	    {	
	    	Executable[] exec = new Executable[tab.tab.length];
	    	for (i = 0; i < exec.length; i++)
		    exec[i] = tab.tab[i].compile;
	    	// ExecProd gets every child and the condition; its last argument is 0 when flag 4 is
	    	// set and -1 otherwise.
	    	tab.compile = new ExecProd(exec, generate(tab.exp),
		    	(tab.flag & 4) != 0 ? 0 : -1);
	    }
	    break;
	}

	case 3:
	{
	    Vector vt = new Vector();
	    for (i = 0; i < tab.attr.length; i++)
		generate(vt, tab.attr[i]);
	    tab.compile = new ExecExec(tab.tab[0].compile, generate(vt));
	    break;
	}

	// Union
	case 4:
	{
	    Executable[] exec = new Executable[tab.tab.length];
	    Interpretable[][] props = new Interpretable[exec.length][];
	    for (i = 0; i < exec.length; i++)
	    {
		// Each union branch gets its own list that reads its columns in output order, and a shared
		// list stores the result columns in reverse.
		Vector vt = new Vector();
		for (int j = 0; j < tab.attr.length; j++)
		generate(vt, tab.tab[i].attr[j]);
		props[i] = generate(vt);
		exec[i] = tab.tab[i].compile;
	    }

	    Vector vt = new Vector();
	    i = tab.attr.length;
	    while (i-- > 0)
		generate(vt, tab.attr[i], false);
	    tab.compile = new ExecUnion(exec, props, generate(vt));
	    break;
	}

	// Insert
	case 5:
	{
	    // allIndex is called with mode 4 for insert; update below uses 1 and delete uses 2.
	    DBConstraint[] buildIndex = allIndex(tab, 4, null);
	    tab.check();
	    Edge[] edge0 = ((Node)tab.exp.obj).edge;
    
	    Vector vt = new Vector();
	    // Values are taken from edge 1 onward, because edge 0 is the true condition placed there
	    // by analyse.
	    listSet(vt, edge0, tab.attr, 1);

	    // Mark attributes of the relation that are not inserted
	    for (i = 0; true; )
	    {
		DTAttr attr;
		// The first call passes true so findDTAttr starts from the relation's first attribute.
		// Every column missing from the insert list is marked, unless its type has flag 2, which
		// raises error 81.
		if ((attr = findDTAttr(tab.relTab[0].rel, i++ == 0)) == null)
		break;
		int j;
		for (j = 0; j < tab.attr.length && tab.attr[j].seq != attr.seq;
		     j++);
		if (j < tab.attr.length)
		    continue;
		if ((attr.type.flag & 2) != 0)
		throw new DTException(81, tab.exp);
		markAttr(vt, attr);
	    }

	    tab.compile = new ExecInsert((DBTable)tab.relTab[0].rel.getCompile(), generate(vt),
		    		 generate(edge0[0]),
		    		 tab.tab.length > 1 ? tab.tab[1].compile : null,
				 buildIndex);
	    DBSystem.statistics.insertSql(stnt);
	    break;
	}

	// Relation Sort
	case 6:
	{
	    Vector vt = new Vector();
	    Edge[] edge0 = ((Node)tab.exp.obj).edge;
	    KeyDescr[] keys = new KeyDescr[edge0.length];
	    boolean obj = false;

	    for (i = 0; i < edge0.length; i++)
	    {
		// Each sort key is generated followed by its type; objKey records whether any key is an
		// object, which newSortable needs.
		generate(vt, edge0[i]);
		DTAttr attr = (DTAttr)edge0[i].obj;
		ctStack.set(mark);
		generate(vt, attr.type);
		obj = obj || objKey(attr);
		keys[i] = newKey(attr);
	    }

	    tab.compile = new ExecOrder(newSortable(keys, keys.length, obj),
				tab.tab[0].compile, (ValueBuffer)tab.save.compile,
				generate(vt));
	    break;
	}

	// Index access
	case 7:
	{
	    compile(tab.relTab[0].rel);

	    Vector vec = new Vector(); 
	    Edge[] edge0 = ((Node)tab.exp.obj).edge;
	    int n = 0;

	    // Every entry of exp except the last is a key value, converted to its column's type; the
	    // last is the remaining condition or, when null, a constant true.
	    while (n+1 < edge0.length)
	    {
		generate(vec, edge0[n]);
		ctStack.set(mark);
		generate(vec, tab.attr[n].type);
		n++;
	    }

	    Interpretable[] prop;
	    if (edge0[n] != null)
	    prop = generate(edge0[n]);
	    else
	    {
		prop = new Interpretable[1];
		prop[0] = new StackLiteral(new ValueDescr((byte)1, new Boolean(true)));
	    }

	    // The name and owner of the second relation are pushed onto the runtime stack right before
	    // newKeyedIndex is called.
	    stack.pushValue((byte)65, tab.relTab[1].rel.name);
	    stack.pushValue((byte)65, tab.relTab[1].rel.owner);

	    KeyedAccess index;
	    index = newKeyedIndex(tab.relTab[0].rel, newKey(tab.attr), n);

	    // tab.compile is set only when newKeyedIndex returned an index.
	    if (index != null)
	    tab.compile = new ExecIndex((DBTable)tab.relTab[0].rel.getCompile(), index,
				     vec.size() > 0 ? generate(vec) : null,
				     prop);
	    break;
	}

	// Agg
	case 10:
	case 12:
	    // Grouping (10) and grouping windows (12) are compiled by a fresh DTAgg.
	    DTAgg dtagg = new DTAgg(this);
	    dtagg.compile(tab);
	    break;

	// Outer
	case 11:
	{
	    DTTable tab1 = tab.tab[1];
	    Vector vt = new Vector();
	    // Every column of the inner save layer is marked for ExecOuter, which combines the outer
	    // child with the inner one.
	    for (i = 0; i < tab1.attr.length; i++)
		markAttr(vt, tab1.attr[i]);
	    tab.compile = new ExecOuter(tab.tab[0].compile, tab1.compile, generate(vt));
	    break;
	}

	case 13:
	{
	    Vector vt = new Vector();
	    generate(vt, tab.exp);
	    i = tab.attr.length;
	    while (i-- > 0)
		generate(vt, tab.attr[i], false);
	    tab.compile = new ExecSave(tab.tab[0].compile, generate(vt));
	    break;
	}

	// Update
	case 14:
	{
	    DBConstraint[] buildIndex = allIndex(tab, 1, null);
	    tab.check();
	    Vector vt = new Vector();

	    Edge[] edge0 = ((Node)tab.exp.obj).edge;
	    if (edge0[1].op != 8)
	    {
		Edge[] edge1 = ((Node)edge0[1].obj).edge;
		i = edge1.length;

		// Each method assignment generates its target and arguments, evaluates the method, and
		// stores the value into its column, in mode 2 or in mode 3 when the column type has flag
		// 2.
		for (int j = 0; j < i; j++)
		{ 
		    Node pointer = (Node)((Node)edge1[j].obj).edge[0].obj;
		    Method meth = (Method)pointer.edge[1].obj;
		    generate(vt, pointer.edge[0]);
		    byte[] parmMap = generateArgs(vt, ((Node)pointer.edge[2].obj).edge,
			    meth.getParameterTypes());
		    vt.addElement(new StackEvaluate(parmMap, meth));
		    TypeDescr descr = tab.attr[j].type;
		    vt.addElement(new StackBuffer(tab.attr[j].rel.getCompile(),
			tab.attr[j].disp, descr.type, descr.width,
			(descr.flag & 2) == 0 ? 2 : 3));
		    ctStack.set(mark);
		}
	    }
	    else i = 0;

	    // The remaining values start at edge 2 and map to attr[i] onward, after the i
	    // method-assigned columns.
	    listSet(vt, edge0, tab.attr, 2, i-2);
	    tab.compile = new ExecUpdate((DBTable)tab.relTab[0].rel.getCompile(), generate(vt),
				     generate(edge0[0]),
				     tab.tab[0].compile,
				     buildIndex);
	    DBSystem.statistics.updateSql(stnt);
	    break;
	}

	// Delete
	case 15:
	{
	    DBConstraint[] buildIndex = allIndex(tab, 2, null);
	    tab.compile = new ExecDelete((DBTable)tab.relTab[0].rel.getCompile(),
				     tab.tab[0].compile, buildIndex);
	    DBSystem.statistics.deleteSql(stnt);
	    break;
	}

	case 16:
	    // DDL is built reflectively by DTCatalog.execDDL from this compiler, the DDL body and the
	    // first child if any; a null result raises error 10.
	    tab.compile = (Executable)
		DTCatalog.execDDL.makeInstance(session, new Object[] { this,
	    tab.exp, tab.tab != null && tab.tab.length > 0 ? tab.tab[0] : null });

	    if (tab.compile == null)
	    throw new DTException(10, tab.exp);
	    break;

	// Batch
	case 17:
	    tab.compile = new ExecBatch(generate(tab.exp), stnt, DTCatalog.emptyResult);
	    break;

	// Procedure call
	case 18:
	{
	    Vector vt = new Vector();
	    Node fexp = (Node)tab.exp.obj;
	    Method meth = generateMethod(vt, fexp, true);
	    // A call without a target (three edges) whose method returns a value gets an extra
	    // StackCtl(0, 2) after the invoke.
	    if ((fexp.edge.length > 3 ? 1 : 0) == 0
	    && !meth.getReturnType().getName().equals(void.class.getName()))
	    vt.addElement(new StackCtl(0, 2));

	    tab.compile = new ExecCall(generate(vt));
	    break;
	}

	default:
	    // Unknown op codes compile to a no-op ExecNil and are traced.
	    tab.compile = new ExecNil();
	    tracel(0, "***generate: unsupported Table.op="+tab.op+"  "+tab);
	    break;
	}
	this.ctStack.set(mark);
    }

    /** Add a distinct operator to table tab */
    public void distinct(DTTable tab)
    {
	// Distinct groups on all columns: keys and items both list every column, and the window's
	// fourth entry is the first column, the layout used for grouping. Op 12 sends it to DTAgg.
	Edge[] edge = new Edge[tab.attr.length];
	int i;
	for (i = 0; i < edge.length; i++)
	edge[i] = new Edge(5, tab.attr[i]);
	save(tab.attr, new DTRel(null, null));
	Edge[] edge2 = new Edge[edge.length];
	for (i = 0; i < edge2.length; i++)
	    edge2[i] = new Edge(5, tab.attr[i]);
	Edge[] win = { new Edge(4, new Node("seq", edge)), null,
		new Edge(4, new Node("seq", edge2)),
		new Edge(5, tab.attr[0])};
	tab.exp = new Edge(4, new Node("seq", win));
	save(tab.attr, tab.save = new DTRel(null, null));
	tab.op = 12;
	tab.flag |= 2;
    }

    protected Method findMethod(Edge ref, DTClass cls,
				String[][][] argClasses, boolean staticOnly)
			      throws DTException
    {
	// The method name is edge 1 of the call node. On success it is replaced by an op 10 edge
	// holding the Method, which generateMethod reads later; no match raises error 114.
	Edge identifier = ((Node)ref.obj).edge[1];
	Method method = matchMethod(using, cls, new Identifier(identifier),
				    argClasses, staticOnly, ref, ctStack);
	if (method == null)
	    throw new DTException(114, identifier);
	identifier.op = 10;
	identifier.obj = method;
	return(method);
    }

    public Interpretable[] generate(Edge edge) throws DTException, DBException
    {
	Interpretable[] prop = null;
	// A null edge yields null, which callers such as compile case 2 pass on as an absent
	// condition.
	if (edge != null)
	{
	    Vector vt = new Vector();
	    generate(vt, edge);
	    prop = generate(vt);
	}
	return(prop);
    }

    public Interpretable[] generate(Node node) throws DTException, DBException
    {
	Vector vt = new Vector();
	generate(vt, node);
	return(generate(vt));
    }

    public void generate(Vector vt, DTAttr attr)
    {
	// A column whose type has flag 0x80 is generated as a typed literal of value 2; other columns
	// read their relation buffer at the column's displacement in mode 1.
	if ((attr.type.flag & 0x80) != 0)
    	    vt.addElement(new StackLiteral(new ValueDescr(attr.type.type, (byte)2)));
	else vt.addElement(new StackBuffer(attr.rel.getCompile(),
	     		attr.disp, attr.type.type, attr.type.width,
	     		1));
	ctStack.replace(new StackDescr(attr.type));
    }

    void generate(Vector vt, Edge edge) throws DTException, DBException 
    {
	Object obj = edge.obj;
	int i;
	switch(edge.op)
	{
	case 1:
	    vt.addElement(new StackLiteral((Value)obj));
	    ctStack.replace(typeLiteral((Value)obj));
	    break;
	case 2:
	    // A parameter edge becomes a literal of type 2 built from the number it holds, and takes
	    // the placeholder type 9.
	    vt.addElement(new StackLiteral(new ValueDescr((byte)2, ((Number)obj).byteValue())));
	    ctStack.replace(new StackDescr((byte)9, 0, 0, 0, 0L, 0L));
	    break;
	case 4:
	    generate(vt, (Node)obj);
	    break;
	case 5:
	    generate(vt, (DTAttr)obj);
	    break;
	case 6:
	    // A reference emits StackCtl with the slot distance minus one and copies that slot's type;
	    // a failed lookup emits nothing.
	    i = ctStack.find(((Long)obj).longValue());
	    if (i > 0)
	    {
		vt.addElement(new StackCtl(i - 1, 1));
		ctStack.replace(ctStack.ref(i));
	    }
	    break;
	case 12:
	    generate(vt, (TypeDescr)obj);
	    break;
	default:
	    tracel(0, "***generate: unsupported Edge.op="+edge.op+"  "+obj);
	    break;
	}
	// Every generated edge advances ctStack, so a run of edges fills consecutive slots; callers
	// reset with ctStack.set(mark).
	ctStack.up();
    }

    /** Recursive generate */
    public void generate(Vector vt, Node node) throws DTException, DBException
    {
	int i;
	// Nodes unknown to nodeTable emit no instructions.
	NodeDescr descr = (NodeDescr)nodeTable.get(node.name);
	if (descr != null)
	{
	    int mark = ctStack.get();
	    switch(descr.mode)
	    {
	    // Log exp
	    case 1:
	    {
		// The first operand is generated inline, while the second becomes its own instruction list
		// set into the StackLogf.
		generate(vt, node.edge[0]);
		StackLogf logf = (StackLogf)generate(descr.instance,
			     descr.op);
		logf.set(generate(node.edge[1]));
		vt.addElement(logf);
		ctStack.set(mark);
		ctStack.replace();
		break;
	    }

	    case 2:
	    {
		// The id in edge 2 tags the first operand's slot; the StackCtl distance is computed after
		// the second operand is on the stack.
		long ref = ((Long)node.edge[2].obj).longValue();
		generate(vt, node.edge[0]);
		ctStack.at(-1).ref = ref;
		generate(vt, node.edge[1]);
		vt.addElement(new StackCtl(ctStack.find(ref) - 1, 2));
		ctStack.set(mark);
		ctStack.replace(ctStack.at(1));
		break;
	    }

	    case 3:
	    {
		DTTable tab;
		// A nested table is compiled on demand and run through StackTable, giving type 1; case 4
		// also reads the first column and takes its type code.
		compile(tab = (DTTable)node.edge[0].obj);
		vt.addElement(new StackTable(tab.compile, null, (byte)0));
		ctStack.set(mark);
		ctStack.replace(new StackDescr((byte)1, 0, 0, 0, 0L, 0L));
		break;
	    }

	    case 4:
	    {
		DTTable tab;
		compile(tab = (DTTable)node.edge[0].obj);
		Vector vt1 = new Vector();
		generate(vt1, tab.attr[0]);
		vt.addElement(new StackTable(tab.compile, generate(vt1),
			       tab.attr[0].type.type));
		ctStack.set(mark);
		break;
	    }

	    // Aggregates
	    case 6:
		// Descriptor op 6 pushes type 8 without evaluating an argument; otherwise the argument is
		// evaluated first. Errors from nodeResult or agg.generate are ignored.
		if (descr.op == 6)
		ctStack.replace(new StackDescr((byte)8, 0, 0, 0, 0L, 0L));
		else evaluate(node.edge[0]);
		agg.vector = vt;
		ctStack.set(mark);
		try
		{
		    descr = nodeResult(descr, null);
		    agg.generate(descr, false);
		}
		catch(DTException e) { }
		break;

	    // Extraction
	    case 7:
	    {
		generate(vt, node.edge[0]);
		ctStack.set(mark);
		generate(vt, node.edge[1]);
		ctStack.set(mark);
		ctStack.replace(descrExtract(node.edge, 1));
		break;
	    }

	    // Coalesce
	    case 8:
	    {
		// Each coalesce operand becomes its own instruction list, and makeConvert converts the
		// chosen value to the type attached by analyse.
		Edge[] listStr = ((Node)node.edge[0].obj).edge;
		Interpretable[][] coalesce = new Interpretable[listStr.length][];
		StackDescr descr0 = descrExtract(node.edge, 1);

		for (i = 0; i < listStr.length; i++)
		coalesce[i] = generate(listStr[i]);

		ctStack.set(mark);
		ctStack.replace(descr0);
		vt.addElement(new StackCoalesce(makeConvert(
						descr0), coalesce));
		break;
	    }

	    // Nested statement
	    case 13:
	    {
		DTTable tab = (DTTable)node.edge[0].obj;
		// A nested query or call yields a DBResult with its column names and types. Any other
		// statement gets result op 3 or 2 by the same rule as the statement entry, and mode bit 1
		// selects StackExecute instead of StackResult.
		if ((tab.flag & 0x70) == 0 && tab.op != 16)
		{
		    compile(tab);
		    if (tab.op == 18)
			DBSystem.statistics.callSql(stnt);
		    else DBSystem.statistics.selectSql(stnt);
		    DBResult res = new DBResult((byte)0, tab.compile);
		    res.into = new TypeDescr[tab.attr.length];
		    res.names = new String[tab.attr.length];
		    for (i = 0; i < tab.attr.length; i++)
		    {
			res.names[i] = tab.attr[i].name;
			res.into[i] = tab.attr[i].type;
		    }
		    vt.addElement(new StackResult(res, stnt));
		    break;
		}
		compile(tab);
		DBSystem.statistics.sql(stnt);
		if (tab.op == 16)
		    DBSystem.statistics.ddlSql(stnt);
		int resultOp = (tab.flag & 0x10) == 0 && tab.op != 16 ? 3 : 2;
		if ((mode & 1) != 0)
		{
		    vt.addElement(new StackExecute(tab.compile, stnt, (byte)resultOp));
		    break;
		}
		vt.addElement(new StackResult(new DBResult((byte)resultOp, tab.compile), stnt));
		break;
	    }

	    case 15:
	    {
		// Edge 0 chooses which instruction descr.instance generates; edges 2 and 3 give the result
		// type and, for types 98 and 114, its width.
		byte type = (byte)((Value)node.edge[2].obj).toLong().intValue();
		StackDescr descr0 = new StackDescr(type, 0, 0,
			type != 98 && type != 114 ? 0 : ((Value)node.edge[3].obj).toLong().intValue(), 0L, 0L);
		vt.addElement(generate(descr.instance,
			(byte)((Value)node.edge[0].obj).toLong().intValue()));
		ctStack.replace(descr0);
		break;
	    }

	    // Bind parameter
	    case 16:
	    {
		long index = ((Value)node.edge[0].obj).toLong().longValue();
		ctStack.replace(new StackDescr((byte)8, 0, 0, 0, index, 0L));
		// Bind indexes are 1-based, so index 3 reads stnt.bind slot 2.
		vt.addElement(new StackBuffer(stnt.bind, (int)index - 1, 1));
		break;
	    }

	    // Case
	    case 17:
	    {
		Edge[] listStr = ((Node)node.edge[0].obj).edge;
		Interpretable[][] exp = new Interpretable[listStr.length+1][];
		Interpretable[][] con = new Interpretable[exp.length][];
		StackDescr descr0 = descrExtract(node.edge, 2);

		// Each WHEN condition and its result become separate lists converted to the case type, and
		// ctStack is reset between branches. The ELSE entry has a null condition.
		for (i = 0; i < listStr.length; i++)
		{
		    exp[i] = generate(((Node)listStr[i].obj).edge[0]);
		    con[i] = itemResult(((Node)listStr[i].obj).edge[1], descr0);
		    ctStack.set(mark);
		    ctStack.reset();
		}

		exp[listStr.length] = null;

		con[listStr.length] = itemResult(node.edge[1], descr0);

		ctStack.set(mark);
		ctStack.replace(descr0);

		vt.addElement(new StackCase(makeConvert(descr0), exp, con));
		break;
	    }

	    // Date-time with type in edge 1
	    case 18:
	    {
		generate(vt, node.edge[0]);
		StackDateTime datetime = (StackDateTime)generate(descr.instance,
			     descr.op);
		// The date-time instruction takes its type from edge 1, and the two-operand form below
		// uses the type attached in edge 2.
		datetime.setType((byte)((Value)node.edge[1].obj).toLong().intValue());
		vt.addElement(datetime);
		ctStack.set(mark);
		ctStack.replace(extractResult(node.edge[1]));
		break;
	    }

	    // Date-time with two operands
	    case 19:
	    {
		generate(vt, node.edge[0]);
		generate(vt, node.edge[1]);
		StackDescr descr0 = descrExtract(node.edge, 2);
		StackDateTime datetime = (StackDateTime)generate(descr.instance,
			     descr.op);
		datetime.setType(descr0.type);
		vt.addElement(datetime);
		ctStack.set(mark);
		ctStack.replace(descr0);
		break;
	    }

	    case 21:
		vt.addElement(generate(descr.instance,
			     descr.op));
		break;

	    // User defined method
	    case 22:
	    {
		Method method = generateMethod(vt, node, false);
		ctStack.replace(methodReturn(method, node.edge[1]));
		break;
	    }

	    // New Object construction
	    case 23:
	    {
		Constructor constructor = (Constructor)node.edge[0].obj;
		byte[] parmMap = generateArgs(vt, ((Node)node.edge[1].obj).edge,
			    constructor.getParameterTypes());
		vt.addElement(new StackNew(parmMap, constructor));
		ctStack.set(mark);
		ctStack.replace(new StackDescr((TypeDescr)node.edge[2].obj));
		break;
	    }

	    // Instance test
	    case 24:
		// A class test emits StackInherits for the class reference; without an op 12 type edge it
		// is the constant true. Both give type 1.
		if (node.edge[1].op == 12)
		{
		    generate(vt, node.edge[0]);
		    ctStack.set(mark);
		    DTClass cls = ((TypeDescr)node.edge[1].obj).getJavaClass();
		    vt.addElement(new StackInherits(cls.getClassReference()));
		}
		else vt.addElement(new StackLiteral(new ValueDescr((byte)1, new Boolean(true))));
		ctStack.replace(new StackDescr((byte)1, 0, 0, 0, 0L, 0L));
		break;

	    default:
	    {
		// The default operator generates all operands, then appends the instruction nodeResult
		// selects, if any; errors here are ignored.
		generate(vt, node.edge);
		ctStack.set(mark);
		if (descr.ret != 0)
		try
		{
		    descr = nodeResult(descr, null);
		    if (descr.instance != null)
		    vt.addElement(generate(descr.instance, descr.op));
		}
		catch(DTException e) { }
		break;
	    }
	    }
	}
    }

    void generate(Vector vt, Edge[] edge) throws DTException, DBException
    {
	if (edge != null)
	for (int i = 0; i < edge.length; i++)
	generate(vt, edge[i]);
    }

    /** Generate parameter map for a list of parameters */
    byte[] generateArgs(Vector vt, Edge[] parm, Class[] class_) throws DTException, DBException
    {
	// One map entry is made per Java parameter type, so parm must have at least that many edges.
	byte[] parmMap = new byte[class_ != null ? class_.length : 0];
	for (int i = 0; i < parmMap.length; i++)
	{
	    generate(vt, parm[i]);
	    byte desc = TypeDescr.getJava2Sql(class_[i]);
	    // Descriptors whose high bits fall in the -128 or -112 group (-128 to -97) are replaced by
	    // the generated argument's own type. For example, -120 masks to -128, so the value's type
	    // is used.
	    switch(desc & ~0xf)
	    {
	    case -128:
	    case -112:
		desc = ctStack.at(-1).type;
		break;
	    default:
		break;
	    }
	    parmMap[i] = desc;
	}
	return(parmMap);
    }

    // Generate a (possibly static) user defined method call
    Method generateMethod(Vector vt, Node fexp, boolean returnX)
    throws DTException, DBException
    {
	int mark = ctStack.get();
	Method meth = (Method)fexp.edge[1].obj;

	// Only instance methods generate their target first; static methods start with the arguments.
	if (!Modifier.isStatic(meth.getModifiers()))
	generate(vt, fexp.edge[0]); // generate the target object

	byte[] parmMap =  generateArgs(vt, ((Node)fexp.edge[2].obj).edge,
				meth.getParameterTypes());

	Class class_ = meth.getReturnType();
	byte desc = TypeDescr.getJava2Sql(class_);
	// With returnX, an object return of Statement or ResultSet maps to -95 or -94, the same codes
	// case 25 of analyse uses.
	if (returnX && desc == 2)
	{
	    String class_name = class_.getName();
	    if (class_name.equals((statementClass != null ? statementClass
			: (statementClass = classLiteral("java.sql.Statement"))).getName()))
		desc = -95;
	    else if (class_name.equals((resultSetClass != null ? resultSetClass
			: (resultSetClass = classLiteral("java.sql.ResultSet"))).getName()))
		desc = -94;
	}

	vt.addElement(new StackInvoke(parmMap, desc, meth));

	ctStack.set(mark);
	return(meth);
    }

    public Edge getTable(Edge edge) throws DTException
    {
	switch (edge.op)
	{
	// An operation edge is analysed in place and may be replaced. A bare identifier is looked up
	// as a table in the session's database, and every table takes one ctStack slot.
	case 4:
	{
	    Edge[] temp = { edge };
	    analyse(temp, 0);
	    edge = temp[0];
	    break;
	}
	case 7:
	case 11:
	    getTable(edge, (String)edge.obj, session.database);
	    break;
	default:
	    break;
	}
	ctStack.up();
	return(edge);
    }

    public Interpretable[] itemResult(Edge listStr, StackDescr descr0)
    throws DTException, DBException
    {
	Interpretable[] exp;
	// A parameter result becomes a literal of the case result type; anything else is generated
	// normally.
	if (listStr.op == 2)
	{
	    Vector vt = new Vector();
	    vt.addElement(new StackLiteral(new ValueDescr(descr0.type, ((Long)listStr.obj).byteValue())));
	    exp = generate(vt);
	}
	else exp = generate(listStr);
	return(exp);
    }

    public void listSet(Vector vt, Edge[] edge, DTAttr[] attr, int j)
		     throws DTException, DBException 
    {
	// The default offset -j maps edge[j] to attr[0]. For an insert with j 1, edge0 [true, v1, v2]
	// maps v1 to attr[0] and v2 to attr[1].
	listSet(vt, edge, attr, j, -j);
    }

    public void listSet(Vector vt, Edge[] edge, DTAttr[] attr,
			  int j, int offset) throws DTException, DBException 
    {
	int mark = ctStack.get();
	int i;
	// Parameter values become literals of the column type; other values are generated and
	// converted to the column type.
	for (i = j; i < edge.length; i++)
	if (edge[i].op == 2)
	vt.addElement(new StackLiteral(new ValueDescr(attr[i+offset].type.type,
	((Number)edge[i].obj).byteValue())));
	else
	{
	    generate(vt, edge[i]);
	    ctStack.set(mark);
	    generate(vt, attr[i+offset].type);
	}
	// Stores run from the last column back to attr[j+offset], in mode 2 or in mode 3 when the
	// column type has flag 2.
	i = attr.length;
	while (i-- > j+offset)
	{
	    TypeDescr descr = attr[i].type;
	    vt.addElement(new StackBuffer(attr[i].rel.getCompile(),
	    attr[i].disp, descr.type, descr.width,
	    (descr.flag & 2) == 0 ? 2 : 3));
	}
    }

    public DTAttr orderDTAttr(DTTable tab, Edge[] edge, int i) throws DTException
    {
	DTAttr attr = null;
	Object obj;

	analyse(edge, i);
	obj = edge[i].obj;

	switch (edge[i].op)
	{
	case 1:
	    Long val = ((Value)obj).toLong();
	    int n;
	    // A position is 1-based and must lie within the column count, else error 104. For example,
	    // ORDER BY 2 over three columns copies tab.attr[1].
	    if (val == null || (n = val.intValue()) <= 0 || n > tab.attr.length)
	    throw new DTException(104, edge[i]);
	    
	    attr = (DTAttr)tab.attr[n-1].copy();
	    break;

	case 5:
	    attr = (DTAttr)((DTAttr)obj).copy();
	    break;

	case 4:
	    if (((Node)obj).name.equals("desc"))
	    {
		// DESC works on a copy of the type, so setting bit 1 does not change the source column; an
		// expression that is not a column returns null and is skipped.
		if ((attr = orderDTAttr(tab, ((Node)obj).edge, 0)) != null)
		{   // the copy of attr shares its type with the column
		    attr.type = (TypeDescr)attr.type.copy();
		    attr.type.flag |= 1;
		}
	    }
	    break;

	default:
	    break;
	}

	return(attr);
    }

    // SQL program parsing entry
    public Edge parse(String program) throws DTException
    {
	// using and the value 3000 are passed through to the inherited parse.
	Edge edge = parse(using, program, 3000);
	Node sql;
	if (edge.op == 4
	&& "program".equals((sql = (Node)edge.obj).name))
	{	// Append the original text to each create view node
	    Edge[] sqls = sql.edge;
	    for (int i = 0; i < sqls.length; i++)
	    	if (sqls[i].op == 4
	    	&& "sql".equals((sql = (Node)sqls[i].obj).name)
	    	&& sql.edge[0].op == 4
	    	&& "ddl".equals((sql = (Node)sql.edge[0].obj).name)
	    	&& sql.edge[0].op == 4
	    	&& "createview".equals((sql = (Node)sql.edge[0].obj).name))
		{
		    Edge[] temp = new Edge[sql.edge.length+1];
		    Value.move(temp, sql.edge, sql.edge.length);
		    temp[sql.edge.length] = new Edge(7, program);
		    sql.edge = temp;
	    	}
	}
	return(edge);
    }
}
