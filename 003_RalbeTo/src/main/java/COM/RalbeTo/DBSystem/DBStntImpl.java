package COM.RalbeTo.DBSystem;

/**
 * Local implementation of DBStnt.  
 *
 * @see DBStnt
 */
class DBStntImpl extends DBStnt {
 /**
  * The DBStntImpl instance constructor.
  * @param session DBSession instance.
  */
  public DBStntImpl(DBSession session) {
    // No parent statement is passed; the session is set directly.
    super(null);
    this.session = session;
  }

 /**
  * Does no locking.
  * @param table DBTable instance to be locked.
  * @param timeout timeout mode to lock a DBTable.
  * @return always 0.
  */
  public int lock(DBTable table, int timeout) {
    // No locking is done, so nothing here keeps callers from sharing a table.
    return 0;
  }
  
 /**
  * Does nothing, as no lock is taken.
  */
  public void unlock(DBTable table) {
  }
}
