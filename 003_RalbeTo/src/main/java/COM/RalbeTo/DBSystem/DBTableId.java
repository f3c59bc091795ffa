package COM.RalbeTo.DBSystem;

/**
 * Identifies a table, index, object file or log: the catalog it belongs to (1 for the database
 * catalog, 0 for temporary ones), its id in that catalog (the row tag of its catalog entry) and its
 * type (1 user table, 2 index, 3 log, 4 table file, 5 object file).
 * <p>
 * getId packs the three numbers into one long, which DBTableId(long) unpacks again: catalog in the
 * top byte, type in the next byte and the id in the low 48 bits.
 */
public class DBTableId
{
	/**
	 * Only the low 8 bits of dbCatalog survive this shift; DBTableId(long) reads them back
	 * unsigned with >>>, so a catalog of 255 round-trips as 255.
	 */
	static final int CATALOG_SHIFT = 56;
	static final int TYPE_SHIFT = 48;
	/**
	 * This is 0x0000ffffffffffff. Ids are cut to 48 bits by getId, so ids that differ only above
	 * bit 47 compare equal.
	 */
	static final long ID_MASK = (1L << TYPE_SHIFT) - 1;

	public String catalogName;
	public int dbCatalog;
	public long idTab;
	public int typeTab;

	public DBTableId(String catalogName, int dbCatalog, long idTab, int typeTab)
	{
		this.catalogName = catalogName;
		this.dbCatalog = dbCatalog;
		this.idTab = idTab;
		this.typeTab = typeTab;
	}

	/**
	 * Rebuilds the id from the packed form returned by getId; the catalog name is not part of it.
	 */
	public DBTableId(long packedId)
	{
		this(null, (int) (packedId >>> CATALOG_SHIFT), packedId & ID_MASK,
			(int) (packedId >>> TYPE_SHIFT) & 0xff);
	}

	/**
	 * Equal to an id with the same catalog, id and type.
	 */
	public boolean equals(Object obj)
	{
		// catalogName takes no part, so ids with different names but the same numbers are equal.
		return obj instanceof DBTableId && getId() == ((DBTableId) obj).getId();
	}

	/**
	 * The packed form, e.g. catalog 1, type 1 and id 0x4c0 give 0x01010000000004c0.
	 */
	public long getId()
	{
		return ((long) dbCatalog << CATALOG_SHIFT)
			| ((long) (typeTab & 0xff) << TYPE_SHIFT)
			| (idTab & ID_MASK);
	}

	public int hashCode()
	{
		long id = getId();
		// Built from the same packed form as equals, so equal ids always hash alike.
		return (int) (id ^ (id >>> 32));
	}

	public String toString()
	{
		return (catalogName != null ? catalogName : "") + "<" + dbCatalog + "," + idTab + "," + typeTab + ">";
	}
}
