/*
 * Keeps a table's rows in memory as a numbered list of DBCacheRow objects, builds the file's index
 * trees from an accessor's table, and writes changes back when closed down. Rows are appended with
 * a physical pointer and get logical numbers from 1. translate maps a physical pointer back to its
 * logical number. attach loads the rows once and then indexes the table. closeDown writes back
 * pending changes, either row by row through a table or as new metadata through impl.store. drop
 * marks the cache closed, so later fetch and append throw.
 */
package COM.RalbeTo.DBSystem;

import java.io.File;
import java.util.Vector;

public class DBCacheFile implements DBResource, Loadable {

	protected DBImpl impl;
	/**
	 * Highest mode passed to open so far; it never falls.
	 */
	protected int mode = 0;

	/**
	 * Metadata of the indexes already built or registered, one per index file name (see indexOf);
	 * its order gives the positions used by storeKeys.
	 */
	protected Vector indexes = new Vector();
	ListAccessors accessors = new ListAccessors(this);

	protected Vector rows = new Vector();

	protected boolean loaded = false;
	protected boolean created = false;

	/**
	 * Nonzero once dropped (149); fetch and append then throw a DBException carrying this code and
	 * logicalName.
	 */
	protected int closeCode = 0;
	protected String logicalName = "";

	public DBCacheFile() {
	}

	public DBCacheFile(DBImpl impl) {
		this.impl = impl;
	}

	/**
	 * The row gets logical number size+1, so with 3 rows cached the new row is number 4 and
	 * fetch(4) returns it.
	 */
	public synchronized DBCacheRow append(long phyPtr) throws DBException {
		if (closeCode != 0)
			exceptionClosed();
		DBCacheRow row = new DBCacheRow(impl, rows.size() + 1, phyPtr);
		rows.addElement(row);
		return row;
	}

	public synchronized void attach(DBStnt stnt, DBAccessor accessor)
			throws DBException {
		accessors.attach(accessor);
		DBTable accessorDB = (DBTable) accessor.getAccessor();
		if (!loaded) {
			load(stnt, accessorDB);
			// Rows filled by the load are not changes, so they must not trigger a write in
			// closeDown.
			updated = false;
		}
		index(accessorDB);
	}

	public void close() throws DBException {
	}

	public boolean closeDown(DBStnt stnt) {
		boolean active;
		// A write is needed only when rows changed, meta mode bit 0x10 is set, and the cache has
		// not been dropped.
		if (active = (updated && (impl.getMeta().mode & 0x10) != 0)
				&& closeCode != 149) {
			try {
				DBMetaVariable metaUpd = updateMeta(stnt);
				// For type 4 the cached rows are matched one for one against the stored rows and
				// written through a table; otherwise only new metadata is stored.
				if (impl.getMeta().id.typeTab == 4) {
					DBStntInternal stntUpd = new DBStntInternal(stnt.session);
					boolean isRsrcTab = stntUpd.session.catalog.tabResource == this;

					boolean isRsrcHost = stntUpd.session.catalog.ndxResource == this;

					DBTable all = ((DBImplFile) impl).makeTable(stntUpd,
							33, metaUpd);
					try {
						all.open(2);
						ColDescr[] colDescr = metaUpd.cols;
						DBCacheRow row;
						long rowLog = 0;
						// Rewrite the rows already stored, then append the new ones
						while (true) {
							row = fetch(++rowLog);
							if (all.fetchNext(false) == 0) {
								// The cached row with the same logical number must hold the stored
								// row's tag; any mismatch, or running out of cached rows first,
								// aborts with code 144.
								if (row != null && all.getTag() == row.phyPtr) {
									if ((row.flag & DBCacheRow.DELETED) != 0) {
										// Deleted catalog rows also remove the files named in
										// their columns: two sets of columns for a table catalog,
										// one set for an index catalog.
										if (isRsrcTab) {
											delete(stntUpd, row, 8, 9, 10);
											delete(stntUpd, row, 11, 12, 13);
										} else if (isRsrcHost)
											delete(stntUpd, row, 13, 14, 15);
										all.purgeBase();
									} else {
										if ((row.flag & DBCacheRow.UPDATED) != 0) {
											update(row, all, colDescr);
											all.updateBase();
										}
									}
									continue;
								}
								throw new DBException(144,
										"Unable to store catalog");
							}
							// Stored rows are used up; every remaining non-empty cached row is a
							// new one, starting with the row already fetched.
							for (; row != null; row = fetch(++rowLog))
								if (!row.isEmpty()) {
									if (all.appendBase(false) != 0)
										throw new DBException(144,
												"Unable to store catalog");
									if (row instanceof DBCacheRowTable)
										((DBCacheRowTable) row).session = stntUpd.session;
									if (row instanceof DBCacheRowTree)
										((DBCacheRowTree) row).session = stntUpd.session;
									// The new physical tag is known only after appendBase, so
									// renumbering, which can rename the row's files, has to come
									// before its values are copied.
									row.renumber(all.getTag());
									update(row, all, colDescr);
									if (all.insertBase() != 0)
										throw new DBException(144,
												"Unable to store catalog");
								}
							break;
						}
					} finally {
						all.remove();
					}
				} else {
					DBMetaVariable meta = metaUpd;
					// Overrides set by renumber or setStoreKey replace the file name, object name
					// or keys in the metadata that is stored.
					if (storeFileName != null || storeKeys != null) {
						DBMetaKeyed[] keys = (DBMetaKeyed[]) metaUpd.keys;
						DBMetaObject descr = metaUpd.metaObject;
						if (storeObjName != null)
							descr = new DBMetaObject(descr.id,
									descr.fileDataSpace, storeObjName);
						if (storeKeys != null)
							keys = storeKeys;

						meta = makeMeta(stnt,
								storeFileName != null ? storeFileName
										: metaUpd.fileName, descr, keys);
					}
					impl.store(stnt, metaUpd, meta);
				}
			} catch (DBException e) {
			}
			updated = false;
		}
		return active;
	}

