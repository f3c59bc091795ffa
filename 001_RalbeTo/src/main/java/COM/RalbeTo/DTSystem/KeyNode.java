/*
 * Holds one index found for a table: its name, related DTRel, a table number, a vector of key
 * vectors, flag bits and a mode, plus an optional dependency BitMap.
 */
package COM.RalbeTo.DTSystem;

import java.util.Vector;

class KeyNode
{
    /**
     * Flags are distinct bits, so they combine with OR and are tested with AND.
     */
    public final static int PARTIAL = 0x01;
    public final static int SINGLE = 0x02;
    public final static int UNIQUE = 0x04;
    public final static int BY = 0x08;
    String name;
    DTRel rel;
    int tab;
    Vector keys;
    int flag;
    int mode;
    BitMap dependency = null;

    public KeyNode(String name, DTRel rel, int tab, Vector keys, int flag,
		   int mode) {
	this.name = name;
	this.rel = rel;	//related DTRel
	this.tab = tab;
	this.keys = keys;
	this.flag = flag;
	this.mode = mode;
    }
}
