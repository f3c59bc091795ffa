/*
 * Methods a sorter provides: start opens a sort with mode bits, build is called once per key with
 * its row tag, nextSort steps through the ordered result, and tag reports the current row's tag.
 * SortNdx implements it.
 */
package COM.RalbeTo.DBSystem;

public interface Sortable
	extends Bufferable
{
    /**
     * Mode bits, combined with OR in the sortMode passed to start.
     */
    public final static int DISTINCT = 0x1;
    public final static int REPEATABLE = 0x2;
    public final static int INDEX = 0x4;

    public int build(ValueStack vstack, long tag)
	throws DBException;

    public int compare(Bufferable rec1, Bufferable rec2, int count);

    public int compare(Bufferable rec1, Bufferable rec2, KeyDescr key, boolean adjust);

    public void delete(DBStnt stnt)
	throws DBException;

    public Sortable getLink();

    public KeyDescr[] key();

    public void load(ValueStack vstack, Bufferable rec, int count);

    public void move(Bufferable src, Bufferable dest, int count);

    public boolean nextSort(boolean first)
	throws DBException;

    public Sortable putLink(Sortable link);

    public void remove() 
	throws DBException;

    public int size();

    public void start(DBStnt stnt, int sortMode)
	throws DBException;

    public void stop()
	throws DBException;

    public long tag();
}
