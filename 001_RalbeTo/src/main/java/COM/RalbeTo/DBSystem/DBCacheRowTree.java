/*
 * A catalog row describing an index tree. Its renumber gives the file name in column 14 a new
 * number and records a new key for the tree on the cache it references.
 */
package COM.RalbeTo.DBSystem;

class DBCacheRowTree extends DBCacheRow {

	public DBSession session;
	public DBTreeResource tree;

	public DBCacheRowTree(DBTreeResource tree, DBCacheRow row,
			DBCacheFile impl) {
		super(impl.impl, row.logPtr, row.phyPtr);
		this.tree = tree;
		row.fetch(buffer);
		// The new row starts empty, so this marks it INUSE.
		update();
	}

	public void renumber(long rows) {
		String fileName = convertFileName(buffer[14], rows);
		buffer[14] = new ValueDescr((byte) 66, fileName);

		DBCacheFile cache = (DBCacheFile) tree.referenceResource;
		DBMetaKeyed oldKey = (DBMetaKeyed) tree.impl.getMeta();
		DBMetaObject oldDescr = oldKey.metaObject;
		// Column 17 and the key's object take the object name already set on the referenced cache,
		// and only when column 17 has mark 0.
		if (buffer[17].getMark() == 0 && cache.storeObjName != null) {
			String objectName = cache.storeObjName;
			buffer[17] = new ValueDescr((byte) 66, objectName);
			oldDescr = new DBMetaObject(oldDescr.id,
					oldDescr.fileDataSpace, objectName);
		}
		// setStoreKey changes nothing and returns false unless this key's file is among the
		// cache's indexes.
		cache
				.setStoreKey(oldKey, new DBMetaKeyed(oldKey.id,
						oldKey.fileDataSpace, fileName, oldKey.blkl,
						oldKey.recl, oldKey.varCount, oldKey.recAlloc,
						oldDescr, oldKey.keyedMode, oldKey.scount,
						oldKey.cols, oldKey.mode, oldKey.keyExp));
	}
}
