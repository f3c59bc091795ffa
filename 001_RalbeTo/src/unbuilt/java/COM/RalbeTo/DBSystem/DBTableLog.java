/*
 * Keeps a transaction log in fixed-size record slots of a block file, with blocking = blkLen /
 * recLen slots per block and 1-based slot numbers in curPtr. A DBLogStream writes and reads the
 * log bytes through the getNext/getPrior/restore methods, and resetLog chooses the direction and
 * starting slot. The calls for a transaction are set, then startLog, then log or logDDL entries,
 * then endLog. endLog either keeps the chain of log blocks or frees it. recover() walks index
 * pages of chains that were left pending, redoes or undoes each chain, then clears its pointer.
 */
package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;
import java.util.Hashtable;

public class DBTableLog extends DBTableBlock implements DBLog, DBBlockStream {

  /**
   * 34 is one byte past HDR_FLAG (33), and 34 plus SIZEDATA (478) gives the 512-byte block that
   * set hands to the stream.
   */
  public static final int SIZEHDR = 34; // SIZE x'22'
  public static final int SIZEDATA = 478;
  public static final int SIZEREC = 48;
  public static final int HDR_NEXT = 1;
  public static final int HDR_PRIOR = 9;
  /**
   * Offset of an int in an index page that counts its 8-byte chain pointers, which start at
   * SIZEHDR.
   */
  public static final int PRE_OFFSET = 17;
  public static final int HDR_SIZE = 17;
  public static final int HDR_REC = 21;
  public static final int HDR_GEN = 25;
  public static final int HDR_FLAG = 33;
  /**
   * Masks the mode bits (0x300) that are copied into a logged op code.
   */
  public static final int MASK_DATA = 768;
  public static final int WRITE = 1;
  public static final int READFORWARD = 2;
  public static final int READBACKWARD = 3;
  public static final int WRITERESTORE = 4;
  
  public static final Long ZEROL = new Long(0L);
  int modeBase;
  int modeIndex;
  boolean reset;
  int dir = WRITE;
  long gen = 0L;
  long beginLog = 0L;
  long beginLogIndex = 0L;
  int beginLogOffset;
  long beginTrans;
  long logLast = 0L;
  DBImpl impl;
  DBMetaFile metaFile;
  int blkLen;
  int recLen;
  int blocking;
  DBLogStream stream;
  DBTransaction trans;
  boolean logChange = false;
  /**
   * Created lazily by getRecover; recover(long, boolean) reads the field directly, so that method
   * calls getRecover first.
   */
  protected DBLogRecover recover = null;
  protected boolean ddl;
  /**
   * When true, the next getNext/getPrior call uses the current slot instead of following a header
   * link.
   */
  protected boolean startLog = true;
  protected long priorPtr;
  protected long savePtr;

//---------------------------------------------------------------------
// Constructors for DBTable Object
//---------------------------------------------------------------------  
  public DBTableLog() {
    super();
  }

  public DBTableLog(DBMetaFile bmf) {
    super(bmf);
    recLen = bmf.recl;
    blkLen = bmf.blkl;
    blocking = blkLen / recLen;
  }
  
  /**
   * Claims a free slot, starting at allot, or just past the file's last block when allot is 0.
   * Each candidate is locked before its flag byte is tested. The lock is kept only when forUpdate
   * is set, so a previous candidate is unlocked only in that case. Example: blocking 10 and recLen
   * 48 put slot 23 in block 2 at byte (22 % 10) * 48 = 96.
   */
  protected int append(boolean forUpdate) throws DBException {
    rec = null; // holder will see it gone
    curPtr = (allot == 0) ? file.last() * blocking : allot - 1;
    int e;
    locked = false;
    do {
      if (locked) stnt.unlock(this);
      curPtr++;
      e = stnt.lock(this, forUpdate ? 462850 : 266241);
      if (e != 0) return e;
      locked = forUpdate;
      file.newPage(this, (curPtr - 1) / blocking);
    } while (page.data[recDisp = (int) ((curPtr - 1) % blocking) * recLen] != -1); // find a free slot
    // Marks the flag byte of the claimed slot so it is no longer free.
    page.data[recDisp] = 64;
    allot = curPtr; // entry allocated
    page.fetch(recDisp, rec = data);
    return 0;
  }
  
