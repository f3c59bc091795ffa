package COM.RalbeTo.DBSystem;

import java.util.Vector;

/*
A row lock represent a row being locked by one or more lock sessions.

@see DBSession
*/
class RowLock implements Lockable {

    Long id;
    int   ref = 0;
    Vector locks = new Vector();
    int   type = 0;
    TableLock parent;
    public int   waiting = 0;


/** Create a new row lock.
@param parent the parent to the row
@param id the id of the row
*/
public RowLock (TableLock parent, Long id) {
    this.parent = parent;
    this.id = id;
}

/** Compare with another row lock.
@param obj the object to compare with
@return true if equal to this
*/
public boolean equals (Object obj) {
    return(LockHash.equalsLock(this, obj));
}

/** Get the id of the row lock.
@return the row lock id
*/
public Long getId () {
    return(id);
}

/** Get the hash code for the row lock.
@return the hash code for the row lock
*/
public int hashCode () {
    return(id.hashCode());
}

/** Increment reference count by one.
*/
public void lock () {
    ++ref;
}

/** Lock the row. Attempt to lock the row and wait for it if need be.
@return true if got the lock
@param session the lock session to use
@param type the lock access type
*/
public synchronized boolean lock (LockSession session, int type) {

    boolean lock;
    int     ret;
    long    deadlockGeneration;

    // Runs under this row lock's monitor, so a grant and a wait registration cannot overlap with
    // remove().
    lock = setLock(session, type);
    if (lock) {
        session.locked();
    } else {
        session.waitsFor = this;
        ret = DBLock.waiting(session, this);
        if (ret == 3) {
            deadlockGeneration = DBLock.deadlockGeneration;
            // A deadlock (3) asks the controller; -1 aborts the request and forces the current
            // deadlock generation.
            if (session.response(264, deadlockGeneration) ==
            	-1) {
                DBLock.deadlockForce(deadlockGeneration);
                return(false);
            }
        }
        session.response(ret);
    }
    return(lock);
}

/** Remove a lock session from the lock.
@param session the session id to remove
*/
public synchronized void remove (RowSession session) {
    RowSession sess;
    LockSession waiter;
    Vector dellocks;
    int i;

    if (locks.removeElement(session)) {
        DBSystem.statistics.unlockRow(session.session.control);
    }
    // Each RowSession holds one reference, so the last release detaches the row from its table.
    if (--ref == 0) {
        parent.remove(this);
    } else if (waiting > 0 && locks.size() <= 1) {
        if (locks.size() == 1) {
            sess = (RowSession)locks.firstElement();
            // The one remaining holder is itself waiting here, for an upgrade, so the lock is
            // granted to it directly.
            if ((sess.session.waitsFor == this) &&
              (sess.session.flag & LockSession.WAITING) != 0) {
                removeWait(sess.session);
                sess.session.locked();
                unlock();
                // The row type and the holder's type are narrowed to the holder's requested lock
                // type.
                type &= sess.type &= sess.session.lockType;
            }
        } else {
            // With no holders left, the type is reset and each waiter is retried in order.
            type = 0;
            dellocks = DBLock.waitsForRow(this);
            for(i = 0; i < dellocks.size(); ++i) {

                waiter = (LockSession)dellocks.elementAt(i);
                if (setLock(waiter, waiter.lockType)) {
                    removeWait(waiter);
                    waiter.locked();
                }
            }
        }
    }
}

/** Remove a session from waiting list and decrement counter.
@param session the session to remove
*/
public synchronized void removeWait (LockSession session) {
    DBLock.removeWait(session);
    --waiting;
}

/** Try to obtain a lock for a session. If the session already has a lock
it is upgraded to the combined access type.
@param session the session to lock for
@param lockType the type of the lock
@return true if rewarded with lock for session
*/
protected boolean setLock (LockSession session, int lockType) {

    int size = locks.size();
    int i;
    RowSession lock;
    boolean ok;

    for (i = 0; i < size && ((RowSession)locks.elementAt(i)).session !=
      session; i++) {
        ;
    }

    // Firstly look at the current lock setting

    ok = (size == 0 || ((lockType & type) & 0xff) != 0 ||
      (i < size && ((lockType & type) & 0xff00) != 0 && size == 1));

    if (ok) {
        // Now determine type
        if (size == 0) {
            type = lockType;
        } else {
            // Types combine with AND, so the row keeps only access that every holder allows.
            type &= lockType;
        }
        if (i < size) {
            // Upgrade an already locked row
            lock = (RowSession)locks.elementAt(i);
            lock.type &= lockType;
            if ((lockType & 0xff) != 0) {
                ++lock.count;
            }
            // An upgrade adds no new holder, so the extra reference from the caller is dropped.
            unlock();
        } else {
            locks.addElement(new RowSession(lockType, session, this));
            DBSystem.statistics.lockRow(session.control);
        }
    }
    return(ok);
}

/** Display a lock.
@return a string for the lock
*/
public String toString () {
    return(parent+"."+id);
}

/** Unlock a row session. Will remove the RowLock from the TableLock
when last unlock is done.
@return true if now unlocked
*/
public synchronized boolean unlock () {
    if (--ref == 0) {
        parent.remove(this);
    }
    return(ref == 0);
}


/** Check if the cached row can be dropped. This function should just
return true if the cached row can be removed/garbage-collected.
@return true if it is ok to remove/garbage-collect this Lockable object
*/
public boolean unlocked () {
    return(ref == 0);
}

} // class RowLock
