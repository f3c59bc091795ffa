/*
 * Holds a table's shape (columns, id, record length, access mode) and compares and searches it.
 * The factory methods return null or defer to makeTable until a subclass overrides them.
 */
package COM.RalbeTo.DBSystem;

public abstract class DBMeta {
	/**
	 * Access-mode bits; the FORCE_ values below combine them.
	 */
	public static final int FILE_BIT = 1;
	public static final int CACHE_BIT = 2;
	public static final int NOKEYS_BIT = 4;
	public static final int LOAD_BIT = 8;
	public static final int STORE_BIT = 16;
	public static final int CONVERTING_BIT = 32;

	// define access mechanism 
	public static final int NORMAL = 0;
	public static final int FORCE_FILE = FILE_BIT;
	public static final int FORCE_CACHE = CACHE_BIT;
	public static final int FORCE_CACHE_NOKEYS = CACHE_BIT|NOKEYS_BIT;
	public static final int FORCE_LOAD = LOAD_BIT|CACHE_BIT;
	public static final int FORCE_CACHE_PERSISTENT = STORE_BIT|LOAD_BIT|CACHE_BIT;

	public static final int LOAD = 5;
	public static final int NOKEYS = 4;
	public static final int STORE = 1;

	public ColDescr[] cols;
	public DBTableId id;
	public int recl;
	public int varCount;
	public int mode;
	public int tabMode = 0;

	public DBMeta( DBTableId id, int recl, ColDescr[] cols, int mode) {
		this.cols = cols;
		this.id = id;
		this.recl = recl;
		this.varCount = this.cols.length;
		this.mode = mode;
	}

	/**
	 * Two DBMeta objects are equal when they have equal id, the same recl and pairwise equal
	 * columns; mode and tabMode are not compared.
	 */
	public boolean equals(Object obj) {
		boolean bool;
		if (bool = obj instanceof DBMeta) {
			DBMeta desc = (DBMeta)obj;
			if (bool = id.equals(desc.id) && recl == desc.recl && this.cols.length == desc.cols.length)
				for (int ix = 0; bool && ix < cols.length; ix++)
					bool = cols[ix].equals(desc.cols[ix]);
		}
		return bool;
	}
	
	/**
	 * Returns the index of the first column whose disp equals ordinal, or -1 when none does.
	 */
	public int getDisp(int ordinal) {
		int ret = -1;
		for (int ix = 0; ix < cols.length; ix++) {
			if (cols[ix].disp == ordinal) {
				ret = ix;
				break;
			}
		}
		return ret;
	}
	
	public abstract String getName();

	/**
	 * The default accessor is whatever makeTable returns, which is null in this class.
	 */
	public DBAccessor makeAccessor(DBStnt stnt, int mode) throws DBException {
		return makeTable(stnt, mode);
	}
	
	public KeyedAccess makeKeyed(DBStnt stnt, int type) throws DBException {
		return null;
	}

	public DBResource makeResource(DBStnt stnt, DBImpl impl, int mode) throws DBException {
		return null;
	}

	public Sortable makeSortable(DBStnt stnt, int mode) throws DBException {
		return null;
	}

	public DBTable makeTable(DBStnt stnt, int mode) throws DBException {
		return null;
	}

	/**
	 * For example, this.mode FILE_BIT (1) with mode FORCE_CACHE (2) gives 3, which has both bits;
	 * XOR with 1 leaves 2, so the caller's cache bit wins. If this.mode is 3 itself, XOR with 3
	 * clears both bits. With no clash, the OR stands unchanged.
	 */
	public int mergeMode(int mode) {
		int preMode = this.mode | mode;
		// file and cache both requested: drop the bits this table set itself
		if ((preMode & (FILE_BIT | CACHE_BIT)) == (FILE_BIT | CACHE_BIT))
			preMode = preMode ^ (this.mode & (FILE_BIT | CACHE_BIT));
		return preMode;
	}

}