  /**
   * Undo runs only on failure, after changes were logged, with mode bit 0x2000 set. It reads the
   * log backward under forced rollback, then restores the write position and flushes.
   */
  public void endLog(boolean success, long logSequence) throws DBException {
    boolean undoLog = !success && logChange && ((modeBase | modeIndex) & 0x2000) != 0;
    if (undoLog) { // Undo the logged changes
      resetLog(READBACKWARD, 0);
      stream.setGen(gen);
      Object forceRollback = DBLock.setForceRollback(stnt.session.lockSession);
      getRecover().undoLog(stnt.session, stream, logSequence);
      DBLock.resetForceRollback(forceRollback);
      resetLog(WRITERESTORE, 0);
      trans.flushLog(0, Long.MAX_VALUE);
      DBSystem.flushLog(stnt.session);
    }
    // Op 7 marks success and op 8 marks failure. recover() uses these ops to decide that a
    // transaction needs no undo.
    log(null, 0L, 0L, (success ? 7 : 8), logSequence);

    stnt.session.tracel(0, 0, 
        new StringBuffer("endLog(").append(success).append(",")
            .append(undoLog).append(",").append(logChange).append(",")
            .append(((modeBase | modeIndex) & 0x4000) != 0).append(")").toString());
    // After an undo the chain is flushed and kept, and beginTrans and logLast are left unchanged.
    if (undoLog) {
      trans.flushLog(0, Long.MAX_VALUE);
      return;
    }
    if (((modeBase | modeIndex) & 0x4000) != 0) {
      if (!success && ddl) {
        // A failed DDL transaction whose header fetches gets header flag bit 1 set. success then
        // becomes true, so the chain is stored forward rather than freed.
        success = fetch(curPtr = beginTrans, false) == 0;
        if (success) { // Flag the transaction header and write it out
          page.data[HDR_FLAG] |= 1;
          page.update();
          file.cleanPage(this);
        }
      }
      if (!success || !logChange) // Trace logs that are discarded
        stnt.session.tracel(1, 0, new StringBuffer("endLog free(").append(
            Long.toHexString(beginTrans)).append(",").append(Long.toHexString(logLast)).append(
            ")  ").append(this).toString());
      if (success && logChange)
        ((DBFileLog) file).storeForward(this, modeBase, modeIndex, beginTrans, logLast);
      else {
        ((DBFileLog) file).free(beginTrans, logLast);
        file.removePage(this);
      }
      beginTrans = logLast = 0;
    }
  }
  
  /**
   * Returns 0 for a slot in use, 2 for flag -1 (free), and 1 for any other flag with the high bit
   * set. For example, 64 gives 0 and (byte) 0x80 gives 1.
   */
  protected int fetch(long curPtr, boolean forUpdate) throws DBException {
    int mode = 0;
    rec = null; // holder will see it gone
    recDisp = (int) ((curPtr - 1) % blocking) * recLen;
    file.newPage(this, (curPtr - 1) / blocking);
    byte flag = page.data[recDisp];
    // High bit set marks an unused slot, -1 a free one
    if ((flag & ~0x7f) != 0) mode = flag == -1 ? 2 : 1;
    return mode;
  }
  
  /**
   * Writes the held page only if its sequence lies in (logSequence, prevSequence].
   */
  public void flush(long logSequence, long prevSequence) throws DBException {
    if (page != null && page.logSequence > logSequence && page.logSequence <= prevSequence)
      file.cleanPage(this);
  }
  
  /**
   * Returns null at the end of the chain (link of 0) or when the linked slot isn't in use.
   */
  public byte[] getNextRead() throws DBException {
    long ptr = curPtr;
    if (startLog) startLog = false;
    else ptr = Value.getLong(page.data, HDR_NEXT);
    if (ptr > 0 && fetch(curPtr = ptr, false) == 0) return page.data;
    return null;
  }

  /**
   * The first call reuses the current block. Later calls mark the current block dirty with the
   * sequence and session that flush checks, allocate a new block through the file, and record it
   * as logLast.
   */
  public byte[] getNextWrite(long logSequence) throws DBException {
    if (startLog) startLog = false;
    else {
      update();
      page.logSequence = logSequence;
      page.logSession = stnt.session;
      ((DBFileLog) file).alloc(this);
      logLast = curPtr;
    }
    return putBuffer();
  }
  
