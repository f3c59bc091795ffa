package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

/*
A lock session provides the means for a DBSession to wait for resources
and pass lock requests between independent threads.

The attribute 'flag' is used to detect if the session is waiting for a
row, a delay resource or a deadlock.

@see DBSession
*/
class LockSession {

    /* The attribute 'flag' bit masks: */

    public static final int WAITING    = 1;             // waiting for row/table
    public static final int DELAYED    = 2;             // delayed on a resource
    public static final int DEADLOCKED = 4;             // deadlocked for a row

    long id;                                            // session id
    int waitId = 0;                                     // last wait id'ed

    public RowLock waitsFor = null;                     // RowLock wait for
    public int lockResponse;                            // Locking response
    public boolean notify = true;                       // notify waiters on response

    RowSession group = null;
    RowSession single = null;
    
    volatile int flag = 0;                              // waiting,delayed,...
    
    int      lockType;                                   // row lock type
    int      modeBase;                                   // lock mode access
    int      modeIndex;
    DBCtl    control;                                    // Access to DBCtl
    boolean  wait = false;                               // Locker is waiting


/** Create a new lock session.
@param id the lock session id
*/
public LockSession (DBCtl control, long id, int modeBase, int modeIndex) {
    this.control = control;
    this.id = id;
    this.modeBase = modeBase;
    this.modeIndex = modeIndex;
}

/**
Clear all lock-related parts of the session.
1) Delete any delays and waits for the session.
2) Remove all row locks held by the session.
@param code the lock response to give for deadlocks
*/
public void clear (int code) {

    RowLock   rowLock;
    int       flg;
    RowSession single;
    RowSession group;

    // Flags, wait target and both lock chains are taken under the session monitor and detached, so
    // the slow unlinking below runs without holding it.
    synchronized (this) {
        notify = true;
        if ((flag & (WAITING|DELAYED)) != 0) {
            rowLock = waitsFor;
            waitsFor = null;
        } else {
            rowLock = null;
        }
        // The flag snapshot is taken before the bits are cleared; the cleanup below acts on this
        // copy, not on the live field.
        flg = flag;
        flag &= ~(WAITING|DELAYED);
        single = this.single; this.single = null;
        group = this.group; this.group = null;
    }

    // This loop runs at most once because of the break; it acts only as a block that can be left
    // early.
    while ((flg & (WAITING|DELAYED)) != 0) {
        if ((flg & WAITING) != 0) {
            if (rowLock != null) {
                // A waiting session holds an extra reference on the row lock, so it is removed
                // from the wait list and that reference is dropped.
                rowLock.removeWait(this);
                rowLock.unlock();
            }
        } else {
            if ((flg & DELAYED) != 0) {
                DBLock.removeDelay(this);
                if (rowLock != null) {
                    rowLock.unlock();
                }
            }
        }
        break;
    }
    // The chain pointer is read after remove(), which only touches the row lock's list and not the
    // chain field.
    while (single != null) {
        single.remove();
        single = single.chain;
    }
    while (group != null) {
        group.remove();
        group = group.chain;
    }
    // With code 9, a session not found among the deadlocks still gets response 9 so that any
    // thread blocked in complete() wakes up.
    if (!DBLock.removeDeadlock(this, code) &&
      code == 9) {
        // Make sure no waiter
        response(code);
    }    
}

/** Complete all response for locking.
@return zero means Ok, nonzero is an error code
*/
public synchronized int complete () {
int ret = 0;

    // Responses 3, 5 and 6 mean the request is pending, so the caller blocks until setResponse
    // posts a final code.
    switch(lockResponse) {
        case 3: case 5: case 6:
            wait = true;
            try {
                while (lockResponse == 3 || lockResponse == 5 || lockResponse == 6)
                    wait();
                if(lockResponse == 9)
                    ret = 146;
            } catch (InterruptedException ie) {
                // An interruption is recorded as response 10 and reported as error 7.
                lockResponse = 10;
            }
            wait = false;
            if(lockResponse == 10)
                ret = 7;
            break;
        case 9:
            ret = 6;
            break;
        default: // No need
            break;
    }
    return(ret);
}

/** Lock a row according to lock type restrictions.
@param table the table to lock row in
@param access the access mode
@return true if OK, false otherwise
*/
public boolean lockRow (DBTable table, int access) {

    TableLock tabLock;
    boolean   locked;
    int       base;
            
    switch (table.getType()) {
        
    case 1: base = modeBase; break;
    case 2: base = modeIndex; break;
    default: base = 0;
    }

    // If the table type's mode base has no bit for the requested access, no lock is needed and the
    // call succeeds at once.
    if ((base & access) == 0) {
        locked = true;
    } else {
        tabLock = DBLock.tableLock.findAppend(table.getId());

        // Bit 0x10000 marks single row locks; these use a fixed lock type instead of the access
        // table entry.
        if ((base & 0x10000) != 0) {
            lockType = 66304;
        } else {
            lockType = DBLock.LOCK_TAB[access & 255]|base;
        }
        locked =
          tabLock.findAppend(table.getTag()).lock(this, lockType);

        // The table lock reference taken by findAppend is released whether or not the row lock was
        // granted.
        tabLock.unlock();
    }
    return(locked);
}

/** Change status to locked.
*/
public synchronized void locked () {
    setResponse(4);
    waitsFor = null;
    flag &= ~(WAITING | DELAYED | DEADLOCKED);
}

/** Make a decent output of this session.
@param sw the output writer
@param prefix to add to the line
@param trace set to true for extra trace
*/
public void publish (PrintWriter sw, String prefix, boolean trace) {

    RowSession row;

    if(sw == null)
        return;
    sw.println(prefix+toString());
    if(!trace)
        return;
    for(row = group; row != null; row = row.chain)
        sw.println("  "+Value.toHex(row.type, 5)+","+row.row+
          ","+(this == row.session));
    for(row = single; row != null; row = row.chain)
        sw.println("  "+Value.toHex(row.type, 5)+","+row.row+
          ","+(this == row.session)+","+row.count);
}

/** Make a decent output of this session without a prefix, as the lock
dump of DBLock prints its own.
@param sw the output writer
@param trace set to true for extra trace
*/
public void publish (PrintWriter sw, boolean trace) {
    publish(sw, "", trace);
}

/** Raise a lock response.
@param code the response code
*/
public synchronized void response (int code) {
    // Synchronized so that notifyAll in setResponse runs while holding this monitor.
    setResponse(code);
}

/** Send a response to the controller for this session.
@param code the response value
@param generation the force deadlock generation to respond to
@return the controller's answer, -1 to abort the request
*/
public int response (int code, long generation) {
    // The generation is passed both as a long and boxed, as the controller's signature requires.
    return(control.response(0L, code, generation, new Long(generation)));
}

/** Helper function to put back control to waiting Session.
@param code the response value
*/
protected void setResponse (int code) {
    lockResponse = code;
    // Only final responses (4, 9, 10, 11) wake waiters, and only while notify is set. The caller
    // must hold this monitor.
    switch(code) {
        case 4:
        case 9:
        case 10:
        case 11:
            if(notify)
                notifyAll();
            break;
        default:
    }
}

/** Display a LockSession.
@return a string for the LockSession
*/
public String toString () {
    return("Session:"+id+"["+flag+","+waitId+","+lockResponse+","+waitsFor+
      "]"+(wait ? "*" : ""));
}

/** Unlock a row. Allowed to wait in a row without taking it from table.
@param table the table to unlock row in
*/
public void unlockRow (DBTable table) {

    long      tag;
    TableLock tabLock;
    RowSession prev = null;
    RowSession single = null;
    int         base;

    switch (table.getType()) {
    case 1: base = modeBase; break;
    case 2: base = modeIndex; break;
    default: base = 0;
    }

    // Only single-mode locks (bit 0x10000) are counted per session and released here; other lock
    // types are left alone.
    if ((base & 0x10000) != 0 &&
      (tabLock = DBLock.tableLock.find(table.getId())) != null) {
        tag = table.getTag();
        synchronized (this) {
            for (single = this.single; single != null; single = single.chain) {
                if (single.row.parent == tabLock &&
                  single.row.getId().longValue() == tag) {
                    // Each lock call on the same row adds to count; the RowSession is unlinked and
                    // removed only when the count reaches zero.
                    if (--single.count == 0) {
                        if (prev != null) {
                            prev.chain = single.chain;
                        } else {
                            this.single = single.chain;
                        }
                        break;
                    }
                    // Nulled so that a row still locked for another use is not removed below.
                    single = null;
                    break;
                } else {
                    prev = single;
                }
            }
        }
        // remove() runs outside this session's monitor because it takes the RowLock monitor.
        if (single != null) {
            single.remove();
        }
        tabLock.unlock();
    }
}

} // class LockSession
