/*
 * Names a relation by name, owner, catalog and kind bits, and can derive from a parent relation.
 * Value equality ignores parent and ref, while the DTRel overload of equals also accepts relations
 * linked through the parent chain. getCompile and save defer to the parent when one is set.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Bufferable;
import COM.RalbeTo.DBSystem.DBMeta;

public
class DTRel extends Copiable
{
    public static
    int assign = 0;

    /**
     * Each instance takes the next number from the static counter; toString shows it when owner is
     * null.
     */
    public
    int ref = ++ DTRel.assign;

    public final static
    int RELVAR      = 0x0001;

    public final static
    int RELPARM     = 0x0002;

    public final static
    int RELUNION    = 0x0004;

    public final static
    int RELVIEW     = 0x0008;

    /**
     * Evaluates to 0x000C, the view and union bits together.
     */
    public final static
    int RELFINAL    = DTRel.RELVIEW | DTRel.RELUNION;

    public final static
    int RELINDEX    = 0x0010;

    public final static
    int RELALIAS    = 0x0020;

    public final static
    int RELSAVE     = 0x0040;

    public
    String name;

    public
    String owner;

    public
    String catalog = null;

    public
    DBMeta meta = null;

    public
    Bufferable compile = null;

    public
    DTRel parent = null;

    public
    int type = 0;

    public
    DTRel
    (
        String name,
        int type
    )
    {
        this(name, null, null, type);
    }

    /**
     * catalog stays null and type 0.
     */
    public
    DTRel
    (
        String name,
        String owner
    )
    {
        this(name, owner, null, 0);
    }

    /**
     * catalog stays null.
     */
    public
    DTRel
    (
        String name,
        String owner,
        int type
    )
    {
        this(name, owner, null, type);
    }

    public
    DTRel
    (
        String name,
        String owner,
        String catalog
    )
    {
        this.name = name;
        this.owner = owner;
        this.catalog = catalog;
    }

    public
    DTRel
    (
        String name,
        String owner,
        String catalog,
        int type
    )
    {
        this(name, owner, catalog);

        this.type = type;
    }

    /**
     * Returns true when this equals cmp or any ancestor of cmp by value, climbing cmp.parent until
     * it reaches null.
     */
    public
    boolean child
    (
        DTRel cmp
    )
    {
        return
            cmp != null
            &&
            (equals((Object)cmp) || child(cmp.parent));
    }

    /**
     * This overload is not used by collections, which call equals(Object). It returns true when
     * either relation lies on the other's parent chain.
     */
    public
    boolean equals
    (
        DTRel rel
    )
    {
        return
            rel != null
            &&
            (
                child(rel)
                ||
                rel.child(parent)
            );
    }

    /**
     * Compares name, owner and catalog with null treated as equal to null, then compares type.
     * parent and ref play no part.
     */
    public
    boolean equals
    (
        Object obj
    )
    {
        boolean result = obj instanceof DTRel;

        if (result == true)
        {
            DTRel cmp = (DTRel)obj;

            result =
                name == null ? cmp.name == null : name.equals(cmp.name);

            if (result == true)
            {
                result =
                    owner == null ? cmp.owner == null : owner.equals(cmp.owner);

                if (result == true)
                {
                    result =
                        catalog == null ? cmp.catalog == null : catalog.equals(cmp.catalog);

                    if (result == true)
                    {
                        result = type == cmp.type;
                    }
                }
            }
        }

        return result;
    }

    /**
     * The parent's result is cached on the first call, so later changes to the parent's compile
     * are not seen here.
     */
    public
    Bufferable getCompile()
    {
        if (compile == null && parent != null)
        {
            compile = parent.getCompile();
        }

        return compile;
    }

    /**
     * Uses the same fields as equals(Object), so equal relations hash alike. When name and owner
     * are the same string their hashes cancel, leaving type ^ catalog hash.
     */
    public
    int hashCode()
    {
        int result = type;

        if (name != null)
        {
            result ^= name.hashCode();
        }

        if (owner != null)
        {
            result ^= owner.hashCode();
        }

        if (catalog != null)
        {
            result ^= catalog.hashCode();
        }

        return result;
    }

    /**
     * Walks up to the root relation and returns true only when that root has no owner.
     */
    public
    boolean save()
    {
        return parent != null ? parent.save() : owner == null;
    }

    public
    String toString()
    {
        return
        (
            (catalog != null ? "[" + catalog + "]." : "")
            +
            "[" + (owner != null ? owner : "DTRel@" + ref) + "]"
            +
            ".[" + name + "]"
        );
    }
}