  public byte[] getPriorRead() throws DBException {
    if (startLog) startLog = false;
    else curPtr = Value.getLong(page.data, HDR_PRIOR);
    // Remembered so that restorePriorRead can return to the block just read.
    priorPtr = curPtr;
    return curPtr > 0 && fetch(curPtr, false) == 0 ? page.data : null;
  }
  
  protected DBLogRecover getRecover() {
    if (recover == null) recover = new DBLogRecover();
    return recover;
  }
  
  public void init(Object[] info) {
    super.init(info);
    recLen = meta.recl;
    blkLen = meta.blkl;
    blocking = blkLen / recLen;
  }
  
  /**
   * Type 1 uses modeBase, type 2 uses modeIndex, and any other type gets mode 0, so nothing is
   * logged. If the mode has bit 0x1000, logBits must carry 0x1000 and recObj must be true.
   * Example: mode 0x0302 with logBits 0x0102 gives op 0x100 | 0x02 = 0x102.
   */
  public void log(DBTable tab, int logBits, boolean recObj, long logSequence) throws DBException {

    int mode = 0;
    switch (tab.getType()) {
    case 1:
      mode = modeBase;
      break;
    case 2:
      mode = modeIndex;
    }
    if ((mode & logBits) != 0
        && ((mode & 0x1000) == 0 || (logBits & 0x1000) != 0
            && recObj))
      log(tab, tab.getId(), tab.getRowId(), ((mode & logBits) & MASK_DATA) | (logBits & 0xff), logSequence);
    else
      return;
    // Set only when an entry was written; endLog reads it to choose between keeping and freeing
    // the chain.
    logChange = true;
  }
  
  public void log(RowSource row, long tabId, long rowId, int logOp, long logSequence)
      throws DBException {
    stream.log(row, tabId, rowId, logOp, trans.trans, stnt.session.id, logSequence);
    // Marks the page dirty and stamps it so that flush can find it by sequence.
    update();
    page.logSequence = logSequence;
    page.logSession = stnt.session;
  }
  
  public void logDDL(int ddlBits, long tabId, long crtId, byte[][] dbInfo)
      throws DBException {
    tracel(new StringBuffer("DBTableLog.logDDL(").append(Value.toHex(ddlBits, 4)).append(
        ",").append(tabId).append(",").append(Long.toHexString(crtId)).append(")  ").append(
        Value.toHex(modeBase | modeIndex, 4)).toString());
    if (((modeBase | modeIndex) & ddlBits) != 0) {
      DBSession session = stnt.session;
      stream.logDDL(tabId, crtId, ddlBits & 0xff, trans.trans, session.id, dbInfo,
          new String[] { session.currentUser, session.userCatalog,
              session.userDatabase, session.catalogName, session.database });
      ddl = true;
      logChange = true;
      // A DDL entry forces the page to be written at once instead of waiting for flush.
      file.cleanPage(this);
    }
  }
  
  public void publishHdr(PrintWriter output, boolean value) throws DBException {
  }
  
  public void publishTrans(PrintWriter output, boolean console, boolean value)
      throws DBException {
    // Console output reads forward from beginTrans, otherwise backward from logLast. Afterwards
    // the write position is restored and its block fetched again.
    resetLog(console ? READFORWARD : READBACKWARD, 0);
    while (stream.scanLog())
      publishHdr(output, value);
    resetLog(WRITERESTORE, 0);
    fetch(curPtr, false);
  }
  
  /**
   * Starts at startPtr and stops at the first slot whose high flag bit is clear, that is, one in
   * use. Unlike append, it doesn't mark the slot.
   */
  public int reappend(long startPtr, boolean forUpdate) throws DBException {
    int e;
    if (locked) stnt.unlock(this);
    rec = null; // holder will see it gone
    curPtr = startPtr - 1;
    locked = false;
    do {
      if (locked) stnt.unlock(this);
      curPtr++;
      e = stnt.lock(this, forUpdate ? 462850 : 266241);
      if (e != 0) return e;
      locked = forUpdate;
      file.newPage(this, (curPtr - 1) / blocking);
    } while ((page.data[recDisp = (int) ((curPtr - 1) % blocking) * recLen] & ~0x7f) == 0);
    allot = curPtr;
    return 0;
  }
  
