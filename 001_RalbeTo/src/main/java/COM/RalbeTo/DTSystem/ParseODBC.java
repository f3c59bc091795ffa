/*
 * Holds mutable parse state for one ODBC escape: a mode taken from the constants below, counters
 * such as index and parens, and an optional parse string array; the constructor sets only prior.
 */
package COM.RalbeTo.DTSystem;

//State of an ODBC escape being parsed; entries are chained through prior
class ParseODBC {
	/**
	 * Modes are consecutive codes, not bit flags, so a mode holds exactly one of them.
	 */
	public static final int MODEEND = 0x01;
	public static final int MODECAST = 0x02;
	public static final int MODECONCATCOMMA = 0x03;
	public static final int MODECONCATRPAREN = 0x04;
    public static final int MODESUBSTRFROM = 0x05;
    public static final int MODESUBSTRFOR = 0x06;
    public static final int MODELOCATEIN = 0x07;
    public static final int MODETIMESTAMPHEAD = 0x08;
    public static final int MODETIMESTAMPTAIL = 0x09;
    public static final int MODECASTDOUBLE = 0x0A;

    public int id = 0;
    /**
     * A new instance starts in MODEEND, whose value is 0x01.
     */
    public int mode = 0x01;
    public int endId;
    public int op = 0;
    public int subop = 0;
    public String parse[] = null;
    public int index = 0;
    public int parens = 0;
	public ParseODBC prior;

    public ParseODBC(	ParseODBC prior) {
		this.prior = prior;
    }
}
