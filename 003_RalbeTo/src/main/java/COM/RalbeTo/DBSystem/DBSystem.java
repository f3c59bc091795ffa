/*
 * Keeps static state and helpers shared by the database engine. A table maps each DBImpl to the
 * DBResource opened for it: attach fills it, remove and drop trim it, and closeDown and flushLog
 * walk it. A second table holds one Jit control per table name, used only under session cache mode
 * 9. init runs once to choose sort sizing and a statistics object from the server mode, and
 * setBreak and checkBreak pass a fatal break code to working threads. preConstraint and
 * postConstraint bracket base-table updates and purges; the rest are a LIKE matcher, a statement
 * interpreter, trace formatting and an in-place byte transform.
 */
package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Holds only static members, so every caller in the process shares the resource table, the Jit
 * table, the break flag and the sort settings.
 */
public class DBSystem
{
    /**
     * preConstraint returns DBMAYBE to stop its loop and tell callers not to go on. DBNOKEY and
     * DBEOF share the value 0x2.
     */
    public static final int
	DBMAYBE = -1,
	DBNORECORD = 0x1, // No record found
	DBNOKEY = 0x2, // No key found
	DBEOF = 0x2, // EOF
	DBKEYGREATER = 0x3,
	DBDUPLICATE = 0x4,
	DBCHECK = 0x8,
        DBRESTRICTED = 0x10; // Operation restricted

    /**
     * Bit flags that can be combined; XLKNEXT equals XNEXT | XLOCK.
     */
    public static final int
        XNEXT = 0x1, // Display the next record after one just read
        XLOCK = 0x2, // Indicated record is being used to update
        XLKNEXT = 0x3, // Get next and lock it
        XGET = 0x4, // Get style retrieved value
        XINSERT = 0x8, // The record is being inserted
        XUPDATE = 0x10, // The record is being updated
        XDELETE = 0x20, // The record is being deleted
        XMORE = 0x40; // More records

    public static final int
        SVCURUSER = 0x0b,
        SVSESSUSER = 0x0c,
        SVSYSUSER = 0x0d,
        SVDATABASE = 0x0e,
        SVCURDATE = 0x15,
        SVCURTIME = 0x16,
        SVCURTIMESTAMP = 0x17;

     // Date and time fields

    public static final byte
        DATEORG = 0x0,
        DATEYR = 0x1,
        DATEMO = 0x2,
        DATEDAY = 0x3,
        TIMEORG = 0x4,
        TIMEHR = 0x5,
        TIMEMIN = 0x6,
        TIMESEC = 0x7,
        TIMEZONEORG = 0x8,
        TIMEZONEHR = 0x9,
        TIMEZONEMIN = 0xa;

     // User Permissions

    public static final int
        IVALID = 0x1,
        IOWNER = 0x2,
        INOACCESS = 0x4,
	IDBF = 0x4000;

     // Base types

    public static final byte
        TBASE = 1,
        TVIEW = 2;

     // Allow attributes

    public static final int
        ALLOW_SHIFT = 8,	// shift for allow bits

        ALLOW_DIALOG = 0xf0 << ALLOW_SHIFT, // all dialog attributes
        ALLOW_PUSH = 0x3 << ALLOW_SHIFT, // push(reset) or pop(restore)
        ALLOW_SHUTDOWN = 0x80 << ALLOW_SHIFT, // shutdown server
        ALLOW_ACQUIRE = 0x40 << ALLOW_SHIFT, // acquire link
        ALLOW_KILL_ADM = 0x20 << ALLOW_SHIFT, // kill admin threads
        ALLOW_KILL_SQL = 0x10 << ALLOW_SHIFT, // kill sql threads
        ALLOW_KILL = ALLOW_KILL_ADM + ALLOW_KILL_SQL,
        ALLOW_ROLLBACK = 0xC << ALLOW_SHIFT,// rollback checkpoint
        ALLOW_DIALOG_MASK = ALLOW_DIALOG + (ALLOW_PUSH << 2),
        ALLOW_PUSH_MASK = ALLOW_PUSH,

        ALLOW_CREATE_USER = 0x1 << 16, // create user
        ALLOW_DROP_USER = 0x2 << 16, // drop user or change pri or pwd
        ALLOW_ALTER_PRIV = 0x4 << 16, // alter user rights
        ALLOW_ALTER_PWD = 0x8 << 16, // alter self password
        ALLOW_USER_MASK = (ALLOW_CREATE_USER | ALLOW_DROP_USER |
                           ALLOW_ALTER_PRIV | ALLOW_ALTER_PWD),

