/*
 * Unifies template type variables with concrete types. Slots 1 to count-1 each hold null while
 * unknown, a TypeDescr once bound, or a Vector whose element 0 is an Integer mask of allowed type
 * bits and whose later elements are indexes of linked slots. Pairwise resolve calls link or bind
 * slots, scan and save gather type bits per pass, stopScan folds them into slot masks, and
 * resolve() finally binds the remaining slots.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Value;

import java.util.Vector;

public class DTUsing {
    /*
       Template type matching and resolution

       Template uses n+1 array
    */
    Object var[] = null;
    /**
     * scan holds type bits of the current pass; save ORs passes together through saveScan until
     * stopScan folds them into the slot masks.
     */
    int scan[] = null;
    int save[] = null;
    int count = 0;

    /*
       look for template type descr and 'force' it to 
       the corresponding exp data type
    */
    int force(TypeDescr forceType, int forceT[], int forceValue) {
	// Only a template target is forced; anything else returns 0 with nothing changed.
	int s = 0;
	if (forceType.type == 8) {
	    TypeDescr expTD = NodeDescr.argToDescr(forceValue);
	    int expT[] = NodeDescr.type(this, expTD);
	    s = resolve(forceType, forceT, expTD, expT);
	}
	return(s);
    }

    TypeDescr[] getTypes() {
	/*
	   convert the template array to TypeDescr array
	*/
	TypeDescr t[] = new TypeDescr[count - 1];

	for (int i = 1; i < count; i++)
	    t[i - 1] = typeDescr(i);

	return(t);
    }

    void nextScan() {
	for (int i = 0; i < count; i++)
	    scan[i] = 0;
    }

    int resolve() {
	int s = 0;
	startScan();
	/*
	  turn on scan for forced types
	*/
	for (int i = 1; i < count; i++)
	    if (var[i] != null)
		if (var[i] instanceof TypeDescr)
		    scan[i] = 1;
		else
		    resolve(i);

	/*
           now resolve scans until we are done
	*/
	for (int i = 1; i < count && s == 0; i++)
	    if (scan[i] == 0) {
		// A slot nothing links to that is still null has nothing to bind it, so resolution fails
		// with 3.
		if (var[i] == null)
		    s = 3;
		else if (var[i] instanceof Vector) {
		    // Otherwise the slot is bound from its own mask: element 0 becomes a TypeDescr via
		    // argToDescr, which is then propagated to every linked slot.
		    TypeDescr element = NodeDescr.argToDescr((Integer)(((Vector)var[i]).
				    	    elementAt(0)));
		    int et[] = NodeDescr.type(this, element);
		    resolve(i, element, et[0]);
		}
	    }

	return(s);
    }

    protected void resolve(int index) {

	if (var[index] instanceof Vector) {
	    /*
	       only turns lower scans on 
	    */
	    Vector ref = (Vector)(var[index]);
	    for (int j = 1; j < ref.size(); j++) {
		int k = ((Integer)(ref.elementAt(j))).intValue();
		// Skipping slots already marked stops the recursion on link cycles.
		if (scan[k] == 1)
		    continue;
		scan[k] = 1;
		if (var[k] != null)
		    resolve(k);
	    }
	}

    }

    protected int resolve(int i, 
			  TypeDescr tB, int tF) {
	// A slot already holding a TypeDescr is left unchanged and the result is 0.
	int s = 0;
	Object a = var[i];

	if (a == null) {
	    /*
	       a point to b
	    */
	    var[i] = tB;
	} else if (a instanceof Vector) {
	    // Binding before following the links means a cycle back here meets a TypeDescr and stops.
	    // A nonzero mask sharing no bit with tF fails, e.g. mask 0x4 against tF 0x3 gives 3.
	    var[i] = tB;
	    Vector ref = (Vector)a;
	    int tFA = ((Integer)(ref.elementAt(0))).intValue(); 
	    if (tFA != 0 && (tFA & tF) == 0) s = 3;
	    else
	        for (int j = 1; j < ref.size() && s == 0; j++) 
		    s = resolve(((Integer)(ref.elementAt(j))).intValue(), 
				  tB, tF);
	}

	return(s);
    }

    void resolve(TypeDescr t, int forceT) {
	if (t.type == 8 && t.id < count) 
	    scan[(int)(t.id)] = forceT;		
    }

    int resolve(TypeDescr tA, TypeDescr tB) {
	return(resolve(tA, NodeDescr.type(this, tA), tB, NodeDescr.type(this, tB))); 
    }
    
    int resolve(TypeDescr tA, int tAT[],
		TypeDescr tB, int tBT[]) {
	int s = 0;
	if (tA.type == 8) {
	    Object a = var[(int)(tA.id)];
	    if (a == null || !(a instanceof TypeDescr)) {
		/*
		   tA not resolved
		*/
		if (tB.type == 8) {
		    Object b = var[(int)(tB.id)];
		    if (b == null || !(b instanceof TypeDescr)) {
			/*
			   both templates not resolved
			*/
			Vector ref;
			// The link is one-way: only tA records tB, and tA's scan bits take on tB's.
			if (a == null) {
			    ref = new Vector();
			    ref.addElement(new Integer(0));
			    var[(int)(tA.id)] = ref;
			} else
			    ref = (Vector)var[(int)(tA.id)];

			// ref points to tB
			ref.addElement(new Integer((int)(tB.id)));
			/*
			  calculate scan for tA
			*/
			scan[(int)(tA.id)] |= type((int)(tB.id));
			return(s);
		    } else
			// b is resolved
			tB = (TypeDescr)b;
		}
		/*
		   tA does not point to resolved tB
		*/
		if ((s = resolve((int)(tA.id), tB, tBT[0])) == 0) {
		    // On success tA's type array takes tB's first two entries.
		    tAT[0] = tBT[0];
		    tAT[1] = tBT[1];
		}
		return(s);
	    }
	    /*
	       tA is resolved
	    */
	    tA = (TypeDescr)a;
	}

	// Here tA is concrete; an unresolved tB is handled by the same method with roles swapped.
	if (tB.type == 8) {
	    /* 
	       tB not resolved
	    */ 
	    s = resolve(tB, tBT, tA, tAT);
	}

	return(s);
    }

    void saveScan() {
	for (int i = 0; i < count; i++)
	    save[i] |= scan[i];
    }

    /**
     * Allocates one extra slot so template ids index the arrays directly from 1.
     */
    void set(int c) {
	count = c + 1;
	var = new Object[count];
	Value.clear(var);
	scan = new int[count];
	save = new int[count];
    }

    int size() {
	return(count - 1);
    }

    void startScan() {
	for (int i = 0; i < count; i++)
	    save[i] = 0;
    }

    int stopScan() {
	int s = 0;
	for (int i = 0; i < count && s == 0; i++)
	    if (save[i] > 0)
		if (var[i] == null) {
		    Vector ref = new Vector();
		    ref.addElement(new Integer(save[i]));
		    var[i] = ref;
	        } else if (var[i] instanceof Vector) {
		    Vector ref = (Vector)var[i];
		    int f = ((Integer)(ref.elementAt(0))).intValue();
		    // Narrows an unbound slot's mask, e.g. 0x6 with 0x3 becomes 0x2, while 0x4 with 0x3
		    // returns 3 and leaves later slots untouched; a mask of 0 simply takes save.
		    if (f != 0 && (f & save[i]) == 0) s = 3;
		    else {
			int rn;
			if (f == 0)
			    rn = save[i];
			else
			    rn = f & save[i];
			ref.setElementAt(new Integer(rn), 0);
		    }
		}
	
	return(s);
    }

    int type(int i) {
	return((i < count) ? scan[i] : 0);
    }

    TypeDescr typeDescr(int i) {
	return((i < count && var[i] instanceof TypeDescr) ? (TypeDescr)var[i] : null);
    }
}
