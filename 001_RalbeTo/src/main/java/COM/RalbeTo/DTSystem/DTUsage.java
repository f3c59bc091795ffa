/*
 * Walks an expression tree of Edge, Node and DTTable objects once, from the constructor, recording
 * the relations and attributes it reaches and the TypeDescr domains of type 2 found in TYPE edges.
 * The overloaded usage methods recurse into each other: edges dispatch to tables, nodes and
 * columns, and tables visit their attributes, sub-tables, relation tables and expression.
 * Afterwards, domains already carried by an attribute of a used relation are dropped, and publish
 * prints what remains.
 */
package COM.RalbeTo.DTSystem;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public class DTUsage {

  /**
   * Keyed and valued by the same TypeDescr, so containsKey acts as a set membership test.
   */
  protected Hashtable domains;
  protected Vector rels;

    public DTUsage(Edge exp) {

	domains = new Hashtable();
	rels = new Vector();
	// The walk starts with no enclosing table and access type 0.
	usage(null, exp, 0);

	// Runs only after the walk, so every used relation's attributes are known; a domain equal to
	// any such attribute's type of kind 2 is removed.
	for (Enumeration e = getRels(); e.hasMoreElements();)
	    try {
		DTRelUsage r = (DTRelUsage)(e.nextElement());
		for (Enumeration ee = r.getAttrs(); ee.hasMoreElements();)
		    try {
			TypeDescr type = ((DTAttr)(ee.nextElement())).type;
			if (type.type == 2)
			    if (domains.containsKey(type))
				domains.remove(type);
		    } catch(NoSuchElementException ee2) { break; }
	    } catch(NoSuchElementException e2) { break; }

    }

    protected void addDomain(TypeDescr type) {
	if (!domains.containsKey(type))
	    domains.put(type, type);
    }

    /**
     * Linear search matching on name and owner rather than identity, so two DTRel objects
     * describing the same relation share one usage.
     */
    public DTRelUsage findRel(DTRel rel) {
	for (Enumeration e = getRels(); e.hasMoreElements();)
	    try {
		DTRelUsage r2 = (DTRelUsage)(e.nextElement());
		DTRel rel2 = r2.getRel();
		if (rel2.name.equals(rel.name) && rel2.owner.equals(rel.owner))
		    return(r2);
	    } catch(NoSuchElementException e2) { break; }
	return(null);
    }

    public Enumeration getDomains() {
	return(domains.keys());
    }

    public Enumeration getRels() {
	return(rels.elements());
    }

    public void publish(PrintWriter out) {
	out.println("usage:");
	out.println("domains:");
	for (Enumeration d = getDomains(); d.hasMoreElements();)
	    try {
		out.println((TypeDescr)(d.nextElement()));
	    } catch(NoSuchElementException e) { break; }

	out.println("rels:");
	for (Enumeration r = getRels(); r.hasMoreElements();)
	    try {
		DTRelUsage r2 = (DTRelUsage)(r.nextElement());
		DTRel rel = r2.getRel();
		out.print(" " + rel + "(");
		boolean first = true;
		for (Enumeration a = r2.getAttrs(); a.hasMoreElements();)
		    try {
			DTAttr attr = (DTAttr)(a.nextElement());
			if (!first) out.print(",");
			out.print(attr.name);
			first = false;
		    } catch(NoSuchElementException e) { break; }
		out.println(") {" + r2.getType() + "}");
	    } catch(NoSuchElementException e2) { break; }
    }

    protected void usage(DTAttr attr, 
			 int accessType) {
	if (attr.rel != null) {
	    DTRelUsage r = usage(attr.rel, accessType);
	    if (r != null) {
		r.addAttr(attr);
	    }
	}
    }

    /**
     * Climbs rel and its parents until one has an owner and neither bit 0x10 nor 0x20 of type set;
     * that one is recorded, or its existing usage has its type adjusted. Returns null if no
     * ancestor qualifies, and the caller then records nothing.
     */
    protected DTRelUsage usage(DTRel rel, 
			       int accessType) {
	DTRelUsage r = null;
	do {
	    if (rel.owner != null && (rel.type & 0x10) == 0
		&& (rel.type & 0x20) == 0) {

		if ((r = findRel(rel)) != null) {
		    r.adjustType(accessType);
		} else {
		    r = new DTRelUsage(rel, accessType);
		    rels.addElement(r);
		}
		return(r);
	    }	    
	} while ((rel = rel.parent) != null);
	return(r);
    }

    protected void usage(DTTable table, 
			 int accessType) {

	if (table.attr != null && (table.flag & 0x100) == 0)
	    switch(table.op) {
	      case 1:
	      case 2:
	      case 3:
	      case 11:
		for (int i = 0; i < table.attr.length; i++)
		    usage(table, table.attr[i], accessType);
	    }
	
	if (table.tab != null && (table.flag & 0x800) == 0)
	    for (int i = 0; i < table.tab.length; i++) {
		int type = accessType;
		// For op 11 with access type 1, only the first sub-table keeps 1; the rest are visited
		// with 2.
		if (table.op == 11 && type == 1 && i > 0)
		    type = 2;
		usage(table.tab[i], type);
	    }

	if (table.relTab != null) 
	    for (int i = 0; i < table.relTab.length; i++)
		usage(table.relTab[i].rel, accessType);

	usage(table, table.exp, accessType);
    }

    /**
     * Returns true unless this table's relTab, when present and flag 0x800 is clear, holds an
     * entry for the attribute's relation with a child table; then the child decides for ops 1, 2
     * and 11 without flag 0x100, and any other case returns false so the attribute is not
     * recorded.
     */
    protected boolean usage(DTTable table, 
			    DTAttr attr) {
	if (table != null && table.relTab != null &&
	    (table.flag & 0x800) == 0) 
	    for (int i = 0; i < table.relTab.length; i++)
		if (table.relTab[i].rel == attr.rel && table.relTab[i].table != null) {

		    DTTable t = table.relTab[i].table;

		    // lower nodes access this relation
		    if ((t.flag & 0x100) == 0) 
			switch(t.op) {
			  case 1:
			  case 2:
			  case 11:
			    return(usage(t, attr));
			}

		    // assume the worst
		    return(false);
		}

	return(true);
    }

    protected void usage(DTTable table, DTAttr attr, 
			 int accessType) {
	if (usage(table, attr))
	    usage(attr, accessType);
    }

    protected void usage(DTTable table, Edge edge, 
			 int accessType) {
	if (edge == null) return;

	switch(edge.op) {

	  case Edge.TABLE: 
	    if (edge.obj != null)
		usage((DTTable)(edge.obj),
		      (accessType == 0) ? 1 : 3);
	    break;

	  case Edge.NODE:
	    if (edge.obj != null)
		usage(table, (Node)(edge.obj), accessType);
	    break;

	  case Edge.COLUMN:
	    if (edge.obj != null)
		usage(table, (DTAttr)(edge.obj), accessType);
	    break;

	  case Edge.TYPE:
	    if (edge.obj != null && ((TypeDescr)(edge.obj)).type == 2)
		addDomain((TypeDescr)(edge.obj));
	    break;
	}
    }

    protected void usage(DTTable table, Node node, 
			 int accessType) {

	if (node.edge != null)
	    for (int i = 0; i < node.edge.length; i++) 
		usage(table, node.edge[i], accessType);
    }

}
