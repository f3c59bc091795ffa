package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ServerException;

/**
 * Table with variable length columns stored through locators of 10 bytes at
 * the start of each record.
 */

public class DBTableVariable extends DBTableBlock {
    public DBPageVariable dataPage = null; // current data page
    public String objDataSpace, objFileName; // name of LOB store
    public int varCount, varDisp, recLen, blkLen;
    Value recValue[]; // new values of variable columns
    public int recAlloc;
    public DBPageObject objPage = null; // current LOB page

    protected DBMetaVariable meta = null;

    public DBTableVariable(DBMetaVariable meta) {
        super(meta);
        objDataSpace = (meta.metaObject != null) ? meta.metaObject.fileDataSpace
                : null;
        objFileName = (meta.metaObject != null) ? meta.metaObject.fileName
                : null;
        blkLen = meta.blkl;
        recLen = meta.recl;
        varCount = meta.varCount;
        // Each variable column has a 10-byte locator after the status byte: 3 columns give
        // locators at 1, 11 and 21 and fixed columns from 31.
        varDisp = varCount * 10 + 1;
        recAlloc = meta.recAlloc;
        recValue = new Value[varCount];
        this.meta = meta;
    }

    /**
     * Append new record at ptr and lock it. The space is freed again if the
     * lock fails.
     */
    protected int append(long ptr, boolean lock) throws DBException {
        rec = null;
        curPtr = ptr;
        // Locators of the new slot are zeroed so purge or update never frees the space of a
        // previous record.
        Value.clear(page.data, recDisp+1, varDisp-1);
        int result = stnt.lock(this, (lock) ? 462850
                : 266241);
        // When the lock fails the slot is given back at once, so it is not left allocated without
        // a record.
        if (result != 0)
            ((DBFileVariable) file).free(this, curPtr, true);
        else
            page.fetch(recDisp, (rec = data));
        return result;
    }

    /**
     * Allocate space for a new record and append it there.
     */
    protected int append(boolean lock) throws DBException {
        recDisp = ((DBFileVariable) file).alloc(this);
        // The record pointer is block number times blkLen plus the slot index: block 3, blkLen
        // 100, slot 7 gives 307.
        return append(page.blkPtr * blkLen
                + (recDisp - ((DBFileVariable) file).preSize) / recLen, lock);
    }

    /**
     * Attach the file and its object file if not yet done
     */
    public void attach() throws DBException {
        if (file == null)
            DBSystem.attach(stnt, new DBImplVariable(stnt.session
                    .getDataSpace(meta.fileDataSpace, meta.id.typeTab), meta,
                    (meta.metaObject != null) ? stnt.session.getDataSpace(
                            meta.metaObject.fileDataSpace,
                            meta.metaObject.id.typeTab) : null,
                    meta.metaObject), this);
    }

    /**
     * Fetch record pointed by ptr. Returns 0 if found, 1 if no such record,
     * 2 if the page is not in use.
     */
    protected int fetch(long ptr, boolean lock) throws DBException {
        int result = 0;
        rec = null;
        // ptr splits back into block and slot; block 0 never holds records, so pointers below
        // blkLen are reported missing.
        int index = (int) (ptr % blkLen);
        long blkPtr = ptr / blkLen;
        if (blkPtr > 0) {
            file.newPage(this, blkPtr);
            // A first byte of 255 marks a page not in use (result 2); slot numbers at or above the
            // count at byte 1 are missing.
            if (page.data[0] == (byte) 255)
                result = 2;
            else if (index < Value.getInt(page.data, 1))
                if (((page.data[(recDisp = index * recLen
                        + ((DBFileVariable) file).preSize)] & (RECDEL)) == 0))
                    result = 0;
                else
                    result = 1;
            else
                result = 1;
        } else
            result = 1;
        return result;
    }

