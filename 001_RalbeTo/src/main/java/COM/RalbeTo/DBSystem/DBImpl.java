package COM.RalbeTo.DBSystem;

import java.io.File;

/**
 * The storage behind a table: a real file or a cache partition, together with the metadata and
 * resources to use it.
 */
public interface DBImpl {
	/**
	 * The implementation is a (logical or real) file.
	 */
	public final static int FILE = 1;
	/**
	 * The implementation is a cache partition.
	 */
	public final static int CACHE = 2;
	public boolean delete();
	public boolean exists();
	public int getCols();
	/**
	 * Returns an object referencing the database being accessed.
	 */
	public Object getDatabaseReference();
	public File getFile();
	/**
	 * Get the common path to all the files in a database.
	 */
	public File getImplPath();
	public DBMeta getMeta();
	public String getName();
	public DBImpl getObjImpl();
	public int getType();
	public void load(DBStnt session,DBMeta table) throws DBException;
	public DBResource makeResource(DBStnt session) throws DBException;
	public void store(DBStnt session,DBMeta etable,DBMeta ctable) throws DBException;
}
