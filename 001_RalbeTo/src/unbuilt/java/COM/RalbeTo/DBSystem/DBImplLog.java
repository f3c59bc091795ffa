/*
 * Acts as both the implementation and its own metadata for a log table backed by one File, with
 * bit 1 of the mode choosing between a real file and a cache partition. makeAccessor and
 * makeResource build their objects through DBIndirectClass lookups by class name and throw a
 * DBException when no instance comes back. load and store do nothing, and equality and hashing are
 * based on the file together with the type.
 */
package COM.RalbeTo.DBSystem;

import java.io.File;

public class DBImplLog extends DBMetaFile implements DBImpl {
File file;
protected int type;
/**
 * Identifies the database the resource belongs to.
 */
protected Object databaseReference;
protected final static DBIndirectClass logFile = new DBIndirectClass("COM.RalbeTo.DBSystem.DBTableLog", 8);
protected static DBIndirectClass logCache = new DBIndirectClass("COM.RalbeTo.DBSystem.DBLogCache", 9);
protected final static DBIndirectClass resourceFile = new DBIndirectClass("COM.RalbeTo.DBSystem.DBFileLog", 8);
public DBImplLog(DBStnt session,File subPath) {
  this(session,subPath,0);
}
public DBImplLog(DBStnt session,File subPath,int mode) {
  // The superclass receives an empty column list, so getCols reports zero columns.
  super(new DBTableId(null,0,0,3),"",subPath.getName(),512,512,new ColDescr[0],mode);
  this.databaseReference = session.session.control.getCatalogMonitor();
  file = subPath;
  // The type is read from the mode that the superclass constructor stored, so it must run after
  // super.
  type = ((this.mode & 1) != 0) ? DBImpl.FILE : DBImpl.CACHE;
}
public boolean delete() {
  // Cache logs are never deleted, and this returns false for them.
  return type == DBImpl.FILE && file.delete();
}
/**
 * Equal to another log implementation of the same file and type.
 */
public boolean equals(Object obj) {
  // Any other DBImpl matches only if it is a DBImplLog with an equal file and type; an object that
  // is not a DBImpl falls back to the superclass comparison.
  return (obj instanceof DBImpl) ? obj instanceof DBImplLog && file.equals(((DBImplLog)obj).file) && type == ((DBImplLog)obj).type : super.equals(obj);
}
/**
 * Force true on existence for temporary tables.
 */
public boolean exists() {
  return type == DBImpl.CACHE || file.exists();
}
public int getCols() {
  return 0;
}
/**
 * Returns an object referencing the database being accessed.
 */
public Object getDatabaseReference() {
  return databaseReference;
}
public File getFile() {
  return file;
}
/**
 * Get the common path to all the files in a database.
 */
public File getImplPath() {
  return file.getParentFile();
}
public DBMeta getMeta() {
  return this;
}
public String getName() {
  return file.getName();
}
public DBImpl getObjImpl() {
  return null;
}
public int getType() {
  return type;
}
public int hashCode() {
  // Type is folded in with XOR so that hashing stays consistent with equals, which also compares
  // type.
  return file.hashCode() ^ type;
}
public void load(DBStnt session,DBMeta emeta) throws DBException {}
public DBAccessor makeAccessor(DBStnt session,int mode) throws DBException {
  DBLog natm;
  // With bit 1 set in the merged mode, a file log is built and its mode is forced to 16; otherwise
  // a cache log is built. A null instance raises error 100 or 101 respectively.
  if ((mergeMode(mode) & 1) != 0) {
    if ((natm = (DBLog)logFile.makeInstance(session.session,new Object[] { this })) == null)
      throw new DBException(100,getName());
    ((DBTable)natm).mode = 16;
  } else if ((natm = (DBLog)logCache.makeInstance(session.session,new Object[] { this })) == null)
    throw new DBException(101,getName());
  return natm;
}
public DBResource makeResource(DBStnt session) throws DBException {
  return makeResource(session,this,mode);
}
public DBResource makeResource(DBStnt session,DBImpl impl,int mode) throws DBException {
  DBResource nres = null;
  // In cache mode no resource is made and null is returned.
  if ((mergeMode(mode) & 1) != 0) {
    if ((nres = (DBResource)resourceFile.makeInstance(session.session,new Object[] { impl })) == null)
      throw new DBException(100,getName());
  }
  return nres;
}
public void store(DBStnt session,DBMeta emeta,DBMeta cmeta) throws DBException {}
/**
 * Returns the log name for debugging.
 */
public String toString() {
  return "DBImplLog:" + getName();
}
}
