package COM.RalbeTo.DBSystem;

/**
RowStream is used to stream a row. It is defined as an interface in
order to allow for the row to continue to be on a block or stored in
special representation.
*/

public interface RowStream {

    /** Step several bytes forward in the buffer.
    @param bytes number of bytes to advance in 'stream'
    @return true if continue reading row, false otherwise
    */
    public boolean advance (int bytes) throws DBException;

    /** Get the current data buffer.
    @return byte array holding the buffered data
    */
    public byte[] getData ();

    /** Get the current offset in the data buffer.
    @return the offset of the next byte to read
    */
    public int getOffset ();

    /** Get the size of the data in the current buffer.
    @return the number of bytes remaining
    */
    public int getRemaining ();

    /**
    Put the requested column into the stream.
    @param descr the column descriptor for data being processed
    @param mode the transfer mode
    */
    public boolean putDescr (ColDescr descr, byte mode) throws DBException;


    /**
    Put the requested column into the stream from a given offset.
    @param descr the column descriptor for data being processed
    @param offset the offset in the value
    @param mode the transfer mode
    */
    public boolean putDescr (ColDescr descr, long offset, byte mode)
      throws DBException;

    /**
    Put a slice of data into the output stream.
    @param buf the buffer holding the slice
    @param off the offset in the buf to start
    @param len the length of the slice to transfer
    */
    public void putSlice (byte[] buf, int off, int len) throws DBException;

    /**
    Put a value into the output stream.
    @param value the Value for data being processed
    @param descr the column descriptor for data being processed
    */
    public void putValue (Value value, ColDescr descr) throws DBException;
}
