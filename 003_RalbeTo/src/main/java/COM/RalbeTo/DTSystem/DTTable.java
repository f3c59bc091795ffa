/*
 * Holds one node of a table tree. Each DTTable carries an operation code in op, bit flags,
 * attribute and relation arrays, child tables in tab, an optional save relation, an expression
 * edge and a compiled Executable. The attach overloads build a node from its children: each
 * child's attributes, relation entries and the child itself are appended, and ASSIGN is dropped
 * unless every attached child carries it. check walks the first-child chain of PRODUCT nodes and
 * folds their check expressions into this node's expression. publish and toString render the tree
 * for tracing, and Edge.publish calls back into publish for TABLE edges.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Value;

import java.io.PrintWriter;

/*********************************************************************
* DataTable internal Node
*
*********************************************************************/

public class DTTable  {

/******************************
************ css **************
******************************/

    /*************
    * css needs
    *************/

    public  static int           assign;
    public        int           ref;

    static {
        assign = 0;
    }

    /*************
    * tab types
    *************/

    public static final int      BASE = 1;
    public static final int      PRODUCT = 2;
    public static final int      EXEC = 3;
    public static final int      UNION = 4;
    public static final int      INSERT = 5;
    public static final int      ORDER = 6;
    public static final int      INDEX = 7;
    public static final int      GRANT = 8;
    public static final int      MAINTAIN = 9;
    public static final int      GROUP = 10;
    public static final int      OUTERJOIN = 11;
    public static final int      DISTINCT = 12;
    public static final int      SAVE = 13;
    public static final int      UPDATETAB = 14;
    public static final int      DELETETAB = 15;
    public static final int      DDL = 16;
    public static final int      BATCH = 17;
    public static final int      CALL = 18;

    /*************
    * tab flags
    *************/

    public static final int      EMPTY = 1;
    public static final int      ASSIGN = 2;
    public static final int      MAYBE = 4;
    public static final int      SELECT = 8;
    public static final int      APPEND = 16;
    public static final int      UPDATE = 32;
    public static final int      DELETE = 64;
    public static final int      REFERENCE = 128;
    public static final int      NAME = 256;
    /**
     * CHECK (1536) is CHECK_CASCADED (512) plus CHECK_LOCAL (1024), so flag & CHECK gives 0, 512,
     * 1024 or 1536; check relies on this to tell the local-only case apart.
     */
    public static final int      CHECK = 1536;
    public static final int      CHECK_CASCADED = 512;
    public static final int      CHECK_LOCAL = 1024;
    public static final int      VIEW = 2048;
    public static final int      UPDATEABLE = 4096;

/******************************
********** attributes *********
******************************/

