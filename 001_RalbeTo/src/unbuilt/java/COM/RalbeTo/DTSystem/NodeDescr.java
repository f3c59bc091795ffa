/*
 * Describes a node kind by name, mode, return type bits, argument type bits, op code and
 * implementing class, and maps between byte type codes and bit sets of type categories. The single
 * bits up to LOG form TYPEMASK, and combinations such as NUMERIC and FULL express sets of accepted
 * types. argToDescr turns a bit set back into a TypeDescr. The two type methods turn a byte code,
 * or a TypeDescr, into a pair of own category and compatible set; the TypeDescr form also resolves
 * structured code 8 through DTUsing.
 */
package COM.RalbeTo.DTSystem;

//Describes nodes that can be built in the expression tree.
public class NodeDescr extends LookupName {

    /**
     * Each type category is one bit from 0x01 to 0x200, so sets of types combine with OR and are
     * tested with AND.
     */
    public static final int CHAR = 0x01;
    public static final int TIME = 0x02;
    public static final int DATE = 0x04;
    public static final int TIMESTAMP = 0x08;
    public static final int INTERVALYEARMONTH = 0x10;
    public static final int INTERVALDAYTIME = 0x20;
    public static final int INT = 0x40;
    public static final int DECIMAL = 0x80;
    public static final int FLOAT = 0x100;
    public static final int LOG = 0x200;

    /**
     * The highest type bit; argToDescr starts its downward search here.
     */
    public static final int MAX_TYPE=LOG;

    public static final int TYPEMASK = CHAR|TIME|DATE|TIMESTAMP|
	INTERVALYEARMONTH|INTERVALDAYTIME|INT|FLOAT|DECIMAL|LOG;

    /**
     * These bits lie outside TYPEMASK, so argToDescr ignores them.
     */
    public static final int PTR = 0x400; // pointer(varchar, numeric or date)
    public static final int MATCH = 0x2000; // pattern(varchar or null)
    public static final int REVERSE = 0x4000; // reverse - between

    public static final int NUMERIC = INT|DECIMAL|FLOAT;
    public static final int MATCHNUMERIC = NUMERIC|MATCH;
    public static final int MATCHCHAR = CHAR|MATCH;
    /**
     * FULL omits LOG, so ALL differs from FULL by LOG and PTR.
     */
    public static final int FULL = DATE|TIME|TIMESTAMP|INTERVALYEARMONTH|INTERVALDAYTIME|
	NUMERIC|CHAR;
    public static final int ALL = TYPEMASK|PTR;
    public static final int MATCHFULL = FULL|MATCH;
    public static final int MATCHALL = ALL|MATCH;

    /**
     * Node kind codes, a separate numbering from the type bits above; the values are not
     * contiguous.
     */
    public static final int LOGF = 1;
    public static final int UNDER = 2;
    public static final int EXISTS = 3;
    public static final int VALUE = 4;
    public static final int NAME = 5;
    public static final int AGGREGATE = 6;
    public static final int CAST = 7;
    public static final int COALESCE = 8;
    public static final int SQL = 13;
    public static final int CALL = 14;
    public static final int SYS_VALUE = 15;
    public static final int HOST_VAR = 16;
    public static final int CASE = 17;
    public static final int EXTRACT = 18;
    public static final int DIFF = 19;
    public static final int METHOD = 22;
    public static final int NEW = 23;
    public static final int INHERITS = 24;
    public static final int METHOD_EVAL = 25;

	public int mode;
	public int ret;
	public int arg[];
    public byte op;
    public Class instance;	//class implementing the function

    public NodeDescr chain=null;

    public NodeDescr(
		String name,
		int mode,
		int ret,
		int arg[],
		byte op,
		Class cls) {
	super(name);
	this.mode = mode;
	this.ret = ret;
	this.arg = arg;
	this.op = op;
	this.instance = cls;
    }

