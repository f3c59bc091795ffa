package COM.RalbeTo.DBSystem;

import java.util.Hashtable;

/** Handle DDL backups and logging of new tables during transactions, not
fully committed.
*/
class RecoverDDL extends LogDDL {

    /** The recover entries for the tables affected. */
    protected Hashtable tabHash;

    /** The recover entries for new tables, by table id. */
    protected Hashtable newHash;

    /** Statement used for recovery. */
    protected DBStnt stnt;

    /** Id of the current recover table.
    */
    protected long id;

/** Create a new recover DDL log.
@param stnt DBStnt to use for recovery
@param tabHash Hashtable to hold DBTableRecover's for tables affected
@param newHash Hashtable to hold DBTableRecover's for new tables
*/
public RecoverDDL (DBStnt stnt, Hashtable tabHash, Hashtable newHash) {
    
    super(stnt.session, null);
    this.stnt = stnt;
    this.tabHash = tabHash;
    this.newHash = newHash;
} 

/** Apply the DDL for the current row being recovered.
@param opcode the operation code
@param rowId the row identifier
@param apply true if to be applied
*/
public void log (int opcode, long rowId, boolean apply) throws DBException { 

    DBTableRecover dbTabRecover;
    long lastTabId;
    Long lastTabLong;

    switch (opcode) {
    case 1:
        // Register a new table
        lastTabId = new DBTableId(null, 1, rowId,
          1).getId();
        // The recover entry is keyed by the id from set(), while newHash keys it by the computed
        // table id.
        lastTabLong = new Long(id);
        dbTabRecover = new DBTableRecover(stnt, lastTabId, lastTabLong, true);
        tabHash.put(lastTabLong, dbTabRecover);
        newHash.put(new Long(lastTabId), dbTabRecover);
        break;
    case 2:
        if (apply) {
            lastTabId = new DBTableId(null, 1, rowId,
              1).getId();
            lastTabLong = new Long(lastTabId);
            dbTabRecover = (DBTableRecover)newHash.get(lastTabLong);
            // A table both created and dropped within this recovery is dropped from both maps.
            if (dbTabRecover != null) {
                // Table created here, remove it and its log
                tabHash.remove(dbTabRecover.referenceId);
                newHash.remove(lastTabLong);
            } else {
                dbTabRecover = (DBTableRecover)tabHash.get(lastTabLong);
                if (dbTabRecover != null && !dbTabRecover.newTable) {
                    // Other table to remove from our list
                    tabHash.remove(lastTabLong);
                }
            }
        } else {
            lastTabLong = new Long(id);
            dbTabRecover = (DBTableRecover)tabHash.get(lastTabLong);
            if (dbTabRecover != null) {
                // Just remove table and its log
                if (dbTabRecover.newTable) {
                    newHash.remove(new Long(dbTabRecover.id));
                }
                tabHash.remove(lastTabLong);
            }
        }
        // The in-memory table is removed whichever branch found the entry.
        if (dbTabRecover != null && dbTabRecover.tab != null) {
            dbTabRecover.tab.remove();
        }
        break;
    case 3:
    case 4:
        dbTabRecover = (DBTableRecover)tabHash.get(new Long(id));
        // Opcodes 3 and 4 only fall through to the unlinking below when the table is not yet
        // available.
        if (dbTabRecover != null && dbTabRecover.getTable() != null) {
            // Nothing more to do when the table is available
            break;
        }
    case 5: // Fall through on purpose!
    case 11:
        dbTabRecover = (DBTableRecover)tabHash.get(new Long(id));
        DBTable tab;
        if (dbTabRecover != null && (tab = dbTabRecover.getTable()) != null) {
            KeyedAccess previous = null;
            KeyedAccess next;
            do {
                // The singly linked chain is walked with a trailing pointer so closed accessors
                // (close code 149) can be unlinked in place.
                next = (previous == null ? tab.head : previous.chain);
                if (next != null) {
                    DBResource res = next.getAccessor().getResource();
                    if (res instanceof DBFile &&
                      ((DBFile)res).closeCode == 149) {
                        // Unlink the accessor of this file
                        if (previous == null) {
                            tab.head = next.chain;
                        } else {
                            previous.chain = next.chain;
                        }
                    } else {
                        previous = next;
                    }
                }
            } while (next != null);
        }
        break;
    default:
        break;
    }
}

/** Prepare a new DDL for a new recover table.
@param ddl the DDL to log
@param id the id of the DBTableRecover
*/
public void set (String ddl, long id) {
    this.ddl = ddl;
    this.id = id;
}

} // RecoverDDL class