	public synchronized void closeTable(DBTableCache table) throws DBException {
		// close runs only when the table being closed is the last accessor still attached.
		if (accessors.size() == 1)
			close();
	}

	public synchronized void createIndex(KeyedAccess access) {
		DBMeta meta = access.getMeta();

		if (indexOf(meta) < 0)
			indexes.addElement(meta);

	}

	public void delete() {
		impl.delete();
	}

	protected void delete(DBStnt stnt, DBCacheRow row, int dirRef, int fName,
			int dsRef) {

		// The file column is read as type 66 and handled only when its mark is 0; its directory
		// comes from the data space named by dirRef and numbered by dsRef.
		Value val = row.getValue((byte) 66, fName, 0);
		if (val.getMark() == 0) {
			String fileName = val.toString();
			File dir = stnt.session.getDataSpace(row.getValue(
					(byte) 66, dirRef, 0).toString(),
					(int) row.getValue((byte) 17, dsRef, 0).toLong()
							.longValue());
			new File(dir, fileName).delete();
		}
	}

	public void drop(DBStnt stnt, String logicalName) throws DBException {
		closeCode = 149;
		this.logicalName = logicalName;
	}

	protected void exceptionClosed() throws DBException {
		if (closeCode != 0)
			throw new DBException(closeCode, logicalName);
	}

	public boolean exists() {
		return impl.exists();
	}

	public DBCacheRow fetch(long rowLog) throws DBException {
		if (closeCode != 0)
			exceptionClosed();
		// Numbers are 1-based: 0, negative or past the end give null, so the loops in closeDown
		// stop at the end of the list.
		return rowLog <= 0 || rowLog > rows.size() ? null : (DBCacheRow) rows
				.elementAt((int) rowLog - 1);
	}

	public DBImpl getImpl() {
		return impl;
	}

	protected DBMetaKeyed[] getKeys() {
		// A fresh array copy, so changes to storeKeys leave indexes alone.
		DBMetaKeyed[] keys = new DBMetaKeyed[indexes.size()];
		indexes.copyInto(keys);
		return keys;
	}

	public String getName() {
		return impl.getName();
	}

	protected void index(DBTable accessorDB) {
		boolean opened = false;
		KeyedAccess firstIndex = accessorDB.head;
		// The index chain is taken off the table while the trees are built and put back
		// afterwards.
		accessorDB.head = null;
		for (KeyedAccess index = firstIndex; index != null; index = index.chain)
			opened = index(accessorDB, index, opened);
		// The table is opened only when some index had to be built, and closed again just in that
		// case.
		if (opened)
			try {
				accessorDB.close();
			} catch (DBException e) {
			}
		accessorDB.head = firstIndex;
	}

	protected boolean index(DBTable accessorDB, KeyedAccess access,
			boolean opened) {
		DBMeta meta = access.getMeta();
		if (indexOf(meta) < 0) {
			try {
				if (!opened) {
					accessorDB.open(1);
					opened = true;
				}
				// Builds the tree by reading every row of the table and adding it under its tag,
				// then resets the table for the caller.
				KeyedAccess index = (KeyedAccess) meta.makeAccessor(
						accessorDB.stnt, 34);
				index.open(accessorDB.stnt, 3);
				((DBTreeResource) index.getResource())
						.setReferenceResource(accessorDB.getResource());
				accessorDB.reset();
				while (accessorDB.fetchNext(false) == 0)
					index.add(accessorDB, accessorDB.getTag());
				accessorDB.reset();
				index.remove();
			} catch (DBException e) {
			}

			// The metadata is recorded even when building threw, so the index is not built a
			// second time.
			indexes.addElement(meta);
		}
		return opened;
	}

