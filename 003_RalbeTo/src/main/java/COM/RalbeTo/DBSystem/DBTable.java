package COM.RalbeTo.DBSystem;

// Table abstraction

public abstract class DBTable implements Bufferable, DBAccessor {
    public final static int UPDATE = 1; // record for update
    public final static int DELETE = 2; // record for delete
    public final static int INSERT = 4; // record for insert
    public final static int MARK = 8; // mark dirty
    public final static int MAINTAIN = 16; // maintain index
    public final static int CREATE = 32; // create file and open
    public final static int OPEN = 64; // open file
    public final static int ALLNDX = 128; // all indexes
    public final static int EXCLUSIVE = 256; // exclusive open

    long curPtr = 0;
    boolean found = false, locked = false;
    public int mode = 0;
    public DBStnt stnt = null;
    public DBTable link = null;
    public KeyedAccess head = null; // first keyed access of the table

    /**
     * Position the buffer on an empty area for a new record.
     */
    protected abstract int append(boolean lock) throws DBException;

    /**
     * Append a new record. The current record is unlocked before.
     */
    public int appendBase(boolean lock) throws DBException {
        // A lock still held on the previous record is released before the buffer is moved to a new
        // one.
        if (locked)
            stnt.unlock(this);
        int result = append(lock);
        // found and locked always reflect the last positioning call, so purgeBase and the next
        // reposition know what to undo.
        found = (result == 0);
        locked = lock;
        return result;
    }

    /**
     * Check the buffer and purge the record.
     */
    public int appendRelease() throws DBException {
        // put() returns nonzero when no record is buffered, and then nothing is purged.
        int result = put();
        if (result == 0)
            result = purge();
        return result;
    }

    public void clear() {
    }

    /**
     * Close the table and its keyed accesses.
     */
    public void close() throws DBException {
        // The row lock is dropped before the keyed accesses are closed, and locked is cleared so a
        // second close does not unlock again.
        if (locked) {
            stnt.unlock(this);
            locked = false;
        }
        KeyedAccess access = head;
        while (access != null) {
            access.close();
            access = access.chain;
        }
    }

    /**
     * Delete the object
     */
    public abstract void delete();

    public abstract boolean exists();

    /**
     * Fetch record pointed by ptr. Returns 0 if found.
     */
    protected abstract int fetch(long ptr, boolean lock) throws DBException;

    /**
     * Lock and fetch the record pointed by ptr
     */
    public int fetchBase(long ptr, boolean lock) throws DBException {
        if (locked)
            stnt.unlock(this);
        // curPtr is set before the lock so that the lock and fetch both address the new record,
        // even when the lock fails.
        curPtr = ptr;
        int result = stnt.lock(this, lock ? 462850
                : 266241);
        // The record is read only once the lock is granted; a lock failure result is returned as
        // the fetch result.
        if (result == 0)
            result = fetch(curPtr, lock);
        DBSystem.statistics.fetchRow(this, result);
        // found stays false on any nonzero result, which makes a later purgeBase return 1.
        found = (result == 0);
        locked = lock;
        return result;
    }

    /**
     * Fetch current record by ptr
     */
    public int fetchCurrent(boolean lock) throws DBException {
        return fetchBase(curPtr, lock);
    }

    /**
     * Fetch next record in table, skipping missing records (result 1).
     */
    public int fetchNext(boolean lock) throws DBException {
        int result = 0;
        // Result 1 marks a missing record and is skipped; any other result, including 0, ends the
        // scan. Each round advances curPtr by one because fetchBase stores the pointer it tried.
        for (;;)
            switch (result = fetchBase(curPtr + 1, lock)) {
            case 1:
                continue;
            default:
                return result;
            }
    }

    /**
     * Get access interface.
     */
    public DBAccessor getAccessor() {
        return this;
    }

    /**
     * Get buffer of current record
     */
    public abstract byte[] getBuffer();

    /**
     * Get the displacement.
     */
    public abstract int getDisp(int pos);

    /**
     * Get resource or file id
     */
    public abstract long getId();

