/*
 * Runs the user DDL statements. exec has the main ExecDDL classify the statement against ddTable,
 * dispatches to createUser, dropUser or alterUser, and turns any nonzero status into a
 * DDException. Each handler checks the session's privilege bits, then works through a shared
 * ValueStack: catalog and user name are pushed, udtSearch consumes them, and on a hit it leaves
 * the user's row values for the caller to pop. dropUser also empties the user's schema through
 * dropSchema, which keeps scanning tables and domain classes with scanners that tdsScan and
 * dcsScan build on first use and keep in the DTSystem.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBConnect;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaObject;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableId;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecExec;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

import java.util.Hashtable;

/*********************************************************************
* Class to handle auxilary (non-relation) DDL commands.  Specifically,
* the user statements.
*
*********************************************************************/

public class ExecDDLa extends ExecDDLr {

/******************************
************ css **************
******************************/

    /*************
    * statement types
    *************/

	public static final int		DDCREATEUSER = 1;
	public static final int		DDDROPUSER = 2;
	public static final int		DDALTERUSER = 3;

    /*************
    * hash table
    *************/

    public static Hashtable		ddTable;

/******************************
********** attributes *********
******************************/

    ExecDDL			ddlMain;			/* main DDL executor */

/***************************************************
********** ctor [ExecDDL]
***************************************************/

public ExecDDLa(ExecDDL ddl)
    {
    super();
    this.ddlMain = ddl;
    }

/******************************
************ object ************
******************************/

/***************************************************
********** alterUser [DTSystem ValueStack Node]
***************************************************/

protected int alterUser(DTSystem system,ValueStack stk,Node node)  throws  DBException
    {
    int			status;
    String		curCa;
    String		curSh;
    String		newUe;
    boolean		self;
    int			curPr;
    Value		newPr;
    int			privs;
    boolean		isLong;
    boolean		revoke;
    Edge		user;
    Value		usrPr;
    Value		usrPa;
    int			usrPrivs;

    status = 0;
    // edge[0] names the user, either as a plain edge or as a Node of catalog and name. edge[1]
    // holds the new value. More than two edges means revoke.
    user = node.edge[0];

    /*******************
    * check privileges
    *******************/

    curSh = getUserName(user);
    curCa = getUserCatalog(user);
    // self is true only when the target matches the session's catalog and current user.
    self = system.session.catalogName.equals(curCa)
        && system.session.currentUser.equals(curSh);
    curPr = ((DBConnect)system.session).privileges;

    newPr = (Value)node.edge[1].obj;
    // A type code that is not 64 to 79 after clearing its low four bits is treated as a privilege
    // mask; otherwise the value is a string stored in the row's last column.
    isLong = (newPr.getType() & ~0xF) != 64;
    revoke = node.edge.length <= 2 ? false : true;

    // Changing another user needs bit 0x40000 in the caller's privileges for a mask, and 0x80000
    // for a string.
    if (!self && (curPr & (isLong ? 0x40000 : 0x80000)) == 0)
        status = -51;
    else
        {
        if (isLong)
            {
            newUe  = null;
            privs = newPr.toLong().intValue();
            // Even for self, the caller must hold every requested bit plus 0x100000. For example,
            // curPr 0x10003 with privs 0x3 passes the subset test but lacks 0x100000, giving -51.
            if ((curPr & privs) != privs
                    || (curPr & 0x100000) == 0)
                status = -51;
            }
        else
            {
            newUe = newPr.toString();
            // An empty string is stored as is; anything else goes through DBSystem.code with the
            // getEncryptDecrypt(2) value masked to a non-negative int.
            if (newUe.length() > 0)
                newUe = DBSystem.code(newUe, (int)
                        ddlMain.session.control.getEncryptDecrypt(2)
                            	& 0x7FFFFFFF,1);
            privs = -1;
            }

        if (status == 0)
            {

            /*******************
            * get current privs
            *******************/

            stk.pushValue((byte)66, curCa);
            stk.pushValue((byte)66, curSh);
            if (!udtSearch(system,stk))
                status = 1;
            else
                {
                // On a hit three values are popped: the top one is discarded, then the privilege
                // word, then the string column.
                stk.popValue();
                usrPr = stk.popValue();
                usrPrivs = usrPr.toLong().intValue();
                usrPa = stk.popValue();

                /*******************
                * the values to add
                *******************/

                if (isLong)
                    {
                    if (revoke)
                        {
                        // Revoking from a user holding 0x200000 gives -51; the bits are still
                        // cleared locally, but the status blocks the update. Trace: 0x7 revoke 0x2
                        // gives 0x5, and 0x7 grant 0x8 gives 0xF.
                        if ((usrPrivs & 0x200000) != 0)
                            status = -51;
                        usrPrivs &= ~privs;
                        }
                    else
                        usrPrivs |= privs;
                    // Rebuilt as a type-19 ValueDescr around a Long.
                    usrPr = new ValueDescr((byte)19,new Long(usrPrivs));
                    }
                else if (!self && (usrPrivs & 0x200000) != 0)
                    status = -51;
                else
                    usrPa = new ValueDescr((byte)66,newUe);

                /*******************
                * update user
                *******************/

                if (status == 0)
                    {
                    // Pushes the full row key and values in this order; a failed udtUpdate gives
                    // -54.
                    stk.pushValue((byte)66, curCa);
                    stk.pushValue((byte)66, curSh);
                    stk.pushValue(usrPr);
                    stk.pushValue(usrPa);
                    if (!udtUpdate(ddlMain,system,stk,true))
                        status = -54;
                    }
                }
            }
        }

    return status;
    }

/***************************************************
********** createUser [DTSystem ValueStack Node]
***************************************************/

protected int createUser(DTSystem system, ValueStack stk,
			Node node) throws  DBException {
    int			status;
    String		userCaln;
    String		userShm;
    Edge		user;
    Value		privVal;
    int			privs;
    String		password;

    status = 0;
    // edge[3], present only with more than three edges, supplies the password; edge[1] holds the
    // requested privileges.
    user = node.edge[0];
    userShm = getUserName(user);

    /************
     * invalid user name???
     ************/
    if (userShm.equals("public") ||
	userShm.equals("_system") ||
	userShm.equals("definition_schema") ||
	userShm.equals("information_schema")) {
        return -67;
    }
	
    userCaln = getUserCatalog(user);
    stk.pushValue((byte)66, userCaln);
    stk.pushValue((byte)66, userShm);

    // udtSearch has consumed the two pushed values; on a hit its three result values are popped
    // before returning.
    if (udtSearch(system, stk)) {
    	stk.popValue();
    	stk.popValue();
    	stk.popValue();
		return 4;			/* can't create x2 */
    }

    /*****************
    * get privileges
    *****************/
    privVal = (Value) node.edge[1].obj;
    if (node.edge.length > 3)
        password = node.edge[3].obj.toString();
    else
        password = "";
    if (password.length() > 0)
        password = DBSystem.code(password, (int)ddlMain.session.control
                .getEncryptDecrypt(2) & 0x7fffffff, 1);

    /**************
    * check privs
    **************/
    privs = ((DBConnect) system.session).privileges;
	// Three checks in order: the caller holds every requested bit; a nonzero request also needs
	// 0x100000; any creation needs 0x10000. For example, a caller with 0x110000 may create with 0,
	// but requesting 0x1 fails the first check with -51.
	if ((privs & privVal.toLong().intValue()) != privVal.toLong().intValue())
			status = -51;
    else if (privVal.toLong().intValue() != 0 &&
		(privs & 0x100000) == 0)
			status = -51;
    else if ((privs & 0x10000) == 0)
		status = -51;
    else {
    	// Row pushed as catalog, name twice, privileges and password; the trace shows privileges
    	// as eight hex digits, and a failed udtInsert gives 4.
    	stk.pushValue((byte)66, userCaln);
    	stk.pushValue((byte)66, userShm);
    	stk.pushValue((byte)66, userShm);
		stk.pushValue(privVal);
    	stk.pushValue((byte)66, password);
		system.tracel(0,"privileges="+Value.toHex(privVal.toLong().intValue(),8));
    	if (!udtInsert(ddlMain, system, stk))
			status = 4;
    }

    return status;
    }