    //convert arg type code to type code, returns a TypeDescr
    //when several type bits are set the highest one is used
    static TypeDescr argToDescr(int t) {
	byte type;
	int len = 1;
	int scale = 0;
	// Masking drops PTR, MATCH and REVERSE; a single remaining bit picks its case directly.
	switch (t & TYPEMASK) {
	    case CHAR: type = (byte)'A'; break;
	    case TIME: type = (byte)'a'; break;
	    case DATE: type = (byte)'Q'; break;
	    case TIMESTAMP: type = (byte)'q'; break;
	    case INTERVALYEARMONTH: type = (byte)0x83; break;
	    case INTERVALDAYTIME: type = (byte)0x9F; break;
	    case INT: type = (byte)0x13; len = 10; break;
	    case FLOAT: type = (byte)'"'; len = 56; break;
	    case DECIMAL: type = (byte)'1'; break;
	    case LOG: type = (byte)0x01; break;
	    // With several bits set, for example NUMERIC = 0x1C0, no case matches; the loop tests
	    // 0x200, then finds FLOAT 0x100 and recurses with that single bit. With no type bit set,
	    // it falls through to the float code with length 56.
	    default: {
		int mask;
		for( mask=MAX_TYPE;
		     mask!=0;
			  mask>>=1 ) {
		    if( (t & mask)!=0 ) {
			return argToDescr(mask);
		    }
		}
	    type = (byte)'"'; //next 2 lines handle type = FLOAT
	    len = 56;
	    break;
	    }
	}
	// Scale and the other numeric arguments stay 0 on every path; only type and length vary.
	return new TypeDescr(type, 0, 0, len, scale, 0);
    }

    //this routine converts a byte type into an int type
    //the first item is the type itself, the second the set of compatible types
    public static int[] type(DTUsing using, byte type) {
	// Byte codes without a case leave both entries 0, the same result as code 0x08.
	int ret[] = new int[2];

	switch (type) {
	    case (byte) 0x01:
		ret[0] = LOG;
		ret[1] = LOG;
		break;

	    case (byte) 0x02:
		ret[0] = PTR;
		ret[1] = PTR;
		break;

	    case (byte) 0x08:
		ret[0] = 0;
		ret[1] = 0;
		break;

	    // Code 0x09 has no category of its own but accepts every type in ALL.
	    case (byte) 0x09:
		ret[0] = 0;
		ret[1] = ALL;
		break;

	    case (byte) 'A':    // character -> A
	    case (byte) 'B':
	    case (byte) 'C':
	    case (byte) 'E':
	    case (byte) 'F':
		ret[0] = CHAR;
		ret[1] = CHAR;
		break;

	    // Compatible sets widen towards TIMESTAMP: time and date accept timestamps, and a
	    // timestamp accepts time and date.
	    case (byte) 'a':    // time -> a
	    case (byte) 'b':
		ret[0] = TIME;
		ret[1] = TIME|TIMESTAMP;
		break;

	    case (byte) '1':
		ret[0] = DECIMAL;
		ret[1] = NUMERIC;
		break;

	    case (byte) 'q':    // timestamp -> q
	    case (byte) 'r':
		ret[0] = TIMESTAMP;
		ret[1] = TIME|DATE|TIMESTAMP;
		break;

	    // All four integer codes share INT and accept any NUMERIC type.
	    case (byte) 0x11:
	    case (byte) 0x12:
	    case (byte) 0x13:
	    case (byte) 0x14:
		ret[0] = INT;
		ret[1] = NUMERIC;
		break;

	    case (byte) 'Q':    // date -> Q
		ret[0] = DATE;
		ret[1] = DATE|TIMESTAMP;
		break;

	    case (byte) 0x81:	// year to month interval
	    case (byte) 0x82:
	    case (byte) 0x83:
		ret[0] = INTERVALYEARMONTH;
		ret[1] = INTERVALYEARMONTH;
		break;

	    case (byte) '!':
	    case (byte) '"':
		ret[0] = FLOAT;
		ret[1] = NUMERIC;
		break;

	    case (byte) 0x91:	// day to time interval
	    case (byte) 0x92:
	    case (byte) 0x93:
	    case (byte) 0x94:
	    case (byte) 0x96:
	    case (byte) 0x97:
	    case (byte) 0x98:
	    case (byte) 0x9C:
	    case (byte) 0x9E:
	    case (byte) 0x9F:
		ret[0] = INTERVALDAYTIME;
		ret[1] = INTERVALDAYTIME;
		break;
	}
	return ret;
    }

    //overloads NodeDescr.type
    public static int[] type(DTUsing using, TypeDescr descr) {
	int mode[] = NodeDescr.type(using, descr.type);

	// A zero compatible set means code 0x08 or an unlisted code; only code 8 is resolved further,
	// others return both entries 0.
	if (mode[1] == 0) {
	    // structured
	    switch (descr.type) {
			case 8:
				{
				    // The id selects a user type: its TypeDescr from using is converted
				    // recursively if present, otherwise using.type supplies the category; the
				    // compatible set then becomes FULL.
				    int type = (int)descr.id;
				    TypeDescr type_descr;

				    if ((type_descr = using.typeDescr(type)) != null) {
						mode[0] = NodeDescr.type(using,type_descr)[0];
				    }
				    else {
						mode[0] = using.type(type);
				    }
				    mode[1] = FULL;
				}
				break;
	    }
	}
	return mode;
    }
}