    /**
     * Get metadata.
     */
    public abstract DBMeta getMeta();

    /**
     * Get resource or file name
     */
    public abstract String getName();

    /**
     * Get base displacement of record.
     */
    public abstract int getOffset();

    /**
     * Get record length
     */
    public abstract int getRecl();

    /**
     * Get reference
     */
    public long getReference() {
        return 0;
    }

    /**
     * Get the resource
     */
    public abstract DBResource getResource();

    /**
     * Get current tag
     */
    public long getTag() {
        return curPtr;
    }

    /**
     * Get the object type
     */
    public abstract int getType();

    /**
     * Collect column value from current record. Position is calced by column
     * descriptor.
     */
    public abstract Value getValue(byte type, int disp, int vlen);

    /**
     * Collect column value from current record. Position is calced by column
     * descriptor.
     */
    public abstract Value getValue(byte type, int disp, int vlen, boolean lock);

    /**
     * Insert the buffer as new record and add it to all keyed accesses. On
     * failure the added keys and the record are purged again.
     */
    public int insertBase() throws DBException {
        int result = put();
        if (result == 0) {
            // The record is locked only after put() confirms a buffered record.
            result = stnt.lock(this, 466437);
            if (result == 0) {
                KeyedAccess access = head;
                // Keys are added in chain order and the loop stops at the first failing access,
                // leaving access pointing at it, or null if all succeeded.
                while ((access != null)
                        && ((result = access.add(this, curPtr)) == 0)) {
                    access = access.chain;
                }
                if (result == 0)
                    result = update();
                // On failure only the accesses before the one that stopped the loop are undone.
                // When update() failed, access is null, so every added key is purged.
                if (result != 0) {
                    // undo the keys added before the failing access
                    KeyedAccess added = head;
                    while (added != access) {
                        added.purge(this, curPtr);
                        added = added.chain;
                    }
                    if (stnt.session != null)
                        stnt.session.log(this, 464905);
                    purge();
                }
                DBSystem.statistics.insertRow(this, result);
            }
        }
        return result;
    }

    /**
     * flag page as dirty.
     */
    public abstract boolean mark(long ptr) throws DBException;

    /**
     * Open the object
     */
    public void open(int mode) throws DBException {
        DBSystem.statistics.openTable(this, mode);
        // Mode 3 is passed to keyed accesses as mode 2; the statistics above still see the
        // unchanged mode.
        if (mode == 3)
            mode = 2;
        KeyedAccess access = head;
        while (access != null) {
            access.open(stnt, mode);
            access = access.chain;
        }
    }

    /**
     * Purge the record. Called from purgeBase.
     */
    protected abstract int purge() throws DBException;

    /**
     * Purge current record. Record is to be found before. Callbacks
     * purge(table, ptr) of all keyed access.
     */
    public int purgeBase() throws DBException {
        int result;
        // Without a prior successful fetch or append there is no current record, and 1 is returned
        // without locking.
        if (found) {
            result = stnt.lock(this, 466180);
            if (result == 0) {
                KeyedAccess access = head;
                // Keys are purged before the record, while the record's key values are still in
                // place.
                while (access != null) {
                    access.purge(this, curPtr);
                    access = access.chain;
                }
                result = purge();
                DBSystem.statistics.purgeRow(this, result);
                return result;
            }
        } else
            result = 1;
        return result;
    }

    /**
     * Check the buffer before writing. Returns 0 if it holds a record.
     */
    protected abstract int put();

    /**
     * Get buffer for modifying record
     */
    public abstract byte[] putBuffer();

    /**
     * Put reference.
     */
    public boolean putReference(long ptr) {
        return false;
    }

    /**
     * Update column value of current record. Position is calculated by column
     * descriptor.
     */
    public abstract void putValue(Value value, int disp, int vlen);

    /**
     * Update column value of current record. Position is calculated by column
     * descriptor.
     */
    public abstract void putValue(Value value, int disp, int vlen, boolean lock);

    /**
     * Append a record at the given position.
     */
    public abstract int reappend(long ptr, boolean lock) throws DBException;