  /**
   * Index pages are chained from slot 1 through HDR_NEXT. A count of 3 ends the pointers at 3 * 8
   * + 34 = 58, giving slots 34, 42 and 50.
   */
  public boolean recover() throws DBException {
    getRecover();
    boolean recover = true;
    boolean stop = true;
    beginLogIndex = 1;
    while (beginLogIndex > 0 && fetch(curPtr = beginLogIndex, false) == 0) {
      int offset = Value.getInt(page.data, PRE_OFFSET) * 8 + SIZEHDR;
      beginLogOffset = SIZEHDR;
      while (beginLogOffset < offset) {
        long beginLogPtr;
        if ((beginLogPtr = Value.getLong(page.data, beginLogOffset)) > 0) {
          // The first chain's result replaces the initial true, and later results are ORed in.
          // Only the first chain is recovered with trace set.
          recover = recover(beginLogPtr, stop) || (!stop && recover);
          stop = false;
          // Recovering a chain moves to other blocks, so the index page is fetched again before
          // its pointer is zeroed. Zeroing stops a later run from recovering the chain again.
          fetch(curPtr = beginLogIndex, false); // return to index page
          Value.putLong(0L, page.data, beginLogOffset);
          page.update();
          file.cleanPage(this);
        }
        beginLogOffset += 8;
      }
      beginLogIndex = Value.getLong(page.data, HDR_NEXT);
    }
    beginLogIndex = 0L;
    // With no pointers found, recovery reports false and logs nothing.
    if (stop) recover = false;
    else {
      if (recover) stnt.session.control.log(0L, 263,
          0L, stnt.session.control.getCatalogName());
    }
    return recover;
  }
  
  /**
   * Scans the chain forward. An op 6 entry without bit 0x4000 in its ctl values starts an undo for
   * its transaction. An op 6 entry with that bit is redone, and the scan stops once redoLog
   * returns false.
   */
  protected boolean recover(long recPtr, boolean trace) throws DBException {
    tracel(new StringBuffer("recover(").append(recPtr).append(",").append(trace).append(")...").toString());
    boolean redo = false;
    boolean undo = false;
    long tag = 0L;
    curPtr = recPtr;
    if (fetch(curPtr, false) == 0) {
      stream.setGen(Value.getLong(page.data, HDR_GEN));
      resetLog(READFORWARD, curPtr);
      DBStnt stnt = new DBStnt(null);
      stnt.session = this.stnt.session;
      // The local statement shares the session but clears lock mask bits 0xff00; it is removed
      // once the scan ends.
      stnt.lockMask &= ~0xff00;
      getRecover();
      Hashtable ids = new Hashtable();
      Hashtable refs = new Hashtable();
      while (stream.scanLog()) {
        tracel(new StringBuffer("op=").append(Integer.toHexString(stream.getOp())).append(
            " ctl=").append(Long.toHexString(stream.getCtl1())).append(",").append(
            Long.toHexString(stream.getCtl2())).toString());
        int logOp = stream.getOp() & 0xff;
        if (logOp == 6) {
          int logBits = (int) (stream.getCtl1() | stream.getCtl2());
          if ((logBits & 0x4000) == 0) {
            tag = stream.getTrans();
            undo = true;
            continue;
          } else {
            stream.setGen(Value.getLong(page.data, HDR_GEN));
            redo = true;
            try {
              if (recover.redoLog(1, stnt, stream, ids, refs, logBits)) continue;
            } catch (DBException e) {
              stnt.session.tracel(0, 0, new StringBuffer("redo ").append(e).toString());
              if (stnt.session.debugOut != null)
                e.printStackTrace(stnt.session.debugOut);
              throw e;
            }
          }
          break;
        }
        if (!undo) continue; // Skip entries before the first open
        // An entry from another transaction ends the scan. An op 7 or 8 entry clears the pending
        // undo, and the scan continues.
        if (tag != stream.getTrans()) break; // Entry of another transaction ends the scan
        undo = logOp != 7 && logOp != 8;
      }
      stnt.remove();
      if (undo) {
        if (trace)
          stnt.session.control.log(0L, 262, 0L, stnt.session.control.getCatalogName());
        resetLog(READBACKWARD, curPtr);
        recover.undoLog(stnt.session, stream, 1L);
        DBSystem.flushLog(stnt.session);
      }
    }
    return undo || redo;
  }
  
