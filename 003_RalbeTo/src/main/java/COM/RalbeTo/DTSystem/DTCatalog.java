/*
 * Resolves catalog metadata (tables, views, attributes, indexes, domains and Java classes) for the
 * DTSystem layer, and builds the descriptors and stack operations the rest of the system compiles
 * with. Lookups work through the shared `stack`: callers push key parts, the search and scan
 * methods pop them into `bind` slots and run an Executable, and the attribute and class builders
 * pop row values back off the same stack in a fixed order. Resolved classes are cached in
 * `domainHash` and `classHash` by `fetchClass(Class)`. Reflection helpers match Java constructors
 * and methods against per-parameter lists of type names, ranking exact over transferable matches.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBIndirectClass;
import COM.RalbeTo.DBSystem.DBSession;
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

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

public class DTCatalog extends DBCatalog {
  /**
   * Maps SQL type names to type codes; `typeLookup` casts each value to byte, so values must stay
   * within -128..127. Keys are matched exactly, and "varchar" and "character varying" share one
   * code.
   */
  public static Hashtable typeHash = new Hashtable();

  public static final byte COMPILE_PROC = 1;

  protected DTUsing using = new DTUsing();
  /**
   * Shared by every search, scan and attribute builder, which talk to each other only by pushing
   * and popping it, so each call sequence must leave it at the depth its caller expects.
   */
  public ValueStack stack = new ValueStack(this);

  public Executable
    tdti = null, adti = null,
    tdtd = null, adtd = null,
    ndxi = null, ndki = null,
    ndxd = null, ndkd = null,
    ddti = null, ddtd = null,
    vdti = null, vdtd = null,
    vtti = null, vttd = null,
    vcti = null, vctd = null,
    vddi = null, vddd = null,
    vft = null,
    dcti = null, dctd = null,
    ptt = null, pct = null, ptti = null, pcti = null,
    pttd = null, pctd = null,
    ptgd = null, pcgd = null,
    udti = null, udtd = null, udtu = null,
    tds = null,
    dcs = null,
    dst = null,
    vfd = null,
    afd = null;

  public byte mode = 0;

  static {
    // Codes are taken as given; "object" (2) is the code that `class2Descr` and the matchers treat
    // as a class-typed value.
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
    typeHash.put("timestamp with time zone", new Integer(114));
    typeHash.put("interval year", new Integer(-126));
    typeHash.put("interval year to month", new Integer(-125));
    typeHash.put("interval month", new Integer(-127));
    typeHash.put("interval day", new Integer(-104));
    typeHash.put("interval day to hour", new Integer(-100));
    typeHash.put("interval day to minute", new Integer(-98));
    typeHash.put("interval day to second", new Integer(-97));
    typeHash.put("interval hour", new Integer(-108));
    typeHash.put("interval hour to minute", new Integer(-106));
    typeHash.put("interval hour to second", new Integer(-105));
    typeHash.put("interval minute", new Integer(-110));
    typeHash.put("interval minute to second", new Integer(-109));
    typeHash.put("interval second", new Integer(-111));
    typeHash.put("object", new Integer(2));
  }

  /**
   * Per Java rules, `using`, `stack` and the caches are initialised only after `super(session)`
   * returns.
   */
  public DTCatalog(DBSession session) throws DBException {
    super(session);
  }

  /**
   * Copies the first l0 entries of i0, then fills the rest of result from the start of i1. For
   * example, result of length 3 with l0 = 2 takes i0[0], i0[1], i1[0]. i0 may be null when l0 is
   * 0.
   */
  public static Object[] ArrCombine(Object[] result, Object[] i0, int l0, Object[] i1) {
    if (l0 > 0) System.arraycopy(i0, 0, result, 0, l0);
    if (result.length > l0) System.arraycopy(i1, 0, result,l0, result.length - l0);
    return result;
  }

  /**
   * result must be at least `list.size()` long, and every element must fit its component type; the
   * array passed in is returned.
   */
  public static Object[] VectorToArray(Object[] result, Vector list) {
    list.copyInto(result);
    return result;
  }

  /**
   * Pops in reverse, so the top value lands in bind slot 2; callers push the key parts in slot
   * order 0, 1, 2. The other search and scan methods follow the same rule.
   */
  public boolean adtSearch() throws DBException {
    bind.putValue(stack.popValue(), 2, 0);
    bind.putValue(stack.popValue(), 1, 0);
    bind.putValue(stack.popValue(), 0, 0);
    return searchDB(adt);
  }

  /**
   * With doInit true the scan is opened before the first fetch; later calls pass false to fetch
   * the next row.
   */
  public boolean allaScan(boolean doInit) throws DBException {
    bind.putValue(stack.popValue(), 1, 0);
    bind.putValue(stack.popValue(), 0, 0);
    return scanDB(allattr, doInit);
  }

  /**
   * Finds the relTab entry whose relation chain contains e.rel. When that entry's table is op 1,
   * its position within the run of entries sharing that table picks the base: entries 3..5 sharing
   * t with id 5 give `t.relTab[2].rel`. Otherwise, or when not found, the result is null.
   */
  public DTRel attrBase(DTTable tab, DTAttr e) {
    int id = idFromDTRel(tab, e.rel);
    DTRel base = null;
    if (id >= 0) {
      DTTable t = tab.relTab[id].table;
      if (t.op == 1) {
        id = relParent(tab.relTab, id);
        base = t.relTab[id].rel;
      }
    }
    return base;
  }

  /**
   * Returns true when scr.isSuper(dest) holds (checked first), false when only the reverse holds,
   * and throws code i when neither does.
   */
  boolean castSuper(DTClass scr, DTClass dest, Edge e, int i) throws DTException {
    if (scr.isSuper(dest)) return true;
    if (dest.isSuper(scr)) return false;
    throw new DTException(i, e);
  }

  /**
   * Turns the checked ClassNotFoundException into an Error, so it can be used inside field and
   * static initialisers.
   */
  static Class classForName(String className)  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Type code 2 makes a class descriptor through `setDTClass`, which can throw code 119. Any other
   * type becomes a scalar descriptor whose third argument is 64 only when c is java.lang.String,
   * compared by name.
   */
  public StackDescr class2Descr(Class c, Edge e) throws DTException {
    byte sqlType = TypeDescr.getJava2Sql(c);
    StackDescr result = null;
    if (sqlType == 2) result = new StackDescr(setDTClass(c, e), e);
    else result = new StackDescr(sqlType, 0, c.getName().equals(((stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String"))).getName())? 64:0, 0, 0L, 0L);
    return result;
  }

  /**
   * Climbs eg0's getSuper chain until eg1.isSuper accepts the class, giving null if the chain runs
   * out. If the class found also accepts eg1, eg1 is returned instead.
   */
  DTClass commonSuper(DTClass eg0, DTClass eg1) throws DTException {
     DTClass result = eg0;
     while (result != null && !eg1.isSuper(result)) result = result.getSuper();
     if (result != null && result.isSuper(eg1)) result = eg1;
     return result;
   }

 /**
  * Reuses eg0 or eg1 (eg0 checked first) when the common class is already theirs, builds a new
  * descriptor otherwise, and returns null when there is none.
  */
 StackDescr commonSuper(StackDescr eg0, StackDescr eg1) throws DTException {
   DTClass eg2 = commonSuper(eg0.obj, eg1.obj);
   return eg2 == eg0.obj? eg0: eg2 == eg1.obj? eg1: eg2 != null? new StackDescr(eg2): null;
 }

 /**
  * Creates the buffer lazily; min matters only on that first call.
  */
 public void compile(DTRel rel, int min) {
    if (rel.compile == null) rel.compile = new ValueBuffer(min);
  }


  /**
   * The found object is discarded; only success matters, and `fetchClass()` reads what the lookup
   * leaves on the stack.
   */
  public boolean dctSearch() throws DBException {
    return session.findDBClassDomain(stack) != null;
  }

  public boolean ddtSearch() throws DBException {
    bind.putValue(stack.popValue(), 2, 0);
    bind.putValue(stack.popValue(), 1, 0);
    bind.putValue(stack.popValue(), 0, 0);
    return searchDB(ddt);
  }

  public boolean djtSearch() throws DBException {
    return session.findDBClass(stack) != null;
  }

  /**
   * Takes the class name from six entries down. A miss discards ten entries; a hit leaves them for
   * the caller.
   */
  public DTClass  fetchClass() {
    stackOver(6, 1);
    Class c = session.getDBClass(stack.popValue().toString());
    session.tracel(0, 0, "fetchClass() " + c);
    if (c != null) return fetchClass(c);
    stackDrop(10);
    return null;
  }

  /**
   * Always builds a new DTDBClass, replacing any entry under an equal key in both caches.
   */
  public DTClass fetchClass(Class c) {
      DTClass dc = new DTDBClass(this, c);
      domainHash.put(dc, dc);
      classHash.put(dc.getName(), dc);
      return dc;
    }

  /**
   * "math" is the only built-in class; className must not be null.
   */
  public static DTClass findBuiltInClass(String className) {
    return className.equals(mathClass.getDomainName())? mathClass: null;
  }

  /**
   * Expects the catalog, schema and name parts on top, as `loadClassReference` pushes them. A
   * cache hit drops them; a miss copies them again for `dctSearch`, and either `fetchClass()` or
   * `stackDrop(3)` consumes them.
   */
  public DTClass findClass() throws DBException {
    stackOver(0, 3);
    String n = DTClass.makeSqlName(stack);
    DTClass cd = (DTClass)domainHash.get(n);
    if (cd == null) {
      stackOver(0, 3);
      if (dctSearch()) cd = fetchClass();
      else stackDrop(3);
    } else stackDrop(3);
    return cd;
}

  /**
   * An unqualified name is tried against the built-ins first, so "math" never reaches the
   * database; qualified names (op 4) always do. DBException is rewrapped.
   */
  public DTClass findClass(Edge e) throws DTException {
    try {
      DTClass eg0 = null;
      if (e.op == 4 || (eg0 = findBuiltInClass((String)e.obj)) == null) {
        loadClassReference(stack, e);
        eg0 = findClass();
      }
      return eg0;
    } catch (DBException x) {
      throw new DTException(x);
    }
  }

  public boolean fndxScan(boolean doInit) throws DBException {
    bind.putValue(stack.popValue(), 1, 0);
    bind.putValue(stack.popValue(), 0, 0);
    return scanDB(fndx, doInit);
  }

  /**
   * Uses the no-argument constructor and returns null when access or instantiation fails; a class
   * that is not a StackOp still throws ClassCastException.
   */
  public StackOp generate(Class c, byte type) {
    StackOp op = null;
    try {
      (op = (StackOp)c.newInstance()).set(type);
    } catch (IllegalAccessException iae) {
    } catch (InstantiationException ie) {
    }
    return op;
  }

  /**
   * Throws ArrayStoreException if any element is not Interpretable.
   */
  public Interpretable[] generate(Vector repo) {
    return (Interpretable[])VectorToArray(new Interpretable[repo.size()], repo);
  }

  /**
   * With cvt true the conversion op is appended first, so it precedes the buffer op in repo.
   */
  public void generate(Vector repo, DTAttr e, boolean cvt) {
    if (cvt) generate(repo, e.type);
    repo.addElement(
      new StackBuffer(
        e.rel.getCompile(),
        e.disp,
        e.type.type,
        e.type.width,
        2));
  }

  public void generate(Vector repo, TypeDescr eg0) {
    repo.addElement(makeConvert(eg0));
  }

  /**
   * Each edge's obj must be a DTAttr.
   */
  public DTAttr[] getAttrs(Edge[] seq) {
    DTAttr d[] = new DTAttr[seq.length];
    for (int n = 0; n < d.length; n++) d[n] = (DTAttr)seq[n].obj;
    return d;
  }

  /**
   * An unqualified name is owned by `session.database`. A qualified node uses its first edge as
   * owner and its second as name; later edges are ignored.
   */
  public DTRel getAuthName(Edge name) {
    String owner = session.database;
    if (name.op == 4) {
      Edge seq[] = ((Node)name.obj).edge;
      owner = (String)seq[0].obj;
      name = seq[1];
    }
    return new DTRel((String)name.obj, owner);
  }

  /**
   * Tables that are null or owned by the user's own database pass through unchanged; others are
   * wrapped in an op 8 table. The privilege object is created only on the call that creates its
   * loader, so if it comes back null, every later wrapper just gets flag 8. Otherwise catalog,
   * owner and name are pushed for the call and dropped afterwards.
   */
  protected DTTable grantAttach(DTTable attach, DTRel e) throws DBException {
    if (attach == null || e.owner.equals(session.userDatabase)) return attach;
    DTTable result = attach;
    attach = new DTTable(8);
    attach.attach(result);
    if (dtPrivilegeClass == null) {
      dtPrivilegeClass = new DBIndirectClass("COM.RalbeTo.DTSystem.DTPrivilege",
        new Class[] {(dtSystemClass != null) ? dtSystemClass : (dtSystemClass = classForName("COM.RalbeTo.DTSystem.DTSystem"))},
        new Class[] {(dtTableClass != null) ? dtTableClass : (dtTableClass = classForName("COM.RalbeTo.DTSystem.DTTable"))},
        5);
        dtPrivilegeInstance = dtPrivilegeClass.makeInstance(session, new Object[] { this });
      }
    if (dtPrivilegeInstance != null) {
      stack.pushValue((byte)65, session.catalogName);
      stack.pushValue((byte)65, e.owner);
      stack.pushValue((byte)65, e.name);
      dtPrivilegeClass.invokeDB(dtPrivilegeInstance, new Object[] { attach });
      stackDrop(3);
    } else attach.flag |= 8;
    return attach;
  }

  /**
   * Matches by identity against each entry's relation or any ancestor through parent, returning
   * the first such entry or -1.
   */
  public int idFromDTRel(DTTable tab, DTRel e) {
    int i1;

    for (i1 = 0; i1 < tab.relTab.length; i1++) {
      DTRel eg0 = tab.relTab[i1].rel;
      do {
        if (e == eg0) return i1;
      } while ((eg0 = eg0.parent) != null);
     }
    return -1;
  }

  /**
   * Finds e by identity among the direct children, otherwise looks through an op 2 table with
   * exactly one child or an op 8 table to its first child.
   */
  public int idFromDTTable(DTTable tab, DTTable e) {
    for (int n = 0; n < tab.tab.length; n++)
     if (e == tab.tab[n]) return n;
    switch (e.op) {
      case 2:
        if (e.tab.length == 1) return idFromDTTable(tab, e.tab[0]);
        break;
      case 8:
        return idFromDTTable(tab, e.tab[0]);
    }
    return -1;
  }

  public boolean kndxSearch() throws DBException {
    bind.putValue(stack.popValue(), 2, 0);
    bind.putValue(stack.popValue(), 1, 0);
    bind.putValue(stack.popValue(), 0, 0);
    return searchDB(kndx);
  }

  /**
   * Returns l0 when nothing matches, so callers test the result against l0.
   */
  public int listScan(DTAttr d[], int l0, DTAttr al) {
    int n = 0;
    // The same rel object too: the columns of a table joined to itself are otherwise equal.
    while (n < l0 && !(al.equalsExact(d[n]) && al.rel == d[n].rel)) n++;
    return n;
  }

  /**
   * Always pushes three values: catalog, schema, name. A qualified node of one, two or three edges
   * fills the parts from the right; for example, two edges give the default catalog, seq[0] as
   * schema and seq[1] as name.
   */
  public void loadClassReference(ValueStack stack, Edge name) {
    if (name.op != 4) {
      stack.pushValue((byte)69, session.catalogName);
      stack.pushValue((byte)69, session.database);
    } else {
      Edge seq[] = ((Node)name.obj).edge;
      int n = 0;
      stack.pushValue((byte)69, seq.length < 3? session.catalogName: seq[n++].obj);
      stack.pushValue((byte)69, seq.length < 2? session.database: seq[n++].obj);
      name = seq[n];
    }
    stack.pushValue((byte)69, name.obj);
  }

  /**
   * A negative scale is passed as 0; the class reference is null when the type has no Java class.
   */
  public Interpretable makeConvert(TypeDescr eg0) {
    DTClass ref = eg0.getJavaClass();
    return new StackConvert(
        eg0.type,
        eg0.len,
        eg0.scale < 0? 0: eg0.scale,
        ref != null? ref.getClassReference(): null);
  }

  /**
   * Pushes a literal descriptor for the attribute's type, then a conversion and the buffer op.
   */
  public void markAttr(Vector repo, DTAttr r) {
    repo.addElement(new StackLiteral(new ValueDescr(r.type.type, (byte)2)));
    generate(repo, r, true);
  }

  /**
   * True only if some element equals match. The loop condition stores `n < name.length` on each
   * pass, so running off the end leaves false; for example, {"a","b"} with "b" stops at n = 1 and
   * returns true.
   */
  public static boolean match(String name[], String match) {
    boolean match0 = true;
    for (int n = 0; (match0 = n < name.length) && !match.equals(name[n]); n++) {;}
    return match0;
  }

  /**
   * Each eg2 slot describes one argument: null accepts any type and is resolved later; an empty
   * array needs a class-typed parameter (code 2); otherwise [0] lists exact type names and [1]
   * transferable ones. The first full match is taken, an exact one replaces a transferable one,
   * and another candidate of equal rank throws 117. Once an exact match exists, transferable slots
   * stop a candidate. Reflection's NoClassDefFoundError yields null.
   */
  protected Constructor matchConstructor(
    DTUsing eg0,
    DTClass eg1,
    String eg2[][][],
    Edge eg3,
    DescrStack eg4)
    throws DTException{
    Constructor result = null;
    try {
      Constructor list[] = eg1.getClassReference().getConstructors();
      int l = eg2.length;
      int n = list.length;
      int delta = NONE;
      boolean match2 = false;
      for (int i1 = 0; i1 < n; i1++) {
        Constructor con = list[i1];
        Class c[] = con.getParameterTypes();
        int delta0 = EXACT;
        if ((c == null && l <= 0) || (c != null && c.length == l)) {
          int k = 0;
          while (k < l) {
            String str = c[k].getName();
            String eg5[][] = eg2[k];
            if (eg5 == null) {
              match2 = true;
              k++;
            } else if (eg5.length == 0) {
              if (TypeDescr.getJava2Sql(c[k]) == 2) k++;
              else break;
            } else if (match(eg5[0], str)) k++;
            else if (delta == EXACT || eg5.length == 1 || !match(eg5[1], str))
              break;
            else {
              delta0 = TRANSFERRABLE;
              k++;
            }
          }
          if (k >= l) {
            if (delta == delta0) throw new DTException(117, eg3);
            else if (delta != EXACT) {
              delta = delta0;
              result = con;
            }
          }
        }
      }
    if (match2 && result != null) resolve(eg0, result.getParameterTypes(), eg2, 0, eg3, eg4);
    } catch (NoClassDefFoundError e) {
      return null;
    }
    return result;
  }

  /**
   * Works like `matchConstructor`, but only considers methods with the given name: eg4 true keeps
   * instance methods, false keeps static ones. Ties throw 113. For instance methods the descriptor
   * stack is read from slot 1 on, skipping slot 0.
   */
  protected Method matchMethod(
    DTUsing eg0,
    DTClass eg1,
    Identifier eg2,
    String eg3[][][],
    boolean eg4,
    Edge eg5,
    DescrStack eg6)
    throws DTException{
    Method result = null;
    try {
      Method list[] = eg1.getClassReference().getMethods();
      int l0 = eg3.length;
      int n = list.length;
      int delta = NONE;
      boolean match2 = false;
      for (int i1 = 0; i1 < n; i1++) if (eg2.equals(list[i1].getName()) && (Modifier.isStatic(list[i1].getModifiers()) != eg4)) {
        Method m = list[i1];
        Class c[] = m.getParameterTypes();
        int delta0 = EXACT;
        if ((c == null && l0 <= 0) || (c != null && c.length == l0)) {
          int l1 = 0;
          while (l1 < l0) {
            String str = c[l1].getName();
            String eg7[][] = eg3[l1];
            if (eg7 == null) {
              match2 = true;
              l1++;
            } else if (eg7.length == 0) {
              if (TypeDescr.getJava2Sql(c[l1]) == 2) l1++;
              else break;
             } else if (match(eg7[0], str)) l1++;
            else if (delta == EXACT || eg7.length == 1 || !match(eg7[1], str))
              break;
            else {
              delta0 = TRANSFERRABLE;
              l1++;
            }
            }
          if (l1 >= l0) {
            if (delta == delta0) throw new DTException(113, eg5);
            else if (delta != EXACT) {
              delta = delta0;
              result = m;
            }
          }
        }
      }
      if (match2 && result != null) resolve(eg0, result.getParameterTypes(), eg3, eg4? 1: 0, eg5, eg6);
    } catch (NoClassDefFoundError e) {
      return null;
    }
    return result;
  }

  public StackDescr methodReturn(Method m, Edge name) throws DTException {
    return class2Descr(m.getReturnType(), name);
  }

  public boolean pndxScan(boolean doInit) throws DBException {
    bind.putValue(stack.popValue(), 2, 0);
    bind.putValue(stack.popValue(), 1, 0);
    bind.putValue(stack.popValue(), 0, 0);
    return scanDB(pndx, doInit);
  }

  /**
   * Counts how many entries directly before l0 share its table; if te[2..4] share one, l0 = 4
   * gives 2.
   */
  public int relParent(DTRelTab te[], int l0) {
    DTTable jt = te[l0].table;
    int l1 = l0;
    while (l1 > 0 && jt == te[l1 - 1].table) l1--;
    return l0 - l1;
  }

  /**
   * Opens a scan on u and resolves each unresolved (null) argument's descriptor against its
   * parameter's type, stopping at the first nonzero status. A nonzero status from that loop or
   * from stopScan becomes the exception code; the scan is saved only on success.
   */
  private void resolve(DTUsing u, Class c[], String pl[][][], int pdelta,Edge name,DescrStack stack)
    throws DTException{
    u.startScan();
    u.nextScan();
    int status = 0;
    for (int n = 0; status == 0 && n < pl.length; n++)
      if (pl[n] == null) status = u.resolve(stack.at(n + pdelta), class2Descr(c[n], name));
    if (status != 0 || (status = u.stopScan()) != 0) throw new DTException(status, name);
    else {
      u.saveScan();
    }
  }

  public boolean rndxScan(boolean doInit) throws DBException {
    bind.putValue(stack.popValue(), 1, 0);
    bind.putValue(stack.popValue(), 0, 0);
    return scanDB(rndx, doInit);
  }

  /**
   * Gathers tab's attributes belonging to base into a "seq" node of op 5 edges, growing the array
   * by one per match. When curr differs, the relation is changed on the object copy() returns.
   * With no match, the node's edge array is null.
   */
  public Node save(DTTable tab, DTRel base, DTRel curr) {
    int l0 = 1;
    Edge seq0[] =null, seq[] = new Edge[l0];
    int l1 = 0;
    for (int n = 0; n < tab.attr.length; n++) {
      DTAttr e = tab.attr[n];
      if (e.rel == base) {
        if (curr != base) {
          e = (DTAttr)e.copy();
          e.rel = curr;
        }
        seq[0] = new Edge(5, e);
        seq0 = (Edge[])ArrCombine(new Edge[l1 + 1], seq0, l1, seq);
        l1++;
      }
    }
    return new Node("seq", seq0);
  }

  /**
   * Renumbers copies in place: entry n gets disp n and seq n + 1, so the third becomes disp 2, seq
   * 3. A null array is ignored.
   */
  public void save(DTAttr d[], DTRel curr) {
    if (d != null) {
      for (int n = 0; n < d.length; n++) {
        d[n] = (DTAttr)d[n].copy();
        d[n].disp = n;
        d[n].seq = n + 1;
        d[n].rel = curr;
      }
    }
  }

  /**
   * The init run's result is ignored; a fetch status of 0 means a row was found.
   */
  public boolean scanDB(Executable method, boolean doInit) throws DBException {
    if (doInit) method.exec(stack, 0);
    return method.exec(stack, 1) == 0;
  }

  /**
   * Throws 55 when e equals the first relation of any op 1 table in the tree, then checks the
   * table's expression for nested tables.
   */
  public void scanDTRel(DTRel e, DTTable tab, Edge name) throws DTException {
    switch (tab.op) {
      case 1: if (e.equals(tab.relTab[0].rel)) throw new DTException(55, name);
        break;
      default:
        for (int n = 0; n < tab.tab.length; n++) scanDTRel(e, tab.tab[n], name);
        break;
    }
    scanDTRel(e, tab.exp);
  }

  /**
   * Op 4 nodes recurse into their edges and op 3 edges hold tables; other ops and null are
   * ignored.
   */
  public void scanDTRel(DTRel e, Edge name) throws DTException {
    if (name != null) switch (name.op) {
      case 4:
        Edge seq[] = ((Node)name.obj).edge;
        if (seq != null) for (int n = 0; n < seq.length; n++) scanDTRel(e, seq[n]);
        break;
      case 3:
        scanDTRel(e, (DTTable)name.obj, name);
        break;
    }
  }

  public boolean searchDB(Executable method) throws DBException {
    return scanDB(method, true);
  }

  /**
   * Takes the name from six entries down; mark 0 on the next value means a class domain. That
   * branch pushes "object", 10 and 0 plus two more entries, which `setDTAttr(String, ...)` reads
   * as type, length, scale, precision and flag. The data type branch looks the domain up with
   * three entries copied from depth 3.
   */
  public DTAttr setDTAttr(DTRel rel) throws DBException {
    DTAttr attr = null;
    stackOver(6, 1);
    String name = stack.popValue().toString();
    if (stack.peekValue().getMark() == 0) { // class domain
       DTClass dc = findClass();
       if (dc != null) {
         stack.pushValue((byte)69, "object");
         stack.pushValue((byte)19, new Long(10L));
         stack.pushValue((byte)19, new Long(0L));
         stackOver(0, 1);
         stackOver(0, 1);
         attr = setDTAttr(name, rel, dc);
       }
    } else { // data type domain
      stackDrop(3);
      stackOver(3, 3);
      if (ddtSearch()) attr = setDTAttr(name, rel, null);
      else stackDrop(3);
    }
    return attr;
  }

  /**
   * Pops flag, precision, scale, length, type name, not-null, seq and offset in that order, so
   * producers push them in reverse. Flag bit 4, or bit 2 when rel's owner is not the current user,
   * sets 128; not-null 0 sets 2. A null offset gives disp 0, and an unknown type gives code 0.
   */
  public DTAttr setDTAttr(String name, DTRel rel, DTClass dc) {
    int flag = stack.popValue().toLong().intValue();
    int prec = stack.popValue().toLong().intValue();  // precision
    int scale = stack.popValue().toLong().intValue();
    int len = stack.popValue().toLong().intValue();
    String type = stack.popValue().toString();
    int notNull = stack.popValue().toLong().intValue();
    byte typecode = typeLookup(type);
    int seq = stack.popValue().toLong().intValue();
    Long offSet = stack.popValue().toLong();
    int disp = offSet != null? offSet.intValue(): 0;
    long limit0 = 0;
    int flag0 = 0;
    if ((flag & 4) != 0 ||
      ((flag & 2) != 0 && !(rel != null && rel.owner != null &&
       rel.owner.equals(session.currentUser)))) flag0 |= 128;
    if (notNull == 0) flag0 |= 2;
    TypeDescr td = new TypeDescr(typecode, flag0, len, scale, prec, limit0);
    td.setClass(dc);
    return new DTAttr(name, td, seq, disp, rel);
   }

  /**
   * A class missing from the cache must be registered in the database (else 119);
   * `fetchClass(Class)` then caches it, so the next call is a hit.
   */
  public DTClass setDTClass(Class c, Edge name) throws DTException {
    String n = c.getName();
    DTClass dc = (DTClass)classHash.get(n);
    if (dc == null) {
      stack.pushValue((byte)69, n);
      try {
        if (!djtSearch()) throw new DTException(119, name);
        else {
          stack.pushValue((byte)69, n);
          stackCtl(6, 4);
          dc = fetchClass(c);
        }
      } catch (DBException x) {
        throw new DTException(x);
      }
    }
    return dc;
  }

  /**
   * Builds the op 1 form whose relTab[0] `scanDTRel` and `attrBase` read.
   */
  public DTTable setDTRel(DTRel eg0) {
    DTTable del = new DTTable(1);
    del.attach(0, new DTRelTab[] { new DTRelTab(eg0, null) }, null);
    return del;
  }

  public void stackCtl(int source, int dest) {
    new StackCtl(source, dest).exec(stack);
  }

  /**
   * Zero or a negative limit pops nothing.
   */
  public void stackDrop(int limit) {
    while (limit-- > 0) stack.pop();
  }

  /**
   * All limit runs reuse one StackCtl built with source + limit - 1, so stackOver(0, 3) runs
   * StackCtl(2, 1) three times while the stack grows.
   */
  public void stackOver(int source, int limit) {
    StackCtl sctl = new StackCtl(source + limit - 1, 1);
    while (limit-- > 0) sctl.exec(stack);
  }

  /**
   * Returns the index of an equal element, appending obj first if absent, so each value is stored
   * once.
   */
  public int stuffVector(Vector repo, Object obj) {
    int n = repo.indexOf(obj);
    if (n < 0) {
      n = repo.size();
      repo.addElement(obj);
    }
    return n;
  }

  /**
   * result's length decides how many entries are copied from src, starting at off.
   */
  public static Object[] subarray(Object result[], Object src[], int off) {
	System.arraycopy(src, off, result, 0, result.length);
	return result;
  }

  public boolean tabSearch() throws DBException {
    bind.putValue(stack.popValue(), 1, 0);
    bind.putValue(stack.popValue(), 0, 0);
    return searchDB(tdt);
  }

  /**
   * Returns a new array one longer with an op 12 type edge at the end; seq itself is not changed.
   */
  public static Edge[] typeAttach(Edge seq[], TypeDescr eg0) {
    int n = seq.length;
    Edge s[] = new Edge[n + 1];
    System.arraycopy(seq, 0, s, 0, n);
    s[n] = new Edge(12, eg0);
    return s;
  }


  /**
   * Example: "varchar" gives 69; an unlisted or differently cased name gives 0.
   */
  public static byte typeLookup(Object s) {
    Integer in = (Integer)typeHash.get(s);
    return in != null? (byte)in.intValue(): (byte)0;
  }

  public boolean viewSearch() throws DBException {
    bind.putValue(stack.popValue(), 1, 0);
    bind.putValue(stack.popValue(), 0, 0);
    return searchDB(vdt);
  }

  public boolean xndxSearch() throws DBException {
    bind.putValue(stack.popValue(), 1, 0);
    bind.putValue(stack.popValue(), 0, 0);
    return searchDB(xndx);
  }

  /**
   * Filled only by `fetchClass(Class)`; domainHash is keyed by the class object, classHash by its
   * name.
   */
  protected Hashtable domainHash = new Hashtable();
  protected Hashtable classHash = new Hashtable();

  /**
   * Created lazily by `grantAttach`, once per catalog.
   */
  DBIndirectClass dtPrivilegeClass = null;
  Object          dtPrivilegeInstance = null;

  /**
   * Lazily filled Class caches. Their "= null" initialisers run in textual order, so `execDDL` and
   * `mathClass` must stay below them, or a value set earlier would be cleared.
   */
  static Class dtSystemClass = null;
  static Class edgeClass = null;
  static Class dtTableClass = null;
  static Class mathJavaClass = null;
  static Class stringClass = null;

  public static final DBResult emptyResult = new DBResult((byte)1, null);
  public static DBIndirectClass execDDL = new DBIndirectClass(
    "COM.RalbeTo.DTSystem.ExecDDL",
    new Class[] {
      (dtSystemClass != null) ? dtSystemClass : (dtSystemClass = classForName("COM.RalbeTo.DTSystem.DTSystem")),
      (edgeClass != null) ? edgeClass : (edgeClass = classForName("COM.RalbeTo.DTSystem.Edge")),
      (dtTableClass != null) ? dtTableClass : (dtTableClass = classForName("COM.RalbeTo.DTSystem.DTTable")),
    }, null, 7);

  /**
   * The only built-in class: java.lang.Math under the domain name "math".
   */
  private static final DTClass mathClass =
    new DTClass(
      (mathJavaClass != null) ? mathJavaClass : (mathJavaClass = classForName("java.lang.Math")),
      "math",
      (byte)1,
      (byte)0,
      1);

  /**
   * NONE means no candidate yet; the matchers compare ranks only for equality and against EXACT.
   */
  private static final int
    NONE = 0,
    TRANSFERRABLE = 1,
    EXACT = 2;
}
