package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ClientSession;

import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Vector;

/**
 * DBLock consists of system level packet locking facilities.
 *
 */
public class DBLock
{

/** Lock mode to lock full table.
 */	
	public static final int LOCK_SINGLE = 0x10000;
/**	Lock mode to lock row, but still prevent row updates by
  *	other sessions.
  */
	public static final int LOCK_BASIC = 0x20000;
/**	Full group locking, which prevents any access to rows
  *	locked by other sessions.
  */
	public static final int LOCK_FULL = 0x40000;
 /** Return code from waiting to indicate deadlock was cleared.
  */
	public static final int RESP_DEADLOCK_CLEARED = 1;
 /** Return code to indicate that a deadlock has been detected and
  *	this session is waiting for cancellation.
  */
	public static final int RESP_DEADLOCK_WAIT = 2;
 /** Return code to indicate that a deadlock has just been detected
  *	and this session has been selected for cancellation.
  */
	public static final int RESP_DEADLOCK_DETECT = 3;
 /** Return code to indicate that this session has successfully obtained
  *	the specified lock.
  */
	public static final int RESP_LOCKED = 4;
 /** Return code from barrier method to indicate that this session is
  *	waiting for notification that the lock is available. 
  */
	public static final int RESP_DELAY_WAITING = 5;
 /** Return code from barrier method to indicate that this session is
  *	delayed.  Another session has just been chosen as a deadlock
  *	victim.  Once that session has been rolled back, the waiting
  *	session will be reactivated.  On reactivation, this session
  *	must try again to obtain the lock.
  */
	public static final int RESP_DELAY_DEADLOCK = 6;
	public static final int RESP_COMMIT = 7;
	public static final int RESP_ROLLBACK = 8;
	public static final int RESP_FORCE_ROLLBACK = 9;
	public static final int RESP_CANCEL = 10;
	public static final int RESP_CLEAR = 11;

