package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;
import java.io.Serializable;
import java.math.BigDecimal;

public abstract class Value implements Serializable
{
	/**
	 * A value's mark byte: VMARK means an actual value is present. ValueDateTime.compare orders
	 * differing marks by these numbers, and the conversions below report failure as AMARK.
	 */
	public static final byte VMARK  =  0;	
	public static final byte AMARK  =  2;	
	public static final byte IMARK  =  4;	

	/**
	 * Family codes fill the high nibble, so (type & FLAGMASK) tests the family, as toInt, toFloat
	 * and toNumeric do.
	 */
	public static final byte FLAGINT   = 0x10;
	public static final byte FLAGFLOAT = 0x20;
	public static final byte FLAGDECIMAL = 0x30;
	public static final byte FLAGCHAR  = 0x40;
	public static final byte FLAGDATE  = 0x50;
	public static final byte FLAGTIME  = 0x60;
	public static final byte FLAGTIMESTAMP = 0x70;

	/**
	 * Codes from 0x80 up need a cast because they exceed the byte range; as bytes they are
	 * negative, e.g. FLAGYEARMONTH is -128.
	 */
	public static final byte FLAGYEARMONTH = (byte) 0x80;
	public static final byte FLAGDAYTIME   = (byte) 0x90;
	public static final byte FLAGRESOURCE  = (byte) 0xa0;
	public static final byte FLAGMASK      = (byte) 0xf0;

	/**
	 * Interval field bits for the low nibble, ordered from the largest field to the smallest, so a
	 * run of adjacent bits names a range.
	 */
	public static final byte SUBYEAR   = 2;
	public static final byte SUBMONTH  = 1;
	public static final byte SUBDAY    = 8;
	public static final byte SUBHOUR   = 4;
	public static final byte SUBMINUTE = 2;
	public static final byte SUBSECOND = 1;
	public static final byte SUBMASK =  0xf;

	public static final byte DBCHAR      = 0x41;	// FLAGCHAR + 1;
	public static final byte DBBYTE      = 0x11;	// FLAGINT + 1;
	public static final byte DBSHORT     = 0x12;	// FLAGINT + 2;
	public static final byte DBLONG      = 0x13;	// FLAGINT + 3;
	public static final byte DBBIGINT    = 0x14;	// FLAGINT + 4;

	public static final byte DBDATE      = 0x51;	// FLAGDATE + 1;
	public static final byte DBTIME      = 0x61;	// FLAGTIME + 1;
	public static final byte DBTIMETZ    = 0x62;	// FLAGTIME + 2;
	public static final byte DBTIMESTAMP = 0x71;	// FLAGTIMESTAMP | 1;
	public static final byte DBTIMESTAMPTZ = 0x72;	// FLAGTIMESTAMP | 2;

	/**
	 * Each interval code sets every field bit from its leading field to its trailing field:
	 * DBYEARMONTH 0x83 = 0x80 | YEAR 2 | MONTH 1, and DBDAYMINUTE 0x9e = 0x90 | DAY 8 | HOUR 4 |
	 * MINUTE 2.
	 */
	public static final byte DBYEAR      = (byte) 0x82;	// FLAGYEARMONTH + 2;
	public static final byte DBYEARMONTH = (byte) 0x83;	// FLAGYEARMONTH | DBYEAR  | DBMONTH;
	public static final byte DBMONTH     = (byte) 0x81;	// FLAGYEARMONTH | SUBMONTH;

	public static final byte DBDAY       = (byte) 0x98;	// FLAGDAYTIME | SUBDAY;
	public static final byte DBDAYHOUR   = (byte) 0x9c;	// FLAGDAYTIME | DBDAY  | SUBHOUR;
	public static final byte DBDAYMINUTE = (byte) 0x9e;	// FLAGDAYTIME | DBDAY  | DBHOUR | SUBMINUTE;
	public static final byte DBDAYSECOND = (byte) 0x9f;	// FLAGDAYTIME | SUBDAY | SUBHOUR | SUBMINUTE | SUBSECOND;

	public static final byte DBHOUR       = (byte) 0x94;	// FLAGDAYTIME | SUBHOUR;
	public static final byte DBHOURMINUTE = (byte) 0x96;	// FLAGDAYTIME | DBHOUR | SUBMINUTE;
	public static final byte DBHOURSECOND = (byte) 0x97;	// DBHOURMINUTE | SUBSECOND;

