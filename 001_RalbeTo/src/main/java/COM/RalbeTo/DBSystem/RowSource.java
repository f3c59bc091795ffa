package COM.RalbeTo.DBSystem;

/**
A source of rows that can be written to a RowStream.
*/
public interface RowSource {

    /** Get the identifier of the row source.
    @return the identifier
    */
    public long getId ();

    /** Get the identifier of the current row.
    @return the row identifier
    */
    public long getRowId();

    /**
    Get the type of the row source.
    @return the type
    */
    public int getType ();

    /**
    Mark the current position in the row source.
    @param hdrFlag the flag value for the mark
    @return the result of the mark
    */
    public boolean mark (long hdrFlag) throws DBException;

    /**
    Put the next row into the stream.
    @param stream the output for the typed data
    @param first true if this is the first row requested
    @return true if OK, false if no more rows
    */
    public boolean putRow (RowStream stream, boolean first) throws DBException;
}
