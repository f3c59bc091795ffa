package COM.RalbeTo.DBSystem;

/**
 * Meta data description for a DBFileIndex and DBTreeResource.
 *
 * @see DBResource
 * @see DBFileIndex
 * @see DBTreeResource
 * @see DBMeta
 * @see DBMetaVariable
 */
public class DBMetaKeyed extends DBMetaVariable {
 /**
  * Table mode for the DBMetaKeyed.
  */
  public int keyedMode;
  
 /**
  * Number of keys.
  */
  public int scount;
  
 /**
  * Keys description.
  */
  public KeyDescr[] keyExp;

  /**
   * The instance of the DBIndirectClass used to build DBAccessor.
   * By default uses KeyedNdx class.
   * 
   * @see KeyedNdx
   * @see DBIndirectClass#makeInstance(Object[])
   */
   protected static DBIndirectClass keyedFile = 
                   new DBIndirectClass("COM.RalbeTo.DBSystem.KeyedNdx", 
		   new Class[]{classForName("COM.RalbeTo.DBSystem.DBMetaKeyed"),
		   	       DBMetaVariable.tableFile.getIndirectClass()}, 
			  null, 8);

  /**
   * An instance of the DBIndirectClass used to build the Sortable Accessor.
   * By default uses SortNdx class.
   * 
   * @see SortNdx
   * @see DBIndirectClass#makeInstance(Object[])
   */
   protected static DBIndirectClass sortedFile = 
                    new DBIndirectClass("COM.RalbeTo.DBSystem.SortNdx", 
		    new Class[]{classForName("COM.RalbeTo.DBSystem.DBMetaKeyed"),
		    		DBMetaVariable.tableFile.getIndirectClass(),}, 
			    null, 8);

  /**
   * An instance of the DBIndirectClass used to build DBAccessor.
   * By default uses DBTreeAccessor class.
   *
   * @see DBTreeAccessor
   * @see DBIndirectClass#makeInstance(Object[])
   */
   protected static DBIndirectClass keyedCache = 
                    new DBIndirectClass("COM.RalbeTo.DBSystem.DBTreeAccessor", 
		    new Class[]{
		    	classForName("COM.RalbeTo.DBSystem.DBMetaKeyed")}, 
			    null, 9);

  /**
   * An instance of the DBIndirectClass used to build DBResource.
   * By default uses DBFileIndex class.
   *
   * @see DBFileIndex 
   * @see DBIndirectClass#makeInstance(Object[])
   */
   protected final static DBIndirectClass resourceFile = 
                    new DBIndirectClass("COM.RalbeTo.DBSystem.DBFileIndex", 
		    new Class[]{classForName("COM.RalbeTo.DBSystem.DBImpl")}, 
		    null, 8);

  /**
   * An instance of the DBIndirectClass used to build DBResource.
   * By default uses DBTreeResource class.
   *
   * @see DBTreeResource
   * @see DBIndirectClass#makeInstance(Object[])
   */
   protected static DBIndirectClass resourceCache = 
                    new DBIndirectClass("COM.RalbeTo.DBSystem.DBTreeResource", 
		    new Class[]{classForName("[LCOM.RalbeTo.DBSystem.KeyDescr;"),
		    	        classForName("COM.RalbeTo.DBSystem.DBImpl")},
			null, 9);

 /**
  * Copies the given DBMetaKeyed with other key descriptions.
  */
   public DBMetaKeyed(DBMetaKeyed dm, KeyDescr[] keyExp) {
    // Copies every property of dm except the key descriptions, which are replaced by keyExp.
    this(dm.id, dm.fileDataSpace, dm.fileName, dm.blkl, dm.recl, dm.varCount,
	 dm.recAlloc, dm.metaObject, dm.keyedMode, dm.scount, dm.cols, dm.mode, keyExp);
  }
  