    /**
     * Fetch next record in table, skipping missing records and moving to the
     * next block at the end of a block.
     */
    public int fetchNext(boolean lock) throws DBException {
        int result = 0;
        // Scanning starts at the first slot of block 1, the first block that can hold records.
        if (curPtr == 0)
            curPtr = file.blkLen;
        else
            curPtr++;
        for (;;)
            switch (result = fetchBase(curPtr, lock)) {
            case 1:
                // Inside the used part of a block the next slot is tried; past it, the scan jumps
                // to slot 0 of the next block, e.g. 307 with blkLen 100 becomes 400.
                if (curPtr % blkLen < Value.getInt(page.data, 1))
                    curPtr++;
                else
                    curPtr = (curPtr + blkLen) / blkLen * blkLen;
                continue;
            default:
                return result;
            }
    }

    /**
     * Free the lob of the locator at n. n is the first byte of descriptor.
     * Descriptor is cleared.
     */
    void freeLocator(byte[] b, int n) throws DBException {
        // Only a locator with mark byte 0 owns storage. Type 1 is freed in a data page, type 2 in
        // the object file, type 0 has none.
        if (b[n++] == 0)
            switch (b[n]) {
            case 1:
                ((DBFileVariable) file).free(this,
                        Value.getLong(b, n + 1), false);
                break;
            case 2:
                ((DBFileVariable) file).freeObject(this,
                        Value.getLong(b, n + 1));
                break;
            case 0:
                break;
            default:
                throw new DBException(138,
                        file.fileName.toString());
            }
        // The 9 bytes after the mark are always cleared, even for null marks, so the locator
        // cannot be freed twice.
        Value.clear(b, n, 9);
    }

    protected transient byte[] locatorBuf;
    protected transient byte[] locatorSave = new byte[8];
    protected transient long locatorOffset;

    /**
     * Locate the lob: 0 inline, 1 in data page, 2 in object file. Sets
     * locatorBuf and locatorOffset, returns the length.
     */
    protected long getLocator(byte type, long ptr) throws DBException {
        long result;
        switch (type) {
        case 0:
            // For inline data the 8 locator bytes are copied: a 4-byte length then at most 4 data
            // bytes from offset 4.
            Value.putLong(ptr, locatorBuf = locatorSave, 0);
            locatorOffset = 4;
            result = Value.getInt(locatorSave, 0);
            break;
        case 1:
            ((DBFileVariable) file).newDataPage(this, ptr / blkLen);
            locatorBuf = dataPage.data;
            locatorOffset = ptr % blkLen;
            // A data page offset below the value at byte 9 of the page is outside the data area,
            // so the locator is rejected.
            if (locatorOffset < Value.getInt(locatorBuf, 9))
                throw new DBException(137, "{"
                        + Long.toHexString(ptr)
                        + ","
                        + Integer.toHexString(Value.getInt(locatorBuf,
                                9)) + "}" + file.fileName);
            result = (Value.getInt(locatorBuf, (int) locatorOffset));
            locatorOffset += 4;
            break;
        case 2:
            DBFileObject objFile = ((DBFileVariable) file).objFile;
            if (objFile == null)
                throw new DBException(138,
                        file.fileName.toString());
            objFile.newPage(this, ptr);
            locatorBuf = objPage.data;
            locatorOffset = 0;
            // Object pages hold the data from offset 0 and the actual length in the header at 24.
            result = Value.getLong(objPage.hdr, 24); // return actual length
            break;
        default:
            throw new DBException(138,
                    file.fileName.toString());
        }
        return result;
    }

    /** 
     * Get metadata
     */
    public DBMeta getMeta() {
        return meta;
    }

    /**
     * Get record length
     */
    public int getRecl() {
        return recLen;
    }