  public synchronized void remove() throws DBException {
    // The file stops this log before the base class removes the table.
    if (file != null) ((DBFileLog) file).stopLog(this);
    super.remove();
  }
  
  /**
   * Start points: READBACKWARD starts at logLast, READFORWARD at beginTrans, and WRITERESTORE goes
   * back to WRITE at logLast, ignoring the argument. A nonzero curPtr overrides the start for the
   * other directions. Example: resetLog(READFORWARD, 0) starts at beginTrans.
   */
  public void resetLog(int dir, long curPtr) throws DBException {
    long ptr = logLast;
    this.dir = dir;
    switch (dir) {
    case READBACKWARD:
      if (curPtr != 0) priorPtr = curPtr;
      else priorPtr = this.curPtr;
      break;
    case READFORWARD:
      ptr = beginTrans;
      break;
    case WRITERESTORE:
      this.dir = WRITE;
      curPtr = 0L;
    }
    if (curPtr != 0) ptr = curPtr;
    // The held page is dropped when writing or when the position changes, so the next fetch
    // reloads the block.
    if (this.dir == WRITE || ptr != this.curPtr)
      file.removePage(this);
    this.curPtr = ptr;
    startLog = true;
    stream.resetLog(dir);
  }
  
  public byte[] restoreNextRead() throws DBException {
    curPtr = savePtr;
    savePtr = 0;
    return curPtr > 0 && fetch(curPtr, false) == 0 ? page.data : null;
  }
  
  public byte[] restoreNextWrite() throws DBException {
    curPtr = logLast;
    // startLog is cleared so that the next getNextWrite writes this block and allocates a new one.
    startLog = false;
    return curPtr > 0 && fetch(curPtr, false) == 0 ? page.data : null;
  }
  
  public byte[] restorePriorRead() throws DBException {
    curPtr = priorPtr;
    return curPtr > 0 && fetch(curPtr, false) == 0 ? page.data : null;
  }
  
  public void saveNextRead() {
    savePtr = curPtr;
  }
  
  public void set(DBStnt stnt, DBImpl impl, int modeBase, int modeIndex, boolean reset) {
    this.stnt = stnt;
    this.impl = impl;
    this.modeBase = modeBase;
    this.modeIndex = modeIndex;
    this.reset = reset;
    link = this.stnt.head;
    this.stnt.head = this;
    // stnt must be a DBTransaction, because the cast fails otherwise. It supplies the trans id and
    // flushLog.
    trans = (DBTransaction) this.stnt;
    stream = new DBLogStream();
    stream.set(this, HDR_SIZE, 512);
  }

  public void startLog(long transId, long logSequence) throws DBException {
    // The file decides whether a catalog entry (op 11) opens the log. Mode bit 0x4000 is passed to
    // it.
    boolean writeLog = ((DBFileLog) file).startLog(this, ((modeBase | modeIndex) & 0x4000) != 0);
    // beginLog is set only on the first start, while beginTrans and logLast move to each
    // transaction's first slot.
    if (beginLog == 0) beginLog = curPtr;
    logLast = beginTrans = curPtr;
    startLog = true;
    ddl = false;
    logChange = false;
    stream.resetLog(WRITE);
    if (writeLog) {
      Catalog control = stnt.session.control;
      stream.log(null, control.getCatalogProp(1),
          control.getCatalogProp(2), 11,
          System.currentTimeMillis(), stnt.session.id, logSequence);
    }
    // The op 6 entry carries modeBase and modeIndex as its ctl values. recover tests their 0x4000
    // bit to choose redo over undo.
    log(null, modeBase, modeIndex, 6, logSequence);
  }
  
  public void tracel(String text) {
    stnt.session.tracel(1, 0, text);
  }
}
