/*
 * Keeps a Hashtable from record pointers to replacement pointers for one table; lookups and
 * removals return the given pointer itself when it has no entry.
 */
package COM.RalbeTo.DBSystem;

import java.util.Hashtable;

// table with a map of replaced record pointers

class DBTableRecover extends Hashtable {
    public DBTable tab;

    public DBTableRecover(DBTable table) {
        tab = table;
    }

    /**
     * A null ptr makes Hashtable.get throw NullPointerException.
     */
    public long find(Long ptr) {
        Long xptr = (Long) get(ptr);
        if (xptr != null)
            return xptr.longValue();
        return ptr.longValue();
    }

    public DBTable getTable() {
        return tab;
    }

    /**
     * Drops the entry, so later finds return ptr unchanged.
     */
    public long remove(Long ptr) {
        Long xptr = (Long) super.remove(ptr);
        if (xptr != null)
            return xptr.longValue();
        return ptr.longValue();
    }
}