    /**
     * Moves the top stack value into bind slot 1 and the next into slot 0, so callers push the
     * slot-0 key first. The scanner is built only while system.dcs is null and reused afterwards;
     * ExecDDLx.scanDB then runs it with anyRow.
     */
    protected boolean	dcsScan(DTSystem system,ValueStack stk,boolean anyRow) throws DBException    {
        system.bind.putValue(stk.popValue(),1,0);
        system.bind.putValue(stk.popValue(),0,0);
        if (system.dcs == null) {
            Interpretable[]			ktable;
            Interpretable[]			ptable;
            DBTable					domain;
            DBMetaKeyed				key;
            KeyDescr[]				k;
            Interpretable[]			itable;
            Interpretable[]			ttable;

            // Three KeyDescr entries that differ only in their third argument: 1, 11 and 21.
            k = new KeyDescr[3];
            k[0] = new KeyDescr((byte)69, 10, 1, true);
            k[1] = new KeyDescr((byte)69, 10, 11, true);
            k[2] = new KeyDescr((byte)69, 10, 21, true);
            key = new DBMetaKeyed(new DBTableId(null, 0, 0, 2), "",
                        "n6144.ndx", 512, 39,
                        0, 0, null, 1, 2, k, system.session.indexMeta);

            domain = (new DBMetaVariable(new DBTableId(null, 0, 0, 4)
                                , "", "t12.tab", 2048, 105, 10,
                        105, new DBMetaObject(new DBTableId(null, 0, 0, 5),
                                "", "t12.dat"), DBUserCatalog.DOMAINS_COLUMNS,
                	 new DBMeta[]{key}, system.session.catMeta)).makeTable(system, 0);

            // The table is linked at the front of system.head and opened before the scanner uses
            // it.
            domain.link = system.head;
            system.head = domain;
            domain.open(1);

            // ktable compares bind slot 0 with domain column 0. ptable compares slot 1 with column
            // 1 and joins in the ktable result through a StackLogf. itable feeds both bind slots
            // to ExecIndex, and ttable outputs column 2.
            ktable = new Interpretable[3];
            ktable[0] = new StackBuffer(system.bind, 0, 1);
            ktable[1] = new StackBuffer(domain, DBUserCatalog.DOMAINS_COLUMNS[0], 1);
            ktable[2] = DBUserCatalog.makeComp(2);

            ptable = new Interpretable[4];
            ptable[0] = new StackBuffer(system.bind, 1, 1);
            ptable[1] = new StackBuffer(domain, DBUserCatalog.DOMAINS_COLUMNS[1], 1);
            ptable[2] = DBUserCatalog.makeComp(2);
            ptable[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(), 0))
                                .set(ktable);

            itable = new Interpretable[2];
            itable[0] = new StackBuffer(system.bind, 0, 1);
            itable[1] = new StackBuffer(system.bind, 1, 1);
            ttable = new Interpretable[1];
            ttable[0] = new StackBuffer(domain, DBUserCatalog.DOMAINS_COLUMNS[2], 1);
            system.dcs = new ExecExec(new ExecIndex(domain, domain.head,
                                itable, ptable), ttable);
            }
        return ExecDDLx.scanDB(stk,system.dcs,anyRow);
    }

    /**
     * Empties a schema in two phases: first tables and views found by tdsScan, then domain classes
     * found by dcsScan. With restrict, the first hit in either phase stops with -52 or -59.
     * Otherwise each hit is dropped and scanning repeats until a scan finds nothing. A status of 0
     * means nothing blocked the removal.
     */
    protected int	dropSchema(DTSystem system,ValueStack stk,boolean restrict) throws DBException    {
        int			status=0;
        Interpretable	pop= new StackCtl(1,1);
        Interpretable	elenc=new StackCtl(2,1);
        // Each pass runs pop four times before tdsScan consumes two values; when nothing is found,
        // two more values are discarded and the loop ends.
        while (status==0) {
		pop.exec(stk);
		pop.exec(stk);
		pop.exec(stk);
		pop.exec(stk);
		if (!tdsScan(system,stk,true)) {
			stk.pop();
			stk.pop();
			break;
		}
		// With restrict, the four values left by the hit are discarded; otherwise dropTableOrView
		// handles them, and the loop repeats while it returns 0.
		if (restrict) {
			/* schema still holds tables or views */
			stk.pop();
			stk.pop();
			stk.pop();
			stk.pop();
			status=-52;
		} else
			status=ddlMain.dropTableOrView(system,stk);
	}
        // Runs only if the table phase ended with status 0.
        while (status==0) {
		pop.exec(stk);
		pop.exec(stk);
		if (!dcsScan(system,stk,true))
			break;
		if (restrict)
			status=-59;
		else {
			// Not restricted: elenc runs three times before dropClass(false, true). The single pop
			// at the end of each pass also runs on the restrict path.
			elenc.exec(stk);
			elenc.exec(stk);
			elenc.exec(stk);
			ddlMain.dropClass(system,stk,false,true);
		}
		stk.pop();
	}
        return status;
    }

    protected int	dropUser(DTSystem system, ValueStack stk,
			Node node) throws  DBException {
	int			status;
	String		curCa;
	String		curSh;
	Edge		user;

	user = node.edge[0];

	curSh = getUserName(user);
	curCa = getUserCatalog(user);

	/*************
	* can't drop current user???
	*************/

	if (system.session.catalogName.equals(curCa) &&
			(system.session.database.equals(curSh)
			|| system.session.currentUser.equals(curSh)))
		status = -53; 

	/***************
	* get privileges
	***************/

	else if ((((DBConnect)system.session).privileges & 0x20000) == 0)
		status = -51;
	else {
		stk.pushValue((byte)66, curCa);
		stk.pushValue((byte)66, curSh);

                // On a miss the status is 1 and nothing is popped here.
                if (!udtSearch(system, stk))
                        status = 1;

                else {

                        (new StackCtl(1,3)).exec(stk);
                        // A target holding 0x200000 cannot be dropped; its remaining value is
                        // popped and the status is -51.
                        if ((stk.popValue().toLong().intValue() 
				& 0x200000) != 0) {
				stk.pop();
				status = -51;
			} else {
				stk.pushValue((byte)66,curCa);
	                     	(new StackCtl(1,3)).exec(stk);
	                     	// restrict is true when the statement has fewer than two edges or
	                     	// edge[1] holds 0; a nonzero edge[1] drops the contained objects
	                     	// instead.
	                     	status=dropSchema(system,stk,node.edge.length<2
					||((ValueDescr)node.edge[1].obj).toLong().
					intValue() == 0 );
			}

                	/**************
                	* purge from user catlg
                	**************/
			stk.pop();
			// The user row is purged only when the schema step returned 0; a failed udtPurge gives
			// 1.
			if (status == 0) {
	                 	stk.pushValue((byte)66, curCa);
	                 	stk.pushValue((byte)66, curSh);
				if (!udtPurge(ddlMain, system, stk, true)) 
                        		status = 1;
			}
		}
	}
	return status;
	}

