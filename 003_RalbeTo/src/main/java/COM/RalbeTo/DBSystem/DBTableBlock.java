package COM.RalbeTo.DBSystem;

public abstract class DBTableBlock extends DBTableFile {
    //static record state
    public final static byte RECDEL = (byte) 0x80; // deleted rec
    /**
     * Status byte held in the first byte of each record; update() always stores RECUSE there.
     */
    public final static byte RECUSE = (byte) 0x40; // valid rec
    public final static byte RECRES = (byte) 0xC0; // reserved rec

    /**
     * rec is null while the record is read straight from the page, and equals data once putBuffer
     * has copied it for change.
     */
    byte[] rec = null, data; // current buffer
    int recDisp;
    long allot = 0;

    public DBTableBlock(DBMetaFile meta) {
        super(meta);
        data = new byte[meta.recl];
    }

    /**
     * Attach the file if not yet done
     */
    public void attach() throws DBException {
        if (file == null)
            DBSystem.attach(stnt, new DBImplFile(stnt.session.getDataSpace(meta.fileDataSpace, meta.id.typeTab), meta), this);
    }

    /**
     * Close the table
     */
    public void close() throws DBException {
        super.close();
        // allot is cleared together with closing, so a reopened table starts without it.
        allot = 0;
    }

    /**
     * Get buffer of current page
     */
    public byte[] getBuffer() {
        return page.data;
    }

    /**
     * Get the displacement of the current record in the page.
     */
    public int getOffset() {
        return recDisp;
    }

    /**
     * Collect column value from current record. Position is calced by column
     * descriptor.
     */
    public Value getValue(byte type, int disp, int vlen) {
        // With no private copy the column is read at recDisp in the page; a copy has its columns
        // at disp from its own start.
        return (rec == null) ? new ValueDescr(type, page.data, disp + recDisp,
                vlen) : new ValueDescr(type, rec, disp, vlen);
    }

    public Value getValue(byte type, int disp, int vlen, boolean lock) {
        return getValue(type, disp, vlen);
    }

    /**
     * Purge current record from page. Called from purgeBase()
     */
    protected int purge() throws DBException {
        int result;
        if (page != null) {
            page.purge(recDisp);
            result = 0;
            // The buffered copy is dropped so no later update() writes the purged record back.
            rec = null;
        } else {
            result = 1;
        }
        return result;
    }

    /**
     * Returns 0 if the buffer holds a record
     */
    protected int put() {
        return (rec == null) ? 1 : 0;
    }

    /**
     * Copy current record to the buffer if not yet done
     */
    public byte[] putBuffer() {
        // Only the first call copies the page record; later calls return the copy with earlier
        // changes.
        if (rec == null)
            page.fetch(recDisp, (rec = data));
        return rec;
    }

    /**
     * Update column value of current record. Position is calculated by column
     * descriptor.
     */
    public void putValue(Value value, int disp, int vlen) {
        value.toBytes(putBuffer(), disp, vlen);
    }

    public void putValue(Value value, int disp, int vlen, boolean lock) {
        putValue(value, disp, vlen);
    }

    /**
     * Reset the current record and release its page.
     */
    public int reset() throws DBException {
        // The buffered copy is discarded before the page is released, so it is never written.
        rec = null;
        file.removePage(this);
        return super.reset();
    }

    //------------------------ TEST MODE -------------------------

    /**
     * Set buffer live
     */
    protected void setNew(boolean mark) {
        // setOld and setNew switch between the page image (old) and the buffered copy (new)
        // without losing data.
        if (mark)
            rec = data;
    }

    /**
     * Set buffer off
     */
    protected boolean setOld() {
        boolean result = (rec != null);
        rec = null;
        return result;
    }

    /**
     * Force current buffer to page.
     */
    protected int update() throws DBException {
        int result;
        if (rec != null) {
            // The record is marked valid as it is written, so an appended record becomes visible
            // only now.
            rec[0] = RECUSE;
            result = 0;
            page.update(recDisp, rec);
        } else {
            result = 1;
        }
        return result;
    }

}