	public static final byte DBMINUTE       = (byte) 0x92;	// FLAGDAYTIME | SUBMINUTE;
	public static final byte DBMINUTESECOND = (byte) 0x93;	// FLAGDAYTIME | DBMINUTE | SUBSECOND;

	public static final byte DBSECOND    = (byte) 0x91;	// FLAGDAYTIME + SUBSECOND;

	public static final byte DBLOG       = 0x01;
	public static final byte DBFLOAT     = 0x21;
	public static final byte DBDOUBLE    = 0x22;
	public static final byte DBNUM       = 0x31;	// FLAGDECIMAL | 1;
	public static final byte DBVCHAR     = 0x42;	// FLAGCHAR + 2;
	public static final byte DBWCHAR     = 0x43;	// FLAGCHAR + 3;
	public static final byte DBVWCHAR    = 0x44;	// FLAGCHAR + 4;
	public static final byte DBCHARV     = 0x45;	// FLAGCHAR + 5;
	public static final byte DBWCHARV    = 0x46;	// FLAGCHAR + 6;

	public static final byte DBSTATEMENT = (byte) 0xa1;  // FLAGRESOURCE + 1
	public static final byte DBRESULTSET = (byte) 0xa2;  // FLAGRESOURCE + 2

	public static final byte DBBYTECODES = (byte) 0xa3;  // FLAGRESOURCE + 3


	// Java Dependend:
	public static final byte DBOBJECT   = 2;
	public static final byte DBBYTES    = 3;

	public static final byte DBVOID	   = 7;
	public static final byte DBUNKNOWN	   = 8;

	public static final byte DBMARK   = 9;

	/**
	 * Result bits of compare when both sides hold values; VALUENE is LT|GT, so it matches either
	 * strict order.
	 */
	public static final int VALUELT = 1;
	public static final int VALUEEQ = 2;
	public static final int VALUEGT = 4;
	public static final int VALUENE = 5;
	public static final int VALUEMASK = VALUELT | VALUEEQ | VALUEGT;
  
  	/**
  	 * The same three outcomes shifted up by four bits, reported when a mark rather than a value
  	 * decided the comparison.
  	 */
  	public static final int MARKLT = VALUELT << 4;
	public static final int MARKEQ = VALUEEQ << 4;
  	public static final int MARKGT = VALUEGT << 4;
	public static final int MARKMASK = MARKLT | MARKEQ | MARKGT;

	public static final int KEYEQ    = VALUEEQ | MARKEQ;
	public static final int KEYLT    = VALUELT | MARKLT;
	public static final int KEYLE    = VALUELT | VALUEEQ | MARKLT | MARKEQ;
	/**
	 * The complement of KEYEQ sets every bit except the two equality bits.
	 */
	public static final int KEYNE    = ~KEYEQ;

	/**
	 * The three-valued answer of compare(Value, byte); COMPMAYBE sets both bits.
	 */
	public static final int COMPTRUE  = 0x01;
	public static final int COMPFALSE = 0x02;
	public static final int COMPMAYBE = COMPTRUE | COMPFALSE;

	public static final byte ADD    = 1;
	public static final byte SUB    = 2;
	public static final byte MULT   = 3;
	public static final byte DIV    = 4;


	public static final int SIZESHORT	 = 2;
	public static final int SIZEINT	 = 4;
	public static final int SIZELONG	 = 8;
	public static final int SIZEFLOAT	 = 4;
	public static final int SIZEDOUBLE  = 8;


  	public abstract Value arithmetic(Value val, byte operator);


	public static void clear(byte[] b) {
		clear(b, 0, b.length);
	}

  /**
   * j is a count that is turned into the end index first, e.g. clear(b, 4, 3) zeroes b[4] through
   * b[6].
   */
  public static void clear(byte[] b, int i, int j) {
	  j += i;
	  while( i < j ) {
		  b[i++] = 0;
	  }
  }
  
	public static void clear(Object[] val) {
		
		for( int i = 0; i < val.length; i++ ) {
			val[i] = null;
		}
	}

  	public abstract int compare(Value val);

