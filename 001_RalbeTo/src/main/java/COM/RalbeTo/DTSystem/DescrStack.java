/*
 * Stack of StackDescr entries with a movable base: at, count, reset and replace work only above
 * base, while find and ref count from the top of the whole stack.
 */
package COM.RalbeTo.DTSystem;

import java.io.PrintWriter;
import java.util.Vector;

/*
  Stack of descriptors; indexes given to at() are relative to base
*/
public class DescrStack extends Vector { 

  int base;

    public DescrStack() {
	super();
        base = 0;
    }

    public StackDescr at(int i) {
	return((StackDescr)(elementAt(base + i)));
    }

    public int count() {
	return(size() - base);
    }

    /**
     * Returns the newest matching entry's distance from the top, 1 for the top, or 0 if absent;
     * e.g. size 5 with a match at index 3 gives 2, and ref(2) returns elementAt(3).
     */
    public int find(long id) {
	int last = size();
	while (last-- > 0 && ((StackDescr)(elementAt(last))).ref != id)
	    ;
	return((last >= 0) ? size() - last : 0);
    }

    public int get() {
	return(base);
    }

    public void publish(PrintWriter out) {
	out.println("Descr Stack(" + base + ") ...");

	for (int i = 0; i < size(); i++) {
	    StackDescr d = (StackDescr)(elementAt(i));
	    out.println("<" + d.ref +  "> " + d);
	}
    }

    public StackDescr ref(int i) {
	return((StackDescr)(elementAt(size() - i)));
    }

    public void replace() {
	// at(0) is read before reset removes it, leaving it as the only entry above base.
	replace(at(0));
    }

    public void replace(StackDescr d) {
	reset();
	addElement(d);
    }

    public void reset() {
	for (int i = size(); i-- > base; )
	    removeElementAt(i);
    }

    public int set(int s) {
        int b = base;
        base = s;
        return(b);
    }

    public boolean up() {
        boolean b = base < size();
	if (b)
	    base++;
	return(b);
    }

}
