package COM.RalbeTo.DBSystem;

/** This is an abstract class which provides common keyed access attributes
implemented by both exported and imported keys. Applications should not use
this class. */

abstract public class Keyed {

    public Keyed(KeyDescr[] _keyExp){
	// A null key yields zero columns, so lcount is 0 as well.
	this(_keyExp, _keyExp==null?0:_keyExp.length);
    }
    public Keyed(KeyDescr[] _keyExp, int _lcount){
	// lcount is set before setKey so that setKey can clamp it to the key's column count.
	lcount= _lcount;
	setKey(_keyExp);
    }

    /** Do all of the specified number of key columns in a Bufferable object
	hold a mark (null or default)? Returns true if so. */
public boolean allMark(Bufferable _buf, int _count){
    // With a zero count no column is checked and the result is true. i==0 marks the first column
    // of a sequential read, so columns are read in key order.
    for( int i=0; i<_count; i++){
	ColDescr c= keyExp[i];
	if( _buf.getValue(c.type, c.disp, c.len, i==0).getMark()==0) return false;
    }
    return true;
}
    /** Does any of the specified number of key columns in a Bufferable object
	hold a mark (null or default)? Returns true if so. */
public boolean anyMark(Bufferable _buf, int _count){
    for( int i=0; i<_count; i++){
	ColDescr c= keyExp[i];
	if( _buf.getValue(c.type, c.disp, c.len, i==0).getMark()!=0) return true;
    }
    return false;
}
    /** Compares two Bufferable objects based on a specified number of
	key columns (from the left). The comparison honors the "ascending"
	specification of each of the current key's column definitions;
	for descending columns the result flags are flipped. */

public int compare(Bufferable _buf1, Bufferable _buf2, int _count){
    // Results with only bits 0x22 set mean the columns so far are equal. stat keeps the largest
    // such result, starting at 2, and is returned when all columns match or _count is 0.
    int stat= 2;
    for( int i=0; i<_count; i++){
	KeyDescr rk= keyExp[i];
	int cmp= compare( _buf1, _buf2, rk, i==0);
	// The first column with any other bit decides the result. For a descending column, bits 0x10
	// and 0x40 are toggled, or 0x1 and 0x4 when no bit of 0x70 is set.
	if((cmp&~0x22)!=0)  return rk.asc? cmp: cmp^((cmp&0x70)!=0?0x50:0x5);
	if(cmp>stat) stat= cmp;
    }
    return stat;
}
    /** This is a worker function invoked by compare(Bufferable,Bufferable,int). */

public int compare(Bufferable _buf1, Bufferable _buf2, KeyDescr _r, boolean _first){
    Value f1= _buf1.getValue(_r.type, _r.disp, _r.len, _first);
    Value f2= _buf2.getValue(_r.type, _r.disp, _r.len, _first);
    return f1.compare(f2);
}
public static int length(KeyDescr[] _keyExp, int _count){
    int len= 0;
    for( int i=0; i<_count; i++){
	// Sums the first _count column lengths; for example, lengths 4, 8 and 2 give 14.
	len+= _keyExp[i].len;
    }
    return len;
}
    /** Loads a buffer's current key value onto the top of a stack,
	based on the column definitions of the current key.
	<p>Parameters: stck: stack.<br>
	buf: buffer whose key is to be loaded.<br>
	cnt: number of columns to be extracted. */

public void load(ValueStack _stck, Bufferable _buf, int _count){
    for( int i=0; i<_count; i++){
	ColDescr c= this.keyExp[i];
	_stck.pushValue( _buf.getValue(c.type,c.disp,c.len, i==0));
    }
}
    /** Sets nulls, or defaults, in a data accessor. */

public void mark(byte _mark, Bufferable _accessor, int _count){
	for(int i=0; i<_count; i++){
	    ColDescr c= keyExp[i];
	    _accessor.putValue(new ValueDescr(c.type, _mark), c.disp, c.len, i==0);
	}
    }
    /** Move columns from one key to another. */

public void move(Bufferable _to, Bufferable _from, int _count){
    for(int i=0; i<_count; i++){
	ColDescr c= keyExp[i];
	_to.putValue(_from.getValue(c.type, c.disp, c.len, i==0), c.disp, c.len, i==0);
    }
}
    /** Debugging dump method. */

public void publish(int _level, ValueStack _stack, int _pos){
    DBSystem.fill(_level, _stack, _pos);
    _stack.tracel(_level, 0, "Keys("+count+","+lcount+")");
    for( int i= 0; i<count; i++){
	DBSystem.fill(_level, _stack, _pos+2);
	_stack.tracel(_level, 0, keyExp[i].toString());
    }
}
public void publish(int _level, ValueStack _stack, Bufferable _buf, int _count){
    for(int i=0; i<_count; i++){
	ColDescr c= keyExp[i];
	Value f= _buf.getValue(c.type, c.disp, c.len, i==0);
	_stack.tracel(_level, 0,
		      f!=null && f.getMark()!=0?("*NULL*,"):(f+","));
    }
    _stack.tracel(_level, 0, "");
}
    /** Sets the key definition. */

public void setKey(KeyDescr[] _keyExp){
	keyExp= _keyExp;
	count = keyExp==null?0:keyExp.length;
	// save is rebuilt with one slot per column, so any key held in it is dropped.
	save = new ValueBuffer(count);
	// Keeps lcount from exceeding count.
	if(lcount>count) lcount=count;
    }
    /** Pops the specified number of key columns from a stack into a buffer. */
public void store(ValueStack _stck, ValueBuffer _dest, int _count){
    // Columns are popped last to first, the reverse of load, so column i receives the i-th value
    // pushed.
    for(int i=_count; i-->0; ){
	_dest.putValue(_stck.popValue(), i, keyExp[i].len);
    }
}
    /** A shared instance of ValueBuffer which is used for saving a key. */
public ValueBuffer save;
/** Number of columns used during access (&gt;=0). This number may be less than
    count, which is the full number of columns. It is typically used during
    access to look for a prefix, while count is used for insertion.
    It never exceeds count.*/

public int lcount;
/** Number of columns in key (&gt;=0). */
 public int count;
/** A vector of length count, consisting of the KeyDescr column definitions
    of the key. */
 public KeyDescr[] keyExp;
}
