package COM.RalbeTo.DBSystem;

/**
 * A sort that collects rows through build() and returns them through nextSort(). The mode flags
 * can be combined.
 */
public interface Sortable extends Bufferable
{
    /**
     * Sort mode flag indicating that duplicate rows should
     * be eliminated
     */
    public final static int DISTINCT = 1;

    /**
     * Sort mode flag indicating that the output of the sort
     * should used primary storage for temporary storage so
     * as to implement a second pass
     */
    public final static int REPEATABLE = 2;

    /**
     * Sort mode flag indicating that the sort should
     * persist a b-tree on disk such that if the sort is subjected
     * to the binary search, a suitable entry point into the b-tree
     * is provided to facilitate an efficient binary search
     */
    public final static int INDEX = 4;

    /**
     * A nonzero tag adds one row; zero ends the input and returns a result code.
     */
    public int build(ValueStack stack , long tag)
        throws DBException;

    public int compare(Bufferable buf1 , Bufferable buf2 , int count);

    public int compare(Bufferable buf1 , Bufferable buf2 ,
                       KeyDescr descr , boolean forSort);

    public void delete(DBStnt stnt)
        throws DBException;

    public Sortable getLink();

    public KeyDescr[] key();

    public void load(ValueStack stack , Bufferable k , int count);

    public void move(Bufferable buf1 , Bufferable buf2 , int count);

    /**
     * True starts a scan from the first row, false advances; returns false once no rows remain.
     */
    public boolean nextSort(boolean pass)
        throws DBException;

    public Sortable putLink(Sortable sort);

    public void remove()
        throws DBException;

    public int size();

    public void start(DBStnt stnt , int sortMode)
        throws DBException;

    public void start(DBStnt stnt , int sortMode , long factor , DBResource r)
        throws DBException;

    public void stop()
        throws DBException;

    public long tag();
}
