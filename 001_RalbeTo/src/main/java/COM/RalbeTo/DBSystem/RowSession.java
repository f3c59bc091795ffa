package COM.RalbeTo.DBSystem;

/*
A row session represent a row lock for a session.

@see LockSession
*/
class RowSession {

    public int type;                               // Access type
    public LockSession session;                    // Access session
    public int count = 1;                          // Access count
    public RowLock row;                            // The row lock
    public RowSession chain;                       // Next session in chain


/** Create a new RowSession attaching itself to the session.
@param type the row lock type
@param session the LockSession it operates in
@param row the RowLock it points to
*/
public RowSession (int type, LockSession session, RowLock row) {
    this.type = type;
    this.session = session;
    this.row = row;
    // The new RowSession is pushed onto the session's chain under the session monitor. Single
    // locks (bit 0x10000) go to 'single', all others to 'group'.
    synchronized(this.session) {
        if ((this.type & 0x10000) != 0) {
            chain = this.session.single;
            this.session.single = this;
        } else {
            chain = this.session.group;
            this.session.group = this;
        }
    }
}

/** Remove the RowSession again.
*/
public void remove () {
    row.remove(this);
}

} // class RowSession