/***************************************************
********** exec [ValueStack int]
***************************************************/

public int exec(ValueStack stk,int level) throws DBException
    {
    // Nothing runs at level 0. Every nonzero handler status is thrown, so a normal return always
    // yields 0.
    int     status= 0;
    Node    node;

    if (level != 0)
        {
        ddlMain.system.tracel(9,"executing ddla...");
        node = (Node)ddlMain.edge.obj;
        // Result 0 means no action; any code outside 0 to 3 throws -47 against the whole statement
        // edge.
        switch(ddlMain.exec(stk,ddTable))
            {
	    case 0:
		break;

	    case 1:
		if ((status = createUser(ddlMain.system, stk, node)) != 0)
		    throw new DDException(status, node.edge[0]);
		break;

	    case 2:
		if ((status = dropUser(ddlMain.system, stk, node)) != 0)
		    throw new DDException(status, node.edge[0]);
		break;

	    case 3:
		if ((status = alterUser(ddlMain.system, stk, node)) != 0)
		    throw new DDException(status, node.edge[0]);
		break;

            default:
		throw new DDException(-47, ddlMain.edge);
	    }
	}

    return status;
    }

/***************************************************
********** getUserCatalog [Edge]
***************************************************/

protected String getUserCatalog(Edge user)
    {
    // A NODE user edge is a qualified name, and its first child gives the catalog; a plain edge
    // uses the session's catalog.
    return user.op == Edge.NODE ? (String)((Node)user.obj).edge[0].obj
                                : ddlMain.session.catalogName;
    }

