package COM.RalbeTo.DBSystem;

import java.io.File;

/**
 * A table file whose records are kept in pages that are linked into free chains by the
 * amount of free space they hold.  Large objects are kept in a separate object file.
 * <p>
 * The first byte of each page marks its state (-1 new, 64 initialized) and the first
 * byte of each record slot marks the record (-128 deleted, -64 in use).
 * @hidden
 */
public class DBFileVariable extends DBFileHeader implements DBAccessor {
  // offsets of the fields in the page header
  public final static int PRE_NUM_RECS = 1,
                   PRE_DEL_RECS = PRE_NUM_RECS + 4,
                   PRE_BOTTOM_VAR = PRE_DEL_RECS + 4,
                   PRE_FREE_HEAD = PRE_BOTTOM_VAR + 4,
                   PRE_FREE_SIZE = PRE_FREE_HEAD + 4,
                   PRE_CHAIN = PRE_FREE_SIZE + 4,
                   PRE_SIZE = PRE_CHAIN + 8;
  /**
   * Upper bounds of the 26 free chains; a page goes on the chain whose bound its free space falls
   * under, and the last entry caps the top chain at the largest int.
   */
  public final static int[] varPower = {0x10,0x20,0x40,0x80,0x100,0x200,0x400,0x800,0x1000,0x2000,0x4000,0x8000,0x10000,0x20000,0x40000,0x80000,0x100000,0x200000,0x400000,0x800000,0x1000000,0x2000000,0x4000000,0x8000000,0x10000000,0x7fffffff};
  public int preSize = PRE_SIZE,
             minBottom = PRE_SIZE;
  public DBFileObject objFile = null;
public DBFileVariable() {
}
public DBFileVariable(DBImpl impl) {
  this(impl,512);
}
public DBFileVariable(DBImpl impl,int blockLen) {
  super(impl,(short)1,varPower,blockLen);
  DBMetaVariable meta = (DBMetaVariable)this.impl.getMeta();
  recLen = meta.recl;
  recAlloc = meta.recAlloc;
  // The file header and the first block share 512 bytes, so a larger block leaves a smaller
  // header.
  hdrSize = 512 - blkLen;
  objFileName = ((DBImplVariable)this.impl).getObjFile();
  objDataSpace = (meta.metaObject != null) ? meta.metaObject.fileDataSpace : null;
  objBaseName = (meta.metaObject != null) ? meta.metaObject.fileName : null;
  // The first block holds the header, so data starts one block into the file.
  highWater = blkLen;
}
public DBFileVariable(DBImplVariable impl) {
  this(impl,512);
}
/**
 * Allocates space in an existing data page for a record of a given length.
 * 
 * @param   page   data page to be searched
 * @param   reclen   length of record to be allocated
 * @param   delOk   true to allocate a fixed length record slot, reusing deleted slots
 * @return   if successful the offset to allocated (or deleted) record or zero if not successful
 */
protected int alloc(DBPageVariable page, int reclen, boolean delOk) {
  int off = 0, i = preSize;
  if (delOk) {
    // first search blocks for deleted record space if page not empty
    int end = i + Value.getInt(page.data,PRE_NUM_RECS) * recLen;
    while (i < end && page.data[i] != -128)
      i += recLen;
    if (i < end) {
      off = i;
      undelete(page,off);
    } else if (i + recLen <= Value.getInt(page.data,PRE_BOTTOM_VAR)) {
      i = Value.getInt(page.data,PRE_NUM_RECS);
      Value.putInt(i + 1,page.data,PRE_NUM_RECS);
      Value.putInt(Value.getInt(page.data,PRE_FREE_SIZE) - recLen,page.data,PRE_FREE_SIZE);
      // A new slot is marked in use before its offset is returned; a slot counts as free only when
      // marked -128.
      page.data[i * recLen + preSize] = -64;
      off = i * recLen + preSize;
      page.update();
    } else // no space in page
      off = 0;
  } else
    off = page.alloc(reclen);
  return off;
}
/**
 * Allocates space in the data file for a fixed length record.  The file position of the allocated record is returned.  An offset of zero means that the record allocation was unsuccessful.
 */
public synchronized int alloc(DBTableVariable tm) throws DBException {
  return allocSpace(tm,0);
}
/**
 * Allocates space in the data file to store at least reclen bytes.  The file position of the allocated record is returned.  An offset of zero means that the record allocation was unsuccessful.
 */
public synchronized int alloc(DBTableVariable tm,int reclen) throws DBException {
  int offset = 0;
  if (reclen > 0)
    offset = allocSpace(tm,reclen);
  return offset;
}
/**
 * Allocates space in the blob file to store at least a given number of bytes.
 */
public synchronized long allocObject(DBTableVariable tm,int reclen) throws DBException {
  long offset = 0;
  if (objFile != null && file != null)
    offset = objFile.allocData(tm,reclen);
  return offset;
}
/**
 * Allocates space in the file. First the free chains are searched to determine if there is any previously unused file space suitable for the requested allocation. If not, then the last page is extended.
 * @param   reclen   length of record to be allocated, or zero for a fixed length record
 * @return   if successful an offset for the allocated record (or deleted) else zero
 */
protected int allocSpace(DBTableVariable tm,int reclen) throws DBException {
  // Variable length records get 4 extra bytes, which hold the length written at the record's start
  // once it is allocated.
  int reclen2 = (reclen == 0) ? recAlloc : reclen + 4;
  int off = 0,
      i;
  DBPageVariable page = null;
  int j = requestIndex(reclen2);
  for (i = j;off == 0 && i < 26;i += 1) {
    boolean replace = true;
    long nxt = 0,
         curr = Value.getLong(hdr,304 + i * 8);
    while (off == 0 && curr > 0 && replace) {
      page = (DBPageVariable)newPage(curr);
      nxt = Value.getLong(page.data,PRE_CHAIN);
      // A page that chains to itself closes its chain, so the walk stops there instead of looping.
      if (nxt == curr) {
        tm.stnt.session.tracel(0,0,"**bug 2** free chain loop for " + i +
        " @ " + Long.toHexString(curr) + " head=" + Long.toHexString(Value.getLong(hdr,304 + i * 8)) + "  " +impl);
        nxt = 0;
        break;
      }
      if (reclen == 0)
        check(page); // ignored
      off = alloc(page,reclen2,reclen == 0);
      // The page's chain is worked out again after allocating, since its free space has changed.
      j = pageIndex(page);
      if (j >= indexStart) {
        if (off > 0) {
          replace = false;
          if (rechain(page,i) == false) {
            // When the page cannot be moved, it becomes the head of the chain its free space now
            // fits.
            Value.putLong(curr,hdr,304 + j * 8);
            hdrDirty = true;
          }
        } else
          replace = rechain(page,i);
      } else if (off > 0) {
        replace = false;
        rechain(page,i);
      }
      if (off == 0) {
        curr = nxt;
        removePage(page);
      }
    }
    // Unless the page is kept where it is, the chain head moves past the pages that were visited.
    if (replace) {
      Value.putLong(nxt,hdr,304 + i * 8);
      hdrDirty = true;
    }
  }
  // if off == 0 request new chain assignment
  if (off == 0) {
    int status = 1;
    // With no free chain able to serve the request, the last page is tried first, then a fresh
    // page is appended.
    if (last() > 0)
      page = (DBPageVariable)newPage(lastBlk);
    else {
      status = 2;
      page = appendPage(null);
    }
    if (reclen == 0)
      check(page); // ignored
    off = alloc(page,reclen2,reclen == 0);
    if (off == 0) {
      status = 3;
      page = appendPage(page);
      if (reclen == 0)
        check(page); // ignored
      off = alloc(page,reclen2,reclen == 0);
    }
  }
  if (off > 0) {
    page.update();
    if (reclen == 0) {
      removePage(tm);
      tm.page = page;
    } else {
      removePage(tm.dataPage);
      tm.dataPage = page;
      // The record length goes in the first 4 bytes of the allocated space.
      Value.putInt(reclen,page.data,off);
    }
    if (tm.page != null && tm.dataPage != null && tm.page.blkPtr == tm.dataPage.blkPtr && tm.page != tm.dataPage) {
      DBTableFile tf = head; while (tf != null && tf != tm) tf = tf.chain;
      tm.stnt.session.tracel(0,0," **bug 1** at (" + reclen + ") " + Long.toHexString(tm.page.blkPtr) + "," + Long.toHexString(tm.dataPage.blkPtr) + "   " + tm.page + "," + tm.dataPage + "  " + (tf != null) + "  [" + page + "] " + impl);
      }
  }
  return(off);
}
/**
 * Appends a new page to the file and initializes its header.
 * @param   page   page to start from, or null
 * @return   initialized page at the end of the file
 */
protected DBPageVariable appendPage(DBPageVariable page) throws DBException {
  // Block zero holds the file header, so an empty file starts appending at block 1.
  if (last() == 0)
    lastBlk += 1;
  // Only a page at lastBlk that is still unused (first byte -1) is taken; a used page at the end
  // is taken off its chain and the end moves one block on.
  while (page == null || page.blkPtr != lastBlk || page.data[0] != -1) {
    if (page != null) {
      if (page.blkPtr == lastBlk) {
        rechain(page,-1);
        lastBlk += 1;
      }
      removePage(page);
    }
    page = (DBPageVariable)newPage(lastBlk);
  }
  // Usable space is rounded down to whole 8 bytes; for example, 512 byte blocks give (512 - 33) /
  // 8 * 8 = 472.
  int size = (blkLen - preSize) / 8 * 8;
  // initialize page header and mark page as active
  page.data[0] = 64;
  Value.putInt(0,page.data,PRE_NUM_RECS);
  Value.putInt(0,page.data,PRE_DEL_RECS);
  Value.putInt(size + preSize,page.data,PRE_BOTTOM_VAR);
  Value.putInt(0,page.data,PRE_FREE_HEAD);
  Value.putInt(size,page.data,PRE_FREE_SIZE);
  // A page whose chain pointer holds its own address is on no chain.
  Value.putLong(lastBlk,page.data,PRE_CHAIN);
  page.update();
  return page;
}
/**
 * Check the page to ensure that all records are marked properly. This method is used only for debugging.
 * @return   a string containing the record, deleted, marked deleted and unknown counts
 */
private String check(DBPageVariable page) {
  int recs = Value.getInt(page.data,PRE_NUM_RECS),
      del = Value.getInt(page.data,PRE_DEL_RECS),
      zero = 0,
      other = 0,
      count = recs;
  // The count is capped at the number of slots a page can hold, so a bad record count cannot read
  // past the page.
  if (count > (blkLen - preSize) / recLen)
    count = (blkLen - preSize) / recLen;
  for (int i = 0;i < count;i += 1)
    switch (page.data[preSize + i * recLen]) {
    case -128:
      zero += 1;
      break;
    case -64:
    case 64:
      break;
    default:
      other += 1;
      break;
    }
  return("(" + (recs > (blkLen - preSize) / recLen ? "*" : "") + recs + "," + del + "," + zero + "," + other + ")");
}
/**
 * Closes the file.
 */
public void close() throws DBException {
  if (objFile != null)
    objFile.closeFile(this);
  super.close();
}
/**
 * Frees a record retrieved by previous alloc().  Fixed length records are marked as deleted, or dropped when they are at the top of the page; other records are freed in the page.  The page is then moved to the free chain that fits its free space.
 * 
 * @param   pos   position of the record
 * @param   delete   true for a fixed length record
 */
public synchronized void free(DBTableVariable accessor,long pos,boolean delete) throws DBException {
  if (file == null)
    exceptionClosed();
  DBPageVariable page = (DBPageVariable)newPage(pos / blkLen);
  int j = pageIndex(page);
  if (delete) {
    check(page);
    int off = (int)(pos % blkLen),
      i = Value.getInt(page.data,PRE_DEL_RECS);
    // off counts slots here, not bytes. When the last slot is freed, the deleted slots right below
    // it are dropped too, and the record count shrinks.
    if (off == Value.getInt(page.data,PRE_NUM_RECS) - 1) {
      int k = off;
      while (off > 0 && page.data[preSize + (off - 1) * recLen] == -128)
        off -= 1;
      Value.putInt(off,page.data,PRE_NUM_RECS);
      i -= k - off;
      // Frees the dropped slots and the slot being freed; this assumes that slot was not already
      // marked deleted.
      Value.putInt(Value.getInt(page.data,PRE_FREE_SIZE) + (k + 1 - off) * recLen,page.data,PRE_FREE_SIZE);
    } else {
      page.data[preSize + off * recLen] = -128;
      i += 1;
    }
    Value.putInt(i,page.data,PRE_DEL_RECS);
    page.update();
  } else
    page.free((int)(pos % blkLen));
  // The last page is not rechained, since allocation falls back to it anyway.
  if (pos / blkLen != last())
    rechain(page,j);
  removePage(page);
}
/**
 * Frees the blob containing the indicated data.
 */
public synchronized boolean freeObject(DBTableVariable accessor,long offset) throws DBException {
  boolean completed = false;
  if (objFile != null) {
    objFile.removePage(accessor.objPage);
    accessor.objPage = (DBPageObject)objFile.newPage(offset);
    completed = objFile.freeData(accessor);
  }
  return completed;
}
public DBAccessor getAccessor() {
  return this;
}
public DBImpl getImpl() {
  return impl;
}
public DBMeta getMeta() {
  return objFile.getImpl().getMeta();
}
public DBResource getResource() {
  return objFile;
}
public void init(Object[] parms) {
  // The argument layout matches the constructor: impl, chain-header flag, chain bounds, then block
  // length (512 when not given).
  super.init(new Object[] { parms[0], new Short((short)1), varPower, (parms.length > 1) ? parms[1] : new Integer(512) });
  DBMetaVariable meta = (DBMetaVariable)impl.getMeta();
  recLen = meta.recl;
  recAlloc = meta.recAlloc;
  hdrSize = 512 - blkLen;
  objFileName = ((DBImplVariable)impl).getObjFile();
  objDataSpace = (meta.metaObject != null) ? meta.metaObject.fileDataSpace : null;
  objBaseName = (meta.metaObject != null) ? meta.metaObject.fileName : null;
  highWater = blkLen;
}
/**
 * Assigns a new DBPageVariable to a variable length accessor.
 * 
 */
public synchronized void newDataPage(DBTableVariable atm,long blk) throws DBException {
  // A page the accessor already holds is kept; exceptionClosed throws only for a closed file.
  if (atm.dataPage != null && atm.dataPage.blkPtr == blk)
    exceptionClosed();
  else {
    removePage(atm.dataPage);
    atm.dataPage = null;
    atm.dataPage = (DBPageVariable)newPage(blk);
  }
  if (atm.page != null && atm.page.blkPtr == blk && atm.page != atm.dataPage) {
    DBTableFile tf = head; while (tf != null && tf != atm) tf = tf.chain;
    atm.stnt.session.tracel(0,0," **bug 1** at newDataPage() " + Long.toHexString(atm.page.blkPtr) + "," + Long.toHexString(blk) + "   " + atm.page + "," + atm.dataPage + "  " + (tf != null) + "  " + impl);
  }
}
/**
 * Creates an empty page of this file.
 */
protected DBPage newPage() {
  return(new DBPageVariable(this));
}
/**
 * Returns the page at the given block, reusing a data page already held by an accessor.
 */
protected DBPage newPage(long addr) throws DBException {
  DBPage page = null;
  for (DBTableVariable i = (DBTableVariable)head;i != null;i = (DBTableVariable)i.chain)
    if (i.dataPage != null && i.dataPage.blkPtr == addr) {
      (page = i.dataPage).ref += 1;
      break;
    }
  if (page == null)
    page = super.newPage(addr);
  return(page);
}
/**
 * Assigns a new DBPageVariable to a variable length accessor.
 * 
 */
public synchronized void newPage(DBTableFile accessor,long blk) throws DBException {
  super.newPage(accessor,blk);
  DBTableVariable atm = (DBTableVariable)accessor;
  if (atm.dataPage != null && blk == atm.dataPage.blkPtr && atm.page != atm.dataPage) {
    DBTableFile tf = head; while (tf != null && tf != atm) tf = tf.chain;
    atm.stnt.session.tracel(0,0," **bug 1** at newPage() " + Long.toHexString(blk) + "," + Long.toHexString(atm.dataPage.blkPtr) + "   " + atm.page + "," + atm.dataPage + "  " + (tf != null) + "  " + impl);
  }
}
/**
 * Opens the file.
 */
public synchronized void open(DBStnt session,int mode) throws DBException {
  if (objFileName != null && objFile == null)
    DBSystem.attach(session,new DBImplFile(session,new File(objFileName.getParent()),((DBMetaVariable)impl.getMeta()).metaObject),this);
  super.open(session,mode);
  if (objFile != null)
    objFile.open(session,mode);
}
/**
 * Computes the free chain to which the page should be rostered. A result of -1 indicates that the page is full. No free space available.
 * @return   free chain number
 */
protected int pageIndex(DBPageVariable page) {
  int j = -1,
      k = Value.getInt(page.data,PRE_FREE_SIZE);
  // A page counts as free if it can take one more fixed slot and a full record allocation, or if
  // it has deleted slots to reuse.
  if ((Value.getInt(page.data,PRE_NUM_RECS) + 1) * recLen + preSize <= Value.getInt(page.data,PRE_BOTTOM_VAR) && k >= recAlloc ||
      Value.getInt(page.data,PRE_DEL_RECS) > 0 && k >= recAlloc - recLen)
    j = requestIndex(k) - 1;
  return(j);
}
/**
 * Reopens a record if it lies within the page's records and is marked deleted.
 * @return   true if the record was undeleted
 */
public synchronized boolean realloc(DBTableVariable accessor,long pos,int byteOffset) throws DBException {
  newPage(accessor,pos);
  // byteOffset must lie within the page's records and point at a slot marked deleted.
  boolean status = byteOffset < Value.getInt(accessor.page.data,PRE_NUM_RECS) * recLen + preSize && accessor.page.data[byteOffset] == -128;
  if (status)
    undelete((DBPageVariable)accessor.page,byteOffset);
  return(status);
}
/**
 * Moves the page from its current free chain to the chain that fits its free space.
 * @param   indexInc   the free chain the page is on, or below indexStart if none
 * @return   true if rechained
 */
protected boolean rechain(DBPageVariable page,int indexInc) throws DBException {
  int j = pageIndex(page),
      indexDec = indexInc;
  // No move is needed when the page is already on the right chain.
  boolean status = indexDec != j || indexDec < indexStart;
  if (status) {
    // rechain page at required level
    long toPage,
         pgAddr = page.blkPtr,
         chainFwd = Value.getLong(page.data,PRE_CHAIN);
    boolean chainLast = chainFwd == pgAddr;
    if (indexDec >= indexStart) {
      // the page must head its current chain to be unlinked
      if (Value.getLong(hdr,304 + indexDec * 8) != pgAddr)
        return(false);
      Value.putLong(!chainLast ? chainFwd : 0,hdr,304 + indexDec * 8);
      hdrDirty = true;
    } else if (!chainLast)
      return(false);
    if (j >= indexStart) {
      // link page at the head of its new chain
      if ((toPage = Value.getLong(hdr,304 + j * 8)) == pgAddr)
        return(false);
      Value.putLong(toPage,page.data,PRE_CHAIN);
      page.update();
      cleanPage(page);
      Value.putLong(pgAddr,hdr,304 + j * 8);
      cleanHdr();
    } else {
      Value.putLong(pgAddr,page.data,PRE_CHAIN);
      page.update();
    }
  }
  return(status);
}
/**
 * Makes the blob containing the indicated data the current page.
 */
public synchronized boolean referenceObject(DBTableVariable accessor,long offset) throws DBException {
  boolean s = false;
  if (objFile != null) {
    objFile.removePage(accessor.objPage);
    accessor.objPage = (DBPageObject)objFile.newPage(offset);
    s = objFile.referenceData(accessor);
  }
  return(s);
}
/**
 * Removes the accessor, releasing its data and object pages. The object file is released with the last accessor.
 */
public synchronized boolean remove(DBAccessor _atm) throws DBException {
  DBTableVariable atm = (DBTableVariable)_atm.getAccessor();
  if (file != null) {
    removePage(atm.dataPage);
    atm.dataPage = null;
    if (objFile != null) {
      objFile.removePage(atm.objPage);
      // Only the last accessor releases the object file, and it logs the close if it is that
      // file's last reference.
      if (head == atm && atm.chain == null && objFile.refs.size() == 1)
        atm.stnt.session.tracel(1,0,"#close(" + (DBFile.opens -= 1) + ") " + objFile.fileName);
      if (head == atm && atm.chain == null)
        objFile.removeFile(this);
    }
  }
  return(super.remove(_atm));
}
/**
 * Sets the high water mark, adding the live records of the page at the mark to the record count.
 */
protected void setHighWater(long newMark) {
  try {
    DBPageVariable page = (DBPageVariable)newPage(newMark / blkLen);
    // An unused page (-1) adds no records.
    if (page.data[0] != -1)
      recCount += Value.getInt(page.data,PRE_NUM_RECS) - Value.getInt(page.data,PRE_DEL_RECS);
    removePage(page);
    super.setHighWater(newMark);
  } catch (DBException e) {}
}
public void setResource(DBResource resource) {
  objFile = (DBFileObject)resource;
}
/**
 * Undelete a record that has been marked deleted.
 * @param   n   position of record to be undeleted in bytes
 */
protected void undelete(DBPageVariable page,int n) {
  Value.putInt(Value.getInt(page.data,PRE_DEL_RECS) - 1,page.data,PRE_DEL_RECS);
  page.data[n] = -64;
  page.update();
}
}
