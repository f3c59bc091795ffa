/*
 * Describes one node of a table expression tree. op gives the node kind, flag holds property and
 * privilege bits, and each node has attributes, relation entries, child tables and an optional
 * condition exp. The attach methods grow a node by appending a child's attributes, relation
 * entries and the child itself. check gathers CHECK conditions down the first-child chain. publish
 * prints the tree indented for tracing.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Value;

import java.io.PrintWriter;

public
class DTTable
{
    public static
    int assign = 0;

    /**
     * Taken from the static counter and shown in toString as Tab@ref.
     */
    public
    int ref = ++ DTTable.assign;

    public final static
    int BASE = 0x0001;

    public final static
    int PRODUCT = 0x0002;

    public final static
    int EXEC = 0x0003;

    public final static
    int UNION = 0x0004;

    public final static
    int INSERT = 0x0005;

    public final static
    int ORDER = 0x0006;

    public final static
    int INDEX = 0x0007;

    public final static
    int GRANT = 0x0008;

    public final static
    int MAINTAIN = 0x0009;

    public final static
    int GROUP = 0x000A;

    public final static
    int OUTERJOIN = 0x000B;

    public final static
    int DISTINCT = 0x000C;

    public final static
    int SAVE = 0x000D;

    public final static
    int UPDATETAB = 0x000E;

    public final static
    int DELETETAB = 0x000F;

    public final static
    int DDL = 0x0010;

    public final static
    int BATCH = 0x0011;

    public final static
    int CALL = 0x0012;

    public final static
    int COMMIT = 0x0013;

    public final static
    int ROLLBACK = 0x0014;

    public static
    final int EMPTY = 0x0001;

    public static
    final int ASSIGN = 0x0002;

    public static
    final int MAYBE = 0x0004;

    public static
    final int SELECT = 0x0008;

    public static
    final int APPEND = 0x0010;

    public static
    final int UPDATE = 0x0020;

    public static
    final int DELETE = 0x0040;

    public static
    final int REFERENCE = 0x0080;

    public static
    final int NAME = 0x0100;

    /**
     * Equals CHECK_CASCADED | CHECK_LOCAL, so a test against it catches either bit.
     */
    public static
    final int CHECK = 0x600;

    public static
    final int CHECK_CASCADED = 0x200;

    public static
    final int CHECK_LOCAL = 0x400;

    public static
    final int VIEW = 0x800;

    public static
    final int UPDATEABLE = 0x1000;

    public
    int op;

    public
    DTAttr[] attr = null;

    public
    DTRelTab[] relTab = null;

    public
    DTTable[] tab = null;

    public
    int flag = 0;

    public
    DTRel save = null;

    public
    Edge exp = null;

    public
    DTTable parent = null;

    public
    Executable compile = null;

    public
    DTTable
    (
        int op
    )
    {
        this.op = op;
    }

    /**
     * A new array sized start + relTab.length is built from the existing entries and the new ones.
     * Every entry from start on is then replaced by its copy() with table set, so the caller's
     * DTRelTab objects keep their own table field.
     */
    public
    void attach
    (
        int start,
        DTRelTab[] relTab,
        DTTable table
    )
    {
        this.relTab =
		(DTRelTab[])DTCatalog.ArrCombine(new DTRelTab[start + relTab.length], this.relTab, start, relTab);

        for (int i = start; i < this.relTab.length; i ++)
        {
            (this.relTab[i] = (DTRelTab)this.relTab[i].copy()).table = table;
        }
    }

    /**
     * A child flagged EMPTY contributes no attributes. A child with a save relation contributes
     * one entry for that relation, not its own relTab; for example, with 2 existing entries, a
     * saved child adds a third entry pairing its save relation with the child.
     */
    public
    void attach
    (
        DTTable tab
    )
    {
        if ((tab.flag & DTTable.EMPTY) == 0)
        {
            if (tab.attr != null)
            {
                attach(tab.attr);
            }
        }

        attach
        (
            relTab == null ? 0 : relTab.length,
            (
                tab.save == null
                ?
                tab.relTab
                :
                new DTRelTab[] { new DTRelTab(tab.save, null) }
            ),
            tab
        );

        attachTab(tab);

        // The bit 0x0002 stays in this flag only while every attached child also has it.
        if ((tab.flag & DTTable.PRODUCT) == 0)
        {
            flag &= ~DTTable.PRODUCT;
        }
    }

    public
    void attach
    (
        DTAttr[] attr
    )
    {
        // The new attributes go after any existing ones, starting at index d.
        int d = this.attr == null ? 0 : this.attr.length;

        this.attr =
        (DTAttr[])DTCatalog.ArrCombine(new DTAttr[d + attr.length], this.attr, d, attr);
    }

    public
    void attachTab
    (
        DTTable tab
    )
    {
        DTTable[] z = { tab };

        // The child is appended, or becomes the only element when the array is still null.
        this.tab = this.tab != null ? (DTTable[])DTCatalog.ArrCombine(new DTTable[this.tab.length + 1], this.tab, this.tab.length, z) : z;
    }

    /**
     * Requires exp to hold a Node and every visited node to have a first child. The loop follows
     * tab[0] while the nodes are unsaved PRODUCT nodes, and each such node's exp is ANDed with a
     * copy placed before the current first edge. It stops after a node whose check bits are
     * exactly CHECK_LOCAL, so a cascaded node at 0x200 and then a local node at 0x400 both
     * contribute and the walk ends there.
     */
    public
    void check()
    {
        DTTable tab = this;

        Node node = (Node)exp.obj;

        while (true)
        {
            tab = tab.tab[0];

            if (tab.op == DTTable.PRODUCT && tab.save == null)
            {
                if ((tab.flag & CHECK) != 0)
                {
                    if (tab.exp != null)
                    {
                        node.edge[0] =
                        new Edge
                        (
                            4,
                            new Node
                            (
                                "andf",
                                new Edge[] { tab.exp.copy(), node.edge[0] }
                            )
                        );
                    }

                    if ((tab.flag & CHECK) == CHECK_LOCAL)
                    {
                        break;
                    }
                }
            }
            else
            {
                break;
            }
        }
    }

    public
    void publish
    (
        PrintWriter os,
        int d
    )
    {
        publish(os, d, false);
    }

    /**
     * d sets the indent depth. With tree set, each child is printed in full one level deeper after
     * this node's own lines.
     */
    public
    void publish
    (
        PrintWriter os,
        int d,
        boolean tree
    )
    {
        Edge.fill(os, d);

        os.println
        (
            "DTTable op=" + op + " flag=" + Value.toHex(flag, 4) + " ... " + toString()
            +
            " (" + parent + ")"
        );

        Edge.fill(os, d + 1);

        os.println("attr:");

        if (attr != null)
        {
            for (int i = 0; i < attr.length; i ++)
            {
                Edge.fill(os, d + 2);

                os.println(attr[i]);
            }
        }

        Edge.fill(os, d + 1);

        os.println("relTab:");

        if (relTab != null)
        {
            for (int i = 0; i < relTab.length; i ++)
            {
                Edge.fill(os, d + 2);

                if (relTab[i] != null)
                {
                    os.println(relTab[i].rel + " " + relTab[i].table);
                }
            }
        }

        Edge.fill(os, d + 1);

        os.println("tab:");

        if (tab != null)
        {
            for (int i = 0; i < tab.length; i ++)
            {
                Edge.fill(os, d + 2);

                os.println(tab[i].toString());
            }
        }

        Edge.fill(os, d + 1);

        os.println("save:" + save);

        Edge.fill(os, d + 1);

        os.println("exp:");

        if (exp != null)
        {
            exp.publish(os, d + 2);
        }

        if (tree && tab != null)
        {
            for (int i = 0; i < tab.length; i ++)
            {
                tab[i].publish(os, d + 1, true);
            }
        }
    }

    /**
     * Labels the node with its first relation, or with save when relTab is empty, followed by
     * Tab@ref.
     */
    public
    String toString()
    {
        return
        "" + (relTab != null && relTab.length > 0 ? relTab[0].rel : save) + "<" + "Tab@" + ref + ">";
    }
}
