package COM.RalbeTo.DBSystem;

/**
 * Meta data of a table kept in a file: the name of the data space (directory), the file name and
 * the block length, on top of the DBMeta description.
 *
 * @see DBMetaVariable
 * @see DBMetaObject
 */
public class DBMetaFile extends DBMeta
{
	/**
	 * Data space of the file, resolved to a directory by DBSession.getDataSpace.
	 */
	public String fileDataSpace;

	/**
	 * Name of the file within its data space.
	 */
	public String fileName;

	/**
	 * Block length of the file.
	 */
	public int blkl;

	public DBMetaFile(DBTableId id, String fileDataSpace, String fileName, int blkl, int recl,
		ColDescr[] cols, int mode)
	{
		super(id, recl, cols, mode);
		this.fileDataSpace = fileDataSpace;
		this.fileName = fileName;
		this.blkl = blkl;
	}

	/**
	 * Adds the data space, file name and block length to the DBMeta comparison.
	 */
	public boolean equals(Object obj)
	{
		// The instanceof test follows super.equals, so an object that only matches the DBMeta part
		// compares unequal here.
		boolean rc = super.equals(obj) && obj instanceof DBMetaFile;
		if (rc) {
			DBMetaFile dm = (DBMetaFile) obj;
			rc = blkl == dm.blkl
				&& (fileName == null ? dm.fileName == null : fileName.equals(dm.fileName))
				&& (fileDataSpace == null ? dm.fileDataSpace == null : fileDataSpace.equals(dm.fileDataSpace));
		}
		return rc;
	}

	/**
	 * The table name is its file name.
	 */
	public String getName()
	{
		return fileName;
	}

	/**
	 * Only the file name is hashed; objects that are equal have equal file names, so they hash
	 * alike.
	 */
	public int hashCode()
	{
		return fileName == null ? 0 : fileName.hashCode();
	}
}
