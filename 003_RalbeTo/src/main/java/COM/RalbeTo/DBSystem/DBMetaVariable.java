package COM.RalbeTo.DBSystem;

/**
 * Meta data description for a DBTableCache.
 *
 * @see DBTableCache
 * @see DBMeta
 */
public class DBMetaVariable extends DBMetaFile {
 /**
  * The instance of the DBIndirectClass used to build DBAccessor.
  * By default uses DBTableVariable class.
  * 
  * @see DBTableVariable
  * @see DBIndirectClass#makeInstance(Object[])
  */
  protected final static DBIndirectClass tableFile = 
                    new DBIndirectClass("COM.RalbeTo.DBSystem.DBTableVariable", 
		    new Class[]{classForName("COM.RalbeTo.DBSystem.DBMetaVariable")}, 
		    null, 8);
                    
  /**
   * An instance of the DBIndirectClass used to build DBAccessor.
   * By default uses DBTableCache class.
   * 
   * @see DBTableCache
   * @see DBIndirectClass#makeInstance(Object[])
   */
   protected  static DBIndirectClass tableCache = 
                    new DBIndirectClass("COM.RalbeTo.DBSystem.DBTableCache", 
		    new Class[]{ classForName("COM.RalbeTo.DBSystem.DBMetaVariable")},
		    null, 9);

  /**
   * The descriptions of objects in the DBObject.
   * @see DBMetaObject
   */
  public DBMetaObject metaObject;
    
  /**
   * The instance of the DBIndirectClass used to build DBResource.
   * By default uses DBFileVariable class.
   *
   * @see DBFileVariable
   * @see DBIndirectClass#makeInstance(Object[])
   */
   protected final static DBIndirectClass resourceFile = 
                    new DBIndirectClass("COM.RalbeTo.DBSystem.DBFileVariable", 
  		    new Class[]{classForName("COM.RalbeTo.DBSystem.DBImplVariable")},
	  	    null, 8);

  /**
   * An instance of the DBIndirectClass used to build DBResource.
   * By default uses DBCacheFile class.
   * 
   * @see DBCacheFile
   * @see DBIndirectClass#makeInstance(Object[])
   */
   protected static DBIndirectClass resourceCache = 
                    new DBIndirectClass("COM.RalbeTo.DBSystem.DBCacheFile", 
		    new Class[]{classForName("COM.RalbeTo.DBSystem.DBImpl")}, 
		    null, 9);
    
  /**
   * The description of keys in the DBTableVariable.
   * @see KeyedAccess
   */
    public DBMeta[] keys;

  /*
   * The initial allocated space of the data page for the variable record.
   */
   public int recAlloc;
    
  /**
   * The DBMetaVariable instance constructor.
   */
   public DBMetaVariable(DBTableId id,
                         String fileDataSpace, 
	                 String fileName, 
			 int blkl, int recl, int varCount,
			 int recAlloc,
			 DBMetaObject metaObject,
			 ColDescr[] cols,
			 DBMeta[] keys,
			 int mode) {
    // The superclass sets varCount to cols.length; it is overwritten below with the count that was
    // passed in.
    super(id, fileDataSpace, fileName, blkl, recl, cols, mode); 
	this.recAlloc   = recAlloc;
	this.varCount   = varCount;
	this.metaObject = metaObject;
	this.keys       = keys;
  }

  /**
   * Internal use method.  Loads a Class instance for a given class name.
   * @return Class instance for the given class name.
   */
   static Class classForName(String szClassName)  {
    try {
	 return Class.forName(szClassName);
	}
	catch (java.lang.ClassNotFoundException cne) {
	 throw new NoClassDefFoundError(cne.getMessage());
	}
  }

  /** 
   * Compares this DBMetaVariable instance against the given DBMetaVariable instance.
   * @return <i>true</i> if this DBMetaVariable is equal to 
   * the given one.  Otherwise, returns <i>false</i>.
   */
  public boolean equals(Object obj) {
    boolean rc = super.equals(obj) && obj instanceof DBMetaVariable;
    if (rc) {
      DBMetaVariable dm = (DBMetaVariable)obj;
      // Two null metaObject references are equal; a null is never equal to a non-null one.
      rc = (metaObject == null 
	     ? dm.metaObject == null 
             : metaObject.equals(dm.metaObject))
	     && recAlloc == dm.recAlloc && varCount == dm.varCount;
	}
    return rc;
  }
    
