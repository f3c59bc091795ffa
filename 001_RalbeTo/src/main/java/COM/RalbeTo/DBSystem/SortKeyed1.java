package COM.RalbeTo.DBSystem;

/** Simple quick sort routine.
@see Keyed
*/
public class SortKeyed1 extends SortKeyed {


public SortKeyed1 () {}

public SortKeyed1 (Keyed keyed) {
	super(keyed);
}

/** Compare the entries at positions p1 and p2.
@param k the array of keyables
@param p1 the first position
@param p2 the second position
*/
protected int compare (Bufferable[] k, int p1, int p2) {
    // Comparing a position with itself returns 34 without calling keyed. Tests below use 0x11 for
    // less and 0x22 for equal.
    return(p1 == p2 ? 34 : keyed.compare(k[p1], k[p2], lcount));
}

public void sort (Bufferable[] k, int size) {
    sort(k, 0, size, size/2);
}

protected void sort (Bufferable[] k, int offset, int nr, int pivot) {

    int l = offset;
    int r = l + nr - 1;
    int maxLess = offset - 1;                   // Pivot for the upper part
    int left;
    Bufferable keyTemp;
    int flag;
    int rflag;

    if(nr <= 1)
        return;                                 // Stop recursion
    for( ; ; ) {
        flag = compare(k, l, pivot);
        // The left index moves right while entries compare below the pivot.
        if((flag & 0x11) != 0)
            ++l;
        else {
            for( ; l < r; --r) {
                rflag = compare(k, r, pivot);
                if((rflag & 0x11) != 0)
                    break;
                // maxLess keeps the first entry seen from the right that is not equal to the
                // pivot. It is where the upper part's pivot comes from.
                if(maxLess < offset && (rflag & 0x22) == 0)
                    maxLess = r;
            }
            if (l < r) {
                // Swap and advance
                if(maxLess < offset && (flag & 0x22) == 0)
                    maxLess = r;
                keyTemp = k[l];
                k[l] = k[r];
                k[r] = keyTemp;
                // The pivot is tracked by position, so its index follows it when it is swapped.
                if(l == pivot)
                    pivot = r;
                ++l;
                --r;
            } else
                break;
        }
    }
    if(maxLess < offset && (flag & 0x22) == 0)
        maxLess = l;
    left = l - offset;
    sort(k, offset, left, offset + left/2);
    // Without a recorded entry that differs from the pivot, the upper part is taken as sorted and
    // skipped.
    if(maxLess < offset)
        return;
    // A pivot that ended at the split point is already placed and is left out of the upper
    // recursion.
    if(l == pivot) {
        ++l;
        ++left;
    }
    sort(k, l, nr - left, maxLess);
}

} // class SortKeyed1
