package COM.RalbeTo.DBSystem;

/**
 * File based table.
 */
public abstract class DBTableFile extends DBTable {
    public DBFile file = null; // dbFile for common access
    public DBPage page = null; // current page control block
    protected DBMetaFile meta = null;

    public DBTableFile chain;

    public DBTableFile(DBMetaFile tab) {
        meta = tab;
    }

    /**
     * Attach the file
     */
    public abstract void attach() throws DBException;

    /**
     * Close the table and its file
     */
    public void close() throws DBException {
        super.close();
        // file is set to null after closeTable, so a later open attaches the file again.
        if (file != null) {
            file.closeTable(this);
            file = null;
        }
    }

    /**
     * Delete the object
     */
    public void delete() {
        file.delete();
    }

    public boolean exists() {
        return file.exists();
    }

    /**
     * Get the displacement; unchanged for files
     */
    public int getDisp(int disp) {
        return disp;
    }

    /**
     * Get resource or file id
     */
    public long getId() {
        return meta.id.getId();
    }

    /**
     * Get metadata
     */
    public DBMeta getMeta() {
        return meta;
    }

    /**
     * Get resource or file name
     */
    public String getName() {
        return (file != null) ? file.getName() : meta.fileName;
    }

    /**
     * Get record length
     */
    public int getRecl() {
        return meta.recl;
    }

    /**
     * Get the file
     */
    public DBResource getResource() {
        return file;
    }

    public int getType() {
        return meta.id.typeTab;
    }

    /**
     * mark page is dirty.
     */
    public boolean mark(long ptr) throws DBException {
        return file.markPage(this, ptr, stnt.session);
    }

    /**
     * Open the object, attaching the file if needed
     */
    public void open(int mode) throws DBException {
        // Attaching happens here on demand, so a table can be opened without attaching first.
        if (file == null)
            attach();
        file.open(stnt, mode);
        // The file is opened before the keyed accesses, which rely on it.
        super.open(mode);
    }

    /**
     * Close the resource and remove from System
     */
    public synchronized void remove() throws DBException {
        super.remove();
        // The table is removed from DBSystem only after its lock, statistics and keyed accesses
        // are handled.
        DBSystem.remove(this);
    }

    /**
     * Assign a resource to the object
     */
    public void setResource(DBResource res) {
        file = (DBFile) res;
    }

    /**
     * Return the file or table name
     */
    public String toString() {
        return (file != null) ? file.toString() : getName();
    }
}
