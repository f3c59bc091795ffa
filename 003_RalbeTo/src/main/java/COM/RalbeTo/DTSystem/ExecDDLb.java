/*
 * Carries out GRANT and REVOKE of table and column privileges. exec maps the statement to one of
 * two codes through ddTable and hands its parse node to grantPrivilege or revokePrivilege. Both
 * run verifyPrivileges first, then loop over each user, table and each of the four names in
 * privilegeList, pushing row values onto the ValueStack. pttInsert, pctInsert, pttPurge and
 * pctPurge pop those values into system.bind slots and run an insert or indexed delete against the
 * table-privilege file t10.tab or the column-privilege file t11.tab. Each of the four builds its
 * table, index metadata and executor on first use and stores it on DTSystem (ptti, pcti, pttd,
 * pctd), so the push order in the callers must match the pop order.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableId;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.ValueStack;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Executable bound to one ExecDDL; the system, the current edge and the auth and schema name
 * helpers all come through ddlMain.
 */
public class ExecDDLb implements Executable {

	/**
	 * Codes returned by ddlMain.exec for the keywords in ddTable; a return of 0 falls through
	 * without action.
	 */
	public static final int DDGRANTPRIVILEGE = 1;
	public static final int DDREVOKEPRIVILEGE = 2;

	/**
	 * Both privilege loops walk these four names in this order; an "all" entry matches each of
	 * them, so one "all" yields four rows per user and table.
	 */
	public static final String[] privilegeList =
		{"select", "update", "delete", "insert" };

  /**
   * Static and shared by every instance; filled once in the static block below.
   */
  public static Hashtable ddTable = new Hashtable();
  /**
   * Owner of the current statement; the reference is stored as given and used on every exec call.
   */
  ExecDDL ddlMain;

  /* Key descriptors for the table and column privilege indexes */
  protected static KeyDescr pttk[] ;
  protected static KeyDescr ptgk[] ;
  protected static KeyDescr pctk[] ;

	static {
		ddTable.put("grantprivilege", new Integer(DDGRANTPRIVILEGE));
		ddTable.put("revokeprivilege", new Integer(DDREVOKEPRIVILEGE));

		// Every key part has type 'E' and second argument 10; pttk and ptgk hold the same six
		// third-argument values in different orders and back the two indexes n4100.ndx and
		// n4101.ndx on t10.tab.
		pttk = new KeyDescr[]{
        new KeyDescr((byte)'E',10, 21 , true),
        new KeyDescr((byte)'E',10, 31 , true),
        new KeyDescr((byte)'E',10, 41 , true),
        new KeyDescr((byte)'E',10, 1 , true),
        new KeyDescr((byte)'E',10, 51 , true),
				new KeyDescr((byte)'E',10, 11 , true)
      };
    ptgk = new KeyDescr[] {
        new KeyDescr((byte)'E',10, 21 , true),
        new KeyDescr((byte)'E',10, 31 , true),
        new KeyDescr((byte)'E',10, 41 , true),
        new KeyDescr((byte)'E',10, 11 , true),
        new KeyDescr((byte)'E',10, 51 , true),
        new KeyDescr((byte)'E',10, 1 , true)
      };
    // Seven parts for the column-privilege index n4102.ndx on t11.tab, one more than pttk.
    pctk = new KeyDescr[]{
        new KeyDescr((byte)'E',10, 21 , true),
        new KeyDescr((byte)'E',10, 31 , true),
        new KeyDescr((byte)'E',10, 41 , true),
        new KeyDescr((byte)'E',10, 1 , true),
        new KeyDescr((byte)'E',10, 61 , true),
        new KeyDescr((byte)'E',10, 11 , true),
				new KeyDescr((byte)'E',10, 51 , true)
      };

  }

  public ExecDDLb(ExecDDL ddl) {
    ddlMain = ddl;
  }

