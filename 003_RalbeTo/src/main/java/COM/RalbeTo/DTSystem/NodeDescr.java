/*
 * Holds the description of one AST attribute or method: its lookup name, a mode, a return type
 * mask, one type mask per argument, an operation code, an implementing class, and a chain
 * reference to another descriptor. Types are bit masks with one power of two per kind, so sets of
 * acceptable types are built with |. The static helpers convert between these masks and byte
 * column type codes. argToDescr turns a mask into a TypeDescr, and the type overloads turn a
 * column code into its own type bit plus the wider mask it is grouped with.
 */
package COM.RalbeTo.DTSystem;

/**
 * Class describing attributes and methods of AST nodes.
 */

public class NodeDescr extends LookupName {

    /**
     * Each type kind is a distinct bit from 1 to 512, and MAX_TYPE names the highest one.
     */
    public final static int CHAR    = 1;
    public final static int TIME    = 2;
    public final static int DATE    = 4;
    public final static int TIMESTAMP = 8;
    public final static int INTERVALYEARMONTH = 16;
    public final static int INTERVALDAYTIME = 32;
    public final static int INT     = 64;
    public final static int DECIMAL = 128;
    public final static int FLOAT   = 256;
    public final static int LOG     = 512;

    public final static int MAX_TYPE = 512;
    /**
     * (512 << 1) - 1 = 1023 covers the ten type bits together. Feature bits from PTR (1024) upward
     * lie outside it, so arg & TYPEMASK strips them.
     */
    public final static int TYPEMASK = (MAX_TYPE << 1) - 1;

    // Feature
    public final static int PTR     = 1024;
    public final static int MATCH   = 8192;//MATCH<<1==REVERSE
    public final static int REVERSE = 16384;

    /**
     * 64 | 128 | 256 = 448, the three numeric kinds.
     */
    public final static int NUMERIC = INT | DECIMAL | FLOAT;
    public final static int MATCHNUMERIC = NUMERIC | MATCH;
    public final static int MATCHCHAR = CHAR | MATCH;
    // Type mask
    public final static int FULL    = TYPEMASK >> 1;
    /**
     * (1024 << 1) - 1 = 2047 covers every type bit plus PTR, but not MATCH or REVERSE.
     */
    public final static int ALL     = (PTR << 1) - 1;

    // Extended required mask

    public final static int MATCHFULL = MATCH | FULL;
    public final static int MATCHALL = MATCH | ALL;

    // Consistency
    public final static int LOGF    = 1;
    /**
     * Consistency codes 1 to 3 and operation codes from 4 up share one numbering without overlap.
     */
    public final static int UNDER   = 2;
    public final static int EXISTS  = 3;

    // Operation
    public final static int VALUE   = 4;
    public final static int NAME    = 5;
    public final static int AGGREGATE = 6;
    public final static int CAST    = 7;
    public final static int COALESCE= 8;
    public final static int SQL     = 13;
    public final static int CALL    = 14;
    public final static int SYS_VALUE = 15;
    public final static int HOST_VAR  = 16;
    public final static int CASE      = 17;
    public final static int EXTRACT   = 18;
    public final static int DIFF      = 19;
    public final static int TRANS = 21;
    public final static int METHOD = 22;
    public final static int NEW = 23;
    public final static int INHERITS = 24;
    public final static int METHOD_EVAL = 25;

    public int mode;
    public int ret;
    public int[] arg;
    public byte op;
    public Class instance;
/**
 * The AST node describing attributes and methods of DT system.
 * @param  aName     node name.
 * @param  aMode     mode
 * @param  aRet      returned type
 * @param  aType     table of argument types
 * @param  aOp       operation code
 * @param  ins       implementing class
 */

    public NodeDescr(String aName,int aMode,int aRet,int[] aType,byte aOp, Class ins) {
        super(aName);
        mode = aMode;
        ret = aRet;
        arg = aType;
        op = aOp;
        instance = ins;
    }
    /**
     * The constructor does not set this, so it stays null until assigned from outside.
     */
    public NodeDescr chain = null;