    /**
     * Collect column value from current record. Position is calced by column
     * descriptor.
     */
    public Value getValue(byte type, int disp, int vlen) {
        // A disp inside the locator area picks a variable column; disp / 10 is its index, as
        // locators are 10 bytes from offset 1.
        if (disp < varDisp) {
            switch (type) {
            case 2:
            case 69:
            case 70: {
                Value value;
                byte[] data;
                if (rec == null) {
                    disp += recDisp;
                    data = page.data;
                } else if ((value = recValue[disp / 10]) == null)
                    data = rec;
                else
                    return value;
                byte mode;
                // Only mark 0 has stored data; any other mark gives a value without a locator.
                return new ValueDescr(type, (mode = data[disp]),
                        ((mode == 0) ? new DBObjLocator(this, data, disp + 1)
                                : null));
            }
            default:
                // Types other than 2, 69 and 70 in the locator area are returned with mark 2 and
                // no data.
                return new ValueDescr(type, (byte) 2);
            }
        } else
            return (rec == null) ? new ValueDescr(type, page.data, disp + recDisp, vlen)
                    : new ValueDescr(type, rec, disp, vlen);
    }

    /**
     * Length of locator.
     */
    public synchronized long locatorLength(byte type, long ptr)
            throws DBException {
        return getLocator(type, ptr);
    }

    /**
     * Move locator to mem with offset and desired length. Returns the number
     * of bytes moved.
     */
    public synchronized long locatorToBytes(byte type, long ptr, long offset,
            long length, byte buf[], int disp) throws DBException {

        // The length is cut to what remains after offset. When offset is at or past the end
        // nothing is moved and 0 or less is returned.
        long actlen = (getLocator(type, ptr) - offset);
        if (actlen < length)
            length = actlen;
        if (length > 0)
            Value.move(buf, disp, locatorBuf, (int) (locatorOffset + offset),
                    (int) length);
        return length;
    }

    /**
     * Move locator to mem. Returns the length.
     */
    public synchronized long locatorToBytes(byte type, long ptr,
            byte[] buf, int disp) throws DBException {

        long len = getLocator(type, ptr);
        Value.move(buf, disp, locatorBuf, (int) locatorOffset, (int) len);
        return len;
    }

    /**
     * Get the locator as string.
     */
    public synchronized String locatorToString(byte stype, byte ltype, long ptr)
            throws DBException {
        long len = getLocator(ltype, ptr);
        String result = null;
        switch (stype) {
        case 69:
            // For type 69 the bytes are taken as 8-bit characters with high byte 0; type 70 holds
            // 2 bytes per character. Other types give null.
            result = new String(locatorBuf, 0, (int) locatorOffset, (int) len);
            break;
        case 70:
            result = Value.wideString(locatorBuf, (int) locatorOffset, (int) len);
            break;
        }
        return result;
    }

    /**
     * Free the lobs of the current record and the record itself.
     */
    protected int purge() throws DBException {
        int result;
        if (page != null) {
            // Each variable column's storage is freed before the slot itself.
            for (int i = 1; i < varDisp; i += 10)
                freeLocator(page.data, i + recDisp);
            result = 0;
            ((DBFileVariable) file).free(this, curPtr, true);
            rec = null;
        } else
            result = 1;
        return result;
    }

    /**
     * Copy current record to the buffer if not yet done
     */
    public byte[] putBuffer() {
        if (rec == null) {
            page.fetch(recDisp, (rec = data));
            // Pending column values are dropped together with the fresh copy, so none from another
            // record is written.
            Value.clear(recValue);
        }
        return rec;
    }