	  /**
	   * Any mark bit in the result gives COMPMAYBE; otherwise the answer is COMPTRUE when the
	   * value bits meet desc. For example, a compare result of VALUELT with desc VALUELT|VALUEEQ
	   * yields COMPTRUE.
	   */
	  public int compare(Value val, byte desc) {
		int pos = compare(val);
		return (pos & MARKMASK) != 0 ? COMPMAYBE :
			(pos & desc) != 0 ? COMPTRUE : COMPFALSE;
	  }
  
	/**
	 * diff keeps the fixed gap between the two positions, so only one index advances: pos1 2, pos2
	 * 5, len 3 checks b1[2..4] against b2[5..7]. A len of zero returns true.
	 */
	public static boolean compare(byte[] b1, int pos1, byte[] b2, int pos2, int len) {
		int diff = pos2 - pos1;
		len += pos1;
		while( pos1 < len ) {
			if( b1[pos1] != b2[diff + pos1++] ) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Each row holds 16 bytes: a four-digit offset counted from 0 rather than from start, the
	 * bytes in hex, then printable ASCII with '.' for other bytes. A null writer or a size of zero
	 * prints nothing.
	 */
	public static void dm(PrintWriter out, byte[] data, int start, int size) {
		if( out == null ) {
			return;
		}

		long adr = 0;
		char[] show = new char[16];
		int i;
		for( i = 0; i < size; i++ ) {
			if( (i & 0xf) == 0 ) {
				if( i > 0 ) {
					out.println("  " + new String(show));
				}
				out.print(Value.toHex(adr, 4) + "  ");
				adr += 16;
			}
			byte val = data[start + i];
			show[i & 0xf] = (val >= 0x20 && val <= 0x7e) ? (char) val : '.';
			out.print(" " + Value.toHex(val, 2));
		}

		// The last row gets three spaces per missing byte so its text column lines up; a size that
		// is a multiple of 16 leaves a full row that needs no padding.
		if( i > 0 ) {
			int len;
			if( (len = i & 0xf) == 0 ) {
				len = 16;
			}
			// dump the rest of last line
			for( i = len; i < 16; i++ ) {
				out.print( "   ");
			}
			out.println("  " + new String(show, 0, len));
		}
	}

	/**
	 * Subclasses can override this to expose a held value; ValueDateTime.getDateTime unwraps
	 * through it before testing the type.
	 */
	public Value getBase() {
		return this;
	}

  /**
   * Reads four bytes big-endian; masking each byte with 255 stops sign extension, so bytes 00 00
   * 01 ff give 511.
   */
  public static int getInt(byte[] b, int i) {
    return((b[i] & 255) << 24) + ((b[i+1] & 255) << 16) + ((b[i+2] & 255) << 8) + (b[i+3] & 255);
  }
  
  /**
   * Each byte is widened to long before the shift, so shifts past 31 bits do not wrap.
   */
  public static long getLong(byte[] b, int i) {
    return((long)(b[i] & 255) << 56) +
    	  ((long)(b[i+1] & 255) << 48) +
    	  ((long)(b[i+2] & 255) << 40) +
    	  ((long)(b[i+3] & 255) << 32) +
    	  ((long)(b[i+4] & 255) << 24) +
    	  ((long)(b[i+5] & 255) << 16) +
    	  ((long)(b[i+6] & 255) << 8) +
    	  (long)(b[i+7] & 255);
  }

  public abstract byte getMark();

  public abstract Object getRaw();

  /**
   * The cast keeps bit 15 as the sign, so ff fe gives -2.
   */
  public static short getShort(byte[] b, int i) {
    return (short)(((b[i] & 255) << 8) + (b[i+1] & 255));
  }
  
	public abstract byte getType();

	public static void move(byte[] toData, int toPos, byte[] fromData, int fromPos, int size) {
		System.arraycopy(fromData, fromPos, toData, toPos, size);
	}

	public static void move(Object[] toValues, Object[] fromValues) {
		move(toValues, fromValues, fromValues.length);
	}

	public static void move(Object[] toValues, Object[] fromValues, int size) {
		System.arraycopy(fromValues, 0, toValues, 0, size);
	}

  	public abstract void publish(PrintWriter out);

  public static void putInt(int i, byte[] b, int pos) {
    b[pos+0] = (byte)(i >> 24);
    b[pos+1] = (byte)(i >> 16);
    b[pos+2] = (byte)(i >> 8);
    b[pos+3] = (byte)i;
  }
  
  public static void putLong(long l, byte[] b, int pos) {
    b[pos+0] = (byte)(l >> 56);
    b[pos+1] = (byte)(l >> 48);
    b[pos+2] = (byte)(l >> 40);
    b[pos+3] = (byte)(l >> 32);
    b[pos+4] = (byte)(l >> 24);
    b[pos+5] = (byte)(l >> 16);
    b[pos+6] = (byte)(l >> 8);
    b[pos+7] = (byte)l;
  }
  
  /**
   * Only the low 16 bits of i are stored.
   */
  public static void putShort(int i, byte[] b, int pos) {
    b[pos+0] = (byte)(i >> 8);
    b[pos+1] =(byte) i;
  }

	/**
	 * Rounds half up, e.g. 1.235 at scale 2 gives 1.24. A null value, or one already at the scale,
	 * comes back unchanged, and errors from setScale become null.
	 */
	public static BigDecimal scale(BigDecimal val, int scale) {
		try {
			if( val != null && scale != val.scale() ) {
				return (val.setScale(scale, BigDecimal.ROUND_HALF_UP));
			}
			else {
				return (val);
			}
		}
		catch(ArithmeticException aex) {
			return ( null );
		}catch(IllegalArgumentException aex) {
			return ( null );
		}
	}
  
	public abstract void setMark(byte mark);

  	public boolean toBoolean() {
		return false;
	}
  
	/**
	 * Writes a 4-byte length, then at most max characters at one byte each (the low 8 bits), and
	 * returns how many characters were cut. "hello" with max 3 stores length 3 and "hel", and
	 * returns 2.
	 */
	public static int toBytes(String val, byte[] data, int start, int max) {
		int size = val.length();
		if( size < max ) {
			max = size;
		}

		putInt(max, data, start);
		val.getBytes(0, max, data, start + 4);
		return (size - max);
	}

	public abstract int toBytes(byte[] data, int offset, int length);

	/**
	 * Two bytes per character, high byte first, with no length prefix; the buffer needs 2 * length
	 * bytes from off.
	 */
	public static void toBytesWide(String name, byte[] b, int off) {
		int size = name.length();
		for( int i = 0; i < size; i++ ) {
			char ch = name.charAt(i);
			b[off + 2 * i]     = (byte) (ch >> 8);
			b[off + 2 * i + 1] = (byte) ch;
		}
	}

	/**
	 * Only a present value is converted, and a null from toNumeric turns the mark into AMARK; any
	 * other mark is copied onto a DBNUM result that holds no number.
	 */
	public Value toDecimal(int scale) {
		byte mark = getMark();
		BigDecimal val = null;
		if( mark == VMARK ) {
			val = toNumeric(scale);
			if( val == null ) {
				mark = AMARK;
			}
		}

		return (new ValueDescr(DBNUM, mark, val));
	}

	public abstract Double toDouble();

	/**
	 * A float-family value returns itself; toInt follows the same pattern for the integer family,
	 * through toLong into DBBIGINT.
	 */
	public Value toFloat() {
		Double val;
		return( (getType() & FLAGMASK)== FLAGFLOAT ? this :
				(val = toDouble()) != null ?
				((Value) new ValueDescr(DBDOUBLE, val)) : new ValueDescr(DBDOUBLE, AMARK));
	}

	/**
	 * Gives exactly len lowercase digits from the low nibbles of val, filled from the last digit,
	 * so toHex(-1, 2) is "ff" and toHex(0x1234, 2) is "34".
	 */
	public static String toHex(long val, int len) {
		char[] value = new char[len];
		for( int i = len; i-- > 0; val >>= 4 ) {
			value[i] = "0123456789abcdef".charAt((int) val & 0xf);
		}

		return (new String(value));
  }
  
	public Value toInt() {
		Long val;
		return( (getType() & FLAGMASK) == FLAGINT ? this :
				(val = toLong()) != null ?
				((Value) new ValueDescr(DBBIGINT, val)) : new ValueDescr(DBBIGINT, AMARK));

	}

	public abstract Long toLong();

	/**
	 * The double path keeps the exact binary expansion, so 0.1 becomes 0.1000000000000000055511...
	 * before scale rounds it. NaN or infinity make the BigDecimal constructor throw
	 * NumberFormatException, which becomes null here.
	 */
	public BigDecimal toNumeric( int scale ) {
		BigDecimal val;
		try {
			switch (getType() & FLAGMASK) {
				case FLAGDECIMAL:
					val = (getMark() == VMARK ? (BigDecimal) getRaw() : null) ;
					break;
				case FLAGINT:
					Long lval = toLong();
					val = (lval != null ? BigDecimal.valueOf(lval.longValue()) : null);
					break;
				default:
					Double dval = toDouble();
					val = (dval != null ? new BigDecimal(dval.doubleValue()) : null);
					break;
			}
		}catch (NumberFormatException nfe) {
			val = null;
		}

		return(scale( val, scale));
	}

  public abstract String toString();

  /**
   * Reads back the toBytes layout: a 4-byte length at i, then that many single-byte characters.
   */
  public static String toString(byte[] b, int i) {
    return toString(b, i + 4, getInt(b, i));  
  }

  /**
   * With a hibyte of 0, each byte becomes one character; off is the start and i is the count.
   */
  public static String toString(byte[] b, int off, int i) {
    
    return new String(b, 0, off, i);
  }
  
  /**
   * DBCHARV and DBVCHAR both map to varchar; codes with no case, such as DBWCHAR or DBLOG, print
   * as unknown<hex>.
   */
  public static String typeName(byte val) {
    String type;

    switch (val) {
      	case DBBYTE:
		  type = "tinyint";
		  break;
      	case  DBSHORT:
        	type = "smallint";
        	break;
      	case DBLONG:
        	type = "int";
        	break;
      	case DBBIGINT:
        	type = "bigint";
        	break;
      	case DBFLOAT:
        	type = "float";
        	break;
      	case DBDOUBLE:
        	type = "double";
        	break;
      	case DBCHAR:
        	type = "char";
        	break;
      	case DBCHARV:
      	case DBVCHAR:
  			type = "varchar";
  			break;
      	case DBDATE:
    				type = "date";
    				break;
      	case DBTIME:
        	type = "time";
        	break;
      	case DBTIMETZ:
        	type = "time with time zone";
        	break;
      	case DBTIMESTAMP:
        	type = "timestamp";
        	break;
      	case DBTIMESTAMPTZ:
        	type = "timestamp with time zone";
        	break;
      	case DBNUM:
        	type = "dec";
        	break;
      	case DBYEAR:
        	type = "interval year";
        	break;
      	case DBMONTH:
        	type = "interval month";
        	break;
      	case DBYEARMONTH:
      	    type = "interval year to month";
        	break;
      	case DBDAY:
        	type = "interval day";
        	break;
      	case DBHOUR:
        	type = "interval hour";
        	break;
      	case DBMINUTE:
        	type = "interval minute";
        	break;
      	case DBSECOND:
        	type = "interval second";
        	break;
      	case DBDAYHOUR:
        	type = "interval day to hour";
        	break;
      	case DBDAYMINUTE:
        	type = "interval day to minute";
        	break;
      	case DBDAYSECOND:
        	type = "interval day to second";
        	break;
      	case DBHOURMINUTE:
        	type = "interval hour to minute";
        	break;
      	case DBHOURSECOND:
        	type = "interval hour to second";
        	break;
      	case DBMINUTESECOND:
        	type = "interval minute to second";
        	break;
  		case DBOBJECT:
        	type = "object";
        	break;
      	case DBSTATEMENT:
        	type = "statement";
        	break;
		case DBBYTECODES:
			type = "bytecodes";
			break;
      	case DBRESULTSET:
        	type = "resultset";
        	break;
     	case DBVOID:
        	type = "void";
        	break;
		default:
        	type = "unknown<" + toHex(val, 2) + ">";
     		break;
    }

    return (type);    
  }
  
 /**
  * Reads the layout written by toBytesWide; length counts bytes, and an odd final byte is ignored.
  */
 public static String wideString(byte[] buf, int offset, int length) {
	char[] value = new char[ length / 2];
	int i;
	for( i = 0; i + 1 < length; i += 2 ) {
		value[i / 2] = (char) ((buf[offset + i] & 255) << 8 |(buf[offset + i + 1] & 255));
	}

	return(new String(value));
  }
}