    /**
     * Masks off feature bits, then maps a single type bit to its column code, with length 10 for
     * INT, 56 for FLOAT and 1 otherwise. A mask with several bits takes its highest one: INT |
     * DECIMAL = 192 matches no case, recurses with 128 and gives code 49. INT | MATCH reduces to
     * INT and gives 19.
     */
    static TypeDescr argToDescr(int arg) {
        int t;
        int l;
        int p;

        l = 1;
        p = 0;
        switch (arg & TYPEMASK) {
          case CHAR:
            t = 65;
            break;
          case TIME:
            t = 97;
            break;
          case DATE:
            t = 81;
            break;
          case TIMESTAMP:
            t = 113;
            break;
          case INTERVALYEARMONTH:
            t = -125;
            break;
          case INTERVALDAYTIME:
            t = -97;
            break;
          case INT:
            t = 19;
            l = 10;
            break;
          case DECIMAL:
            t = 49;
            break;
          case FLOAT:
            t = 34;
            l = 56;
            break;
          case LOG:
            t = 1;
            break;
          default:
            // Bit test: use the highest type bit set
            for (int j = MAX_TYPE; j != 0; j >>= 1)
                if ((arg & j) != 0)
                    return argToDescr(j);
            // Reached only when no type bit is set, as with PTR alone, where 1024 & TYPEMASK is 0;
            // the FLOAT code and length are then used.
            t = 34;
            l = 56;
            break;
        }
        return new TypeDescr((byte)t,0,0,l,p,0);
    }

    // Case labels are the column type codes
    public static int[] type(DTUsing usingTable ,byte type) {
        // Slot 0 gets the single type bit of the column code and slot 1 the mask of kinds it is
        // grouped with, so every integer code yields INT with NUMERIC. Codes not listed, and code
        // 8, leave both slots 0; code 9 gives 0 with ALL.
        int[] ty = new int[2];
        switch (type) {
          case -127:
          case -126:
          case -125:
            ty[0] = INTERVALYEARMONTH;
            ty[1] = INTERVALYEARMONTH;
            break;
          case -111:
          case -110:
          case -109:
          case -108:
          case -106:
          case -105:
          case -104:
          case -100:
          case -98:
          case -97:
            ty[0] = INTERVALDAYTIME;
            ty[1] = INTERVALDAYTIME;
            break;
          case 1:
            ty[0] = LOG;
            ty[1] = LOG;
            break;
          case 2:
            ty[0] = PTR;
            ty[1] = PTR;
            break;
          case 8:
            ty[0] = 0;
            ty[1] = 0;
            break;
          case 9:
            ty[0] = 0;
            ty[1] = ALL;
            break;
          case 17:
          case 18:
          case 19:
          case 20:
            ty[0] = INT;
            ty[1] = NUMERIC;
            break;
          case 33:
          case 34:
            ty[0] = FLOAT;
            ty[1] = NUMERIC;
            break;
          case 49:
            ty[0] = DECIMAL;
            ty[1] = NUMERIC;
            break;
          case 65:
          case 66:
          case 67:
          case 69:
          case 70:
            ty[0] = CHAR;
            ty[1] = CHAR;
            break;
          case 81:
            ty[0] = DATE;
            ty[1] = DATE | TIMESTAMP;
            break;
          case 97:
          case 98:
            ty[0] = TIME;
            ty[1] = TIME | TIMESTAMP;
            break;
          case 113:
          case 114:
            ty[0] = TIMESTAMP;
            ty[1] = TIME | DATE | TIMESTAMP;
            break;
          default:
            break;
        }
        return ty;
    }

    /**
     * Of the codes that leave slot 1 at 0, only code 8 is resolved further: its id is looked up in
     * usingTable. A found TypeDescr is converted recursively and its slot 0 taken; otherwise
     * usingTable.type supplies the bit directly. Other such codes return [0, 0].
     */
    public static int[] type(DTUsing usingTable ,TypeDescr declTy) {
        int[] ty = type(usingTable, declTy.type);
        if (ty[1] == 0)
            switch (declTy.type) {
              case 8:
                TypeDescr rd;
                int tid;
                tid = (int)declTy.id;
                rd = usingTable.typeDescr(tid);
                // Resolve the referenced type
                if (rd != null)
                    ty[0] = type(usingTable, rd)[0];
                else
                    ty[0] = usingTable.type(tid);
                // FULL is 1023 >> 1 = 511, every type bit except LOG.
                ty[1] = FULL;
                break;
              default:
                break;
            }
        return ty;
    }
}
