package COM.RalbeTo.DBSystem;

import java.io.File;
import java.io.IOException;

/**
 * File whose first HDR_SIZE bytes hold an identity header followed by optional extension bytes.
 */
public class DBFileHeader extends DBFile
{
static public final short
	TYPE_VARIABLE_TABLE = 1,
	TYPE_VARIABLE_OBJECT = 2,
	TYPE_VARIABLE_INDEX = 3;

/**
 * Byte offsets into hdr; HDR_EXT holds the extension length that sets where blocks begin.
 */
public static final int
	HDR_ID = 0x00,	//size is 12
	HDR_TYPE = 12,
	HDR_LEV = 14,
	HDR_BLKL = 0x10,
	HDR_RECL = 0x14,
	HDR_VAR = 0x18,
	HDR_EXT = 0x1c,	//size of header
	HDR_BASE_ALLOC = 0x20,	//last record alloc in base index

  //objects
	HDR_OBJ_DATASPACE = 0x24,
	HDR_OBJ_DS_SIZE = 0x80,
	HDR_OBJ_FILENAME = 0xa8,
	HDR_OBJ_FN_SIZE = 0x84,

  //variable
	HDR_FREE = 0x130,
	HDR_FREE_COUNT = 0x1a,	//count of unused free index entries

	HDR_SIZE = 0x200;

protected static final String FIRSTSQL_ID = "FirstSQLDat ";
protected static final short FIRSTSQL_LEV = 0x0300;

public int	//variable length file
	recLen = 0,
	recAlloc = 0,
	varCount = 0,
	indexStart = 0,
	powerTab[];	//power table used for free index
public byte	hdr[];
protected boolean hdrDirty = false;
protected int hdrExt = 0;
protected long lastBlk = 0;
protected short type;
protected String 
	objDataSpace = null,	//name of ram/js shared file for this object
	objBaseName = null;	//name of base data file (without object)
protected File objFileName = null; //file name of database object is inside

/**
 * For the load by name: init then takes the arguments of the constructors.
 */
public DBFileHeader ()
{
}

public DBFileHeader (DBImpl i, short ty, int[] pwr)
{
	this (i, ty, pwr, HDR_SIZE);
}

public DBFileHeader (DBImpl i, short ty, int[] pwr, int dubl)
{
	super (i);
	type = ty;
	// hdrSize offsets block numbers so that block 1 starts just after the header and extension.
	hdrSize = HDR_SIZE + hdrExt - blkLen;
	powerTab = pwr;
	hdr = new byte[dubl];
}

protected boolean checkHdr()
	throws DBException
{
	// A header is accepted only with the identity string, the same file type and a level at least
	// FIRSTSQL_LEV.
	boolean rv = new String(hdr, 0, HDR_ID, FIRSTSQL_ID.length()).equals(FIRSTSQL_ID);
	if (rv) if (type == Value.getShort(hdr, HDR_TYPE))
		if (Value.getShort(hdr, HDR_LEV) >= FIRSTSQL_LEV) {
			hdrExt = Value.getInt(hdr, HDR_EXT);
			hdrSize = HDR_SIZE + hdrExt - blkLen;
			hdrDirty = false;
			return true;
		}
	return false;
}

protected void cleanHdr()
	throws DBException
{
	write (hdr, 0);
	DBSystem.statistics.writePage (this);
	hdrDirty = false;
}

public void close()
	throws DBException
{
	// A changed header is written before the file closes, since it is held only in memory.
	if (hdrDirty && file != null) cleanHdr();
	super.close();
}

protected void initHdr ()
	throws DBException
{
	FIRSTSQL_ID.getBytes(0, FIRSTSQL_ID.length(), hdr, HDR_ID);
	Value.putShort (type, hdr, HDR_TYPE);
	Value.putShort (FIRSTSQL_LEV, hdr, HDR_LEV);
	Value.putInt (blkLen, hdr, HDR_BLKL);
	Value.putInt (recLen, hdr, HDR_RECL);
	Value.putInt (varCount, hdr, HDR_VAR);
	Value.putInt (hdrExt, hdr, HDR_EXT);
	Value.putInt (recAlloc, hdr, HDR_BASE_ALLOC);
	// Clears the object name areas and everything up to HDR_SIZE so no stale bytes reach disk.
	for (int t = HDR_OBJ_DATASPACE; t < HDR_SIZE; t++) hdr[t] = 0;
	if (objDataSpace != null) Value.toBytes (objDataSpace, hdr, HDR_OBJ_DATASPACE, HDR_OBJ_DS_SIZE);
	if (objBaseName != null) Value.toBytes (objBaseName, hdr, HDR_OBJ_FILENAME, HDR_OBJ_FN_SIZE);
	hdrDirty = true;
}

/**
 * Sets up the file as DBFileHeader(DBImpl, short, int[], int) does, from {impl, Short type, int[]
 * power table, Integer header size}.
 */
public void init (Object[] args)
{
	impl = (DBImpl) args[0];
	fileName = impl.getFile();
	blkLen = ((DBMetaFile)impl.getMeta()).blkl;
	type = ((Short) args[1]).shortValue();
	hdrSize = HDR_SIZE + hdrExt - blkLen;
	powerTab = (int[]) args[2];
	hdr = new byte[((Integer) args[3]).intValue()];
}

public long last ()
	throws DBException
{
	exceptionClosed();
	if (lastBlk <= 0) {
		// Computed once and cached; the minus one lets a file ending exactly on a block boundary
		// count only its full blocks.
		try {lastBlk = (file.length() - hdrSize - 1) / blkLen;
		} catch (IOException ex) {exceptionFile (ex);}
	}
	return lastBlk;
}

public synchronized void open (DBStnt stnt, int md)
	throws DBException
{
	if (mode >= md) return;
	boolean brv = false;
	super.open (stnt, md);	//see check about md
	// An empty file gets a fresh header; a non-empty file with a wrong header fails with error 137
	// instead of being overwritten.
	brv = read (hdr, 0);
	if (brv) {
		brv = checkHdr();
    if (!brv) {
			throw new DBException (137, fileName.toString());
    }
	} else {
		// A file created anew has no blocks, whatever an earlier file of this name had.
		lastBlk = 0;
		initHdr();
		if (hdrDirty) cleanHdr();
	}
}

/**
 * Returns the first power-table slot from indexStart whose size holds l; l above every entry runs
 * past the table.
 */
protected int requestIndex (int l)
{
	int x = indexStart;
	while (l > powerTab[x]) ++x;
	return x;
}

}
