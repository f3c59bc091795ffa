package COM.RalbeTo.DBSystem;

/**
 * A meta data description of a DBTable.  This meta data description
 * is stored on the disk as a result of a CREATE TABLE statement.
 *
 * @see DBTable
 */
public abstract class DBMeta {

 /**
  * Bit mask definition for the mode property.  Indicates that the DBTable
  * is to be stored in a DBFile.
  */
  static final int FILE_BIT = 1;
 
 /**
  * Bit mask definition for the mode property.  Indicates that the DBTable
  * is to be load on demand, cached in memory, and stored on the disk.
  */
  static final int CACHE_BIT = 2;

 /**
  * Bit mask definition for the mode property.  Indicates that the DBTable
  * does not have keys -- it must be accessed sequentially.
  */
  static final int NOKEYS_BIT = 4;
 
 /**
  * Bit mask definition for the mode property.  Indicates that the DBTable
  * is to be loaded in memory once and not stored back on the disk.
  */
  static final int LOAD_BIT = 8;

 /**
  * Bit mask definition for the mode property.  Indicates that the DBTable
  * is to be stored back to the disk.
  */
  static final int STORE_BIT = 16;

 /**
  * Bit mask definition for the mode property.  Indicates that the DBTable
  * can be converted into a try bean of persistent objects.
  */
  static final int CONVERTING_BIT = 32;

 /**
  * Default mode, can be either file or cache.
  */
  public static final int NORMAL = 0;

 /**
  * Indicates that the DBTable is to be accessed in the file (disk) mode.
  */
  public static final int    FORCE_FILE = FILE_BIT;

  /**
   * Indicates that the DBTable is to be loaded and cached in memory.
   */
   public static final int   FORCE_CACHE = CACHE_BIT;

 /**
  * Indicates that the DBTable is to be loaded and cached in memory.  The
  * file does not have keys -- it can only be accessed sequentially.
  */
  public static final int FORCE_CACHE_NOKEYS = CACHE_BIT|NOKEYS_BIT;

 /**
  * Indicates that the DBTable is to be loaded once in memory and not
  * stored back to the disk, even if the DBTable is modified.
  */
  public static final int FORCE_LOAD = LOAD_BIT|CACHE_BIT;
 
 /**
  * Indicates that the DBTable is to be loaded in memory and written back
  * on the disk.
  */
  public static final int FORCE_CACHE_PERSISTENT = LOAD_BIT|STORE_BIT|CACHE_BIT;

 /**
  * Indicates that a DBTable descriptor must not be store on the disk.
  */
  public static final int    LOAD = FILE_BIT|NOKEYS_BIT;

 /**
  * Indicates that a DBTable does not have any keys.
  */
  public static final int NOKEYS = NOKEYS_BIT;

 /**
  * Indicates that a DBTable descriptor must be store on the disk.
  */
  public static final int   STORE = FILE_BIT;

  /**
   * The descriptions of columns in a DBTable.
   * @see ColDescr
   */
   public ColDescr[] cols;
    
  /** 
   * The unique identifier for the table -- it must be unique within the 
   * table space.
   */
   public DBTableId id;

  /**
   * Fixed length of a fixed length record.
   */
   public int recl;

  /**
   * Number of variable columns.  In case of variable records the difference between
   * effective record length and the fixed length of the record is distributed among
   * the variable columns.
   */
   public int varCount;

  /** The mode property of a DBMeta instance.  This property defined what
   * I/O mechanism is used by the DBTable which is described by this DBMeta 
   * instance.
   * @see #FORCE_FILE
   * @see #FORCE_CACHE
   * @see #FORCE_LOAD
   */
   public int mode;

  /**
   * Mode given to the DBTable instances made from this description.
   */
   public int tabMode = 0;
    
  /*
   * Don't use this constructor. Use DBMetaVariable or DBMetaKeyed instead.
   */
  /**
   * The DBMeta instance constructor.
   */
   public DBMeta(DBTableId id, int recl, ColDescr[] cols, int mode) {
    // The array is kept as passed, not copied, so later changes to it by the caller show through
    // this description.
    this.cols = cols;
    this.id = id;
    this.recl = recl;
    // Every column starts out counted as variable; subclasses with a separate count overwrite
    // varCount after this call.
    this.varCount = this.cols.length;
    this.mode = mode;
  }