    public        int               op;                         /* op                                */
    public        DTAttr[]          attr = null;                /* attribute descriptions            */
    public        DTRelTab[]        relTab = null;              /* relation objects                  */
    public        DTTable[]         tab = null;                 /* table objects                     */
    public        int               flag = 0;                   /* table attribute                   */
    public        DTRel             save = null;                /* save results user relation        */
    /**
     * check requires exp to hold a Node; that Node's first edge is where combined check
     * expressions are placed.
     */
    public        Edge              exp = null;                 /* DTTab expression (QBQS)           */
    public        DTTable           parent = null;              /* DTTable's parent                  */
    public        Executable        compile = null;             /* compiled exec                     */

/***************************************************
********** ctor [DTTable(int)]
***************************************************/

public DTTable(int op)
    {
    super();
    // Pre-increment, so the first node gets ref 1 rather than 0.
    this.ref = ++DTTable.assign;
    this.op = op;
    }

/******************************
*********** object **************
******************************/

/***************************************************
********** attach [int DTRelTab[] DTTable]
***************************************************/

public void attach(int start,DTRelTab[] relTab,DTTable table)
    {
    // The combined array is sized start + relTab.length, and the loop expects the incoming entries
    // to sit from index start on. Each of them is replaced by its copy() with table set to the
    // given child, so every relation entry records which child supplied it.
    this.relTab = (DTRelTab[])DTCatalog.ArrCombine(new DTRelTab[start + relTab.length],this.relTab,start,relTab);
    for (int i = start; i < this.relTab.length; i++)
        {
        this.relTab[i] = (DTRelTab)this.relTab[i].copy();
        this.relTab[i].table = table;
        }
    }

/******************************
*********** Command **************
******************************/

/***************************************************
********** attach [DTTable]
***************************************************/

public void attach(DTTable tab)
    {
    // Attributes are taken only from children that are not flagged EMPTY and that have an
    // attribute array.
    if ((tab.flag & EMPTY) == 0 && tab.attr != null) attach(tab.attr);
    DTRelTab[] relTab;
    // A child with a save relation contributes a single DTRelTab for that relation in place of its
    // own relTab array; the null table given to the constructor is then set by the attach call
    // below.
    if (tab.save != null)
        {
        relTab = new DTRelTab[1];
        relTab[0] = new DTRelTab(tab.save,null);
        }
    else
        {
        relTab = tab.relTab;
        }
    // New entries go after any existing ones; start is the current length, or 0 when no relation
    // array exists yet.
    attach(this.relTab != null ? this.relTab.length : 0,relTab,tab);
    attachTab(tab);
    // ASSIGN survives only while every attached child has it. For example, this.flag =
    // ASSIGN|SELECT (10) and a child with flag SELECT (8) leaves this.flag at 8, and nothing here
    // sets the bit again.
    if ((tab.flag & ASSIGN) == 0) this.flag &= ~ASSIGN;
    }

/***************************************************
********** attach [DTAttr[]]
***************************************************/

public void attach(DTAttr[] attr)
    {
    int		attrc = this.attr != null ? this.attr.length : 0;
    // Appends after existing attributes; attrc is 0 on the first call, so the result is then just
    // the given attributes.
    this.attr = (DTAttr[])DTCatalog.ArrCombine(new DTAttr[attrc + attr.length],this.attr,attrc,attr);
    }

/***************************************************
********** attachTab [DTTable]
***************************************************/

public void attachTab(DTTable table)
    {
    DTTable[] tabArr = new DTTable[1];
    tabArr[0] = table;
    // Grows the child array by exactly one per call; the first call uses the one-element array
    // directly.
    tab = (tab != null)
        ? (DTTable[])DTCatalog.ArrCombine(new DTTable[tab.length + 1],tab,tab.length,tabArr)
        : tabArr;
    }

/***************************************************
********** check []
***************************************************/

public void check()
    {
    DTTable prn = this;
    // ectl[0] is rewritten in place, so the expression held by exp itself changes; exp must be
    // non-null and hold a Node.
    Edge[] ectl = ((Node)exp.obj).edge;
    // Descends through tab[0] and stops at the first level that is not PRODUCT or that has a save
    // relation; each visited level must have a tab[0]. Because the descent happens in the
    // condition, continue still moves one level down.
    while ((prn = prn.tab[0]).op == PRODUCT && prn.save == null)
        {
        if ((prn.flag & CHECK) == 0) continue;
        if (prn.exp != null)
            ectl[0] = new Edge(Edge.NODE,
                             new Node("andf",new Edge[]
                                     {prn.exp.copy(),ectl[0]}));
        // A level whose check bits are only CHECK_LOCAL ends the walk after it is folded in;
        // CASCADED alone or both bits keep descending.
        if ((prn.flag & CHECK) == CHECK_LOCAL) break;
        }
    }

/***************************************************
********** publish [PrintWriter ...]
***************************************************/

public void publish(PrintWriter out,int level)
    {
    publish(out,level,false);
    }

/***************************************************
********** publish [PrintWriter ...]
***************************************************/

public void publish(PrintWriter out,int level,boolean publishAll)
    {
    /*************
    * command
    *************/
    Edge.fill(out,level);
    // Header line: op in decimal, flag as four hex digits, this node's label, and the parent's
    // label (or "null").
    out.println("DTTable op=" + op + " flag=" + Value.toHex(flag,4) + " ... " + toString() + " (" + parent + ")");

    /*************
    * attributes
    *************/
    Edge.fill(out,level+1);
    out.println("attr:");
    if (attr != null)
        {
        for (int i = 0; i < attr.length; i++)
            {
            Edge.fill(out,level+2);
            out.println(attr[i]);
            }
        }

    /*************
    * relTabs
    *************/
    Edge.fill(out,level+1);
    out.println("relTab:");
    if (relTab != null)
        {
        for (int i = 0; i < relTab.length; i++)
            {
            Edge.fill(out,level+2);
            if (relTab[i] != null) out.println(relTab[i].rel + " " + relTab[i].table);
            }
        }

    /*************
    * tabs
    *************/
    Edge.fill(out,level+1);
    out.println("tab:");
    if (tab != null)
        {
        for (int i = 0; i < tab.length; i++)
            {
            Edge.fill(out,level+2);
            out.println(tab[i].toString());
            }
        }

    /*************
    * rest
    *************/
    Edge.fill(out,level+1);
    out.println("save:" + save);
    Edge.fill(out,level+1);
    out.println("exp:");
    if (exp != null) exp.publish(out,level+2);

    /*************
    * tab's command
    *************/
    if (publishAll && tab != null)
        for (int i = 0; i < tab.length; i++) tab[i].publish(out,level+1,true);
    }

/***************************************************
********** toString [...]
**
** Convert the Tab to a printable string.
**
***************************************************/

public String toString()
    {
    String desc;
    // The label comes from the first relation entry's rel. With no entries it falls back to save,
    // which String.valueOf prints as "null" when absent. For example, a rel printing as EMP on
    // node ref 7 gives "EMP<Tab@7>".
    if (relTab == null || relTab.length <= 0)
        desc = String.valueOf(save);
    else
        desc = String.valueOf(relTab[0].rel);
    return desc + "<" + "Tab" + '@' + ref + ">";
    }

}