  /** 
   * Creates a DBAccessor instance accessed by the DBStnt instance.
   * If the property <i>mode</i> have a FILE_BIT bit set, then the
   * table is stored in the DBTableVariable class.
   * Otherwise, the table is stored in DBTableCache class.
   *
   * @param stnt the DBStnt instance which stores table properties
   * @param mode the mode of the DBAccessor.
   * @return a DBAccessor instance for the table
   * @exception DBException if an error occurs in constructing
   * the DBAccessor instance
   * for this table.
   * @see DBStnt
   * @see DBTableVariable
   * @see DBTableCache
   */
  public DBAccessor makeAccessor(DBStnt stnt, int mode) throws DBException {
    DBTable dbt;
	if ((mergeMode(mode) & FILE_BIT) != 0) {
      dbt = (DBTable)tableFile.makeInstance(stnt.session, new Object[] {this});
      if (dbt == null)
	    throw new DBException(100, fileName);
	}
    else {
      dbt = (DBTable)tableCache.makeInstance(stnt.session, new Object[] {this});
      if (dbt == null) 
	    throw new DBException(101, fileName);
	}
    // The session binding and tabMode are applied here because the instance was built reflectively
    // with the description as its only argument.
    dbt.stnt = stnt;
    dbt.mode = tabMode;
    return dbt;
  }

  /** 
   * Creates a DBResource instance accessed by the DBImpl instance.
   * If the property mode have a FILE_BIT bit set, then the
   * DBResource instance is stored in the DBFileVariable class.
   * Otherwise, the DBResource instance is stored in DBCacheFile class.
   * @param impl the DBImpl instance which requested the resource instance.
   * @param stnt the DBStnt instance which stores table properties
   * @param mode the mode of the DBResource
   * @return a DBResource instance for the table
   * @exception DBException if an error occurs in constructing
   * the DBResource instance for this table.
   * @see DBAccessor
   * @see DBImpl
   * @see DBFileVariable
   * @see DBCacheFile
   * @see DBIndirectClass#makeInstance(Object[])
   */
  public DBResource makeResource(DBStnt stnt, DBImpl impl, int mode)
                                                      throws DBException {
    DBResource dbr;
	if ((mergeMode(mode) & FILE_BIT) != 0) {
      dbr = (DBResource)resourceFile.makeInstance(stnt.session, new Object[] {impl});
      if (dbr == null)
	    throw new DBException(100, fileName);
      ((DBFileVariable)dbr).varCount = varCount;
	}
	else {
      dbr = (DBResource)resourceCache.makeInstance(stnt.session, new Object[] {impl});
      if (dbr == null) 
	    throw new DBException(101, fileName);
	}
    return dbr;
  }
  
  /** Creates a DBTable instance for 
   * the associated DBStnt instance and a specified mode
   * The mode property, if specified, depending on instance of <i>stnt</i> will
   * be overwritten or cleared by property <i>mode</i> of the <i>stnt</i>.
   *
   * @param stnt the DBStnt instance which stores table properties
   * @param mode the mode of the DBTable.
   * @return the DBTable instance.
   * @exception DBException if the error occurs constructing a DBTable.
   * @see DBTable
   * @see DBStnt
   * @see DBMeta
   */
   public DBTable makeTable(DBStnt stnt, int mode) throws DBException {
    DBTable dbt;
    Jit jit = DBSystem.getJit(stnt, this);
    if (jit != null)
      mode = jit.getMode(mode);

	dbt = (DBTable)makeAccessor(stnt,mode);

    // Chain one KeyedAccess per key: the first becomes the table head.
	if (((mode = mergeMode(mode)) & NOKEYS_BIT) == 0 && keys != null) {
      KeyedAccess prev = null;
      for (int i = 0, ct = keys.length; i < ct; i++) {
	    DBMetaKeyed dmk  = (DBMetaKeyed)keys[i];
	    ColDescr[] cols = dmk.cols;
		KeyDescr[] keyExp;
	    // Cache indexes locate key columns by position in the table, so each key column id is
	    // mapped through getDisp; a column missing from the table yields position -1.
	    if ((mode & FILE_BIT) == 0) {
          keyExp = new KeyDescr[cols.length];
          for (int j = 0; j < keyExp.length; j++) {
            ColDescr cd = cols[j];
	        keyExp[j] = new KeyDescr(cd.type, cd.len, getDisp(cd.disp), true);
	          }
	        }
	        else
              keyExp = (KeyDescr[])cols;
	    KeyedAccess kob = new DBMetaKeyed(dmk, keyExp).makeKeyed(stnt, mode);
            // The first key becomes the head and each later one hangs off the previous key's
            // chain, keeping the order of the keys array.
            if (i == 0) 
              dbt.head = kob;
          else
            prev.chain = kob;
		prev = kob;
	   }
    }

    return jit != null ? (DBTable)jit.getProxy(dbt, mode) : dbt;
  }
  
  public String toString() {
      StringBuffer sb = new StringBuffer("MetaVariable:")
      .append(getName());
      return sb.toString(); 
  }
}