  /**
   * Compares this DBMeta instance against other DBMeta instance.
   * Does not compare the <i>tabMode</i> property.
   */
   public boolean equals(Object obj) {
    // The tabMode and mode properties are not compared, so two descriptions differing only in I/O
    // mode are equal.
    boolean rc = obj instanceof DBMeta;
    if (rc) {
      DBMeta dm = (DBMeta)obj;
      // Lengths are compared first so that the column loop below never indexes past the end of
      // either array.
      rc = id.equals(dm.id)
	   && recl == dm.recl && cols.length == dm.cols.length;
      for (int i = 0; rc && i < cols.length; i++)
        rc = cols[i].equals(dm.cols[i]);
    }
    return rc;
  }

  /**
   * Finds the position of a DBColumn given the column id.
   * @param disp the id of the DBColumn.
   * @return the column position.  If the column with the
   * given id is missing returns -1. 
   */
   public int getDisp(int disp) {
    // Linear search over the column ids; the first match wins when two columns share an id.
    for (int i = 0; i < cols.length; i++) 
      if (cols[i].disp == disp) 
	 return i;
    // Callers must test for -1 before using the result as an array index.
    return -1;
  }

  /**
   * Returns the table name.
   */
   public abstract String getName();

 /**
  * Creates the DBAccessor instance out of the DBMeta object.
  * @exception DBException if the DBAccessor was not created successfully.
  */
  public DBAccessor makeAccessor(DBStnt stnt, int mode) throws DBException {
     // By default the accessor is the DBTable from makeTable, so a subclass that overrides only
     // makeTable still gets a working accessor.
     return makeTable(stnt, mode);
  }

 /**
  * Creates the KeyedAccess instance out of the DBMeta object.
  * @exception DBException if the KeyedAccess was not created successfully.
  */
  public KeyedAccess makeKeyed(DBStnt stnt, int mode) throws DBException {
	// A null result here means the description has no keyed access of its own; subclasses override
	// this.
	return null;
  }

 /**
  * Creates the DBResource object based on the information
  * in the DBMeta and accessed by the specified DBImpl instance.
  * @exception DBException if the object was not created successfully.
  */
  public DBResource makeResource(DBStnt stnt, DBImpl obj, int mode)
                                                      throws DBException {
	return null;
  }
  
 /**
  * Creates the Sortable object based on the information
  * in the DBMeta and accessed by the specified DBStnt instance.
  * @exception DBException if the object was not created successfully.
  */
  public Sortable makeSortable(DBStnt stnt, int mode)
                                                      throws DBException {
	return null;
  }

 /**
  * Creates a DBTable instance accessed by the specified DBStnt instance.
  * @exception DBException if the DBTable instance was not created successfully.
  */
  public DBTable makeTable(DBStnt stnt, int mode) throws DBException {
	return null;
  }

  /** 
   * This method merges property <i>mode</i> with specified mode. 
   * @param mode mode which will be merged with property <i>mode</i>
   * @return mode value OR-ed with property <i>mode</i>. If the OR-ed
   * value has both FORCE_FILE and FORCE_CACHE set, the file/cache bits
   * of property <i>mode</i> are dropped again.
   * @see FORCE_FILE
   * @see FORCE_CACHE
   */
   public int mergeMode(int mode) {
    // The table's own mode bits are always added, so a caller cannot clear a bit that the stored
    // description sets.
    mode |= this.mode;
    // When file and cache are both set, toggling off the stored description's file/cache bits
    // leaves the caller's choice standing. Example: stored mode 1 (file), requested 2 (cache): 3 ^
    // 1 = 2, so cache wins.
    if ((mode & (FILE_BIT | CACHE_BIT)) == (FILE_BIT | CACHE_BIT)) 
      mode ^= (this.mode & (FILE_BIT | CACHE_BIT));     
    return mode;
  }
}
