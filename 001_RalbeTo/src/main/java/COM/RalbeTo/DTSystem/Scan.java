package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;

import java.math.BigDecimal;

public class Scan {	//scan a stream of characters
    public static final int SYMBOL = 1; //characters + decimal digits + _
    public static final int INTEGER = 2;
    public static final int STRING = 3;
    public static final int QUOTE_ER = 4;
    public static final int END = 5;
    public static final int DECIMAL = 6;
    public static final int REAL = 7;
    public static final int NUM_ER = 8;
    public static final int DELIMITER = 9;

    String string; //text being scanned
    protected int pos = 0;

    public Scan(String str) {
	string = str;
    }

    public int col() {
		return pos;
    }

	//fetches more input
    public boolean fetch() {
		// Input is the given string only; subclasses may override this to supply more.
		return false;	// no more characters
    }

    public int get() {
		return pos;
    }

    protected boolean isAlpha(char c) {
		return(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z');
    }

    protected boolean isAlphanumeric(char c) {
		return isAlpha(c) || isNumeric(c) || c == '_';
    }

    protected boolean isNumeric(char c) {
		return(c >= '0' && c <= '9');
    }

    public int line() {
	return 0;
    }

    public boolean more() {
	return pos < string.length();
    }

    public char next() {
	if (more()) {
	    ++pos;
	}
	return peek();
    }

    public char peek() {
	// At the end this yields char 0. It counts as whitespace and as a non-digit, which stops every
	// scanning loop.
	return more() ? string.charAt(pos) : (char)0;
    }

    protected long scanInt() {
	long ret = 0L;

	if (isNumeric(peek())) {
	    int x = get();

	    for ( ; isNumeric(next()); ) {
		;
	    }
	    // Runs of digits beyond the range of long give 0.
	    try {
		ret = Long.parseLong(token(x));
	    }
	    catch (NumberFormatException e) {
		ret = 0L;
	    }
	}
	return ret;
    }

    // This function implements the parsing of numeric literals
    // as a do...while loop; the mode restricts which kinds of
    // literal are accepted and which value type is built.
    // type is 1 for an integer, 2 for a decimal, 3 for a real.
    protected Value scanNum(int mode) {
	int x = get();
	Value descr = null;
	// A leading sign is consumed and kept in the token.
	scanSign();
	boolean digit = isNumeric(peek());
	scanInt();
	char c = peek();

	do {
	    int type;

	    if (digit || c=='.' && mode!=1) {
		if (c == '.') {
		    type = 2;
		    boolean decimal = isNumeric(next());

		    scanInt();
		    // A lone '.' with no digit on either side gives null, with pos left after it.
		    if ((decimal && mode==1) || (!decimal && !digit))
				break;
		    c = peek();
		}
		else {
		    type = 1;
		}

		if (c == 'e' || c == 'E') {
		    next();
		    scanSign();

		    if ((isNumeric(peek()) && mode!=1) && mode!=2) {
		    	scanInt();
		    	type = 3;
		    }
		    else
		    	break;
		}

		// Examples with mode 0: "12" gives a Long, "1.5" a BigDecimal, "1.5e3" a Double.
		String token = token(x);
		if (type <= 1 && type >= mode) {
		    try {
			descr = new ValueDescr((byte)0x13, new Long(token));
		    }
		    catch (NumberFormatException e) {
			// An integer beyond the range of long is a decimal.
			descr = new ValueDescr((byte)0x31, new BigDecimal(token));
		    }
		}
		else if (type != 3 && mode != 3) {
		    descr = new ValueDescr((byte)0x31, new BigDecimal(token));
		}
		else {
		    descr = new ValueDescr((byte)0x22, new Double(token));
		}
	    }
	} while (false);

	return descr;
    }

    protected boolean scanSign() {
	char c = peek();
	if (c=='-'||c=='+')
	    next();
	return(c=='-');
    }

    public int set(int p) {
	int ret = pos;

	pos = p;
	return ret;
    }

    //returns the next token as an EdgeParse object, null if there is none
    public EdgeParse token() {
	EdgeParse edge = null;
	int type = SYMBOL;
	Object literal = null;
	char c;

	//this loop removes white space and control characters
	while ((c = peek()) <= ' ' && (more() || fetch())) {
            next();
	}

	// Position is recorded after the skipped whitespace, at the token start.
	int line = line();
	int column = col();
		//Returns a position index for the current parsing position.
	int p = get();
	int index;
	boolean point = c == '.';

	if (isAlpha(c)) { // identifier
		index = SYMBOL;

	    do {
		;
	    } while (isAlphanumeric(next()));

	    type = 7;
	    // Identifiers are case-insensitive because they are lowercased.
	    literal = token(p).toLowerCase();
	}
	else if (point || isNumeric(c)) { // numeric literal
	    if ((literal = tokenNum()) != null) {
		// The high nibble of the type codes built by scanNum selects the token kind.
		switch (((Value)literal).getType() & 0xF0) {
			case (byte)0x10:
				index = INTEGER; break;
			case (byte)0x20:
				index = REAL; break;
			case (byte)0x30:
				index = DECIMAL; break;
			default:
				index = NUM_ER; break;
		}
	    }
	    else {
			type = DELIMITER;

			// A '.' not starting a number becomes a one-character delimiter. Any other failed
			// number keeps the consumed text as a NUM_ER literal.
			if (point) {
			    set(p + 1);
			    index = DELIMITER; // '.'
			}
			else {
			    index = NUM_ER;	// numeric error
			}
			literal = token(p);
	    }
	}
	else { // symbol or error
	    switch (c) {
		case '"': {
		    int quote = SYMBOL;
		    StringBuffer val = new StringBuffer();

		    p++;
		    for (;;) {
			// A ' inside a double-quoted name, or the end of input, ends the name with QUOTE_ER.
			if ((c = next()) != '"' && c != '\'' && more())
			    continue;
			val.append(token(p));

			if (more() && c != '\'') {
			    next();
			    // p now points at the second quote of a doubled pair, so that quote is copied by
			    // the next append.
			    p = get();
			    if (peek() == '"')	// doubled quote stands for one quote
				continue;
			}
			else {
			    quote = QUOTE_ER;
			}
			return new EdgeParse(11, val.toString(), line, column, quote);
		    }
		}

	    case '\'': {
		index = STRING;
		StringBuffer val = new StringBuffer();

		p++;
		for (;;) {
		    if (next() != '\'' && more())
			continue;
		    val.append(token(p));

		    // An unterminated string is still returned, with index QUOTE_ER.
		    if (!more())
			index = QUOTE_ER;
		    next();
		    p = get();
		    if (peek() != '\'') {	// doubled quote stands for one quote
			literal = new ValueDescr((byte)0x41, val.toString());
			break;
		    }
		}
		break;
	    }

	    default:
			if (more()) {
			    c = next();
			    type = DELIMITER;
			    index = DELIMITER;
			    literal = token(p);
			    break;
			}
			// Reached only at end of input. Index 0 makes token() return null.
			index = 0;
			break;
	    }
	}

	//find the longest symbol known to the lexical table
    if (index==SYMBOL||index==DELIMITER) {
		int tmp=get();
		Integer symbol=null;
		String name=null;
		// Delimiters grow one character at a time while the next character is not whitespace, a
		// letter or a digit. The longest spelling in lexicalTable wins, and pos is reset to just
		// after it. Symbols are looked up once.
		for(String s= (String)literal;;) {
				Integer found=(Integer)DTParsex.lexicalTable.get(s);
				if( found!=null ) {
						symbol=found;
						tmp=get();
						name=s;
				}

				if( index==DELIMITER ) {
						c=peek();
						if(c<=' '||isAlpha(c)||isNumeric(c)) {
								break;
						}
						s+=c;
						c=next();
				}
				else {
						break;
				}
		}
		set(tmp);
		// A keyword or known delimiter becomes a DELIMITER token indexed by its table entry.
		// Unknown symbols keep index SYMBOL.
		if( symbol!=null ) {
				index = symbol;
				literal=name;
			    type = DELIMITER;
		}
    }

	if (index > 0) {
	    edge = new EdgeParse(type, literal, line, column, index);
	} //lexeme

	return edge;
    }

    public String token(int p) {
	return string.substring(p, pos);
    }

    protected Value tokenNum() {
	Value descr = scanNum(0);

	// A number glued to a letter consumes that one letter and fails. "12abc" yields NUM_ER "12a".
	if (descr!=null&&isAlpha(peek())) {
	    next();
	    descr = null;
	}
	return descr;
    }
}
