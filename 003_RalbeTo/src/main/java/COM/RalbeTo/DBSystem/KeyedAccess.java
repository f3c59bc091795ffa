package COM.RalbeTo.DBSystem;

/** This is an abstract class which provides common accessor attributes for
building and accessing indexes. Applications should not use this class. */

abstract public class KeyedAccess extends Keyed implements Bufferable, DBAccessor{
    /** Constant which indicates that the database system should check for
	uniqueness. */

public static final int UNIQUE = 0x1;
/** Constant which indicates that the key is (or should be) sorted in the index,
    as opposed to merely being indexed. */

public static final int SORTED = 0x2000;
/** Constant which specifies "restrict" as the unique constraint action. */

public static final int URESTRICT=0x2;
/** Constant which specifies "cascade" as the unique constraint action. */

public static final int UCASCADE=0x4;
/** Constant which specifies "set null" as the unique constraint action. */

public static final int UMARK=0x6;
/** Constant which specifies "set default" as the unique constraint action. */

public static final int UDEFAULT=0x8;
/** Mask of the unique constraint action bits. */

public static final int UMASK= 0xE;
/** Constant which specifies "restrict" as the reference action. */

public static final int DRESTRICT=0x10;
/** Constant which specifies "cascade" as the reference action. */

public static final int DCASCADE=0x20;
/** Constant which specifies "set null" as the reference action. */

public static final int DMARK=0x30;
/** Constant which specifies "set default" as the reference action. */

public static final int DDEFAULT=0x40;
/** Mask of the reference action bits. */

public static final int DMASK=0x70;
/** Constant which designates a primary key. */

public static final int PRIMARY=0x80;
/** Constant which designates a self-reference. */

public static final int SELF=0x100;
/** Constant which designates a recursive reference. */

public static final int RECURSE= 0x200;
/** Constant which designates that this key must be maintained by
    the database system. */

public static final int MAINTAIN=0x400;
/** Constant which designates that this is a navigation path rather than a
    "real" key. */

public static final int NAV=0x800;
/** Constant which designates an NDX index. */

public static final int NDX=0x1000;
/** Constant which defines the default match algorithm. */

public static final int MDEFAULT = 0x4000;
/** Constant which selects the "not null" match algorithm. */

public static final int MNOTNULL=0x8000;
/** Constant which selects the "full" match algorithm. */

public static final int MFULL= 0xC000;
/** Constant which selects the "partial" match algorithm. */

public static final int MPARTIAL=0x10000;
/** Mask of the match algorithm bits. */

public static final int MMASK= 0x1C000;
/** Constant which designates deferred checking. */

public static final int ADEFERRED=0x20000;
/** Constant which designates deferrable checking. */

public static final int ADEFERRABLE=0x40000;
/** Constant which indicates that this is a secondary key. */

public static final int SECONDARY= 0x80000;
/** Mask of all attribute bits. */

public static final int MASK=0xFFFFF;
/** Constant which indicates that the database system should automatically
    extend the underlying storage, if possible. */

public static final int EXTEND = 0x100000;
/** Constant which indicates that this is a primary key. */

public static final int TYPE_PRIMARY= 1;
/** Constant which indicates that this is a secondary key. */

public static final int TYPE_SECONDARY=2;
/** Constant which indicates that this is a foreign key. */

public static final int TYPE_FOREIGN= 4;
/** Creates an instance of KeyedAccess with the given key definition. */
 public KeyedAccess(KeyDescr[] _keyExp){
    // lcount becomes the full column count and mode stays 0.
    super(_keyExp);
}
/**
 * _mode holds the flag constants above. The UMASK, DMASK and MMASK groups are multi-bit fields:
 * UMARK is URESTRICT|UCASCADE and MFULL is MDEFAULT|MNOTNULL. Test them by comparing the masked
 * value, not single bits. EXTEND lies outside MASK.
 */
public KeyedAccess(KeyDescr[] _keyExp, int _lcount, int _mode){
    // lcount is clamped to the key's column count.
    super(_keyExp, _lcount);
    mode= _mode;
}
/** Sets the key as KeyedAccess(KeyDescr[], int, int) does, from {KeyDescr[] keyExp, Integer lcount,
    Integer mode}; for subclasses loaded by name. */
public void init(Object[] _args){
    lcount= ((Integer)_args[1]).intValue();
    setKey((KeyDescr[])_args[0]);
    mode= ((Integer)_args[2]).intValue();
}
    /** Add a row to the file. */

public abstract int add(Bufferable _accessor, long _tag) throws DBException;

 /**
  * Does nothing unless overridden.
  */
 public void clear(){}
/** Close access to the table. */
public abstract void close() throws DBException;
public abstract int find(boolean _wait, int _count) throws DBException;
public abstract boolean findOther(long _tag) throws DBException;
    /** Find and fetch first duplicate or prefix key value. */
public abstract int first(DBTable _tab, boolean _wait) throws DBException;
/** Fetches specified row for update. */

public abstract int forUpdate(Bufferable _accessor, long _tag)throws DBException;
/**
 * Returns the key itself as the accessor for row values; a subclass may return its table instead.
 */
public DBAccessor getAccessor(){ return this;}
public abstract int getDisp(int _disp);
    /** Searches for a key in the index and, if found, fetches the associated row. */

public abstract int getKey(ValueStack _stck, DBTable _tab, boolean _wait) throws DBException;
public abstract DBMeta getMeta();
    /** Obtains the name of the index. */

public abstract String getName();
 public abstract DBResource getResource();
public abstract Value getValue(byte _type, int _disp, int _len);
/**
 * Keyed's column loops pass true for the first column only, so implementations can read columns in
 * sequence from there.
 */
public abstract Value getValue(byte _type, int _disp, int _len, boolean _first);
/** Advance to next duplicate or prefix key value. */

public abstract int next(DBTable _tab, boolean _wait) throws DBException;
/**
 * Moves within the index only, without fetching a row.
 */
public abstract int next(boolean _wait) throws DBException;
/** Opens access for the given statement. */
 public abstract void open(DBStnt _stnt, int _mode) throws DBException;
    /** Delete current record. */

public abstract int purge() throws DBException;
/** Find and delete a key. */

public abstract int purge(Bufferable _accessor, long _tag) throws DBException;
public abstract void putValue(Value _val, int _disp, int _len);
/**
 * As with getValue, true is passed for the first column only, so implementations can write columns
 * in sequence.
 */
public abstract void putValue(Value _val, int _disp, int _len, boolean _first);
/** Releases system and database resources associated with the KeyedAccess. */

public abstract void remove() throws DBException;
public abstract void setResource(DBResource _file);
/** Obtains the tag from the current key pointer. */

public abstract long tag();
/** Next accessor in a chain of accessors. */
public KeyedAccess chain=null;
/** Key mode flags. */
public int mode;
}
