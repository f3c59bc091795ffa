/*
 * A catalog row describing a table. Its renumber gives the file and object names in columns 9 and
 * 12 a new number and passes them to the owning cache, where closeDown stores them as overrides.
 */
package COM.RalbeTo.DBSystem;

class DBCacheRowTable extends DBCacheRow {

	public DBCacheFile cache;
	public DBSession session;

	public DBCacheRowTable(DBCacheFile cache, DBCacheRow row,
			DBCacheFile impl) {
		super(impl.impl, row.logPtr, row.phyPtr);
		this.cache = cache;
		row.fetch(buffer);
		// The new row starts empty, so this marks it INUSE.
		update();
	}

	public void renumber(long rows) {
		String fileName = convertFileName(buffer[9], rows);
		String objectName = convertFileName(buffer[12], rows);

		buffer[9] = new ValueDescr((byte) 66, fileName);
		if (objectName != null)
			buffer[12] = new ValueDescr((byte) 66, objectName);
		// An object name of null is passed on as well, so the cache keeps its own object name.
		cache.storeFileName = fileName;
		cache.storeObjName = objectName;
	}
}
