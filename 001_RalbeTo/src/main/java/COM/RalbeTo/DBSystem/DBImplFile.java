package COM.RalbeTo.DBSystem;

import java.io.File;

/**
 * An implementation for a generic, file based table.
 * 
 */
public class DBImplFile extends File implements DBImpl {
protected DBMeta meta;
protected int type,
              mode;
/**
 * Identifies the database the resource belongs to.
 */
protected Object databaseReference;
protected File path;
public DBImplFile(File subPath,DBMeta meta) {
  this(subPath,meta,0);
}
/**
 * Without a session the database reference stays null.
 */
public DBImplFile(File subPath,DBMeta meta,int mode) {
  // The file name comes from the metadata, resolved under subPath.
  super(subPath,((DBMetaFile)meta).fileName);
  this.path = subPath;
  this.meta = meta;
  this.mode = mode;
  // Bit 1 of the merged mode chooses a real file; without it the table lives in the cache.
  type = ((this.meta.mergeMode(mode) & 1) != 0) ? DBImpl.FILE : DBImpl.CACHE;
}
public DBImplFile(DBStnt session,File subPath,DBMeta meta) {
  this(session,subPath,meta,0);
}
public DBImplFile(DBStnt session,File subPath,DBMeta meta,int mode) {
  this(subPath,meta,mode);
  this.databaseReference = session.session.control.getCatalogMonitor();
}
/**
 * Deletes only real files.
 */
public boolean delete() {
  // Cache tables have no file on disk, so deleting them reports false.
  return type == DBImpl.FILE && super.delete();
}
/**
 * Equal only to an implementation of the same file and the same type.
 */
public boolean equals(Object object) {
  // Two implementations over the same path but of different types are not equal.
  return super.equals(object) && object instanceof DBImpl && type == ((DBImpl)object).getType();
}
/**
 * Force true on existence for temporary tables.
 */
public boolean exists() {
  return type == DBImpl.CACHE || super.exists();
}
public int getCols() {
  return meta.cols.length;
}
/**
 * Returns an object referencing the database being accessed.
 */
public Object getDatabaseReference() {
  return databaseReference;
}
public File getFile() {
  return this;
}
/**
 * Get the common path to all the files in a database.
 */
public File getImplPath() {
  return path;
}
public DBMeta getMeta() {
  return meta;
}
public String getName() {
  return getPath();
}
public DBImpl getObjImpl() {
  return null;
}
public int getType() {
  return type;
}
public void load(DBStnt session,DBMeta emeta) throws DBException {
  DBStnt internal = new DBStntInternal(session.session);
  DBTable etable = emeta.makeTable(internal,38);
  DBTable ctable = makeTable(internal,37,emeta);
  try {
    etable.open(7);
    ctable.open(1);
    ColDescr[] cols = emeta.cols;
    int ncols = cols.length;
    // Rows are copied until the source runs out or an append fails; each appended row is filled
    // column by column and then inserted.
    while (ctable.fetchNext(false) == 0 && etable.reappend(ctable.getTag(),false) == 0) {
      for (int i = 0;i < ncols;i += 1)
        etable.putValue(cols[i].getValue(ctable),i,0);
      etable.insertBase(); // ignored
    }
  } finally {
    ctable.remove();
    etable.remove();
  }
}
public DBResource makeResource(DBStnt session) throws DBException {
  return meta.makeResource(session,this,mode);
}
protected DBTable makeTable(DBStnt session,int mode,DBMeta meta) throws DBException {
  // This class has no container table format, so load and store need a subclass that supplies one.
  return null;
}
public void store(DBStnt session,DBMeta emeta,DBMeta cmeta) throws DBException {
  DBStnt internal = new DBStntInternal(session.session);
  DBTable etable = emeta.makeTable(internal,38);
  DBTable ctable = makeTable(internal,33,cmeta);
  try {
    etable.open(1);
    ctable.open(7);
    ColDescr[] cols = emeta.cols;
    int ncols = cols.length;
    // The reverse of load: rows go from the table into the container, column by column.
    while (etable.fetchNext(false) == 0 && ctable.appendBase(false) == 0) {
      for (int i = 0;i < ncols;i += 1)
        cols[i].putValue(ctable,etable.getValue(cols[i].type,i,0));
      ctable.insertBase(); // ignored
    }
  } finally {
    ctable.remove();
    etable.remove();
  }
}
/**
 * Returns the short file name.
 */
public String toString() {
  return super.getName();
}
}