        ALLOW_GRANT = 0x10 << 16, // grant/revoke access

        // all allows

        ALLOW_ALL = (ALLOW_DIALOG | ALLOW_PUSH | ALLOW_SHUTDOWN |
                     ALLOW_ACQUIRE | ALLOW_KILL | ALLOW_ROLLBACK |
                     ALLOW_USER_MASK | ALLOW_GRANT),

        // don't change

        ALLOW_NO_CHANGE = 0x20 << 16; // dummy allows to use for no change

    public static final int
        INFO_ENGINE_LEVEL = 0x1; // Report engine level

    // Statistics class used by server modes that record statistics
    public static final String
        BASE_STATISTICS = "COM.RalbeTo.DBSystem.BaseStatistics";

    /**
     * Set by the first init call, to a BaseStatistics instance in server modes 10 to 13 and
     * otherwise to a plain DBStatistics.
     */
    public static DBStatistics statistics = null;

    /**
     * Volatile so that threads calling checkBreak see a change made by setBreak without taking a
     * lock.
     */
    public static volatile boolean serverBreak = false;

    /**
     * The defaults match server modes 3 to 9; init keeps them for any mode outside its cases.
     */
    public static int sortFactor = 0x2000;
    public static int sortMin = 0x4;

    /**
     * Maps each DBImpl to its shared DBResource; attach, flushLog and resourceKeys lock on this
     * table while they use it.
     */
    static Hashtable resourceTab = new Hashtable();
    /**
     * Maps a table name to its Jit; getJit reads and fills it under the DBSystem Class monitor.
     */
    static Hashtable jitTab = new Hashtable();
    /**
     * Guarded by the synchronized init, so the setup runs once even if several threads call init.
     */
    protected static boolean firstTime = true;
    protected static int serverBreakCode = 0;

    /**
     * classString is still null when this initializer runs, so the conditional loads String's
     * Class and caches it, giving a constructor signature of a single String.
     */
    protected static DBIndirectClass
        jit = new DBIndirectClass("COM.RalbeTo.DBSystem.DBJitCtl",
	new Class[] {DBSystem.classString != null ? DBSystem.classString :
        (classString = classForName("java.lang.String"))}, null, 11);

    /**
     * A second attach for the same impl reuses the stored resource, so every accessor on that impl
     * shares one. If makeResource returns null, the method returns before setResource and leaves
     * the accessor without a resource. Only the lookup and insert are locked; setResource and
     * res.attach run outside the lock.
     */
    public static void attach(DBStnt stnt, DBImpl impl, DBAccessor acc)
        throws DBException
    {
        DBResource res;

	synchronized(resourceTab) {
            if ((res = (DBResource)resourceTab.get(impl)) == null) {
                if ((res = impl.makeResource(stnt)) == null)
                    return;
                resourceTab.put(impl, res);
            }
	}
	acc.setResource(res);
        res.attach(stnt, acc);
    }

    /**
     * Use this inside long loops so that a break set by setBreak ends the work with an exception
     * marked by setBreak().
     */
    public static void checkBreak() throws DBException {

      // Throw a break exception when the server break flag is set

        if (serverBreak) {
            DBException e = new DBException(serverBreakCode, "Server Fatal");
            e.setBreak();
	    throw e;
	}
    }

