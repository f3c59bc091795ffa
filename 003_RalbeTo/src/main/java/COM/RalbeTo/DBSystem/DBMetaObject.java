package COM.RalbeTo.DBSystem;

/**
 * A meta data description for Object IO.
 *
 * @see DBForwardRef
 * @see COM.RalbeTo.DBSystem.DBFileObject
 */
public class DBMetaObject extends DBMetaFile {
    public static final ColDescr[] emptyCols =  new ColDescr[0];
        
  /**
   * The DBMetaObject instance constructor.
   */
   public DBMetaObject(DBTableId id, String fileDataSpace, String fileName) {
    // Object files use fixed 512 values for both sizes, no columns, and file mode only.
    super(id, fileDataSpace, fileName, 512, 512, emptyCols, FILE_BIT); 
  }

  /**
   * An instance of the DBIndirectClass used to build DBResource.
   * By default uses DBFileObject class.
   *
   * @see DBFileObject 
   * @see DBIndirectClass#makeInstance(Object[])
   */
   protected final static DBIndirectClass resourceFile = 
                    new DBIndirectClass("COM.RalbeTo.DBSystem.DBFileObject", 
		    new Class[]{classForName("COM.RalbeTo.DBSystem.DBImpl")}, 
		    null, 8);
                    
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
  * Compares this DBMetaObject instance against the given DBMetaObject instance.
  * @return <i>true</i> if this DBMetaObject is equal to 
  * the given one.  Otherwise, returns <i>false</i>.
  */
  public boolean equals(Object obj) {
    // Only the inherited properties and the runtime type take part in equality.
    return super.equals(obj) && obj instanceof DBMetaObject;
  }

 /** 
  * Creates a DBResource instance accessed by the DBImpl instance.
  * If the property mode have a FILE_BIT bit set, then the
  * DBResource instance is stored in the DBFileObject class.
  * 
  * @param impl the DBImpl instance which requested the resource instance.
  * @param stnt the DBStnt instance which stores table properties
  * @param mode the mode of the DBResource
  * @return a DBResource instance for the object file. 
  * DBFileObject instance will be returned.
  * @exception DBException if an error occurs in constructing
  * the DBResource instance for this table, or if the merged mode
  * does not have the FILE_BIT bit set.
  * @see DBAccessor
  * @see DBImpl
  * @see DBFileObject
  * @see DBIndirectClass#makeInstance(Object[])
  */
  public DBResource makeResource(DBStnt stnt, DBImpl impl, int mode)
	                     throws DBException {
    DBResource dbr;
	// Object I/O has no cache form, so a merged mode without the file bit is always rejected with
	// code 101.
	if ((mergeMode(mode) & FILE_BIT) != 0) {
      dbr = (DBResource)resourceFile.makeInstance(stnt.session, new Object[] {impl});
      if (dbr == null)
	    throw new DBException(100, fileName);
	  return dbr;
	}
	else 
	  throw new DBException(101, fileName);
  }
}