	public static synchronized void addDelay(LockSession session)
	{
		delaySession.addElement(session);
	}

/*
 *	commit and rollback waiter through exception mechanism
 */
	public static void cancel(Object session)
	{
		((LockSession) session).response(RESP_CANCEL);
	}

	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	public static int clear(Object session, int action)
	{
		int response;
		switch(action) {
			// Maps the deadlock outcome to the reply: cleared commits, waiting rolls back,
			// detected forces a rollback; anything else cancels without touching the session.
			case RESP_DEADLOCK_CLEARED:
				response = RESP_COMMIT;
				break;
			case RESP_DEADLOCK_WAIT:
				response = RESP_ROLLBACK;
				break;
			case RESP_DEADLOCK_DETECT:
				response = RESP_FORCE_ROLLBACK;
				break;
			default:
				return RESP_CANCEL;
		}
		((LockSession) session).clear(response);
		return ((LockSession) session).lockResponse;
	}
	public static boolean removeDeadlock(LockSession lockSession, int response)
	{
	Vector v = removeDeadlock(lockSession);
		if (v == null)
			return false;
	/* retry the locks of delayed sessions */
		for (int i = 0; i < v.size(); i++) {
		LockSession ls = (LockSession) v.elementAt(i);
			// Skips the session being cleared; every other delayed session retries the lock it was
			// waiting for.
			if (ls != lockSession) {
			RowLock lock = ls.waitsFor;
				if(lock != null)
					lock.lock(ls, ls.lockType);
			}
		}
		lockSession.response(response);
		return true;
	}
/** 	Force a rollback of the current deadlock session if the deadlock
 *  generation still matches; the client is sent a deadlock message.
 */
	public static void deadlockForce(long gen)
	{
	LockSession clearLockSession;
		// Uses the DBLock class as the lock, the same monitor as the static synchronized methods.
		synchronized(dbLockClass != null ? dbLockClass : (dbLockClass = loadClass("COM.RalbeTo.DBSystem.DBLock")) ) {
			clearLockSession = deadlockSession;
			// A changed generation means this deadlock was already cleared, so a late force has no
			// effect.
			if((clearLockSession == null) || gen != deadlockGeneration) return;
		}
		ClientSession session =
			(ClientSession) clearLockSession.control.getClientSession();
		if(session != null)
		{
			session.request(session.newMessage((short) 67, 0));
			clearLockSession.response(RESP_FORCE_ROLLBACK);
		}
	}
	protected static boolean detectDeadlock(LockSession session)
	{
	/** set ID's for session */
	int sessions = 0;
		// Only one deadlock is handled at a time; while one is pending no new search runs.
		if(waitSession.size() <= 0 || deadlockSession != null) return false;
		for (int i = 0; i < waitSession.size(); i++)
			((LockSession) waitSession.elementAt(i)).waitId = sessions++;
	/* assign this session last index, allocate needed sessions */
		session.waitId = sessions++;
		BitSet[] wait = new BitSet[sessions];
	/* get list of locks for each session */
		for (int i = 0; i < waitSession.size(); i++)
			waitsFor(wait, (LockSession) waitSession.elementAt(i), session);
		waitsFor(wait, session, null); /* check this one explicitly */
	/* scan for deadlock */
	int me = sessions-1;
		if(wait[me] == null) return false;
		
	/* assign each session its wait distance from this session;
	 * reaching this session again means a cycle */
	int []distance = new int[sessions];
		for (int i = 0; i < sessions; i++)
			distance[i] = wait[me].get(i) ? 1 : 0;
	/* start scan at distance 1 until self-witness occurs */
	boolean deadlock = true;
	int cycle = 1;
		scan:
		for (; deadlock && cycle < sessions; cycle++) {
			deadlock = false;
			for (int i = 0; i < sessions; i++) {
			BitSet w = distance[i] == cycle ? wait[i] : null;
				if (w != null)
					for (int j = 0; j < sessions; j++)
					if (w.get(j) && distance[j] == 0) {
						deadlock = true;
						if (j == me) break scan;
						distance[j] = cycle+1;
				}
			}
		}
		if(!deadlock) return deadlock;
/* include all sessions of the cycle */
		deadlockSession = session;
		deadlockFlags = new BitSet();
		// Walks back along the distances from me, marking one session at each step, so
		// deadlockFlags holds exactly one cycle.
		deadlockFlags.set(--sessions);
		do
		{
			for (int i = 0; i < distance.length; i++)
				if (distance[i] == cycle
					&& wait[i] != null
					&& wait[i].get(sessions)) {
					deadlockFlags.set(sessions = i);
					break;
				}
		}	while(--cycle > 0);
/* mark this session as deadlocked */
	session.flag = (session.flag & ~3)|4;
/* advance deadlock generation */
		deadlockGeneration++;
/* notify waiters of the cycle */
		for(int i = 0; i < waitSession.size(); i++)
		{
			if(deadlockFlags.get(i))
			{
				((LockSession)waitSession.elementAt(i)).response(RESP_DEADLOCK_WAIT);
			}
		}
		return deadlock;
	}
	public static synchronized Vector getDeadlockedList(long gen)
	{
	Vector v = new Vector();
	LockSession lockSession;
		if(deadlockSession != null && gen == deadlockGeneration) {
			for (int i = 0; i < waitSession.size(); i++) {
				lockSession = (LockSession) waitSession.elementAt(i);
				// Lists only sessions that are waiting (bit 1) and in the current cycle; a stale
				// gen gives an empty list.
				if ((lockSession.flag&1) != 0
					&& deadlockFlags.get(lockSession.waitId))
					v.addElement(lockSession.control);
			}
		}
		return v;
	}

	public static Object getStatus(Object session)
	{
		return new LockStatus(session);
	}

/*
 *	lock methods
 */
	public static int lockRow(Object session, DBTable table, int mask)
	{
	int status = 0;
		if(!((LockSession)session).lockRow(table, mask))
					status = ((LockSession)session).complete();
		return status;
	}
	public static Object lockSession(DBCtl control, long txNumber, int flag, int tid)
	{
		return new LockSession(control, txNumber, flag, tid);
	}

