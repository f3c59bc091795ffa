/*
 * Maintains and searches a paged, sorted index whose nodes are copied from tab's pages into data:
 * a 42-byte header holds counters at 1, 5, 9 and 17, a link flag at 29, the level at 30 and a link
 * pointer at 34, followed by fixed-length entries. Each entry is a marker byte (64 when live), an
 * eight-byte tag or child pointer, then the key columns. Lookups store the key into save and call
 * find, which descends to a level and leaves recPtr and offset on an entry; next, fetch and check
 * then walk entries and base rows from there. Insertion goes through scan and insert, which split
 * full nodes and retry, while purge zeroes a tag so that slot can be reused.
 */
package COM.RalbeTo.DBSystem;

/** This is the object that is used to perform access to secondary (NDX-type)
indexes. Applications should not use this class. */

public class KeyedNdx extends KeyedAccess implements Sortable{
public static final int VERIFY=0x100000;
public static final int DELAY=0x200000;

public KeyedNdx(DBMetaKeyed _meta, DBTableVariable _tab){
    // The inherited mode gets only the attribute bits plus SORTED; the assignment below sets this
    // class's own mode field, which hides the inherited one, to the full keyedMode, and scan tests
    // UNIQUE on that.
    super(_meta.keyExp, _meta.scount, _meta.keyedMode&KeyedAccess.MASK|KeyedAccess.SORTED);
    tab=_tab;
    mode= _meta.keyedMode;
    recLen= tab.recLen;
    blkLen= tab.blkLen;
    preSize= 42;	/* node header size */
    data= new byte[blkLen];
    meta= _meta;
}
public int add(Bufferable _accessor, long _tag) throws DBException{
    int stat= insert( _accessor, _tag, 1, true);
    tab.reset();
    return stat;
}
protected void attach(DBStnt _stnt) throws DBException{
    if(file==null) {
	DBSystem.attach(_stnt, new DBImplVariable( _stnt.session.getDataSpace(meta.fileDataSpace, meta.id.typeTab), meta, meta.metaObject==null?null : _stnt.session.getDataSpace(meta.metaObject.fileDataSpace, meta.metaObject.id.typeTab), meta.metaObject), this);
    }	
}
    /** Adds an index entry for the key on the stack, using the save buffer. */

public int build(ValueStack _stck, long _tag) throws DBException{
    int stat;
    // A zero tag adds nothing and reports success.
    if(_tag==0) stat=0;
    else{
	store(_stck, save, count);
	stat= insert(save, _tag, 1, false);
    }
    return stat;
}
/** Returns 3 (not found) if the current entry no longer matches the saved key. */

protected int check(int _stat){
    // Only a result with no bits beyond 0x22 counts as a match, so an entry whose first lcount
    // columns differ from save becomes not-found.
    return _stat==0 && (compare(save, this, lcount)&~0x22)!=0?3:_stat;
}
public void close() throws DBException{
	tab.close();
}
protected void copy(Bufferable _accessor) throws DBException{
    int p=offset+1+8;
    for( int i=0; i<count; i++){
	 ColDescr c= keyExp[i];
	 Value f= _accessor.getValue(c.type, c.disp, c.len, i==0);
	 // Locator types 2, 69 and 70 go through putLocator; every other type is written as len raw
	 // bytes.
	 switch(c.type){
	 case 2:
	 case 69:
	 case 70:
	     tab.putLocator(f, tab.page.data, p);
	     break;
	 default:
	     f.toBytes(tab.page.data, p, c.len);
	 }			
	 p+=c.len;
     }	
    tab.page.update();
 }
public void delete(DBStnt _stnt) throws DBException{
    remove();
    attach(_stnt);
    if(file.objFileName!=null) DBFile.delete(file.objFileName);
    tab.delete();
    DBSystem.remove(this);
}
    /** Fetches the row referenced by the current entry. */

protected int fetch(DBTable _tab, boolean _wait) throws DBException{
    int stat;
    long ptr= tag();
    // Returning 1 tells next(DBTable,boolean) to skip the entry: a zero tag marks a purged slot,
    // and a fetched row whose first lcount key columns no longer match the entry (no 0x22 bit) is
    // skipped too.
    if(ptr==0) stat= 1;
    else if(_tab==null) stat= 0;
    else if((stat=_tab.fetchBase(ptr, _wait))==0 &&
	    (compare(_tab, this, lcount)&0x22)==0)
    stat= 1;
    return stat;
}
    /** Descends from the root node to the entry for the given key. */

protected int find(int _level, boolean _wait, Bufferable _accessor, int _count) throws DBException{
    int stat, n, u, c, level;
    // Waits on a node only once the expected level top has reached the target level, and reloads
    // with waiting if the level at 30 disagrees.
    long ptr= file.getRoot();
    int top= file.getTop();
    do{
	if((stat=node(ptr, _wait && top<=_level))!=0) return stat;
	level= Value.getInt(data, 30);
	if(_wait && level!=top && level<=_level && (stat=node(ptr, true))!=0) return stat;
	top= level;
	// c starts as 0x11, so a node with no live entries ends with 2.
	n=Value.getInt(data, 1); c=17;
	while(++recPtr<n){
	    offset= preSize+recPtr*recLen;
	    if(data[offset]!=64) continue;
	    // Stops at the first live entry whose comparison with the key has no 0x11 bits.
	    if(((c=compare(this, _accessor, _count))&0x11)==0) break;
	}
	if(recPtr<n){
	    ptr= Value.getLong(data, offset+1);
	    u=0; top--;
	}
	else{
	    // With no qualifying entry the link at 34 is followed; when byte 29 is set, as a split
	    // leaves it, the link is a sibling at the same level, so top is not lowered and the loop
	    // continues there.
	    ptr= Value.getLong(data, 34);
	    u=data[29]<=0?0:1;
	    if(u==0) top--;
	}
    } while((level>_level || u!=0) && ptr>0);
    // 0 means the entry matched, 2 that the key passed every entry, 3 that the search stopped on a
    // non-matching entry.
    if((c&0x22)!=0) return 0;
    else if((c&0x11)!=0) return 2;
    else return 3;
}
    /** Finds the saved key. */

public int find(boolean _wait, int _count) throws DBException{
    return find(1, _wait, save, _count);
}
    /** Find duplicate key. */

public boolean findOther(long _tag) throws DBException{
    int stat;
    // Skips zero tags and the entry carrying _tag itself; true means another live entry has the
    // same full key.
    for(stat=find(false, count); stat==0 && (tag()==0 || _tag!=0 && _tag==tag()); stat=check(next(false)));
    if(stat>3) throw new DBException(stat, "");
    return stat==0;
}
    /** Find and fetch first duplicate or prefix key value. */

public int first(DBTable _tab, boolean _wait) throws DBException{
    int stat= node(file.getBase(), false);
    return stat!=0 ? stat : next(_tab, _wait);
}
public int forUpdate(Bufferable _accessor, long _tag) throws DBException{
    return scan(1, true, _accessor, _tag, false);
}

public DBAccessor getAccessor(){
	return tab;
}
public int getDisp(int _disp){ return _disp;}
public int getKey(ValueStack _stck, DBTable _tab, boolean _wait) throws DBException{
    // Only the lcount prefix columns are taken from the stack.
    store(_stck, save, lcount);
    int stat= find(false, lcount);
    if(stat==0 || stat==3){
	if((stat=fetch(_tab, _wait))==1) stat=next(_tab, _wait);
	stat= check(stat);
    }
    return stat;
}
public Sortable getLink(){ return link;}
public DBMeta getMeta(){ return meta;}
public String getName(){
    return tab.getName();
}
public DBResource getResource(){ return file;}
public Value getValue(byte _type, int _disp, int _len){
    // With no current entry, offset still lies in the header and a value with mark 4 is returned.
    if(offset<preSize) return new ValueDescr(_type, (byte)4);
    else{
	int pos= offset+1+8+_disp;
	switch(_type){
	case 2:
	case 69:
	case 70:
	    {
		// The first byte is a mark; a locator is built from the following bytes only when it is 0.
		byte res= data[pos];	
		return new ValueDescr(_type, res, res==0? new DBObjLocator(tab, data, pos+1): null);
	    }
	default:
	    return new ValueDescr(_type, data, pos, _len);	
	}
    }
}
public Value getValue(byte _type, int _disp, int _len, boolean _first){
    // _first restarts at displacement 0 and each call advances by _len, so columns must be read in
    // key order.
    if(_first) disp=0;
    Value f= getValue(_type, disp, _len);
    disp+= _len;
    return f;
}
    /** Inserts an index entry, splitting the node when it is full. */

protected int insert(Bufferable _accessor, long _tag0, int _level, boolean _wait) throws DBException{
    int stat=0;
    while(stat==0){
	// After a successful split the outer loop repeats, so the key is searched again and lands in
	// whichever half now covers it; every other path breaks out.
	if((stat=scan(_level, _wait, _accessor, _tag0, true))==0){
	    if(_level==1){
		// A live entry with the same key and tag is a duplicate (4); a slot zeroed by purge is
		// reused by writing the tag into both the page and data.
		if(tag()>0) stat= 4;
		else{
		    Value.putLong(_tag0, tab.page.data, offset+1);
		    Value.putLong(_tag0, data, offset+1);
		    tab.page.update();
		}
	    }
	    break;
	}
	if(stat>3) break;
	int siz=Value.getInt(data,1);
	int space= Value.getInt(data, 5);
	// Splits only when no freed slot exists and one more entry would pass the byte limit held at
	// 9.
	if(space==0 && (siz+1)*recLen+preSize>Value.getInt(data, 9)){
	    // Node is full: split it.
	    int middle= siz/2;
	    if(middle==0) middle= recPtr;	/* If middle is zero, must insert here. */
	    DBPage p2;
	    synchronized( file){
		p2= file.appendPage(null);
		if((new String(p2.data, 0, 0, "FirstSQLDat ".length())).equals("FirstSQLDat "))
		    tab.stnt.session.tracel(0, 0, " **bug 3** at insert "+Long.toHexString(p2.blkPtr)+"  "+file.impl);
		// The new page also copies bytes 29 to 41, inheriting the level and the old link; the old
		// node then links to it with byte 29 set.
		Value.move(p2.data, preSize, data, preSize+middle*recLen, (siz-middle)*recLen);
		Value.move(p2.data, 29, data, 29, 13);
		Value.putInt(siz-middle, p2.data, 1);
		Value.putInt(Value.getInt(p2.data, 17)-(siz-middle)*recLen, p2.data, 17);
		p2.update();
		file.removePage(p2);
	    }
	    Value.putInt(middle, data, 1);
	    Value.putInt(Value.getInt(data, 17)+(siz-middle)*recLen, data, 17);
	    data[29]=1;
	    Value.putLong(p2.blkPtr, data, 34);
	    recPtr= middle-1;
	    offset= preSize+recPtr*recLen;
	    // The parent receives the key of the last entry left behind, e.g. siz 10 gives middle 5
	    // and the entry at index 4, paired with the new page's block number.
	    Bufferable acc= middle==0? _accessor: new ValueBuffer(count);
	    if(middle!=0) move(acc, this, count);
	    if((new String(data, 0, 0, "FirstSQLDat ".length())).equals("FirstSQLDat "))
		tab.stnt.session.tracel(0, 0, " **bug 3** at split "+Long.toHexString(tab.page.blkPtr)+"  "+file.impl);
	    tab.page.update(0, data);
	    file.newLevel(_level+1);
	    stat= insert(acc, p2.blkPtr, _level+1, _wait);
	}
	else{
	    int j;
	    if(space>0){
		// With freed slots, j is the first whose marker has the high bit set; otherwise j is a new
		// slot at the end.
		for(j=0; j<siz && (data[preSize+j*recLen]&(byte)0x80)==0; j++);
	    }
	    else{
		j=siz;
	    }
	    // Entries between j and recPtr shift one place toward j so the new entry sits just before
	    // the one find stopped on: j=1, recPtr=4 moves entries 2 and 3 down and inserts at 3; j=6,
	    // recPtr=2 moves entries 2 to 5 up and inserts at 2.
	    if(j<=recPtr){
		while(j+1<recPtr){
		    Value.move(data, preSize+j*recLen, data, preSize+(j+1)*recLen, recLen);
					j++;
		}
	    }
	    else{
		while(j>recPtr){
		    Value.move(data, preSize+j*recLen, data, preSize+(j-1)*recLen, recLen);
				    j--;
		}
	    }
	    int j0;
	    if(space>0){
		Value.putInt(space-1, data, 5);
	    }
	    else{
		siz++;
		Value.putInt(siz, data, 1);
		Value.putInt(Value.getInt(data, 17)-recLen, data, 17);
	    }
	    recPtr=j;
	    offset=preSize+recPtr*recLen;
	    data[offset]=64;
	    // At upper levels the new entry takes the child pointer of the following slot, or of the
	    // link at 34 when last, and that slot then receives the new page.
	    if(_level==1) j0= offset+1;
	    else{
		if(j+1<siz) j0= offset+1+recLen;
		else j0= 34;
		Value.putLong(Value.getLong(data, j0), data, offset+1);
	    }
	    Value.putLong(_tag0, data, j0);
	    if((new String(data, 0, 0, "FirstSQLDat ".length())).equals("FirstSQLDat "))
		tab.stnt.session.tracel(0, 0, " **bug 3** at shift "+Long.toHexString(tab.page.blkPtr)+"  "+file.impl);
	    tab.page.update(0, data);
	    // data must reach the page before copy, which writes key columns straight into
	    // tab.page.data.
	    copy(_accessor);
	    stat=0;
	    break;
	}
    }
    return stat;
}
    /** Returns the key definition. */

public KeyDescr[] key(){
    return keyExp;
}
public int next(DBTable _tab, boolean _wait) throws DBException{
    int stat;
    while((stat=next(false))==0) if((stat=fetch(_tab, _wait))!=1) break;
    return stat;
}
public int next(boolean _wait) throws DBException{
    while(true){
	int n= Value.getInt(data, 1);
	// At a node's end the link at 34 is followed whatever byte 29 holds; a link of zero or less
	// ends the walk with 2.
	while(++recPtr<n){
	    offset=  preSize+recPtr*recLen;
	    if(data[offset]!=64) continue;
	    return 0;
	}
	long ptr= Value.getLong(data, 34);
	if(ptr<=0) return 2;
        int    stat=node(ptr, _wait);
	if(stat!=0) return stat;
    }
}
public boolean nextSort(boolean _wait) throws DBException{
    if(_wait){
	// With _wait the walk restarts from the base node; statuses above 3 are thrown.
	int stat= node(file.getBase(), false);
	if(stat>3) throw new DBException(stat, "");
    }
    return next(false)==0;
}
    /** Loads the index node at the given block pointer. */

protected int node(long _ptr, boolean _wait) throws DBException{
    int stat;
    if(_ptr<=0){
        
    tab.stnt.session.tracel(0, 0, "node bad blkptr="+_ptr+"  "+this);
    if(tab.stnt.session.debugOut!=null) new Exception().printStackTrace(tab.stnt.session.debugOut);
	throw new DBException(137,this.toString());
    }
    curPtr=_ptr;
    // Block numbers are scaled by blkLen into a byte position; statuses other than 0 and 1 return
    // without touching data or recPtr.
    switch(stat=tab.fetchBase(curPtr*blkLen, _wait)){
    case 0:
    case 1:
	tab.page.fetch(0, data);
	switch(data[0]){
	// A -1 marker is only traced; any marker but 64 or -1 throws 137.
	case -1: 
	tab.stnt.session.tracel(0, 0, "FF at "+_ptr+" ... "+this);
	    break;
	case 64: break;
	default:
	    tab.stnt.session.tracel(0, 0, "node bad data ("+Value.toHex(data[0], 2)+")"
			     +" blkptr="+Long.toHexString(_ptr)+"  "+this);
	    if(tab.stnt.session.debugOut!=null) new Exception().printStackTrace(tab.stnt.session.debugOut);
	    throw new DBException(137,this.toString());
	}
	stat= 0;
        recPtr=-1; 
    }
    return stat;
}
    /** Initiate access. */

public void open(DBStnt _stnt, int _mode) throws DBException{
    attach(_stnt);
    if(!tab.exists()) _mode=3;
    tab.open(_mode);	
}
    /** Delete current record. */

public int purge() throws DBException{
    int stat;
    // The slot stays live with a zero tag, so fetch skips it and insert can reuse it.
    if(recPtr>=0){
	Value.putLong(0, tab.page.data, offset+1);
	Value.putLong(0, data, offset+1);
	    if((new String(tab.page.data, 0, 0, "FirstSQLDat ".length())).equals("FirstSQLDat "))
		tab.stnt.session.tracel(0, 0, " **bug 3** at insert "+Long.toHexString(tab.page.blkPtr)+"  "+file.impl);
	tab.page.update();
	stat= tab.reset();
    }
    else stat= 1;
    return stat;
}
    /** Finds and deletes an index entry. */
public int purge(Bufferable _accessor, long _tag) throws DBException{
    int stat= forUpdate(_accessor, _tag);
    if(stat==0) stat= purge();
    return stat;
}
    /** Replaces the link and returns the previous one. */

public Sortable putLink(Sortable _link){
    Sortable link2= link;
    link= _link;
    return link2;
}
public void putValue(Value _val, int _disp, int _len){
	// Writes into data only, not into the page.
	_val.toBytes(data, offset+1+8+_disp, _len);
}
public void putValue(Value _val, int _disp, int _len, boolean _first){
    if(_first) disp=0;
    putValue(_val, disp, _len);
    disp+= _len;
}
public void remove() throws DBException{
    tab.remove();
    file=null;
}
    /** Searches for a key. For a non-unique index at the leaf level, looks
	among the matching entries for the one carrying the given tag.
	@return 0 if found, 3 if not found, otherwise the node status. */

protected int scan(int _level, boolean _wait, Bufferable _accessor, long _tag0, boolean _add) throws DBException{
    int stat=find(_level, _wait, _accessor, count);
    if(stat==0 && _level==1 &&
       (mode&UNIQUE)==0){
	// check following duplicate entries for the given tag
	boolean doNext;
	// Equal keys can repeat in a non-unique index, so the walk moves forward over entries keeping
	// a 0x22 bit until one carries _tag0.
	long blkPtr=tab.page.blkPtr;
	while( (doNext= _tag0!=tag()) && (stat= next(_wait))==0 &&
		(compare( this, _accessor,  count)&0x22)!=0);
	if(doNext){
	    if(_add){
		// Back at starting key: look for a free entry among the duplicates.
		stat=node( blkPtr, _wait);
		if(stat==0){
		    int cmp;
		    // Returns 0 on the first equal entry with a zero tag so insert reuses that slot.
		    while((stat=next( _wait))==0 &&
			  ((cmp=compare( this, _accessor, count))&0x33)!=0){
			if((cmp&0x22)!=0 && tag()==0){
			    return 0;
			}
		    }
		}
	    }
	    // Without the tag or a reusable slot the status is 3, which insert treats as a place to
	    // add.
	    if(stat==0) stat=3;
	}
    }
    return stat;
}

 public void setResource(DBResource _resource){
    tab.setResource(file= (DBFileIndex)_resource);
}
public int size(){ return lcount;}
 public void start(DBStnt _stnt, int _begin) throws DBException{
    open(_stnt, 3);
}
 public void stop() throws DBException{
    remove();
}
public long tag(){
    return Value.getLong(data, offset+1);
}
public String toString(){
    return "KeyedNdx:"+getName();
}
    /** The block pointer of the current node. Set by node. */

protected long curPtr;
    /** The record pointer for the current node. */

protected int recPtr=-1;
    /** The current offset in data. */

protected int  offset;
    /** The current column displacement used by sequential value access. */

protected int  disp;
    /** Current block buffer for the index. */

protected byte[] data;
protected DBMetaKeyed meta=null;
    /** Block length (internal use). */

protected int  blkLen;
    /** Record length (internal use). */

protected int  recLen;
    /** Prefix length (internal use). */

protected int  preSize;
/**
 * Hides KeyedAccess.mode and holds the unmasked keyedMode.
 */
protected int  mode;
public Sortable link=null;
public DBTableVariable tab;
/**
 * Null until attach; remove clears it so the next attach builds a new one.
 */
protected DBFileIndex file=null;
}