  /**
   * With mode 0 nothing runs; otherwise ddlMain.exec resolves the keyword against ddTable. rc is
   * never reassigned, so the result is 0 whenever no exception is thrown.
   */
  public int exec(ValueStack stack, int mode) throws DBException {
    int rc = 0;
    if (mode != 0) {
      ddlMain.system.tracel(9,"executing ddlb...");
			// The parse node's first three child edges hold the table, privilege and user lists
			// read by grantPrivilege and revokePrivilege.
			Node n = (Node) ddlMain.edge.obj;
      switch (ddlMain.exec(stack,ddTable)) {
        case 0:
					break;

        case DDGRANTPRIVILEGE:
					grantPrivilege(ddlMain.system,stack,n);
					break;

        case DDREVOKEPRIVILEGE:
					revokePrivilege(ddlMain.system,stack,n);
        	break;

        // Any code other than 0, 1 or 2 is reported as error -47 against the current edge.
        default:
          throw new DDException(-47,ddlMain.edge);
      }
    }
    return rc;
  }

	/**
	 * Writes one table-privilege row per user, table and matching privilege, plus one
	 * column-privilege row per named column when the entry carries a column list; throws -64 when
	 * no table-privilege insert reported true.
	 */
	protected void grantPrivilege(DTSystem system, ValueStack stack, Node n)
		throws DBException {
		Edge[] tl = ( (Node) n.edge[0].obj).edge; /* table list */
		Edge[] pl = ( (Node) n.edge[1].obj).edge; /* privilege list */
		Edge[] ul = ( (Node) n.edge[2].obj).edge; /* user list */
		// Validation runs before the loops, so a bad table, column or user aborts the grant before
		// any row is written.
		verifyPrivileges(system,tl,ul,pl); /* check for error condition */
		boolean success = true;
		for (int u=0;u<ul.length;u++) {
			String un = ddlMain.getAuthName(ul[u]);
			for (int t=0;t<tl.length;t++) {
				// Fixed names outside, parsed entries inside: GRANT select, update(c1,c2) matches
				// select once and update once, giving two PTT rows and two PCT rows per user and
				// table.
				for (int pv=0;pv<privilegeList.length;pv++) {
					for (int p=0;p<pl.length;p++) {
						boolean upd = matchPrivilege(pl[p],privilegeList[pv]);
						if (upd) {
              // include column-level privilege
              // without GRANTABLE in PTT.
              ddlMain.loadAuthName(stack,tl[t]);	// TNAME
              // pttInsert pops seven values, so the table reference pushed by loadAuthName
              // accounts for three of them (bind slots 0 to 2) ahead of these four.
              stack.pushValue((byte) 'E',privilegeList[pv]);    // PRIVILEGE
              // Every row written here gets GRANTABLE as type 17 with value 0.
              stack.pushValue((byte) 17,new Long(0)); // GRANTABLE
              stack.pushValue((byte) 'E',system.session.currentUser); // UNAME
              stack.pushValue((byte) 'E',un); // AUTHNAME
							boolean rc = pttInsert(ddlMain,system,stack);
							// success stays true only while every pttInsert returned false; one
							// true result clears it for good.
							success = (!rc && success); /*set success flag */

							// op 4 marks an entry that is a Node holding a column list, such as
							// update(c1,c2); its name is what matchPrivilege compared.
							if (pl[p].op == 4) {
                Edge[] cl = ((Node)pl[p].obj).edge;
                // Each column gets its own eight-value set, three from loadAuthName plus five
                // pushes, matching the eight pops in pctInsert; its result does not affect
                // success.
                for (int c=0; c<cl.length; c++) {
                  ddlMain.loadAuthName(stack,tl[t]); // TNAME
                  stack.pushValue((byte) 'E',cl[c].obj);		    // COLUMNNAME
                  stack.pushValue((byte) 'E',privilegeList[pv]);			// PRIVILEGE
                  stack.pushValue((byte) 17,new Long(0));	    // GRANTABLE
                  stack.pushValue((byte) 'E',system.session.currentUser);		// UNAME
                  stack.pushValue((byte) 'E',un);		// AUTHNAME
									pctInsert(ddlMain,system,stack);
                }
                // column lists keep scanning the remaining privilege entries
                continue;
              }
							// A plain entry ends the scan at its first match, so listing select
							// twice writes one row; column-list entries continue, so later
							// matching entries are processed as well.
							break;
						}
					}
				}
			}
		}
		if (success)
			/* nothing was granted */
			throw new DDException(-64, ddlMain.edge);
	}