    /**
     * Store the value and write its locator to buf at disp. Values of up to 4
     * bytes are kept inline, longer ones go to a data page or the object file.
     */
    protected void putLocator(Value value, byte[] buf, int disp)
            throws DBException {

        // A nonzero mark stores no data, and the rest of the locator is zeroed.
        if ((buf[disp] = value.getMark()) != 0)
            Value.clear(buf, disp + 1, 9);
        else {
            byte[] abuf = null;
            String d = null;
            byte type = value.getType();
            int length = 0; // length of text
            switch (type) {
            case 3:
                abuf = (byte[]) value.getRaw();
                length = abuf.length;
                break;
            case 2:
                try {
                    length = ((DBLocator) ((ValueDescr) value).obj).size();
                } catch (ServerException s) {
                    throw new DBException(138,
                            s.toString());
                }
                break;
            case 67:
            case 68:
            case 70:
                // These types count 2 bytes per character, e.g. 3 characters take 6 bytes.
                length = (d = value.toString()).length() * 2;
                break;
            default:
                length = (d = value.toString()).length();
                break;
            }
            byte[] bme;
            int bmdisp;
            int lobtype;
            // Data of up to 4 bytes sits in the locator after its 4-byte length, at disp + 6.
            if (length <= 4) {
                lobtype = 0;
                Value.putInt(length, bme = buf, disp + 2);
                bmdisp = disp + 2 + 4;
            } else if (length <= 256 || ((DBFileVariable) file).objFile == null) {
                // does not fit a data page
                if (length + 4 > blkLen + ((DBFileVariable) file).preSize) {
                    buf[disp] = 2;
                    Value.clear(buf, disp + 1, 9);
                    return;
                }
                lobtype = 1;
                // allocate in data page
                bmdisp = ((DBFileVariable) file).alloc(this, length);
                Value.putInt(length, bme = dataPage.data, bmdisp);
                // The stored pointer is block times blkLen plus the byte offset, as getLocator
                // type 1 expects.
                Value.putLong(bmdisp + dataPage.blkPtr * blkLen, buf, disp + 2);
                bmdisp += 4;
            } else {
                lobtype = 2;
                // allocate in object file
                Value.putLong(((DBFileVariable) file).allocObject(this, length),
                        buf, disp + 2);
                bmdisp = 0;
                bme = objPage.data;
            }
            buf[disp + 1] = (byte) lobtype;
            switch (type) {
            case 3:
                Value.move(bme, bmdisp, abuf, 0, length);
                break;
            case 67:
            case 68:
            case 70:
                Value.toBytesWide(d, bme, bmdisp);
                break;
            case 2:
                try {
                    ((DBLocator) ((ValueDescr) value).obj).toBytes(bme, bmdisp);
                } catch (ServerException s) {
                    throw new DBException(138,
                            s.toString());
                }
                break;
            default:
                d.getBytes(0, length, bme, bmdisp);
                break;
            }
            switch (lobtype) {
            case 1:
                // A data page other than the record's page is written now; the record's own page
                // is written with the record.
                if (page != dataPage)
                    // not the current page: write it now
                    synchronized (file) {
                        dataPage.update();
                        file.cleanPage(dataPage);
                    }
                break;
            case 2:
                synchronized (((DBFileVariable) file).objFile) {
                    ((DBFileVariable) file).objFile.cleanPage(objPage);
                }
                break;
            }
        }
    }

    /**
     * Update column value of record. Variable columns are kept until update().
     */
    public void putValue(Value value, int disp, int vlen) {
        putBuffer(); // set buffer
        if (disp < varDisp)
            recValue[disp / 10] = value;
        else
            value.toBytes(rec, disp, vlen);
    }

    /**
     * Append the record at ptr again if its space can be reallocated,
     * otherwise at a new place.
     */
    public int reappend(long ptr, boolean lock) throws DBException {
        recDisp = (int) (ptr % blkLen) * recLen
                + ((DBFileVariable) file).preSize;
        // Reusing the old slot keeps the pointer, so references to it stay valid; if that fails a
        // new slot is allocated.
        return (((DBFileVariable) file).realloc(this, ptr / blkLen, recDisp) ? ((append(
                ptr, lock) == 0) ? 0 : append(lock))
                : append(lock));
    }

    /**
     * Replace the locators of changed variable columns and write the record
     * to page.
     */
    protected int update() throws DBException {
        int result;
        if (rec != null) {
            // All old storage is freed before any new value is stored, so freed space can be
            // reused by the new values.
            for (int i = 0; i < varCount; ++i)
                if (recValue[i] != null)
                    freeLocator(rec, i * 10 + 1);
            for (int i = 0, k = 1; i < varCount; ++i, k += 10)
                if (recValue[i] != null) // new value
                    putLocator(recValue[i], rec, k);
            // The record is marked valid only after all locators have been written.
            rec[0] = RECUSE;
            result = 0;
            page.update(recDisp, rec);
        } else
            result = 1;
        return result;
    }
}
