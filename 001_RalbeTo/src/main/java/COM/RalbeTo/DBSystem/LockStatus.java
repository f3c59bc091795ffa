package COM.RalbeTo.DBSystem;

/*
A lock status keeps a copy of the lock state of a session so that it
can be restored later.

@see DBSession
*/
class LockStatus {

    public int flag;                           // Session flag
    public RowLock waitsFor;                   // The lock it wants
    public LockSession lockSession;            // The session it works with
    public int lockResponse;                   // The lock response

/** Create a new lock status.
@param lockSession the session it works with
*/
public LockStatus (Object lockSession) {
    this.lockSession = (LockSession)lockSession;
    // Only the WAITING, DELAYED and DEADLOCKED bits are saved.
    flag = this.lockSession.flag & (LockSession.WAITING |
      LockSession.DELAYED|LockSession.DEADLOCKED);
    waitsFor = this.lockSession.waitsFor;
    lockResponse = this.lockSession.lockResponse;
}

/**
Restore a lock status to the lock session.
*/
public void set () {
    // The restore replaces the WAITING, DELAYED and DEADLOCKED bits with the saved ones.
    lockSession.flag = (lockSession.flag & ~(LockSession.WAITING |
      LockSession.DELAYED|LockSession.DEADLOCKED)) | flag;
    lockSession.waitsFor = waitsFor;
    lockSession.lockResponse = lockResponse;
}

/** Make a decent output of this lock status.
@return the lock status as a string
*/
public String toString () {
    return("f="+flag+" wf="+waitsFor+" .. "+lockSession);
}

} // class LockStatus