  /**
   * The DBMetaKeyed constructor.
   */
   public DBMetaKeyed(DBTableId id,
      String fileDataSpace, String fileName, int blkl, int recl, int varCount,
      int recAlloc, DBMetaObject metaObject, int keyedMode, int scount, ColDescr[] cols, int mode) {
    // The column descriptions are cast to KeyDescr[] and used as the key descriptions, so cols
    // must really be a KeyDescr array or the cast throws ClassCastException.
    this(id, fileDataSpace, fileName, blkl, recl, varCount, recAlloc, 
	 metaObject, keyedMode, scount, cols, mode, (KeyDescr[])cols);
  }

  /**
   * The DBMetaKeyed constructor.
   */
   public DBMetaKeyed(DBTableId id,
      String fileDataSpace, String fileName, int blkl, int recl, int varCount,
      int recAlloc, DBMetaObject metaObject, int keyedMode, int scount, ColDescr[] cols, int mode, KeyDescr[] keyExp) {
    super(id, fileDataSpace, fileName, blkl, recl, varCount, recAlloc, 
	      metaObject, cols, null, mode);
	this.keyedMode = keyedMode; 
	this.scount = scount;
	this.keyExp = keyExp;
  }

  /**
   * The DBMetaKeyed constructor.
   */
   public DBMetaKeyed(DBTableId id,
      String fileDataSpace, String fileName, int blkl, int recl,int varCount, 
      int recAlloc, DBMetaObject metaObject, int keyedMode, ColDescr[] cols, int mode) {
    // Every column counts as a key part here, so scount is cols.length.
    this(id,fileDataSpace, fileName, blkl, recl, varCount, 
	     recAlloc, metaObject, keyedMode, cols.length, cols, mode, (KeyDescr[])cols);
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
	 // A missing class is turned into an Error, so a failure in the static initialisers surfaces
	 // while this class is loading instead of as a checked exception.
	 throw new NoClassDefFoundError(cne.getMessage());
	}
  }

  /**
   * Compares this DBMetaKeyed instance against the given DBMetaKeyed instance.
   * @return <i>true</i> if this DBMetaKeyed is equal to
   * the given one.  Otherwise, returns <i>false</i>.
   */
   public boolean equals(Object obj) {
    // Only the inherited properties are compared; keyedMode, scount and keyExp take no part in
    // equality.
    boolean rc = super.equals(obj) && obj instanceof DBMetaKeyed;
    if (rc) {
      DBMetaKeyed dm = (DBMetaKeyed)obj;
    }
    return rc;
  }

  /** 
   * Creates a KeyedAccess instance accessed by the DBStnt instance.
   * If the merged mode has the FILE_BIT bit set, then the
   * KeyedNdx class is used over the DBAccessor of the table.
   * Otherwise, the DBTreeAccessor class is used.
   *
   * @param stnt the DBStnt instance which stores table properties
   * @param mode the mode of the DBAccessor.
   * @return a KeyedAccess instance for the index
   * @exception DBException if an error occurs in constructing
   * the DBAccessor instance
   * for this table.
   * @see DBStnt
   * @see KeyedNdx
   * @see DBTreeAccessor
   */
   public DBAccessor makeAccessor(DBStnt stnt, int mode) throws DBException {
    // The merged mode decides between a file index over the table accessor and a standalone
    // in-memory index.
    mode = mergeMode(mode);
    KeyedAccess kob;
    if ((mode & FILE_BIT) != 0) {
      // The file index wraps the variable table accessor built by the superclass, which must exist
      // before the index is constructed.
      kob = (KeyedAccess)keyedFile.makeInstance(stnt.session, 
	                          new Object[] {this, super.makeAccessor(stnt, mode)});
      // Code 100 reports a failed file-mode build and 101 a failed cache-mode build, in all of
      // these factory methods.
      if (kob == null)
	    throw new DBException(100, fileName);
	}
	 else {
      kob = (KeyedAccess)keyedCache.makeInstance(stnt.session, new Object[] {this});
      if (kob == null) 
	    throw new DBException(101, fileName);
	}
    return kob;
  }

  /** Creates a KeyedAccess instance for 
   * the associated DBStnt instance and a specified mode
   * The mode property, if specified, depending on instance of <i>stnt</i> will
   * be overwritten or cleared by property <i>mode</i> of the <i>stnt</i>.
   * @param stnt the DBStnt which contains a table descriptor the the KeyedAccess
   * will be associated with
   * @param mode the mode of the DBTable to be linked with the 
   * returned KeyedAccess.
   * @return the KeyedAccess instance.
   * @exception DBException if the error occurs constructing a KeyedAccess.
   * @see DBStnt
   * @see KeyedAccess
   * @see DBMeta
   */
  public KeyedAccess makeKeyed(DBStnt stnt, int mode) throws DBException {  
    // A Jit, when present, may rewrite the mode first and then wrap the result in a proxy built
    // with that same mode.
    Jit jit = DBSystem.getJit(stnt, this);
    if (jit != null)
      mode = jit.getMode(mode);
	KeyedAccess kob = (KeyedAccess)makeAccessor(stnt,mode);
	return jit != null ? (KeyedAccess)jit.getProxy(kob, mode) : kob;
  }
  
  /** 
   * Creates a DBResource instance accessed by the DBImpl instance.
   * If the property mode have a FILE_BIT bit set, then the
   * DBResource instance is a DBFileIndex.
   * Otherwise, the DBResource instance is a DBTreeResource.
   * @param impl the DBImpl instance which requested the resource instance.
   * @param stnt the DBStnt instance which stores table properties
   * @param mode the mode of the DBResource
   * @return a DBResource instance for the index
   * @exception DBException if an error occurs in constructing
   * the DBResource instance for this table.
   * @see DBAccessor
   * @see DBImpl
   * @see DBFileIndex
   * @see DBTreeResource
   * @see DBIndirectClass#makeInstance(Object[])
   */
   public DBResource makeResource(DBStnt stnt, DBImpl impl, int mode)
                                                      throws DBException {
    DBResource dbr;
    mode = mergeMode(mode);
    if ((mode & FILE_BIT) != 0) {
      dbr = (DBResource)resourceFile.makeInstance(stnt.session, new Object[] {impl});
      if (dbr == null)
	    throw new DBException(100, fileName);
      ((DBFileVariable)dbr).varCount = varCount;
	}
	else {
      dbr = (DBResource)resourceCache.makeInstance(stnt.session, new Object[] {keyExp, impl});
      if (dbr == null) 
	    throw new DBException(101, fileName);
	}
    return dbr;
  }
  
  /** Creates a Sortable instance for 
   * the associated DBStnt instance and a specified mode
   * The mode property, if specified, depending on instance of <i>stnt</i> will
   * be overwritten or cleared by property <i>mode</i> of the <i>stnt</i>.
   * @param stnt the DBStnt which contains a table descriptor the returned Sortable
   * will be associated with
   * @param mode the mode of the DBTable to be linked with the 
   * returned Sortable.
   * @return the Sortable instance.
   * @exception DBException if the error occurs constructing a Sortable.
   * @see DBStnt
   * @see Sortable
   * @see DBMeta
   */
   public Sortable makeSortable(DBStnt stnt, int mode)
                                                      throws DBException {
    Jit jit = DBSystem.getJit(stnt, this);
    if (jit != null)
      mode = jit.getMode(mode);
    Sortable so;
    // The sorted file index is used only if its class could be resolved; otherwise the plain keyed
    // accessor also serves as the Sortable.
    if ((mergeMode(mode) & FILE_BIT) != 0 && sortedFile.getIndirectClass() != null) {
      so  = (Sortable)sortedFile.makeInstance(stnt.session, 
                                              new Object[] {this, super.makeAccessor(stnt, mode)});
      if (so == null)
	    throw new DBException(100, fileName);
	}
	else
      so = (Sortable)makeAccessor(stnt,mode);
    return jit != null ? (Sortable)jit.getProxy(so, mode) : so;
  }
  
  public String toString() {
      StringBuffer sb = new StringBuffer("MetaKeyed:")
      .append(getName());
      return sb.toString(); 
  }
}