    /**
     * Turns the checked ClassNotFoundException into an Error, so static initializers and lock
     * expressions can call it without a try block.
     */
    static Class classForName(String name) {

        try {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Closes down all open resources.
     * @param stnt DBStnt context
     */

    public static void closeDown(DBStnt stnt) {
        // Works on snapshots of the keys, so resources can leave the table while a pass runs.
        Vector keys = new Vector();
        Object key;
        DBResource res;

        // The loop ends only when a snapshot comes back empty. When res.closeDown returns true,
        // the pass stops with that key still in the table, and the next pass starts again from a
        // fresh snapshot.
        for (;;) {
            DBSystem.resourceKeys(keys);
            int size = keys.size();
            if (size == 0) break;
            for (int i = 0; i < size; i++) {
                key = keys.elementAt(i);
                res = (DBResource)resourceTab.get(key);
                // res can be null here if another thread removed the key after the snapshot; it is
                // then traced as null and its key removed.
                stnt.session.tracel(0, 0, "closeDown " + res);
                if (res != null && res.closeDown(stnt)) break;
                resourceTab.remove(key);
            }
            keys.removeAllElements();
        }
        // Runs only after a pass finds no keys left.
        resourceTab.clear();
    }

    /**
     * keyLen becomes the operation selector and seed the offset of the array form; data is handled
     * in 2-byte blocks with a 16-bit key. The deprecated getBytes keeps only the low 8 bits of
     * each char, and new String(buf, 0) sets each high byte to zero, so chars above 0xFF do not
     * survive the round trip.
     */
    public static String code(String rec, int keyLen, int seed) {
        byte[] buf = new byte[rec.length()];
        rec.getBytes(0, rec.length(), buf, 0);
        code(buf, 0, buf.length, keyLen, seed, 2, 16, 0xffffL);
        return new String(buf, 0);
    }

    /**
     * Transforms rec[pos, pos+recLen) in place. Each full block of datSize bytes is packed
     * big-endian into a keySize-bit value. The bits of chunk are then read from the lowest up,
     * each set bit applying one operation, and the value is written back.
     */
    public static void code(byte[] rec, int pos, int recLen, int chunk, int offset, int datSize, int keySize, long mask) {
        // shift and offset are complementary counts, so ops 0x03 and 0x0c rotate by offset in
        // opposite directions within keySize bits.
        long key, keyx, tmp, shift = keySize - offset;
        int i, m, l;

        // l drops by datSize before each test, so the loop stops when fewer than datSize bytes
        // remain. With recLen 5 and datSize 2, blocks start at pos 0 and 2, then l becomes -1 and
        // pos stops at 4.
        for (l = recLen; (l -= datSize) >= 0; pos += datSize) {
            for (key = i = 0; i < datSize; i++)
                key = (key << 8) | (((long)rec[i + pos]) & 0xffL);
            // each bit of chunk selects an operation; the step after op 0 consumes a bit and restarts at op 0x0f
            i = 0x7;
            // chunk = 1 applies only op 6; chunk = 0 still runs the loop once but applies nothing.
            keyx = chunk;
            do {
                // The first bit maps to op 6, then ops 5 down to 0 follow. Every pass shifts out
                // one bit of keyx, including a pass that only resets i.
                if (i-- == 0) i = 0x10;
                else if ((keyx & 0x1) != 0) {
                    // Cases 0x07 and 0x09 have no branch, so their bits are consumed with no
                    // effect.
                    switch (i) {
                        // maskTab is indexed by the low 4 bits of the key, so it must keep 16
                        // entries. The XOR touches only bits at position keySize-4 and above for
                        // both key widths, so the index bits stay the same.
                        case 0x00: case 0x0f: key ^= (long)maskTab[(byte)key & 0x0f] << keySize - 0x4 ^ (0x428190L & mask); break;
                        case 0x01: key = (key << 0x6 | key >> keySize - 0x6) & mask; break;
                        case 0x02: key = (key << keySize - 0x5 | key >> 0x5) & mask; break;
                        case 0x03: key = (key << offset | key >> shift) & mask; break;
                        // Adds offset modulo mask+1 and then flips every bit; op 0x0b applies the
                        // reverse steps.
                        case 0x04: tmp = key + offset; if (tmp > mask) tmp -= mask + 1; key = tmp ^ mask; break;
                        case 0x05: case 0x08: key ^= (0x5a5a5a5aL & mask); break;
                        // Java precedence makes this key ^ (~C & mask), then tmp ^ ((tmp << half)
                        // & mask).
                        case 0x06: tmp = key ^ ~0x6789abcdL & mask;
                                   key = tmp ^ tmp << (keySize >> 1) & mask; break;
                        case 0x0a: key ^= (0xffffffff98765432L ^ key << (keySize >> 1)) & mask; break;
                        // Flips every bit and then subtracts offset modulo mask+1, which undoes op
                        // 0x04.
                        case 0x0b: tmp = key ^ mask; key = tmp - (tmp >= offset ? offset : offset - (mask + 1)); break;
                        case 0x0c: key = (key << shift | key >> offset) & mask; break;
                        case 0x0d: key = (key << keySize - 0x6 | key >> 0x6) & mask; break;
                        case 0x0e: key = (key << 0x5 | key >> keySize - 0x5) & mask; break;
                    }
                }
                keyx >>= 1;
            } while (keyx != 0);
            // Writes the value back big-endian, matching the packing order at the top of the block
            // loop.
            for (i = datSize; i-- > 0; key >>= 8)
                rec[i + pos] = (byte)key;
        }
        // m is the count of leftover bytes (recLen mod datSize); they are handled one at a time
        // with an 8-bit key. In the example above, m = 1 transforms the byte at pos 4. A call with
        // datSize 1 always leaves m = 0, so the recursion stops there.
        if ((m = l + datSize) > 0)
            code(rec, pos, m, chunk, offset, 1, 8, 0xffL);
    }

    public static void drop(DBStnt stnt, String fullName, String name, int type, int cacheMode, String path) {
        int tbase;

        // Cache modes 5 and 6 build view metadata; all others build base-table metadata.
        switch (cacheMode) {
            case 5:
            case 6:
		tbase = TVIEW;
		break;
            default:
		tbase = TBASE;
		break;
        }

        // Builds a throwaway DBImplFile only to serve as the lookup key into resourceTab.
        DBImpl rec = new DBImplFile(stnt.session.getDataSpace(fullName, type),
	    new DBMetaFile(null, fullName, name, 0, 0, new ColDescr[0],
            tbase), tbase);
        // With an open resource, the drop goes through it, a DBException from it is ignored, and
        // the entry is removed; otherwise the backing file is deleted directly.
        DBResource res = (DBResource)resourceTab.get(rec);
        if (res != null) {
            try {
                res.drop(stnt, path);
            }
            catch(DBException e) {}
            DBSystem.remove(res);
        }
        else rec.getFile().delete();
    }

    /**
     * Writes col single spaces as indentation for trace output.
     */
    public static void fill(int level, ValueStack stack, int col) {
        for (int i = 0; i < col; i++) stack.trace(level, 0, " ");
    }

    public static void flushLog(DBSession session) throws DBException {
        Vector fileList = new Vector();
        Enumeration elm;
        int i,length;
        // Copies the DBFile resources under the lock, then calls cleanLog after releasing it, so
        // no other use of the table waits on log cleanup.
        synchronized (resourceTab) {
            elm = resourceTab.elements();
            while (elm.hasMoreElements()) {
                try {
                    Object obj = elm.nextElement();
                    if (obj instanceof DBFile) {
                        fileList.addElement(obj);
                    }
                }
                catch(NoSuchElementException e) {
                    /* End of list */
                }
            }
        }
        length = fileList.size();
        for (i=0;i<length;i++)
            ((DBFile)fileList.elementAt(i)).cleanLog(session);

    }

    /**
     * Only DBMetaFile carries a file name; any other metadata yields null.
     */
    public static Jit getJit(DBStnt stnt, DBMeta rec) {
	return(rec instanceof DBMetaFile ? getJit(stnt, ((DBMetaFile)rec).fileName) : null);
    }

    /**
     * Get/create Jit control for a table. uses the DBSystem.jitTab Hashtable.
     * @param stnt DBStnt context
     * @param name Table name
     */

    public static Jit getJit(DBStnt stnt, String name) {
	// Jit controls exist only under cache mode 9; every other mode gets null.
	if (stnt.session.cacheMode != 9) return(null);
	// Locks the DBSystem Class object, the same monitor that the synchronized static init and
	// setBreak use. A null from makeInstance is not stored, so the next call tries again.
	synchronized(classDBSystem != null ? classDBSystem :
            (classDBSystem = classForName("COM.RalbeTo.DBSystem.DBSystem"))) {
	    Jit jit = (Jit)jitTab.get(name);
	    if (jit == null) {
		jit = (Jit)DBSystem.jit.makeInstance(stnt.session, new Object[] {name});
		if (jit != null) jitTab.put(name, jit);
	    }
	    return(jit);
	}
    }

    /**
     * Returns system information; none is provided.
     * @param valType Value type.
     */

     public static Object getSystemInfo(int valType) {
        // Always null, whatever the value type.
        return null;
    }

    public synchronized static void init(DBCtl ctl) {
	String statClass;
	if (firstTime) {
            firstTime = false;
            // Flag 4 is the server mode. For example, mode 11 gives sortFactor 0x8000, sortMin 8
            // and BaseStatistics.
            switch (ctl.getFlag(4)) {
                case 1:
                    statClass = null;
                    sortFactor = 0x1000;
                    sortMin = 0x3;
                    break;
		case 2:
                    statClass = null;
                    sortFactor = 0x1000;
                    sortMin = 0x3;
		    break;
		case 3:
                case 4:
                case 5:
                    statClass = null;
                    sortFactor = 0x2000;
                    sortMin = 0x4;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                    statClass = null;
                    sortFactor = 0x2000;
                    sortMin = 0x4;
                    break;
                case 10:
                    statClass = DBSystem.BASE_STATISTICS;
                    sortFactor = 0x4000;
                    sortMin = 0x4;
                    break;
                case 11:
                    statClass = DBSystem.BASE_STATISTICS;
                    sortFactor = 0x8000;
                    sortMin = 0x8;
                    break;
                case 12:
                    statClass = DBSystem.BASE_STATISTICS;
                    sortFactor = 0x10000;
                    sortMin = 0x10;
                    break;
                case 13:
                    statClass = DBSystem.BASE_STATISTICS;
                    sortFactor = 0x10000;
                    sortMin = 0x20;
                    break;
                case 14:
                    statClass = null;
                    sortFactor = 0x8000;
                    sortMin = 0x8;
                    break;
                default:
                    statClass = null;
                    break;
            }
            if (statClass != null) {
                // IndirectClass builds the class by name. If that yields null, the check below
                // falls back to a plain DBStatistics.
                statistics = (DBStatistics)(new IndirectClass(statClass)).getInstance();
            }
            // If not determined, use default

            if (statistics == null) statistics = new DBStatistics();

            // The debug stream may be null, in which case nothing is written.
            PrintWriter out = ctl.getDebugOut(0L);
            if (out != null)
                out.println("DBSystem init serverMode=" + ctl.getFlag(4));
        }
    }

    /**
     * Returns whatever the statements leave on top of the stack.
     */
    public static Value interpretBool(ValueStack stack, Interpretable[] stmt)
        throws DBException
    {
        interpreter(stack, stmt);
        return(stack.popValue());
    }

    public static void interpreter(ValueStack stack, Interpretable[] stmt)
        throws DBException
    {
        // Runs the statements in order against one shared stack; an exception stops the rest.
        for (int contx = 0; contx < stmt.length;)
            stmt[contx++].exec(stack);
    }

    /**
     * Matches str from strx against pattern from patx. '_' matches any one char and '%' matches
     * any run. The escape char makes the next pattern char literal, but only in the default
     * branch, so an escape equal to '_' or '%' never escapes. An escape at the very end of the
     * pattern is compared as itself.
     */
    public static boolean like(String str, int strx, String pattern, int patx, char escape) {
        char pch;
        boolean status;

        for (; strx < str.length(); strx++) {
            // Pattern is used up while str still has chars, so the match fails.
            if (patx >= pattern.length()) return(false);
            switch(pch = pattern.charAt(patx++)) {
		case '_':
		    break;
                // Tries the rest of the pattern at each later start in str, up to and including
                // the end. For "abc" with "a%c", it fails at 'b', then succeeds at 'c'.
                case '%':
                    for (status = false;
                        !(status = like(str, strx++, pattern, patx, escape));)
                        if (strx > str.length()) return(status);
                    return(status);
                default:
                    if (pch == escape && patx < pattern.length())
                        pch = pattern.charAt(patx++);
                    // Ordinary and escaped chars must match exactly, with case kept.
                    if (pch != str.charAt(strx)) return(false);
            }
	}

        // Trailing % is optional

        for (; patx < pattern.length() && pattern.charAt(patx) == '%'; patx++);
        // With str used up, the match holds only if the pattern is also used up once trailing '%'
        // chars are skipped; an empty str matches only "" or a run of '%'.
        return (patx >= pattern.length());
    }

    /**
     * level is the 1-based value from preConstraint; 0 does nothing. For each constraint from
     * there on, rows matching the saved old key are replaced, marked or purged, and each change
     * recurses through pre- and postConstraint on the child table. Condition 14 goes with
     * updateBase and 112 with purgeBase.
     */
    public static int postConstraint(ValueStack stack, DBTable tab, DBConstraint[] ctl, int level, int condition)
        throws DBException
    {
        int err = 0;
        DBConstraint el;
	int retry;
        int mode;
        int pre;
	ValueBuffer[][] pair = null;
        // base is the first zero-based level handled, so pair[level - base] is that constraint's
        // slot. For example, level 3 gives base 2 and a pair array of length ctl.length - 2.
        int base = -1;

        stack.trace(1, 0, "postConstraint(" + level + "," + tab + "," + Value.toHex(condition, 6) + ")");
        publishConstraint(1, stack, ctl, 1);
        if (level > 0)
        for (--level; err == 0 && level < ctl.length; level++) {
            stack.trace(1, 0, " old[" + level + "] ");
            ctl[level].ctl.publish(1, stack, ctl[level].ctl.save, ctl[level].ref.count);
            if (condition != 112) {
                stack.trace(1, 0, " new ");
                ctl[level].ref.publish(1, stack, tab, ctl[level].ref.count);
            }
            // The old keys are kept apart from ctl.save, which the updates of a cascade overwrite
            // (DBTable.updateBase) for every key of the updated table, another level's key too.
            if (pair == null) {
                // Slot [0] keeps the old key from ctl.save for every remaining constraint. Slot
                // [1] keeps the new key from tab only where the masked mode is 0x4.
                base = level;
		pair = new ValueBuffer[ctl.length - base][];
		for (int i = 0; i < pair.length; i++) {
		    pair[i] = new ValueBuffer[2];
		    el = ctl[i + base];
		    pair[i][0] = new ValueBuffer(el.ref.count);
		    el.ref.move(pair[i][0], el.ctl.save, el.ref.count);
		    stack.trace(1, 0, "set[" + (i + base) + "][0] ");
		    pair[i][0].publish(1, stack);
		    if ((el.mode & condition) == 0x4) {
		    	pair[i][1] = new ValueBuffer(el.ref.count);
                        el.ref.move(pair[i][1], tab, el.ref.count);
			stack.trace(1, 0, "set[" + (i + base) + "][1] ");
			pair[i][1].publish(1, stack);
		    }
		}
	    }
            retry = 1;
	    el = ctl[level];
	    // Masked modes 0x2 and 0x10 need no action on matching rows.
	    mode = el.mode & condition;
	    stack.trace(1, 0, "mode(masked)=" + mode + " err=" + err + " keys(?)=" + (pair != null));
	    if (mode != 0x2 && mode != 0x10)
		    while (err == 0) {
			// Each search restarts from the saved old key, because a nested cascade may have
			// overwritten ctl.save.
			if (retry != 0) {
                            if (pair != null)
			        el.ctl.move(el.ctl.save, pair[level - base][0], el.ctl.count);
		    	    if (pair != null) {
					stack.trace(1, 0, "get[" + level + "][0] ");
					pair[level - base][0].publish(1, stack);
		    	    }
                            stack.trace(1, 0, "find:");
                            el.ctl.publish(1, stack, el.ctl.save, el.ctl.count);
                            // When nothing matches the old key, this constraint is done.
                            if (el.ctl.find(false, el.ctl.count) != 0) break;
			    retry = 0;
                        }
                        else
                            if (el.ctl.next(false) != 0 || (el.ctl.compare(el.ctl.save, el.ctl, el.ctl.count) & 0x22) == 0) break;
                        stack.tracel(1, 0, "find/next success: " + el.ctl.tag());
                        // Rows are handled only after fetchBase loads them into el.tab.
                        if (el.ctl.tag() <= 0 || el.tab.fetchBase(el.ctl.tag(), true) != 0)
			    continue; // record not available: skip it
                        // Copies the saved new key values into the child row before it is updated.
                        if (mode == 0x4) { // Replace
                            if (pair == null) {
                                el.ref.move(el.ref.save, tab, el.ref.count);
			    	el.ctl.move(el.tab, el.ref.save, el.ctl.count);
			    }
                            else el.ctl.move(el.tab, pair[level - base][1], el.ctl.count);
                            if (pair != null) {
                                stack.trace(1, 0, "get[" + level + "][1] ");
                                pair[level - base][1].publish(1, stack);
                            }
                        }
                        else if (mode != 0x20) el.ctl.mark((byte)2, el.tab, el.ctl.count);
			// Mode 0x20 purges the child row; the other modes update it. Either way the recursion
			// applies that row's own constraints first and after.
			if (mode != 0x20) {
			    if ((pre = preConstraint(stack, el.tab, el.constraint, 14)) >= 0 && el.tab.updateBase() == 0)
			        postConstraint(stack, el.tab, el.constraint, pre, 14);
			}
			else if ((pre = preConstraint(stack, el.tab, el.constraint, 112)) >= 0 && el.tab.purgeBase() == 0)
			    postConstraint(stack, el.tab, el.constraint, pre, 112);
			// With bit 0x200 set, the next pass searches again from the old key instead of
			// stepping with next.
			retry = (el.mode & 0x200) != 0 ? 1 : 0;
		    }
	}
        return(err);
    }

    public static int preConstraint(ValueStack stack, DBTable tab, DBConstraint[] ctl, int condition)
        throws DBException
    {
        // Returns DBMAYBE to stop the caller, 0 when postConstraint has nothing to do, or the
        // 1-based position of the first constraint that needs post action.
        int i, err = 0, level = 0;
        DBTable self;
        boolean status;
        DBConstraint el, cur;

        stack.tracel(1, 0, "preConstraint(" + tab  + "," + Value.toHex(condition, 6) + ")");
        publishConstraint(1, stack, ctl, 1);
        // A null array skips the loop and returns 0.
        if (ctl != null)
         for (; err >= 0 && level < ctl.length; level++) {
            el = ctl[level];
            // For constraints with these mode bits, only an update that changes el.ctl's key is
            // tested. If no matching row is found, the result is DBMAYBE.
            if ((el.mode & 0x80080) != 0) {
                if (condition == 14 &&
                    testUpdate(tab, el.ctl)) {
                    boolean log = testConstraint(stack, el.ctl, tab, (el.ctl.mode &
                        0x100) != 0 ? tab : null, el.ref);
                    if (!log) err = DBMAYBE;
                }
	    }
            else
                if (condition == 112 || testUpdate(tab, el.ref))
                    if (((el.mode ^ 0x12) & condition) != 0) {
                        // Only the first qualifying constraint saves old keys, for itself and
                        // every later qualifying one, and sets the start level for postConstraint.
                        if (err == 0) {
                            // setOld switches tab to its old row values for the copy; setNew
                            // restores the prior state.
                            status = tab.setOld();
                            for (i = level; i < ctl.length; i++)
				if ((((cur = ctl[i]).mode ^ 0x12) & condition) != 0)
                                    cur.ref.move(cur.ctl.save, tab, cur.ref.count);
                            tab.setNew(status);
                            err = level + 1;
                        }
			// The scan ends after a post-action constraint unless (mode & 0x70) == 0x10 or (mode &
			// 0xe) == 0x2.
			if ((el.mode & 0x70) != 0x10 &&
                            (el.mode & 0xe) != 0x2)
                            break;
                    }
                    else {
			// Passes tab as self only for self-referencing constraints whose key is purged or
			// changed. A row found by testConstraint under the old values makes the result
			// DBMAYBE.
			self= ((el.mode & 0x100) != 0 && (condition == 112 ||
                            testUpdate(tab, el.ctl))) ? tab : null;
			status = tab.setOld();
                        if (DBSystem.testConstraint(stack, el.ref, tab, self, el.ctl))
                            err = DBMAYBE;
                        tab.setNew(status);
		    }
	}
        if (ctl != null) {
           stack.trace(1, 0, "end preCon:" + err + " ");
           ctl[0].ctl.publish(1, stack, ctl[0].ctl.save, ctl[0].ref.count);
        }
        return(err);
    }

    /**
     * Format Constraint for trace (DBConstraint).
     * @param level Trace level.
     * @param stack Trace collector (usually stack trace)
     * @param ctl Constraint.
     * @param col Column number (position in trace buffer).
     */

    public static void publishConstraint(int level, ValueStack stack, DBConstraint ctl, int col) {
        publishConstraint(level, stack, ctl, col, new Vector());
    }

    /**
     * Prints the mode, table, ctl key and ref key, each indented one step deeper, then the nested
     * constraint array one column further in.
     */
    protected static void publishConstraint(int level, ValueStack stack, DBConstraint ctl, int col, Vector done) {
        fill(level, stack, col);
	stack.tracel(level, 0, "(" + Value.toHex(ctl.mode, 6) + ") " + ctl.toString());
	fill(level, stack, col + 1);
        stack.tracel(level, 0, "Tab: " + ctl.tab);
	fill(level, stack, col + 1);
        stack.tracel(level, 0, "Ctl: " + ctl.ctl + "(" + (ctl.ctl == null || (!(ctl.ctl instanceof KeyedNdx)) ? (Object)ctl.ctl.getResource() : (Object)((KeyedNdx)ctl.ctl).tab) + ")");
        if (ctl.ctl != null) ctl.ctl.publish(level, stack, col + 2);
	fill(level, stack, col + 1);
        stack.tracel(level, 0, "Ref: " + ctl.ref + "(" + (ctl.ref == null || (!(ctl.ref instanceof KeyedNdx)) ? (Object)ctl.ref.getResource() : (Object)((KeyedNdx)ctl.ref).tab) + ")");
        if (ctl.ref != null) ctl.ref.publish(level, stack, col + 2);
        publishConstraint(level, stack, ctl.constraint, col + 1, done);
    }

    public static void publishConstraint(int level, ValueStack stack, DBConstraint[] ctl, int col) {
        publishConstraint(level, stack, ctl, col, new Vector());
    }

    /**
     * done holds only the arrays on the current print path, so an array reached again inside
     * itself is printed once with '*' and not expanded. This stops cycles, but an array reached
     * along another branch is printed in full again.
     */
    protected static void publishConstraint(int level, ValueStack stack, DBConstraint[] ctl, int col, Vector done) {
	fill(level, stack, col);
        for (int i = 0; i < done.size(); i++)
            if (ctl == (DBConstraint[])done.elementAt(i)) {
                stack.tracel(level, 0, "*[" + ctl.length + "] Constraints: " + ctl);
		return;
	}
	done.addElement(ctl);
	stack.tracel(level, 0, "[" + ((ctl!=null) ? ctl.length : 0)
		+ "] Constraints: " + ctl);
	if (ctl != null)
            for (int i = 0; i < ctl.length; i++)
         	publishConstraint(level, stack, ctl[i], col + 1, done);
	done.removeElementAt(done.size() - 1);
    }

    public static boolean remove(DBAccessor acc) throws DBException {
        DBResource res;
        boolean status;
        // Locking the accessor makes only one of two racing calls see a resource, detach it and
        // return true.
        synchronized(acc) {
            if (status = (res = acc.getResource()) != null) {
                res.remove(acc.getAccessor());
                acc.setResource(null);
            }
        }
	return(status);
    }

    public static void remove(DBResource res) {
        // Removes only the table entry; the resource itself is not closed.
        resourceTab.remove(res.getImpl());
    }

    /**
     * Copies the keys under the lock, so callers can iterate without holding it.
     */
    protected static void resourceKeys(Vector keyList) {

        Enumeration elm;
        synchronized (resourceTab) {
            elm = resourceTab.keys();
            while (elm.hasMoreElements()) {
                try { keyList.addElement(elm.nextElement()); }
                catch(NoSuchElementException e) { /* end of list */ }
            }
        }
    }

    public synchronized static void setBreak(int code) {
        // The code is written before the volatile flag, so a thread in checkBreak that sees the
        // flag also sees this code. A code of 0 clears the break.
        serverBreakCode = code;
        serverBreak = (code != 0);
    }

    public static void setKey(DBStnt stnt, DBMeta key, String name) {
        Jit jit = DBSystem.getJit(stnt, key);
        // Nothing happens unless a Jit exists for the key; the Jit looked up by name may still be
        // null.
        if (jit != null) jit.setKey(stnt, key, DBSystem.getJit(stnt, name));
    }

    public static boolean testConstraint(ValueStack stack, KeyedAccess cur, Bufferable cb, DBTable self, KeyedAccess ref)
        throws DBException
    {
        boolean found;
	// If anyMark finds a mark in cb's key columns, the test reports true without searching.
	found = (cur.anyMark(cb, cur.count));
        stack.tracel(1, 0, "testConstraint'=" + found + " self=" + self + " ref.mode=" + Value.toHex(ref.mode, 4));
        if (!found) {
            cur.load(stack, cb, cur.count);
            ref.store(stack, ref.save, ref.count);
            // Loads cur's key from cb into ref.save. For a self-referencing constraint, a compare
            // with a 0x22 bit counts as found without a search; otherwise findOther searches,
            // leaving out self's tag or tag 0 when there is no self.
            if (self == null || (ref.mode & 0x80080) == 0 ||
                !(found = (ref.compare(cb, ref.save, ref.count) &
		  0x22)!=0)) {
		found = ref.findOther(self != null ? self.getTag() : 0L);
	    }
	}
        stack.tracel(1, 0, "testConstraint=" + found);
        return(found);
    }

    /**
     * Prepare for constraint test.
     * @param self Table for which testing is to occur.
     */
    protected static boolean testUpdate(DBTable self, Keyed ref) {
        // Copies the old row's key into ref.save, restores tab's prior state, then compares the
        // new row with that key. A compare result of 0 or exactly 0x22 gives false.
        boolean old = self.setOld();
        ref.move(ref.save, self, ref.count);
        self.setNew(old);
        return((ref.compare(self, ref.save, ref.count) &
               ~0x22) != 0);
    }

    /**
     * BYTEMASK works out to 0xff, since all 32 bits are shifted right by 24.
     */
    final static int BYTEMASK = 0xffffffff >>> (0x20 - 8), BITSIZE = 0x8;
    final static byte[] maskTab = new byte[] {
        0x0b, 0x06, 0x0e, 0x02,
        0x09, 0x0f, 0x01, 0x05,
        0x08, 0x0d, 0x07, 0x0e,
        0x03, 0x0a, 0x09, 0x00
    };

    /**
     * Loaded on first use through classForName and then reused; classDBSystem serves as the lock
     * in getJit.
     */
    static Class
        classString,
        classDBSystem;
}
