/*
 * Extends the file-backed table implementation with an optional second DBImplFile for object data,
 * created only when an object meta is supplied. The constructors all funnel into the five-argument
 * one, and the session-taking variant adds the catalog monitor as the database reference.
 */
package COM.RalbeTo.DBSystem;

import java.io.File;

/**
 * Variable file DBImpl implementation.
 *
 */
public class DBImplVariable extends DBImplFile
{
	protected DBImplFile objFile;
	protected DBMetaVariable metaVariable;

	public DBImplVariable(File parent, DBMetaVariable meta, File objectParent, DBMeta objectMeta)
	{
		// Defaults the access mode to 1.
		this(parent, meta, objectParent, objectMeta, 1);
	}

	public DBImplVariable(File parent, DBMetaVariable meta, File objectParent, DBMeta objectMeta, int accessMode)
	{
		super(parent, meta, accessMode);
		// Stays null when objectMeta is null.
		objFile = objectMeta != null ? new DBImplFile(objectParent, objectMeta) : null;
		metaVariable = meta;
	}
	/**
	 * As above, with the database reference taken from the session.
	 */
	public DBImplVariable(DBStnt stnt, File parent, DBMetaVariable meta, File objectParent, DBMeta objectMeta, int accessMode)
	{
		this(parent, meta, objectParent, objectMeta, accessMode);
		databaseReference = stnt.session.control.getCatalogMonitor();
	}
	public File getObjFile() {return objFile;}
	protected DBTable makeTable(DBStnt stnt, int mask, DBMeta tableMeta) throws DBException
	{
		// tableMeta must be a DBMetaVariable, or the cast throws ClassCastException.
		return ((DBMetaVariable)tableMeta).makeTable(stnt, mask);
	}
}
