package COM.RalbeTo.DBSystem;

import java.util.Arrays;
import java.util.Comparator;

/**
Sort using java.util.Arrays. Compare operation is done by implementing the
Comparator interface.
@see Keyed
*/

public class SortKeyed2 extends SortKeyed implements Comparator {

public SortKeyed2 () {}

public SortKeyed2 (Keyed keyed) {
	super(keyed);
}

/** Compare two keyables.
@param k1 a keyable
@param k2 a keyable
@return negative when first < second, zero if equal, positive if more
*/
public int compare (Object k1, Object k2) {

    int     rc;
    
    rc = keyed.compare((Bufferable)k1, (Bufferable)k2, lcount);
    // The bit-flag result is mapped to the Comparator sign: 0x11 is less, 0x22 is equal, anything
    // else is greater.
    return((rc & 0x11) != 0 ? -1 :
      ((rc & 0x22) != 0 ? 0 : 1));
}

public void sort (Bufferable[] k, int size) {
    // Only the first 'size' entries are sorted, with Arrays.sort.
    Arrays.sort(k, 0, size, this);
}

} // class SortKeyed2