	/**
	 * Static method
	 *	This publishes the internal data structures for debugging purposes.
	 *
	 * @param out PrintWriter to publish to
	 * 
	 */
	public static void publishLocks(PrintWriter out)
	{
		publishLocks(out, false);
	}
	public static void publishLocks(PrintWriter out, boolean dump)
	{
		out.println("Locks:");
			for (Enumeration en = tableLock.elements(); en.hasMoreElements();) {
				TableLock lock = (TableLock) en.nextElement();
				out.println("table("+lock+","+lock.ref+")");
				for (Enumeration e2 = lock.elements();
					e2.hasMoreElements(); )
			{
					RowLock row = (RowLock) e2.nextElement();
					out.println("  row("+row.getId()+","+Value.toHex(row.type, 6)+","+row.waiting+","+row.ref+")");
					for (int i2 = 0; i2 < row.locks.size(); i2++)
				{
					RowSession rs = (RowSession) row.locks.elementAt(i2);
					out.print("    "+Value.toHex(rs.type, 6)+",");
					rs.session.publish(out, dump);
				}
			}
		}
	}

	public static void publishLocks(Object session, PrintWriter out, boolean dump)
	{
		((LockSession) session).publish(out, dump);
	}

	protected static synchronized Vector removeDeadlock(LockSession session)
	{
	boolean victim =
			deadlockSession != null
			&& (session.flag&5) != 0
			&& deadlockFlags.get(session.waitId);
		if(!victim) return null;
	/* release the other waiting sessions of the deadlock */
		for(int i = 0; i < waitSession.size(); i++)
		{
		LockSession waiter = (LockSession)waitSession.elementAt(i);
			if(deadlockFlags.get(waiter.waitId) && waiter != session) {
				waiter.response(RESP_DEADLOCK_CLEARED);
			}
		}
		if(deadlockSession == session)
		{	
		/* fix status of waiting session to remove wait state */
			RowLock waitsFor = session.waitsFor;
			session.waitsFor = null;
			if(waitsFor != null) waitsFor.unlock();
			session.flag &= ~4;
		}
		else
		{
		/* track deadlock in delay list */
			delaySession.addElement(deadlockSession);
			deadlockSession.response(RESP_DEADLOCK_CLEARED);
		}
	/* save delay vector and reset for next pass */
	Vector delays = delaySession;
			// The old delay list is handed to the caller and a new one started, so re-entrant adds
			// go to the next pass.
			delaySession = new Vector();
	/* now clear the deadlock */
		deadlockSession.response(265, deadlockGeneration);
		deadlockSession = null; /* release */
		return delays;
	}

	public static synchronized void removeDelay(LockSession session)
	{
		delaySession.removeElement(session);
	}

		public static synchronized void removeWait(LockSession session)
	{
		waitSession.removeElement(session);
	}

	public static void resetForceRollback(Object status)
	{
		((LockStatus)status).set();
		((LockStatus)status).lockSession.notify = true;
	}

	public static Object setForceRollback(Object session)
	{
		((LockSession)session).notify = false;
		return new LockStatus(session);
	}

	public static void setStatus(Object status)
	{
		((LockStatus)status).set();
	}

/** publish row session */
	private static void showSession(PrintWriter out, LockSession session)
	{
		out.println(session.control.getIdString()+"{waitsFor="+session.waitsFor+","+Value.toHex(session.lockType, 5)+"} "+session);
		if (session.waitsFor != null) {
		Vector v = session.waitsFor.locks;
			for (int ix = 0; ix < v.size(); ix++) {
			RowSession wait = (RowSession) v.elementAt(ix);
				out.println("<"+Value.toHex(wait.type, 5)+"> "+wait.session);
			}
		}
	}

	public static void summarizeLocks(PrintWriter out)
	{
		out.println("Locks:");
			for (Enumeration en = tableLock.elements(); en.hasMoreElements();) {
				TableLock lock = (TableLock) en.nextElement();
				long rows = 0;
				long rowH = 0;
				for (Enumeration e2 = lock.elements();
					e2.hasMoreElements(); )
				{
					RowLock row = (RowLock) e2.nextElement();
					rows++;
					rowH += row.ref;
				}
				out.println("table("+lock+","+lock.ref+")"+
					" rows="+rows+" row.refs="+rowH);
			}
	}