/***************************************************
********** getUserName [Edge]
***************************************************/

protected String getUserName(Edge user)
    {
    // For a qualified name the second child holds the name; otherwise the edge itself does. Both
    // are cast to String.
    return (String)(user.op == Edge.NODE ? ((Node)user.obj).edge[1] : user).obj;
    }

    /**
     * Same pattern as dcsScan, but over the tables catalog, kept in system.tds, and returning
     * catalog columns 2 and 3 per hit.
     */
    protected boolean	tdsScan(DTSystem system,ValueStack stk,boolean anyTable) throws DBException    {
        system.bind.putValue(stk.popValue(),1,0);
        system.bind.putValue(stk.popValue(),0,0);
        if (system.tds == null) {
        	Interpretable[]			ktable;
        	Interpretable[]			ptable;
        	DBTable					table;
        	DBMetaKeyed				key;
	        KeyDescr[]				k;
	        Interpretable[]			itable;
	        Interpretable[]			ttable;

		k = new KeyDescr[3];
		k[0] = new KeyDescr((byte)69, 10, 1, true);
		k[1] = new KeyDescr((byte)69, 10, 11, true);
		k[2] = new KeyDescr((byte)69, 10, 21, true);
		key = new DBMetaKeyed(new DBTableId(null, 0, 0, 2), "",
				"n2048.ndx", 512, 39,
				0, 0, null, 1,2,k, system.session.indexMeta);

		table = (new DBMetaVariable(new DBTableId(null,0,0,4),"",
                                "t1.tab",2048,'a',7,'a',null,
				DBCatalog.TABLES_COLUMNS,
				new DBMeta[] {key},system.session.catMeta)).makeTable(system, 0);

		table.link = system.head;
		system.head = table;
		table.open(1);

        	ktable = new Interpretable[3];
        	ktable[0] = new StackBuffer(system.bind,0,1);
        	ktable[1] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[0],1);
        	ktable[2] = DBUserCatalog.makeComp(2);

        	ptable = new Interpretable[4];
        	ptable[0] = new StackBuffer(system.bind,1,1);
        	ptable[1] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[1],1);
        	ptable[2] = DBUserCatalog.makeComp(2);
        	ptable[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(ktable);

			itable = new Interpretable[2];
            itable[0] = new StackBuffer(system.bind,0,1);
            itable[1] = new StackBuffer(system.bind,1,1);
			ttable = new Interpretable[2];
            ttable[0] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[2],1);
			ttable[1] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[3],1);

        	system.tds = new ExecExec(new ExecIndex(table,table.head,itable,ptable),ttable);
           }
        return ExecDDLx.scanDB(stk,system.tds,anyTable);
    }

/***************************************************
********** udtSearch [DTSystem ValueStack]
***************************************************/

protected boolean udtSearch(DTSystem system,ValueStack stk) throws DBException
    {
    // Pops the name, then discards the catalog beneath it; only the name is passed to
    // DTSystem.udtSearch, together with the stack for results.
    String user = stk.popValue().toString();
    stk.popValue();
    return system.udtSearch(stk,user);
    }


/******************************
************* static *************
******************************/

/******************************
**** static initialization ****
******************************/

    static {
        // Keys are lower-case statement words, and their codes match the cases in exec.
        ddTable = new Hashtable();
    	ddTable.put("createuser", new Integer(DDCREATEUSER));
    	ddTable.put("dropuser", new Integer(DDDROPUSER));
    	ddTable.put("alteruser", new Integer(DDALTERUSER));
    }

}