    /**
     * Hands the key of each following row, with its tag, to the index being built, until the rows
     * end or build fails; returns build's last status. The key columns go through getDisp: a
     * cache table takes column positions.
     */
    public int build(ValueStack stack, Sortable index) throws DBException {
        int stat = 0;
        KeyDescr[] key = index.key();
        while (stat == 0 && fetchNext(false) == 0) {
            for (int i = 0; i < key.length; i++)
                stack.pushValue(getValue(key[i].type, getDisp(key[i].disp), key[i].len));
            stat = index.build(stack, getTag());
        }
        return stat;
    }

    /**
     * Close the resource
     */
    public void remove() throws DBException {
        if (locked)
            stnt.unlock(this);
        DBSystem.statistics.closeTable(this);
        KeyedAccess access = head;
        while (access != null) {
            access.remove();
            access = access.chain;
        }
    }

    /**
     * Reset the current record. The current record is unlocked.
     */
    public int reset() throws DBException {
        if (locked) {
            stnt.unlock(this);
            locked = false;
        }
        // Position 0 is the state fetchNext of subclasses treats as "start of table".
        curPtr = 0;
        found = false;
        return 0;
    }

    //----------------------- TEST MODE ---------------------------

    /**
     * Set buffer live
     */
    protected abstract void setNew(boolean mark);

    public void setNewDebug(boolean mark) {
        setNew(mark);
    }

    /**
     * Set buffer off
     */
    protected abstract boolean setOld();

    public boolean setOldDebug() {
        return setOld();
    }

    /**
     * Assign a resource to the object
     */
    public abstract void setResource(DBResource resource);

    /**
     * Set current tag
     */
    public void setTag(long ptr) {
        curPtr = ptr;
    }

    /**
     * Write the buffer to page
     */
    protected abstract int update() throws DBException;

    /**
     * Update current record. Record should be found before. Keyed accesses
     * whose key changed get the new key added and the old one purged.
     */
    public int updateBase() throws DBException {
        int result = put();
        if ((result == 0) && ((result = stnt.lock(this, 466691)) == 0)) {
            // 0x1000 flags a keyed access whose key changed
            KeyedAccess access = head;
            while (access != null) {
                // The changed-key flag is cleared on every access first, so no flag left by an
                // earlier update is acted on.
                access.mode &= ~0x1000;
                access = access.chain;
            }
            access = head;
            while (access != null) {
                // Only accesses with flag 0x400 are checked for key changes. The old record image
                // is made live to save the old key, then the new buffer is restored and compared
                // against it.
                if ((access.mode & 0x400) != 0) {
                    boolean old = setOld();
                    access.move(access.save, this, access.count);
                    setNew(old);
                    // Compare result bits 0x22 are ignored; any other bit counts as a changed key,
                    // and the new key is added.
                    if ((access.compare(access.save, this, access.count)
                            & ~0x22) != 0) {
                        // On an add failure the loop breaks; accesses already flagged get their
                        // new key removed by the cleanup loop below.
                        if ((result = access.add(this, curPtr)) != 0)
                            break;
                        access.mode |= 0x1000;
                    }
                }
                access = access.chain;
            }
            if (result == 0) {
                // forUpdate is called while the old image is live. The new image is restored
                // either way, so that a failure's cleanup below purges the new key.
                boolean old = setOld();
                access = head;
                while ((result == 0) && (access != null)) {
                    if ((access.mode & 0x1000) != 0) {
                        result = access.forUpdate(this, curPtr);
                    }
                    access = access.chain;
                }
                setNew(old);
                if (result == 0) {
                    result = update();
                }
            }
            // After success each flagged access finishes with purge() and no arguments; after
            // failure the new key added for curPtr is purged again.
            access = head;
            while (access != null) {
                if ((access.mode & 0x1000) != 0) {
                    if (result == 0)
                        access.purge();
                    else
                        access.purge(this, curPtr);
                }
                access = access.chain;
            }
            DBSystem.statistics.updateRow(this, result);
            return result;
        }
        return result;
    }
}