	public static void unlockRow(Object session, DBTable table)
	{
		((LockSession)session).unlockRow(table);
	}

/**
 * Release blocking resources,
 * use deadlock detection
 */
	public static synchronized int waiting(LockSession session, RowLock row)
	{
	/* check for detection of existing deadlock */
		if (deadlockSession != null) {
			// While a deadlock is pending, new waiters are parked as delayed (bit 2) and must
			// retry after it is cleared.
			session.flag = (session.flag&~5)|2;
			delaySession.addElement(session);
			return RESP_DELAY_DEADLOCK;
		}
	/*	check for deadlock */
		if (detectDeadlock(session)) {
			return RESP_DEADLOCK_DETECT;
		}
	/* update status */
		waitSession.addElement(session);
		// Sets waiting (bit 1) and clears delayed and deadlocked (bits 2 and 4).
		session.flag = (session.flag&~6)|1;
		row.waiting++;
		return RESP_DELAY_WAITING;
	}
	
/**
 * Determine which sessions the given session is waiting for.
 *
 * @param wait is bit set array used to record who session is waiting for
 * @param session is session to check
 * @param newLock is a session counted even when not waiting, or null
 */
	protected static void waitsFor(BitSet[] wait, LockSession session, LockSession newLock)
	{
	BitSet bits = null;
	RowLock waitingLock = session.waitsFor;
		if(waitingLock != null)
		{
			Vector v = waitingLock.locks;
			synchronized(v)
			{
				for(int i = 0; i < v.size(); i++)
				{
				RowSession waiter = (RowSession)v.elementAt(i);
					// Counts holders that are waiting themselves, or the new requester, which is
					// not yet in waitSession.
					if(((waiter.session.flag&1) != 0 || waiter.session == newLock)
						&& waiter.session != session) {
						if(bits == null)
							bits = new BitSet();
						bits.set(waiter.session.waitId);
					}
				}
			}
		}
		// Null means this session waits for no one; detectDeadlock then treats it as having no
		// edges.
		wait[session.waitId] = bits;
	}

	public static synchronized Vector waitsForRow(RowLock lock)
	{
	Vector waiters = new Vector();
		for(int ix = 0; ix < waitSession.size(); ix++)
		{
		LockSession session = (LockSession)waitSession.elementAt(ix);
			if(session.waitsFor == lock && (session.flag&1) != 0)
				waiters.addElement(session);
		}
		return waiters;
	}
/* lock mode by lock request */

	final static public int LOCK_UPDATE = 768;
	final static public int LOCK_READ = 771;
	/**
	 * Index 0 is left at 0, so request type 0 gets no lock bits.
	 */
	public static final int[] LOCK_TAB = new int[7];
	static {
		LOCK_TAB[1] = LOCK_READ;
		LOCK_TAB[2] = LOCK_READ;
		LOCK_TAB[3] = LOCK_UPDATE;
		LOCK_TAB[4] = LOCK_UPDATE;
		LOCK_TAB[5] = LOCK_UPDATE;
		LOCK_TAB[6] = LOCK_UPDATE;
	}

/* types of object flags kept in the lock entry */
	final static public int FLAG_UPDATE = 1; /* update - exclusive */
	final static public int FLAG_READ = 2; /* read only - share */

/* generic values to indicate upper and lower access */
	public final static int SHIFT_MASK = 8;
	/**
	 * OTHER_MASK is the low 8 bits (0xFF) and SELF_MASK the next 8 (0xFF00); LOCK_READ 771 is
	 * 0x303 and LOCK_UPDATE 768 is 0x300.
	 */
	final static public int OTHER_MASK = (1<<SHIFT_MASK)-1;
	final static public int SELF_MASK = ((1<<SHIFT_MASK)-1)<<SHIFT_MASK;

/* hash of locks for each table */
public static TableHash tableLock = new TableHash();
/* list of sessions blocked */
public static Vector waitSession = new Vector();
public static Vector delaySession = new Vector();
/* deadlocked parties */
public static LockSession deadlockSession = null;
public static BitSet deadlockFlags = null; // indexes where deadlock
public static long deadlockGeneration = 0; // generation incremented for each deadlock
static Class dbLockClass;
}
