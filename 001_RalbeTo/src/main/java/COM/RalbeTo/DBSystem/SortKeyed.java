package COM.RalbeTo.DBSystem;

/** Base class for sorting Bufferable arrays by the order of a Keyed.
@see Keyed
*/
public abstract class SortKeyed implements Loadable {


    protected Keyed keyed;
    protected int   lcount;

    
public SortKeyed () {}

public SortKeyed (Keyed keyed) {
    this.keyed = keyed;
    // The level count is copied from the keyed when the sorter is built, so a later change to
    // keyed.lcount is not seen.
    lcount = keyed.lcount;
}

/** Initialize this instance.
@param initArgs the init arguments, the first being the owning Keyed
*/
public void init (Object[] initArgs) {
    keyed = (Keyed)initArgs[0];
    lcount = keyed.lcount;
}

/** Sort the array.
@param keyables the array to sort
@param size the number of entries in keyables
*/
public abstract void sort (Bufferable[] keyables, int size);

} // class SortKeyed