	/**
	 * True when the entry names the privilege exactly or is "all"; a column-list entry (op 4) is
	 * compared by its Node name, any other by the toString of its object.
	 */
	boolean matchPrivilege(Edge e, String privilege) {
		String priv;
		Object o= e.obj;
		if ( e.op == 4)
			priv = ( (Node) o).name;
		else
			priv = (o).toString();
		return ( privilege.equals(priv) || ("all").equals(priv));
	}

	/**
	 * Pops eight values into bind slots 7 down to 0, the reverse of the push order in
	 * grantPrivilege, then inserts one row into t11.tab through insertDB.
	 */
	static boolean pctInsert(ExecDDL ddlMain, DTSystem system, ValueStack stack)
		throws DBException {
		system.bind.putValue(stack.popValue(),7,0); // AUTHNAME
		system.bind.putValue(stack.popValue(),6,0); // UNAME
    system.bind.putValue(stack.popValue(),5,0); // GRANTABLE
    system.bind.putValue(stack.popValue(),4,0); // PRIVILEGE
    system.bind.putValue(stack.popValue(),3,0); // COLUMNNAME
    system.bind.putValue(stack.popValue(),2,0); // TNAME
    system.bind.putValue(stack.popValue(),1,0);
    system.bind.putValue(stack.popValue(),0,0);

    // Built only while system.pcti is null; later calls reuse the same open table and ExecInsert
    // and only refill the bind slots.
    if (system.pcti == null) {
        DBMetaKeyed mx = new DBMetaKeyed(new DBTableId(null,
        0, 0L,
        2) ,
        "","n4102.ndx",512, 79, 0,
        0, null, 1025,
					pctk,
        system.session.indexMeta);
        DBTable t = ( new DBMetaVariable(new DBTableId(null,
        0, 0L,
        4),
        "","t11.tab", 512,
        73, 7,
        73, null,
        ddlMain.COLUMN_PRIVILEGES_COLUMNS, /*column def*/
        new DBMeta[] {mx},
        system.session.catMeta)).makeTable(system,0);


        /*Insert to table set privilege */
        t.link = system.head;
        system.head = t; // link for removal to STACK location
        t.open(2);

        // Pairs of bind slot and table column: slots 0 to 2 go to columns 2 to 4, COLUMNNAME,
        // PRIVILEGE and GRANTABLE to 5, 6 and 7, and UNAME and AUTHNAME in slots 6 and 7 to
        // columns 0 and 1.
        Interpretable[] cond = new Interpretable[] {
          new StackBuffer(system.bind,0,1),
          new StackBuffer(t,ddlMain.COLUMN_PRIVILEGES_COLUMNS[2],2),/*TNAME*/
          new StackBuffer(system.bind,1,1),
          new StackBuffer(t,ddlMain.COLUMN_PRIVILEGES_COLUMNS[3],2),
          new StackBuffer(system.bind,2,1),
          new StackBuffer(t,ddlMain.COLUMN_PRIVILEGES_COLUMNS[4],2),
          new StackBuffer(system.bind,3,1),
          new StackBuffer(t,ddlMain.COLUMN_PRIVILEGES_COLUMNS[5],2),/*COLUMNNAME*/
          new StackBuffer(system.bind,4,1),
          new StackBuffer(t,ddlMain.COLUMN_PRIVILEGES_COLUMNS[6],2),/*PRIV*/
          new StackBuffer(system.bind,5,1),
          new StackBuffer(t,ddlMain.COLUMN_PRIVILEGES_COLUMNS[7],2),/*GRANTABLE*/
          new StackBuffer(system.bind,6,1),
          new StackBuffer(t,ddlMain.COLUMN_PRIVILEGES_COLUMNS[0],2),/*UNAME*/
          new StackBuffer(system.bind,7,1),
          new StackBuffer(t,ddlMain.COLUMN_PRIVILEGES_COLUMNS[1],2)/*AUTHNAME*/
        };

        system.pcti = new ExecInsert(t, cond,
                             ExecDDLx.test,
                             null,null);
      }
      // The first-call and reuse paths both end here, so the insert reads the slots filled at the
      // top of this call.
      return ExecDDLx.insertDB(stack, system.pcti);
	}
  /**
   * Pops six values into bind slots 5 down to 0 and deletes matching rows from t11.tab through the
   * ExecDelete kept in system.pctd; flag is handed to purgeDB unchanged.
   */
  static boolean pctPurge(ExecDDLt ddl, DTSystem system, ValueStack stack, boolean flag)
      throws DBException {
    system.bind.putValue(stack.popValue(),5,0); // AUTHNAME
    system.bind.putValue(stack.popValue(),4,0); // UNAME
    system.bind.putValue(stack.popValue(),3,0); // PRIVILEGE
    system.bind.putValue(stack.popValue(),2,0); // TNAME
    system.bind.putValue(stack.popValue(),1,0);
    system.bind.putValue(stack.popValue(),0,0);
    system.tracel(9,"pctPurge");
    if (system.pctd == null) {
      DBMetaKeyed mx = new DBMetaKeyed(new DBTableId(null,
      0, 0L,
      2) ,
      "","n4102.ndx",512, 79, 0,
      0, null, 1025,6,
      pctk,
      system.session.indexMeta);

      DBTable t = ( new DBMetaVariable(new DBTableId(null,
      0, 0L,
      4),
      "","t11.tab", 512,
      73, 7,
      73, null,
      ddl.COLUMN_PRIVILEGES_COLUMNS, /*column def*/
      new DBMeta[] {mx},
      system.session.catMeta)).makeTable(system,0);

      t.link = system.head;
      system.head = t;
      t.open(2);

      // The filter is built inside out: each array compares one bind slot with one column through
      // makeComp(2) and then applies a StackLogf set to the previous array, so filt ends up
      // covering slots 0 to 5 against columns 2, 3, 4, 6, 0 and 1. Columns 5 (COLUMNNAME) and 7
      // (GRANTABLE) are not compared, so rows match regardless of column name.
      Interpretable[] cond = new Interpretable[] {
        new StackBuffer(system.bind,0,1), // TNAME
        new StackBuffer(t,ddl.COLUMN_PRIVILEGES_COLUMNS[2],1),
        DBUserCatalog.makeComp(2)};
      Interpretable[] col = new Interpretable[] {
        new StackBuffer(system.bind,1,1),
        new StackBuffer(t,ddl.COLUMN_PRIVILEGES_COLUMNS[3],1),
        DBUserCatalog.makeComp(2),
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(cond)
      };
      Interpretable[] name = new Interpretable[] {
        new StackBuffer(system.bind,2,1),
        new StackBuffer(t,ddl.COLUMN_PRIVILEGES_COLUMNS[4],1),
        DBUserCatalog.makeComp(2),
        ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(col)
      };
      Interpretable[] pri = new Interpretable[] {
          new StackBuffer(system.bind,3,1), // PRIV
          new StackBuffer(t,ddl.COLUMN_PRIVILEGES_COLUMNS[6],1),
          DBUserCatalog.makeComp(2),
          ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(name)
      };
      Interpretable[] auth = new Interpretable[] {
          new StackBuffer(system.bind,4,1), // UNAME
          new StackBuffer(t,ddl.COLUMN_PRIVILEGES_COLUMNS[0],1),
          DBUserCatalog.makeComp(2),
          ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(pri)
      };
      /*FILTER*/
      Interpretable[] filt = new Interpretable[] {
          new StackBuffer(system.bind,5,1), // AUTH
          new StackBuffer(t,ddl.COLUMN_PRIVILEGES_COLUMNS[1],1),
          DBUserCatalog.makeComp(2),
          ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(auth)
      };
      // Key values in the order the index scan receives them: the three table-name slots, then
      // UNAME before PRIVILEGE, then AUTHNAME.
      Interpretable[] keys = new Interpretable[] {
         new StackBuffer(system.bind,0,1), // TNAME
         new StackBuffer(system.bind,1,1),
         new StackBuffer(system.bind,2,1),
         new StackBuffer(system.bind,4,1), // UNAME
         new StackBuffer(system.bind,3,1), // PRIVILEGE
         new StackBuffer(system.bind,5,1), // AUTHNAME
      };


      // ExecIndex scans t starting from t.head with these keys and filt as its filter, and
      // ExecDelete removes through that scan.
      ExecIndex ob = new ExecIndex(t, t.head, keys, filt);
      system.pctd = new ExecDelete(t, ob,
                            null);
    }
    // The boolean from purgeDB goes back to revokePrivilege, which calls again while it is true.
    return ExecDDLx.purgeDB(stack, system.pctd, flag);

  }
	/**
	 * Pops seven values into bind slots 6 down to 0 and inserts one row into t10.tab, which
	 * carries two indexes; the table and ExecInsert are made on first use and kept in system.ptti.
	 */
	static boolean pttInsert(ExecDDLt ddl, DTSystem system, ValueStack stack)
		throws DBException {


    system.bind.putValue(stack.popValue(),
                         6,0); // AUTHNAME
    system.bind.putValue(stack.popValue(),
                         5,0); // UNAME
    system.bind.putValue(stack.popValue(),
                         4,0); // GRANTABLE
    system.bind.putValue(stack.popValue(),
                         3,0); // PRIVILEGE
    system.bind.putValue(stack.popValue(),
                         2,0); // TNAME
    system.bind.putValue(stack.popValue(),
                         1,0);
    system.bind.putValue(stack.popValue(),
                         0,0);
    if (system.ptti == null) {
        DBMetaKeyed mx = new DBMetaKeyed(new DBTableId(null,
        0, 0L,
        2) ,
        "","n4100.ndx",512, 69, 0,
        0, null, 1025,
        pttk,
        system.session.indexMeta);
        DBMetaKeyed mxg = new DBMetaKeyed(new DBTableId(null,
        0, 0L,
        2) ,
        "","n4101.ndx",512, 69, 0,
        0, null, 1025,
        ptgk,
        system.session.indexMeta);
        DBTable t = ( new DBMetaVariable(new DBTableId(null,
        0, 0L,
        4),
        "","t10.tab", 512,
        63, 6,
        63, null,
			ddl.TABLE_PRIVILEGES_COLUMNS, /*column def*/
			new DBMeta[] {mx,mxg},
        system.session.catMeta)).makeTable(system,0);


        /*Insert to table set privilege */
        t.link = system.head;
        system.head = t; // link for removal to STACK location
        t.open(2);

        // Slots 0 to 2 map to columns 2 to 4, PRIVILEGE and GRANTABLE to 5 and 6, UNAME and
        // AUTHNAME to 0 and 1; changing the slot order would store values under the wrong columns.
        Interpretable[] cond = new Interpretable[] {
          new StackBuffer(system.bind,0,1),
          new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[2],2),/*TNAME*/
          new StackBuffer(system.bind,1,1),
          new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[3],2),
          new StackBuffer(system.bind,2,1),
          new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[4],2),
          new StackBuffer(system.bind,3,1),
          new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[5],2),/*PRIV*/
          new StackBuffer(system.bind,4,1),
          new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[6],2),/*GRANTABLE*/
          new StackBuffer(system.bind,5,1),
          new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[0],2),/*UNAME*/
          new StackBuffer(system.bind,6,1),
          new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[1],2)/*AUTHNAME*/
        };
        system.ptti = new ExecInsert(t, cond,
                             ExecDDLx.test,
                             null,null);
      }
    return ExecDDLx.insertDB(stack, system.ptti);
  }
  /**
   * Deletes table-privilege rows matching six popped values; unlike pctPurge it passes true to
   * purgeDB on every call and keeps its plan in system.pttd, apart from the ptti insert plan
   * although both open t10.tab.
   */
  static boolean pttPurge(ExecDDLt ddl, DTSystem system, ValueStack stack)
      throws DBException {
    system.bind.putValue(stack.popValue(),5,0); // AUTHNAME
    system.bind.putValue(stack.popValue(),4,0); // UNAME
    system.bind.putValue(stack.popValue(),3,0); // PRIVILEGE
    system.bind.putValue(stack.popValue(),2,0); // TNAME
    system.bind.putValue(stack.popValue(),1,0);
    system.bind.putValue(stack.popValue(),0,0);

    if (system.pttd == null) {
      DBMetaKeyed mx = new DBMetaKeyed(new DBTableId(null,
      0, 0L,
      2) ,
      "","n4100.ndx",512, 69, 0,
      0, null, 1025,
      pttk,
      system.session.indexMeta);
      DBMetaKeyed mxg = new DBMetaKeyed(new DBTableId(null,
      0, 0L,
      2) ,
      "","n4101.ndx",512, 69, 0,
      0, null, 1025,
      ptgk,
      system.session.indexMeta);


      DBTable t = ( new DBMetaVariable(new DBTableId(null,
      0, 0L,
      4),
      "","t10.tab", 512,
      63, 6,
      63, null,
			ddl.TABLE_PRIVILEGES_COLUMNS, /*column def*/
			new DBMeta[] {mx,mxg},
      system.session.catMeta)).makeTable(system,0);

      t.link = system.head;
      system.head = t;
      t.open(2);

      // Same inside-out chaining as pctPurge: auth ends up wrapping comparisons of slots 0 to 5
      // with columns 2, 3, 4, 5, 0 and 1. Column 6 (GRANTABLE) is not compared, so rows match
      // whatever grantable value they hold.
      Interpretable[] cond = new Interpretable[] {
      new StackBuffer(system.bind,0,1), // TNAME
			new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[2],1),
			DBUserCatalog.makeComp(2)};
      Interpretable[] col = new Interpretable[] {
      new StackBuffer(system.bind,1,1),
			new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[3],1),
			DBUserCatalog.makeComp(2),
			((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(cond)
			};
      Interpretable[] name = new Interpretable[] {
      new StackBuffer(system.bind,2,1),
			new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[4],1),
			DBUserCatalog.makeComp(2),
			((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(col)
			};
      Interpretable[] uname = new Interpretable[] {
      new StackBuffer(system.bind,3,1), //PRI
			new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[5],1),
			DBUserCatalog.makeComp(2),
			((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(name)
			};
      Interpretable[] pri = new Interpretable[] {
      new StackBuffer(system.bind,4,1), //UNAME
			new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[0],1),
			DBUserCatalog.makeComp(2),
			((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(uname)
			};
      Interpretable[] auth = new Interpretable[] {
      new StackBuffer(system.bind,5,1), //AUTH
			new StackBuffer(t,ddl.TABLE_PRIVILEGES_COLUMNS[1],1),
			DBUserCatalog.makeComp(2),
			((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(pri)
      };

			Interpretable[] keys = new Interpretable[] {
         new StackBuffer(system.bind,0,1), // TNAME
         new StackBuffer(system.bind,1,1),
         new StackBuffer(system.bind,2,1),
         new StackBuffer(system.bind,4,1), // UNAME
         new StackBuffer(system.bind,3,1), // PRIVILEGE
         new StackBuffer(system.bind,5,1), // AUTHNAME
      };
      ExecIndex ob = new ExecIndex(t, t.head, keys, auth);
      system.pttd = new ExecDelete(t, ob,
                            null);
    }
    return ExecDDLx.purgeDB(stack, system.pttd, true);

  }


	/**
	 * Mirrors grantPrivilege with a purge in place of each insert; throws -65 when every pttPurge
	 * returned false.
	 */
	protected void revokePrivilege(DTSystem system, ValueStack stack, Node n)
			throws DBException {

		Edge tl[] = ( (Node) n.edge[0].obj).edge; /* table list */
		Edge pl[] = ( (Node) n.edge[1].obj).edge; /* privilege list */
		Edge ul[] = ( (Node) n.edge[2].obj).edge; /* user list */
		boolean success = true;
		verifyPrivileges(system,tl,ul,pl); /* check for error condition */
		for (int u=0;u<ul.length;u++) {
			String un = ddlMain.getAuthName(ul[u]);
			for (int t=0;t<tl.length;t++) {
				for (int pv=0;pv<privilegeList.length;pv++) {
					for (int p=0;p<pl.length;p++) {
						boolean upd = matchPrivilege(pl[p],privilegeList[pv]);
						if (upd) {
              ddlMain.loadAuthName(stack,tl[t]);	// TNAME
              // No GRANTABLE is pushed here, so with the three values from loadAuthName the set is
              // six, matching the six pops in pttPurge.
              stack.pushValue((byte) 'E',privilegeList[pv]);    // PRIVILEGE
              stack.pushValue((byte) 'E',system.session.currentUser); // UNAME
              stack.pushValue((byte) 'E',un); // AUTHNAME

							ddlMain.showStack(system, stack, "pttPurge", 0);
							boolean rc = pttPurge(ddlMain,system,stack);
							success = (!rc && success); /*set success flag */
              // Column-level rows are touched only when the table-level purge returned true and
              // the privilege is update; for select, delete and insert t11.tab is left as is.
              if (rc) {
                if (privilegeList[pv].equals("update")) {
                  // purge column-level privilege if any
                  boolean second = false;
                  // The first call passes flag true since second starts false, later calls pass
                  // false; the loop stops once pctPurge returns false. Each round pushes a fresh
                  // six-value set because pctPurge pops it.
                  do {
                    ddlMain.loadAuthName(stack,tl[t]); // TNAME
                    stack.pushValue((byte) 'E',privilegeList[pv]);		    // PRIVILEGE
                    stack.pushValue((byte) 'E',system.session.currentUser);		// UNAME
                    stack.pushValue((byte) 'E',un);		// AUTHNAME
                    ddlMain.showStack(system, stack, "pctPurge", 0);
                    // repeat while column-level rows are still purged
                    second = pctPurge(ddlMain,system,stack,(!second));
                  } while(second);
                }
              }
							// Unlike grant, the scan stops at the first matching entry even for a
							// column list, so each user, table and privilege is purged once.
							break;
						}
					}
				}
			}
		}
		if (success)
			/* nothing was revoked */
			throw new DDException(-65, ddlMain.edge);
	}

	/**
	 * Throws a DDException at the first problem: a column named twice across all column lists
	 * (-60), a missing table (1), a column absent from a listed table (-61), a user qualified with
	 * another catalog (-62), the current user as grantee (-66) or an unknown user (-63).
	 */
	protected void verifyPrivileges(DTSystem system, Edge tl[], Edge ul[],
		Edge[] pl)
		throws DBException {

		// check pl for duplication
		Vector columns = new Vector();
		// One Vector serves all column lists, so update(c1), insert(c1) also counts c1 as a
		// duplicate.
		for (int p=0;p<pl.length;p++) {
			if (pl[p].op == 4) {
				Edge[] col = ((Node)pl[p].obj).edge;
				for (int c=0;c<col.length;c++) {
					if (columns.contains((String)col[c].obj))
						// duplicated
						throw new DDException(-60,col[c]);
					else // new column
						columns.addElement(col[c].obj);
				}
			}
		}
		//check table list
		for (int t=0;t<tl.length;t++) {
			Edge e = tl[t];
			/*check valid tables */
			ddlMain.checkAuthName(system,e);
			// Auth name then schema name are pushed for tabSearch; stackDrop(12) runs only after a
			// hit, since a miss throws first.
			system.stack.pushValue((byte) 'E',ddlMain.getAuthName(e));
			system.stack.pushValue((byte) 'E',ddlMain.getSchemaName(e));
			boolean mStatus = system.tabSearch();
			if (!mStatus)
				/*table not found */
				throw new DDException(1, e);
			system.stackDrop(12);
 			/*check valid column */
			for (int p=0;p<pl.length;p++) {
				// Every column of every column list is checked against every listed table: two
				// tables with update(c1) require c1 in both.
				if (pl[p].op == 4) {
					Edge[] col = ((Node)pl[p].obj).edge;
					for (int c=0;c<col.length;c++){
						system.stack.pushValue((byte) 'E',ddlMain.getAuthName(e));
						system.stack.pushValue((byte) 'E',ddlMain.getSchemaName(e));
						system.stack.pushValue((byte) 'E',col[c].obj);
						if (!system.adtSearch())
  						throw new DDException(-61, col[c]);
  					system.stackDrop(6);
					}
				}
			}
		}
		// check valid auth
		for (int u=0;u<ul.length;u++) {
			Object uo = ul[u].obj;
			String uname;
			// op 4 is a qualified user Node: edge[0] is the catalog, which must equal the
			// session's, and edge[1] the user name.
			if (ul[u].op == 4) {
				if (!(system.session.catalogName).equals(((Node)uo).edge[0].obj))
				  // catalog mismatch with current session
					throw new DDException(-62, ul[u]);
				uname = (String)((Node)uo).edge[1].obj;
			} // PUBLIC needs no auth validation
			else if (("public").equals(uname = (String) uo))
				continue;
      // Only a bare "public" skips the remaining checks; any other name may not be the current
      // user, who is stored as UNAME on each row.
      if (uname.equals(system.session.currentUser))
        throw new DDException(-66,ul[u]);
			// udtSearch receives the name directly; stackDrop(3) follows only when the user is
			// found.
			if (!system.udtSearch(system.stack,uname))
			//auth not found
				throw new DDException(-63, ul[u]);
			/* drop the user entry from the stack */
			system.stackDrop(3);
		}
	}
}
