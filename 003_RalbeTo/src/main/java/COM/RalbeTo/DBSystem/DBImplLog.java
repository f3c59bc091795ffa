package COM.RalbeTo.DBSystem;

import java.io.File;

/**
 * Transaction log
 *
 */
public class DBImplLog extends DBMetaFile implements DBImpl
{
	/**
	 * The log extends DBMetaFile, not File, so file operations go through this field.
	 */
	File file; /* partial implementation of DBImplFile */
	protected int type; /* 1 when backed by a file, otherwise 2 */
	static Class dbMetaFileClass;
	static Class dbMetaClass;
	static Class dbImplClass;
	/**
	 * The lazy loadClass calls run at class init and throw NoClassDefFoundError if a named class
	 * is absent.
	 */
	protected static final DBIndirectClass logFile =
		new DBIndirectClass(
			"COM.RalbeTo.DBSystem.DBTableLog",
			new Class[]{dbMetaFileClass != null?dbMetaFileClass : (dbMetaFileClass = loadClass("COM.RalbeTo.DBSystem.DBMetaFile"))},
			null, 8);
	protected static DBIndirectClass logCache =
		new DBIndirectClass(
			"COM.RalbeTo.DBSystem.DBLogCache",
			new Class[]{dbMetaClass != null?dbMetaClass : (dbMetaClass = loadClass("COM.RalbeTo.DBSystem.DBMeta"))},
			null, 9);
	protected static final DBIndirectClass resourceFile =
		new DBIndirectClass(
			"COM.RalbeTo.DBSystem.DBFileLog",
			new Class[]{dbImplClass != null?dbImplClass : (dbImplClass = loadClass("COM.RalbeTo.DBSystem.DBImpl"))},
			null, 8);

/*
 *	Accessors
 */

	public int getCols() {return 0;}
	public boolean delete() {return type == 1 && file.delete();}
	public boolean exists() {return type == 2 || file.exists();}
	public Object getDatabaseReference() {return null;} // no session is given to the log
	public File getFile() {return file;}
	public File getImplPath() {return file.getParentFile();}
	public DBImpl getObjImpl() {return null;} // the log has no object file
	public String getName() {return file.getName();}
	public DBMeta getMeta() {return this;} // log implements its own methods
	public int getType() {return type;}
	public int hashCode() {return file.hashCode();}

/*
 *	Constructors
 */

	public DBImplLog(File file)
	{
		this(file, 0);
	}
/** constructor with file and mode
 */
	public DBImplLog(File file, int mode)
	{
		// The log has no columns, so getCols is 0 and load and store do nothing.
		super(
			new DBTableId(null, 0, 0, 3),
			"",
			file.getName(),
			512,
			512,
			new ColDescr[0],
			mode);

		this.file = file;
	/* determine type */
		type = (this.mode & 1) != 0 ? 1 : 2;
	}

	/**
	 * Compares object for equality.
	 *
	 * @param obj Object to compare with
	 * @return True if equal
	 */

	public boolean equals(Object obj)
	{
		// A non-DBImpl is compared by the DBMetaFile rule; a DBImpl must be a DBImplLog on an
		// equal file, which matches hashCode.
		if (!(obj instanceof DBImpl)) {
			return super.equals(obj);
		}
		return (obj instanceof DBImplLog) && file.equals(((DBImplLog)obj).file);
	}

	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Make accessor for the log
	 * @param s Session
	 * @exception DBException
	 */
	public DBAccessor makeAccessor(DBStnt s, int mask)
	throws DBException
	{
		DBLog result;
			// Bit 1 of the merged mask picks the file-backed log; otherwise an in-memory cache
			// log. Error codes 100 and 101 tell which one could not be built.
			if ((mergeMode(mask) & 1) != 0) {
			result = (DBLog) logFile.makeInstance(s.session, new Object[]{this});
				if (result == null) {
					throw new DBException(100, getName());
				}
			((DBTable) result).mode = 16;
			}
			else {
			result = (DBLog) logCache.makeInstance(s.session, new Object[]{this});
				if (result == null) {
					throw new DBException(101, getName());
				}
			}
		return result;
	}

	/**
	 * Make resources for instance.
	 *
	 * @param s Session
	 * @return DBResource
	 * @exception DBException
	 */
	public DBResource makeResource(DBStnt s)
	throws DBException
	{
		return makeResource(s, this, mode);
	}

	public DBResource makeResource(DBStnt s, DBImpl file, int mode)
	throws DBException
	{
		{
		DBResource result = null;
			// Without bit 1 no resource is needed and null is returned.
			if ((mergeMode(mode) & 1) != 0) {
			result =
				(DBResource)resourceFile.makeInstance(
					s.session, new Object[]{file});
				if (result == null) {
					throw new DBException(100, getName());
				}
			}
		return result;
		}
	}

	/**
	 * Nothing to load for the log
	 * @exception DBException
	 */
	public void load(DBStnt stnt, DBMeta meta)
	throws DBException
	{
	}

	/**
	 * Nothing to store for the log
	 * @exception DBException
	 */
	public void store(DBStnt stnt, DBMeta meta)
	throws DBException
	{
	}

	/**
	 * Nothing to store for the log, from a cache either
	 * @exception DBException
	 */
	public void store(DBStnt stnt, DBMeta emeta, DBMeta cmeta)
	throws DBException
	{
	}

	/**
	 * Return string representation of file
	 * @return string
	 */
	public String toString()
	{
		return "DBImplLog:"+getName();
	}
}