	/**
	 * Position in indexes of the key of the same index file, -1 if none. One index comes with
	 * descriptions made in different places (catalog, DDL, recovery) that are not equal, but it has
	 * one tree, the resource of its file.
	 */
	protected int indexOf(DBMeta meta) {
		String fileName = ((DBMetaFile) meta).fileName;
		for (int i = 0; i < indexes.size(); i++)
			if (((DBMetaFile) indexes.elementAt(i)).fileName.equals(fileName))
				return i;
		return -1;
	}

	public void init(Object[] arg) {
		impl = (DBImpl) arg[0];
	}

	protected void load(DBStnt stnt, DBTable accessorDB) {
		// Set before loading, so a failed load is not retried on the next attach; rows are loaded
		// only when meta mode bit 8 is set.
		loaded = true;
		if ((impl.getMeta().mode & 8) != 0)
			try {
				impl.load(stnt, impl.getMeta());
			} catch (DBException e) {
			}
	}

	protected DBMetaVariable makeMeta(DBStnt stnt, String fileName,
			DBMetaObject obj, DBMeta[] keys) {
		// Copies every attribute of the current metadata except the file name, object and keys.
		DBMetaVariable meta = (DBMetaVariable) impl.getMeta();
		return new DBMetaVariable(meta.id, meta.fileDataSpace, fileName,
				meta.blkl, meta.recl, meta.varCount, meta.recAlloc, obj,
				meta.cols, keys, meta.mode);
	}

	public synchronized void open(int mode) throws DBException {

		// The mode only ever rises; the first open to create (mode 3, a new table) empties the rows
		// once, also when a load (mode 7) came first.
		if (mode == 3 && !created) {
			created = true;
			rows.removeAllElements();
		}
		if (this.mode < mode)
			this.mode = mode;
	}

	public synchronized boolean remove(DBAccessor accessor) throws DBException {
		return accessors.remove(accessor);
	}

	boolean updated = false;

	long loadOffset = 0;
	String storeFileName = null;
	String storeObjName = null;

	DBMetaKeyed[] storeKeys = null;

	/**
	 * The first replacement copies the current keys, then puts newKey at the same position and
	 * marks the cache updated so closeDown stores it. Returns false, changing nothing, when the
	 * key's file is not indexed.
	 */
	public boolean setStoreKey(DBMetaKeyed key, DBMetaKeyed newKey) {
		int i = indexOf(key);
		if (i >= 0) {
			if (storeKeys == null)
				storeKeys = getKeys();
			storeKeys[i] = newKey;
			updated = true;
		}
		return i >= 0;
	}

	public String toString() {
		return "(" + rows.size() + ") " + impl;
	}

	// Binary search over the rows, ordered by physical pointer
	public long translate(long phyPtr) {
		// A physical pointer of 0 maps to 0.
		if (phyPtr == 0)
			return phyPtr;
		else {
			long logPtr;

			// from is the start of the range still being searched and to its length. With phyPtr
			// 10, 20, 30 cached, translate(20) finds 20 at index 1 and returns 2; translate(25)
			// narrows the range to index 2, finds 30, which is larger, and returns size+1, which
			// is 4.
			for (int from = 0, to = rows.size(); to > 0;) {
				int half = to / 2;
				if ((logPtr = ((DBCacheRow) rows.elementAt(half + from)).phyPtr) < phyPtr) {
					to -= half + 1;
					from += half + 1;
				} else if (logPtr > phyPtr)
					to = half;
				else
					return from + half + 1;
			}
			return rows.size() + 1;
		}
	}

	public void unindex(DBMeta meta) {
		int i = indexOf(meta);
		if (i >= 0)
			indexes.removeElementAt(i);
	}

	protected void update(DBCacheRow row, DBTable accessorDB, ColDescr[] colDescr) {
		DBSession session = accessorDB.stnt.session;
		// Column i of the row is written to column i of the table, with object values rebuilt for
		// the table's session.
		for (int i = 0; i < colDescr.length; i++)
			colDescr[i].putValue(accessorDB,
					row.getValue(session, colDescr[i].type, i, 0));
	}

	public DBMetaVariable updateMeta(DBStnt stnt) {
		DBMetaVariable meta = (DBMetaVariable) impl.getMeta();
		return makeMeta(stnt, meta.fileName, meta.metaObject, getKeys());
	}
}
