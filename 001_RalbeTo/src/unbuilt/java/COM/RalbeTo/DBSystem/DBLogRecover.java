/*
 * Replays or reverses a transaction's log stream against its tables. redoLog and undoLog both read
 * records in order through scanLog, take op from the low byte plus two control values, and
 * dispatch on op. ctl1 selects a table whose DBTableRecover is cached per pass in a Hashtable
 * keyed by table id. ctl2 is a logged row id that recover maps to the row's current id, because
 * re-created rows may get new ids. Redo also re-runs logged DDL under the session identity stored
 * in the record.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DBResult;
import COM.RalbeTo.DTSystem.DTCompile;
import COM.RalbeTo.DTSystem.DTException;
import COM.RalbeTo.DTSystem.DTTable;
import COM.RalbeTo.DTSystem.Edge;
import COM.RalbeTo.DTSystem.Node;

import java.util.Hashtable;

public class DBLogRecover {
	/**
	 * Shared zero stored as a row mapping by undo's op 9.
	 */
	public static final Long ZEROL = new Long(0L);
	protected RecoverDDL recoverDDL = null;

	/**
	 * Creates and caches the recover on first use, so every record for that table in one pass
	 * shares its row-id map.
	 */
	protected DBTableRecover recoverDBTable(DBStnt stnt, Hashtable tables, long tableId) throws DBException {
		Long tableKey = new Long(tableId);
		DBTableRecover recover = (DBTableRecover) tables.get(tableKey);
		if (recover == null) {
			recover = new DBTableRecover(stnt, tableId, tableKey, false);
			tables.put(tableKey, recover);
		}
		return recover;
	}

	public boolean redoLog(long txid, DBStnt stnt, DBLogStream lstm, Hashtable tables, Hashtable names) 
				throws DBException {
		return redoLog(txid, stnt, lstm, tables, names, 0);
	}
	
	/**
	 * Returns true on reaching an op 7 record, false if the stream ends first; bit 0x800 of pos
	 * makes inserts append instead of reappending at the logged id.
	 */
	public boolean redoLog(long txid, DBStnt stnt, DBLogStream lstm, Hashtable tables, Hashtable names, int pos) 
				throws DBException {
		DBTableRecover recover = null;
		DBTable table = null;
		long ctl1;
		long ctl2;
		ValueStack vs = null;
		int op;
		long i;
		DBSession s = stnt.session;
		s.tracel(1,0,"redo...");
		boolean done = false;
		boolean append = (pos & 0x800) != 0;
		// With bit 1 of the stream flag set, row changes are skipped and only DDL is replayed.
		boolean nott = (lstm.getFlag() & 1) != 0;
		
		while (lstm.scanLog()) {
				if ( (done = ((op = lstm.getOp() & 0xff) == 7))) break;
				
				ctl1 = lstm.getCtl1();
				ctl2 = lstm.getCtl2();

				switch (op) {
					case 3:  // Update
						if (!nott) {
							recover = recoverDBTable(stnt, tables, ctl1);
							table = recover.getTable();
							i = recover.find(new Long(ctl2));
							s.tracel(1,0,"op="+op+" old="+ctl2+" find="+ i);
							// The row is rewritten only when a positive current id is found,
							// fetchBase returns 0 and the stream filled in the values.
							if (i > 0 && table.fetchBase(i, true) == 0 && lstm.getLog(table, false)) {
								table.updateBase();
								table.mark(txid);
							}
						}
						break;
					case 5:  // Insert
						if (!nott) {
							recover = recoverDBTable(stnt, tables, ctl1);
							table = recover.getTable();
							s.tracel(1,0,"op="+op+" old="+ctl2+" find="+ recover.find(new Long(ctl2)));
							if ((append ? table.append(true) : table.reappend(ctl2, true)) == 0) {
								if (lstm.getLog(table, false)) {
									long tag = table.getRowId();
									// A row re-created under another id is recorded, e.g. logged
									// 42 landing at 57 stores 42 to 57, so later records naming 42
									// can be resolved.
									if (ctl2 != tag) recover.put(ctl2, tag);
									i = table.insertBase();
									s.tracel(1,0,"insertBase flag="+i);
									table.mark(txid);
								} else s.tracel(1,0,"no stream.getLog()");
							}
						}
						break;
					case 4: // Delete
						if (!nott) {
							recover = recoverDBTable(stnt, tables, ctl1);
							table = recover.getTable();
							i = recover.remove(new Long(ctl2));
							if (i > 0 && table.fetchBase(i, true) == 0) {
								table.purgeBase();
								table.mark(txid);
							}
						}
						break;
					case 10: // DDL
						s.tracel(1,0,"DDL:op="+op+" ctl1="+ctl1+" ctl2="+ctl2);
						// Both helpers are built once and reused by later DDL records in this
						// pass.
						if (recoverDDL == null) recoverDDL = new RecoverDDL(stnt, tables, names);
						if (vs == null) vs = new ValueStack(stnt);
						// Six byte arrays: user, user catalog, user database, catalog, database,
						// then the statement text.
						byte bb[] [] = lstm.getLog();
						String userName = s.currentUser;
						String defaultUserCatalog = s.userCatalog;
						String defaultUserDatabase = s.userDatabase;
						String defaultCatalog = s.catalogName;
						String defaultDatabase = s.database;
						int privilegesMask = s.privileges;

						// run the logged DDL under the session settings it was recorded with
						try {
							s.currentUser = getString(bb [0]);
							s.userCatalog = getString(bb [1]);
							s.userDatabase = getString(bb [2]);
							s.catalogName = getString(bb [3]);
							s.database = getString(bb [4]);
							s.privileges = 0x1F0000;
							String statement = getString(bb [5]);
							DTCompile root = (DTCompile) s.catalog;
							Edge tree = root.parse(statement);
							if (tree == null) throw new DBException(131, "Invalid DDL found");
							root.analyse(tree, stnt);
							recoverDDL.set(statement, ctl2);
							Executable etable;
							// The analysed statement's first batch result table is loaded with the
							// parse root, a node from the tree and recoverDDL, then executed with
							// 0 and then -1.
							etable = ((DBResult) ((StackResult) ((ExecBatch) stnt.exec).batch [0]).result).tab;
							((Loadable) etable).init(new Object [] {root, ((Node)((DTTable)((Node)((Node)tree.obj).edge[0].obj).edge[0].obj).exp.obj).edge [0], recoverDDL});
							try {
								 etable.exec(vs, 0);
								 etable.exec(vs, -1);
							} finally {
								stnt.exec = null;
							}
						} catch (DTException e) {
							// Errors from parsing or analysis surface as DBException 131, the same
							// as a null tree.
							throw new DBException(131, "Invalid DDL found");
						} finally {
							// The saved session values are restored even when the DDL fails, so
							// later work does not run as the logged user.
							s.currentUser = userName;
							s.userCatalog = defaultUserCatalog;
							s.userDatabase = defaultUserDatabase;
							s.database = defaultDatabase;
							s.catalogName = defaultCatalog;
							s.privileges = privilegesMask;
							s.tracel(1,0,"DDL complete");
						}
						break;
				}
		}
		s.tracel(1,0,"redo done "+done);
		return done;
	}

	/**
	 * Reads records until op 6 or the end, inverting each: updates write the old values back,
	 * deletes re-create the row at the logged id from its old values, inserts purge the row. Uses
	 * its own statement and table cache; DDL is only traced.
	 */
	public void undoLog(DBSession s, DBLogStream lstm, long txid) throws DBException {
		DBTableRecover recover = null;
		DBTable table = null;
		long i;
		long ctl1;
		long ctl2;
		int op;
		DBStnt stnt = new DBStnt(null);

		stnt.session = s;
		// Clears bits 8 to 15 of the lock mask before any table is opened.
		stnt.lockMask &= ~0xff00;
		stnt.session.tracel(1,0,"undo...");

		Hashtable tables = new Hashtable();
		while (lstm.scanLog() && ((op = lstm.getOp() & 0xff) != 6)) {
			ctl1 = lstm.getCtl1();
			ctl2 = lstm.getCtl2();

			switch (op) {
				case 3:  // Update
					recover = recoverDBTable(stnt, tables, ctl1);
					table = recover.getTable();
					i = recover.find(new Long(ctl2));
					stnt.session.tracel(1,0,"op="+op+" old="+ctl2+" find="+i);
					if (i > 0 && table.fetchRow(i, true) == 0 && lstm.getLog(table, true)) {
						table.updateBase();
						table.mark(txid);
					}
					break;
				case 4:  // Delete
					recover = recoverDBTable(stnt, tables, ctl1);
					table = recover.getTable();
					stnt.session.tracel(1,0,"op="+op+" old="+ctl2+" find="+ recover.find(new Long(ctl2)));
					if (table.reappend(ctl2, true) == 0) {
						if (lstm.getLog(table, true)) {
							long rowId = table.getRowId();
							if (ctl2 != rowId) recover.put(ctl2, rowId);
							table.insertBase();
							table.mark(txid);
						} else table.purge();
					}
					break;
				case 5: // Insert
					recover = recoverDBTable(stnt, tables, ctl1);
					table = recover.getTable();
					i = recover.remove(new Long(ctl2));
					if (i > 0 && table.fetchRow(i, true) == 0) {
						table.purgeBase();
						table.mark(txid);
					}
					break;
				case 9: // map the row to zero
					stnt.session.tracel(1,0,"op="+op+" old="+ctl2+" put="+0);
					recover = recoverDBTable(stnt, tables, ctl1);
					// Only the id mapping changes here; no table row is touched.
					recover.put(new Long(ctl2), ZEROL);
					break;
				case 10: // DDL
					s.tracel(1,0,"DDL:op="+op+" ctl1="+ctl1+" ctl2="+ctl2);
					break;
			}
		}
		s.tracel(1,0,"undo done");
		stnt.remove();
	}

	/**
	 * Decodes the whole array through Value.toString.
	 */
	protected String getString(byte[] bb) {
		return Value.toString(bb, 0, bb.length);
	}

}
