/*
 * Adds, deletes and looks up rows in four catalog tables (t7, t8, t9 and t13) for an interpreter
 * that passes its arguments on a ValueStack. Each operation first pops its arguments into numbered
 * slots of the shared system.bind buffer. On its first call it then builds a plan whose
 * StackBuffer operands refer to that buffer and to a newly opened DBTable, and caches the plan in
 * a DTSystem field. Later calls only refill the slots and rerun the cached plan through insertDB,
 * purgeDB or scanDB. init must run before any operation, because plan building reads catalog
 * metadata from the session that init stores.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ColDescr;
import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaObject;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBSession;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecExec;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.Loadable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackDump;
import COM.RalbeTo.DBSystem.StackLiteral;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

 /**
  * Keeps no per-call state besides what init sets; the cached plans live in the DTSystem passed to
  * each method, so they outlive this object and are reused by every call made with that DTSystem.
  */
 public class ExecDDLx implements Loadable 
	{				
	public static Value markString = new ValueDescr((byte)69,(byte)2);
	public static Value emptyString = new ValueDescr((byte)69,"");
	
	public static Interpretable markChar = new StackLiteral(markString);
	public static Interpretable emptyChar = new StackLiteral(emptyString);
	/**
	 * Test clause given to every ExecInsert here: a single literal true, so no insert in this
	 * class adds a row condition of its own.
	 */
	public static Interpretable test[] =
		{
			new StackLiteral(new ValueDescr((byte)1,new Boolean(true)))
		};
	
	/**
	 * Column layout of t8.tab, used by vftScan, vttInsert and vttPurge. It has seven columns, and
	 * its third arguments (1 to 61, in steps of 10) match those used in the key arrays vttk and
	 * vftk.
	 */
	protected final ColDescr VIEW_TABLES_COLUMNS[] =
	{
		new ColDescr((byte)69,128,1),
		new ColDescr((byte)69,128,11),
		new ColDescr((byte)69,128,21),
		new ColDescr((byte)69,128,31),
		new ColDescr((byte)69,128,41),
		new ColDescr((byte)69,128,51),
		new ColDescr((byte)17,2,61),
	};
	
	/**
	 * Layout of t9.tab for vctInsert and vctPurge; it has eight columns, one more than the seven
	 * values vctInsert pops.
	 */
	protected final ColDescr VIEW_COLUMNS_COLUMNS[] =
	{
		new ColDescr((byte)69,128,1),
		new ColDescr((byte)69,128,11),
		new ColDescr((byte)69,128,21),
		new ColDescr((byte)69,128,31),
		new ColDescr((byte)69,128,41),
		new ColDescr((byte)69,128,51),
		new ColDescr((byte)69,128,61),
		new ColDescr((byte)69,128,71),
	};
	/**
	 * Layout of t13.tab for vddInsert and vddPurge; its seven columns match the seven values
	 * vddInsert pops.
	 */
	protected final ColDescr VIEW_DOMAINS_COLUMNS[] =
	{
		new ColDescr((byte)69,128,1),
		new ColDescr((byte)69,128,11),
		new ColDescr((byte)69,128,21),
		new ColDescr((byte)69,128,31),
		new ColDescr((byte)69,128,41),
		new ColDescr((byte)69,128,51),
		new ColDescr((byte)69,128,61),
	};
	protected KeyDescr tdtk[] =
		{
			new KeyDescr((byte)69, 10, 1, true),
			new KeyDescr((byte)69, 10, 11, true),
			new KeyDescr((byte)69, 10, 21, true),
		};

	protected KeyDescr adtk[] =
		{
			new KeyDescr((byte)69, 10, 1, true),
			new KeyDescr((byte)69, 10, 11, true),
			new KeyDescr((byte)69, 10, 21, true),
			new KeyDescr((byte)69, 10, 31, true),
		};

	protected KeyDescr ddtk[] =
		{
			new KeyDescr((byte)69, 10, 1, true),
			new KeyDescr((byte)69, 10, 11, true),
			new KeyDescr((byte)69, 10, 21, true),
			new KeyDescr((byte)69, 10, 31, true),
		};
	
	protected KeyDescr ndxk[] =
		{
			new KeyDescr((byte)69, 10, 1, true),
			new KeyDescr((byte)69, 10, 11, true),
			new KeyDescr((byte)69, 10, 21, true),
		};

	protected KeyDescr ndtk[] =
		{
			new KeyDescr((byte)69, 10, 71, true),
			new KeyDescr((byte)69, 10, 81, true),
			new KeyDescr((byte)69, 10, 91, true),
		};

	protected KeyDescr ndpk[] =
		{
			new KeyDescr((byte)69, 10, 101, true),
			new KeyDescr((byte)69, 10, 111, true),
			new KeyDescr((byte)69, 10, 121, true),
		};

	protected KeyDescr ndkk[] =
		{
			new KeyDescr((byte)69, 10, 1, true),
			new KeyDescr((byte)69, 10, 11, true),
			new KeyDescr((byte)69, 10, 21, true),
			new KeyDescr((byte)19, 5, 41, true),
		};

    /**
     * Three-part key of index n4096, which vdtInsert and vdtPurge attach to t7.tab.
     */
    protected KeyDescr vdtk[] =
	    {
		    new KeyDescr((byte)69, 10, 1, true),
		    new KeyDescr((byte)69, 10, 11, true),
		    new KeyDescr((byte)69, 10, 21, true),
	    };

    /**
     * Key of index n4097 on t8.tab: parts 1 to 51 in ascending order, the same values as the first
     * six entries of VIEW_TABLES_COLUMNS.
     */
    protected KeyDescr vttk[] =
	    {
		    new KeyDescr((byte)69, 10, 1, true),
		    new KeyDescr((byte)69, 10, 11, true),
		    new KeyDescr((byte)69, 10, 21, true),
		    new KeyDescr((byte)69, 10, 31, true),
		    new KeyDescr((byte)69, 10, 41, true),
			new KeyDescr((byte)69, 10, 51, true),
	    };

    /**
     * Holds the same six parts as vttk but starts with 31, 41 and 51, so index n4098 orders t8.tab
     * rows by columns 3 to 5 first; these are exactly the columns vftScan searches on.
     */
    protected KeyDescr vftk[] =
	    {
		    new KeyDescr((byte)69, 10, 31, true),
		    new KeyDescr((byte)69, 10, 41, true),
		    new KeyDescr((byte)69, 10, 51, true),
		    new KeyDescr((byte)69, 10, 1, true),
		    new KeyDescr((byte)69, 10, 11, true),
		    new KeyDescr((byte)69, 10, 21, true),
	    };

    /**
     * Key of index n4099 on t9.tab: seven parts matching the first seven entries of
     * VIEW_COLUMNS_COLUMNS, leaving out the eighth (71).
     */
    protected KeyDescr vctk[] =
	    {
		    new KeyDescr((byte)69, 10, 1, true),
		    new KeyDescr((byte)69, 10, 11, true),
		    new KeyDescr((byte)69, 10, 21, true),
		    new KeyDescr((byte)69, 10, 31, true),
		    new KeyDescr((byte)69, 10, 41, true),
			new KeyDescr((byte)69, 10, 51, true),
		    new KeyDescr((byte)69, 10, 61, true),
	    };

    protected KeyDescr addk[] =
	    {
		    new KeyDescr((byte)69, 10, 41, true),
		    new KeyDescr((byte)69, 10, 51, true),
		    new KeyDescr((byte)69, 10, 61, true),
		    new KeyDescr((byte)69, 10, 1, true),
		    new KeyDescr((byte)69, 10, 11, true),
		    new KeyDescr((byte)69, 10, 21, true),
			new KeyDescr((byte)69, 10, 31, true),
	    };

    /**
     * Key of index n1001 on t13.tab: parts 1 to 51, the first six of its seven columns.
     */
    protected KeyDescr vddk[] =
	    {
		    new KeyDescr((byte)69, 10, 1, true),
		    new KeyDescr((byte)69, 10, 11, true),
		    new KeyDescr((byte)69, 10, 21, true),
		    new KeyDescr((byte)69, 10, 31, true),
		    new KeyDescr((byte)69, 10, 41, true),
			new KeyDescr((byte)69, 10, 51, true),
	    };

    /**
     * Key of index n1002 on t13.tab: the same parts as vddk with 31, 41 and 51 moved to the front,
     * the same reordering vftk applies to vttk.
     */
    protected KeyDescr vfdk[] =
	    {
		    new KeyDescr((byte)69, 10, 31, true),
		    new KeyDescr((byte)69, 10, 41, true),
		    new KeyDescr((byte)69, 10, 51, true),
		    new KeyDescr((byte)69, 10, 1, true),
		    new KeyDescr((byte)69, 10, 11, true),
		    new KeyDescr((byte)69, 10, 21, true),
	    };

    protected KeyDescr pttk[] =
	    {
		    new KeyDescr((byte)69, 10, 21, true),
		    new KeyDescr((byte)69, 10, 31, true),
		    new KeyDescr((byte)69, 10, 41, true),
		    new KeyDescr((byte)69, 10, 1, true),
		    new KeyDescr((byte)69, 10, 51, true),
		    new KeyDescr((byte)69, 10, 11, true),
	    };

    protected KeyDescr ptgk[] =
	    {
		    new KeyDescr((byte)69, 10, 21, true),
		    new KeyDescr((byte)69, 10, 31, true),
		    new KeyDescr((byte)69, 10, 41, true),
		    new KeyDescr((byte)69, 10, 11, true),
		    new KeyDescr((byte)69, 10, 51, true),
		    new KeyDescr((byte)69, 10, 1, true),
	    };

    protected KeyDescr pctk[] =
	    {
		    new KeyDescr((byte)69, 10, 21, true),
		    new KeyDescr((byte)69, 10, 31, true),
		    new KeyDescr((byte)69, 10, 41, true),
		    new KeyDescr((byte)69, 10, 1, true),
		    new KeyDescr((byte)69, 10, 61, true),
		    new KeyDescr((byte)69, 10, 11, true),
		    new KeyDescr((byte)69, 10, 51, true),
	    };

   	
	/**
	 * Set by init. The operation methods take their DTSystem as a parameter but read catMeta from
	 * this.session, so a call that passes a different DTSystem pairs that system's buffer and
	 * plans with this session's catalog metadata.
	 */
	DTSystem system = null;
	DBSession session = null;
	
	DBStnt stnt = null;
	
	/**
	 * Removes the held statement; when stnt is null nothing happens.
	 */
	protected void close()
		throws DBException
	{
		if ( this.stnt != null )
			this.stnt.remove();
	}

	/**
	 * Expects args[0] to be the DTSystem. An empty array throws ArrayIndexOutOfBoundsException,
	 * and another type throws ClassCastException, before either field is set.
	 */
	public void init(Object[] args)
	{
		this.system = (DTSystem)args[0];
		this.session = this.system.session;
	}
	
	/**
	 * Runs the plan in two steps: step 0 always runs and its result is ignored, then step 1
	 * decides the outcome. The method returns true only when step 1 returns 0; any nonzero code
	 * gives false.
	 */
	static boolean insertDB(ValueStack stack,Executable exec)
		throws DBException
	{
		exec.exec(stack,0);
				
		if (exec.exec(stack,1) != 0)
			return false;
		
		return true;
	}
	
	/**
	 * Same two-step protocol as insertDB, except that step 0 runs only when init is true. Passing
	 * false repeats step 1 on a plan that has already been started.
	 */
	static boolean purgeDB(ValueStack stack,Executable exec,boolean init)
		throws DBException
	{
		if (init)
			exec.exec(stack,0);
				
		if (exec.exec(stack,1) != 0)
			return false;
		
		return true;
	}

	/**
	 * Same logic as purgeDB, used by vftScan: with init false, step 0 is skipped and only step 1
	 * runs.
	 */
	static boolean scanDB(ValueStack stack,Executable exec,boolean init)
		throws DBException
	{
		if (init)
			exec.exec(stack,0);
				
		if (exec.exec(stack,1) != 0)
			return false;
		
		return true;
	}

	/**
	 * Traces a header such as "stack(3) for vctInsert", dumps the whole stack, then discards the
	 * top n values.
	 */
	protected void showStack(DTSystem system,ValueStack stack,String text,int n)
	{
		system.session.tracel(0,0,new StringBuffer("stack(").append(n).append(") for ").append(text).toString());

		new StackDump().exec(stack);
		
		// The post-decrement runs the loop exactly n times, so an n of 0 or less pops nothing.
		while (n-- > 0)
			stack.popValue();

	}
	
	/**
	 * Expects seven values on the stack and pops all seven before building or running anything,
	 * then returns the verdict of insertDB.
	 */
	protected boolean vctInsert(DTSystem system,ValueStack stack)
		throws DBException
	{
		// Slots are filled from 6 down to 0, so the value on top of the stack lands in slot 6 and
		// the value pushed first lands in slot 0.
		system.bind.putValue(stack.popValue(),6,0);
		system.bind.putValue(stack.popValue(),5,0);
		system.bind.putValue(stack.popValue(),4,0);
		system.bind.putValue(stack.popValue(),3,0);
		system.bind.putValue(stack.popValue(),2,0);
		system.bind.putValue(stack.popValue(),1,0);
		system.bind.putValue(stack.popValue(),0,0);
		
		// The plan is built only once per DTSystem. Later calls reuse the cached ExecInsert, whose
		// StackBuffer operands refer to system.bind, and that buffer was just refilled.
		if (system.vcti == null)
		{
			DBMetaKeyed metandx = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n4099.ndx",
								512,79,
								0,0,null,1025,
								this.vctk,system.session.indexMeta);
		
			// Table metadata for t9.tab with the eight VIEW_COLUMNS_COLUMNS and the single index
			// above; no data object is given, unlike t7.tab in vdtInsert.
			DBMetaVariable metatab = 
				new DBMetaVariable(DBUserCatalog.id,"","t9.tab",
								   512,81,8,
								   81,null,
								   VIEW_COLUMNS_COLUMNS,
								   new DBMeta[] { metandx },this.session.catMeta);

			DBTable table = 
				metatab.makeTable(system,0);
		
			// Pushes the new table onto the front of the list rooted at system.head, so each plan
			// built here adds one table to that list.
			table.link = system.head;
			system.head = table;
		
			// Opened with 2, like every table that an insert or delete plan here works on;
			// vftScan, which only reads, opens its table with 1.
			table.open(2);
		
			// Pairs each bind slot with a destination column. Column 0 and column 3 both take slot
			// 6, and columns 1, 2, 4, 5, 6 and 7 take slots 4, 3, 1, 0, 2 and 5. With pushes
			// a0..a6 the row is a6, a4, a3, a6, a1, a0, a2, a5, so seven values fill eight
			// columns.
			Interpretable insbinds[] = 
			{
				new StackBuffer(system.bind,6,1),
				new StackBuffer(table,VIEW_COLUMNS_COLUMNS[0],2),
				new StackBuffer(system.bind,4,1),
				new StackBuffer(table,VIEW_COLUMNS_COLUMNS[1],2),
				new StackBuffer(system.bind,3,1),
				new StackBuffer(table,VIEW_COLUMNS_COLUMNS[2],2),
				new StackBuffer(system.bind,6,1),
				new StackBuffer(table,VIEW_COLUMNS_COLUMNS[3],2),
				new StackBuffer(system.bind,1,1),
				new StackBuffer(table,VIEW_COLUMNS_COLUMNS[4],2),
				new StackBuffer(system.bind,0,1),
				new StackBuffer(table,VIEW_COLUMNS_COLUMNS[5],2),
				new StackBuffer(system.bind,2,1),
				new StackBuffer(table,VIEW_COLUMNS_COLUMNS[6],2),
				new StackBuffer(system.bind,5,1),
				new StackBuffer(table,VIEW_COLUMNS_COLUMNS[7],2),
			};
			
			system.vcti = new ExecInsert(table,insbinds,test,null,null);
		}
		
		// Returns true when step 1 of the insert reports 0.
		return insertDB(stack,system.vcti);
	}
	
	/**
	 * Deletes the t9.tab rows whose first three columns equal the three popped values; init
	 * decides whether step 0 runs before step 1.
	 */
	protected boolean vctPurge(DTSystem system,ValueStack stack,boolean init)
		throws DBException
	{
		// The top of the stack goes to slot 2, which the tests compare with column 0. This matches
		// vctInsert, where the top value also lands in column 0.
		system.bind.putValue(stack.popValue(),2,0);
		system.bind.putValue(stack.popValue(),1,0);
		system.bind.putValue(stack.popValue(),0,0);
	
		if (system.vctd == null)
		{
			// Unlike vctInsert, this index metadata is built with an extra argument 3 placed
			// before the key array.
			DBMetaKeyed metandx = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n4099.ndx",
								512,79,
								0,0,null,1025,
								3,this.vctk,system.session.indexMeta);
		
			DBMetaVariable metatab = 
				new DBMetaVariable(DBUserCatalog.id,"","t9.tab",
								   512,81,8,
								   81,null,
								   VIEW_COLUMNS_COLUMNS,
								   new DBMeta[] { metandx },this.session.catMeta);

			DBTable table = 
				metatab.makeTable(system,0);
		
			table.link = system.head;
			system.head = table;
		
			table.open(2);
		
			// each key column compared with its bound value, chained with the previous test
			Interpretable tstcls[] = 
			{
				new StackBuffer(system.bind,2,1),
				new StackBuffer(table,VIEW_COLUMNS_COLUMNS[0],1),
				DBUserCatalog.makeComp(2)
			};

			// Each step wraps the previous array in a StackLogf. The final array therefore tests
			// column 2 directly and reaches columns 1 and 0 through the nested operators.
			tstcls = 
				new Interpretable[]
				{
					new StackBuffer(system.bind,1,1),
					new StackBuffer(table,VIEW_COLUMNS_COLUMNS[1],1),
					DBUserCatalog.makeComp(2),
					((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(tstcls)
				};

			tstcls = 
				new Interpretable[]
				{
					new StackBuffer(system.bind,0,1),
					new StackBuffer(table,VIEW_COLUMNS_COLUMNS[2],1),
					DBUserCatalog.makeComp(2),
					((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(tstcls)
				};
			
			// Search values for the index, in the same order as the tests: slots 2, 1 and 0, which
			// hold the values for columns 0, 1 and 2.
			Interpretable srccls[] = 
			{
				new StackBuffer(system.bind,2,1),
				new StackBuffer(system.bind,1,1),
				new StackBuffer(system.bind,0,1),
			};

			// Walks the index at table.head, using srccls as the search values and tstcls as the
			// row condition; the ExecDelete is built over this source.
			ExecIndex source = 
				new ExecIndex(table,table.head,srccls,tstcls);
			
			system.vctd = new ExecDelete(table,source,null);
		}
		
		return purgeDB(stack,system.vctd,init);
	}

	/**
	 * Inserts one t13.tab row from seven popped values. Both indexes, n1001 and n1002, are listed
	 * in the table metadata.
	 */
	protected boolean vddInsert(DTSystem system,ValueStack stack)
	throws DBException
	{
		// As in vctInsert, the top value fills slot 6 and the value pushed first fills slot 0.
		system.bind.putValue(stack.popValue(),6,0);
		system.bind.putValue(stack.popValue(),5,0);
		system.bind.putValue(stack.popValue(),4,0);
		system.bind.putValue(stack.popValue(),3,0);
		system.bind.putValue(stack.popValue(),2,0);
		system.bind.putValue(stack.popValue(),1,0);
		system.bind.putValue(stack.popValue(),0,0);
		
		if (system.vddi == null)
		{
			DBMetaKeyed metandx = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n1001.ndx",
								512,71,
								0,0,null,1025,
								this.vddk,system.session.indexMeta);
			DBMetaKeyed metandn = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n1002.ndx",
								512,69,
								0,0,null,1025,
								this.vfdk,system.session.indexMeta);
		
			DBMetaVariable metatab = 
				new DBMetaVariable(DBUserCatalog.id,"","t13.tab",
								   512,71,
								   7,
								   71,null,
								   VIEW_DOMAINS_COLUMNS,
								   new DBMeta[] { metandx, metandn },
								   this.session.catMeta);

			DBTable table = 
				metatab.makeTable(system,0);
		
			table.link = system.head;
			system.head = table;
		
			table.open(2);
		
			// Columns 0 to 6 take slots 6, 5, 4, 2, 1, 0 and 3. With pushes a0..a6 the row is a6,
			// a5, a4, a2, a1, a0, a3, so the first pushed value sits in column 5 and a3 moves to
			// the last column.
			Interpretable insbinds[] = 
			{
				new StackBuffer(system.bind,6,1),
				new StackBuffer(table,VIEW_DOMAINS_COLUMNS[0],2),
				new StackBuffer(system.bind,5,1),
				new StackBuffer(table,VIEW_DOMAINS_COLUMNS[1],2),
				new StackBuffer(system.bind,4,1),
				new StackBuffer(table,VIEW_DOMAINS_COLUMNS[2],2),
				new StackBuffer(system.bind,2,1),
				new StackBuffer(table,VIEW_DOMAINS_COLUMNS[3],2),
				new StackBuffer(system.bind,1,1),
				new StackBuffer(table,VIEW_DOMAINS_COLUMNS[4],2),
				new StackBuffer(system.bind,0,1),
				new StackBuffer(table,VIEW_DOMAINS_COLUMNS[5],2),
				new StackBuffer(system.bind,3,1),
				new StackBuffer(table,VIEW_DOMAINS_COLUMNS[6],2),
			};
			
			system.vddi = new ExecInsert(table,insbinds,test,null,null);
		}
		
		return insertDB(stack,system.vddi);
	}

	/**
	 * Same shape as vctPurge, applied to t13.tab: deletes rows whose columns 0 to 2 equal the
	 * popped values, with the top of the stack matched against column 0.
	 */
	protected boolean vddPurge(DTSystem system,ValueStack stack,boolean init)
	throws DBException
	{
		system.bind.putValue(stack.popValue(),2,0);
		system.bind.putValue(stack.popValue(),1,0);
		system.bind.putValue(stack.popValue(),0,0);
	
		if (system.vddd == null)
		{
			// Only this first index gets the extra argument 3; n1002 is built with the same
			// arguments as in vddInsert.
			DBMetaKeyed metandx = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n1001.ndx",
								512,71,
								0,0,null,1025,3,
								this.vddk,system.session.indexMeta);
			DBMetaKeyed metandn = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n1002.ndx",
								512,69,
								0,0,null,1025,
								this.vfdk,system.session.indexMeta);
		
			DBMetaVariable metatab = 
				new DBMetaVariable(DBUserCatalog.id,"","t13.tab",
								   512,71,
								   7,
								   71,null,
								   VIEW_DOMAINS_COLUMNS,
								   new DBMeta[] { metandx,metandn },this.session.catMeta);

			DBTable table = 
				metatab.makeTable(system,0);
		
			table.link = system.head;
			system.head = table;
		
			table.open(2);

			Interpretable tstcls[] = 
			{
				new StackBuffer(system.bind,2,1),
				new StackBuffer(table,VIEW_DOMAINS_COLUMNS[0],1),
				DBUserCatalog.makeComp(2)
			};

			tstcls = 
				new Interpretable[]
				{
					new StackBuffer(system.bind,1,1),
					new StackBuffer(table,VIEW_DOMAINS_COLUMNS[1],1),
					DBUserCatalog.makeComp(2),
					((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(tstcls)
				};

			tstcls = 
				new Interpretable[]
				{
					new StackBuffer(system.bind,0,1),
					new StackBuffer(table,VIEW_DOMAINS_COLUMNS[2],1),
					DBUserCatalog.makeComp(2),
					((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(tstcls)
				};

			Interpretable srccls[] = 
			{
				new StackBuffer(system.bind,2,1),
				new StackBuffer(system.bind,1,1),
				new StackBuffer(system.bind,0,1),
			};

			ExecIndex source = 
				new ExecIndex(table,table.head,srccls,tstcls);
			
			system.vddd = new ExecDelete(table,source,null);
		}
		
		return purgeDB(stack,system.vddd,init);
	}

	/**
	 * Inserts one t7.tab row from six popped values. Only this table has a data object (t7.dat),
	 * and its column layout comes from DBCatalog.VIEWS_COLUMNS rather than from this class.
	 */
	protected boolean vdtInsert(DTSystem system,ValueStack stack)
		throws DBException
	{
		system.bind.putValue(stack.popValue(),5,0);
		system.bind.putValue(stack.popValue(),4,0);
		system.bind.putValue(stack.popValue(),3,0);
		system.bind.putValue(stack.popValue(),2,0);
		system.bind.putValue(stack.popValue(),1,0);
		system.bind.putValue(stack.popValue(),0,0);
		
		if (system.vdti == null)
		{
			DBMetaKeyed metandx = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n4096.ndx",
								512,39,
								0,0,null,1025,
								this.vdtk,system.session.indexMeta);
		
			DBMetaVariable metatab = 
				new DBMetaVariable(DBUserCatalog.id,"","t7.tab",
								   512,
								   53,
								   5,
								   53,
								   new DBMetaObject(DBUserCatalog.ido,"","t7.dat"),
								   DBCatalog.VIEWS_COLUMNS,
								   new DBMeta[] { metandx },
								   this.session.catMeta);

			DBTable table = 
				metatab.makeTable(system,0);
		
			table.link = system.head;
			system.head = table;
		
			table.open(2);
		
			// Columns 0 to 5 take slots 5, 1, 0, 2, 3 and 4. With pushes a0..a5 the row is a5, a1,
			// a0, a2, a3, a4, so the top value comes first, followed by the first two pushed
			// values in reverse order.
			Interpretable vdt[] = 
			{
				new StackBuffer(system.bind,5,1),
				new StackBuffer(table,DBCatalog.VIEWS_COLUMNS[0],2),
				new StackBuffer(system.bind,1,1),
				new StackBuffer(table,DBCatalog.VIEWS_COLUMNS[1],2),
				new StackBuffer(system.bind,0,1),
				new StackBuffer(table,DBCatalog.VIEWS_COLUMNS[2],2),
				new StackBuffer(system.bind,2,1),
				new StackBuffer(table,DBCatalog.VIEWS_COLUMNS[3],2),
				new StackBuffer(system.bind,3,1),
				new StackBuffer(table,DBCatalog.VIEWS_COLUMNS[4],2),
				new StackBuffer(system.bind,4,1),
				new StackBuffer(table,DBCatalog.VIEWS_COLUMNS[5],2),
			};
			
			system.vdti = new ExecInsert(table,vdt,test,null,null);
		}
		
		return insertDB(stack,system.vdti);
	}

	/**
	 * Has no init parameter and always passes true, so every call runs step 0 before step 1 on the
	 * cached delete.
	 */
	protected boolean vdtPurge(DTSystem system,ValueStack stack)
		throws DBException
	{
		system.bind.putValue(stack.popValue(),2,0);
		system.bind.putValue(stack.popValue(),1,0);
		system.bind.putValue(stack.popValue(),0,0);
	
		if (system.vdtd == null)
		{
			DBMetaKeyed metandx = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n4096.ndx",
								512,39,
								0,0,null,1025,
								this.vdtk,system.session.indexMeta);
		
			DBMetaVariable metatab = 
				new DBMetaVariable(DBUserCatalog.id,"","t7.tab",
								   512,
								   53,
								   5,
								   53,
								   new DBMetaObject(DBUserCatalog.ido,"","t7.dat"),
								   DBCatalog.VIEWS_COLUMNS,
								   new DBMeta[] { metandx },
								   this.session.catMeta);

			DBTable table = 
				metatab.makeTable(system,0);
		
			table.link = system.head;
			system.head = table;
		
			table.open(2);

			Interpretable vdt[] = 
			{
				new StackBuffer(system.bind,2,1),
				new StackBuffer(table,DBCatalog.VIEWS_COLUMNS[0],1),
				DBUserCatalog.makeComp(2)
			};

			vdt = 
				new Interpretable[]
				{
					new StackBuffer(system.bind,1,1),
					new StackBuffer(table,DBCatalog.VIEWS_COLUMNS[1],1),
					DBUserCatalog.makeComp(2),
					((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(vdt)
				};
			
			vdt = 
				new Interpretable[]
				{
					new StackBuffer(system.bind,0,1),
					new StackBuffer(table,DBCatalog.VIEWS_COLUMNS[2],1),
					DBUserCatalog.makeComp(2),
					((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(vdt)
				};
			
			Interpretable srccls[] = 
			{
				new StackBuffer(system.bind,2,1),
				new StackBuffer(system.bind,1,1),
				new StackBuffer(system.bind,0,1),
			};

			ExecIndex source = 
				new ExecIndex(table,table.head,srccls,vdt);
			
			system.vdtd = new ExecDelete(table,source,null);
		}
		
		return purgeDB(stack,system.vdtd,true);
	}

	/**
	 * Looks up t8.tab rows by columns 3, 4 and 5 through index n4098, and for each match reads
	 * columns 0, 1 and 2 through the block; init works as in purgeDB.
	 */
	protected boolean vftScan(DTSystem system,ValueStack stack,boolean init)
		throws DBException
	{
		// The top of the stack fills slot 2, which is compared with column 3; the next two values
		// go to slots 1 and 0, which are compared with columns 4 and 5.
		system.bind.putValue(stack.popValue(),2,0);
		system.bind.putValue(stack.popValue(),1,0);
		system.bind.putValue(stack.popValue(),0,0);
	
		if (system.vft == null)
		{
			// This index metadata passes 1 and 3 where the insert methods pass 1025 alone.
			DBMetaKeyed metandx = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n4098.ndx",
								512,69,
								0,0,null,1,3,
								this.vftk,system.session.indexMeta);
		
			DBMetaVariable metatab = 
				new DBMetaVariable(DBUserCatalog.id,"","t8.tab",
								   512,63,
								   6,
								   63,null,
								   VIEW_TABLES_COLUMNS,
								   new DBMeta[] { metandx },this.session.catMeta);

			DBTable table = 
				metatab.makeTable(system,0);
		
			table.link = system.head;
			system.head = table;
		
			// Opened with 1; this is the only table here not opened with 2, and its plan neither
			// inserts nor deletes.
			table.open(1);

			// Unlike the purge plans, these tests compare columns 3 to 5, which are the leading
			// parts of vftk, so the index search and the row test agree.
			Interpretable tstcls[] = 
			{
				new StackBuffer(system.bind,2,1),
				new StackBuffer(table,VIEW_TABLES_COLUMNS[3],1),
				DBUserCatalog.makeComp(2)
			};

			tstcls = 
				new Interpretable[]
				{
					new StackBuffer(system.bind,1,1),
					new StackBuffer(table,VIEW_TABLES_COLUMNS[4],1),
					DBUserCatalog.makeComp(2),
					((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(tstcls)
				};

			tstcls = 
				new Interpretable[]
				{
					new StackBuffer(system.bind,0,1),
					new StackBuffer(table,VIEW_TABLES_COLUMNS[5],1),
					DBUserCatalog.makeComp(2),
					((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(tstcls)
				};

			Interpretable srccls[] = 
			{
				new StackBuffer(system.bind,2,1),
				new StackBuffer(system.bind,1,1),
				new StackBuffer(system.bind,0,1),
			};

			// Reads columns 0 to 2 of the current row, using mode 1 like the test operands, which
			// are pushed for the two-operand comparisons.
			Interpretable block[] =
			{
				new StackBuffer(table,VIEW_TABLES_COLUMNS[0],1),
				new StackBuffer(table,VIEW_TABLES_COLUMNS[1],1),
				new StackBuffer(table,VIEW_TABLES_COLUMNS[2],1)
			};
			
			ExecIndex index = new ExecIndex(table,table.head,srccls,tstcls);
			
			// ExecExec couples the index walk with the block. The plan is cached in system.vft, so
			// later calls with init false go straight to step 1.
			system.vft = new ExecExec(index,block);
		}
		
		// Returns true when step 1 returns 0 and false for any nonzero code.
		return scanDB(stack,system.vft,init);
	}

	/**
	 * Inserts one t8.tab row from six popped values. Both n4097 and n4098 are listed in the
	 * metadata, so both the vttk and the vftk orderings apply to this table.
	 */
	protected boolean vttInsert(DTSystem system,ValueStack stack)
		throws DBException
	{
		system.bind.putValue(stack.popValue(),5,0);
		system.bind.putValue(stack.popValue(),4,0);
		system.bind.putValue(stack.popValue(),3,0);
		system.bind.putValue(stack.popValue(),2,0);
		system.bind.putValue(stack.popValue(),1,0);
		system.bind.putValue(stack.popValue(),0,0);
		
		if (system.vtti == null)
		{
			DBMetaKeyed metandx = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n4097.ndx",
								512,69,
								0,0,null,1025,
								this.vttk,system.session.indexMeta);
			DBMetaKeyed metandn = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n4098.ndx",
								512,69,
								0,0,null,1025,
								this.vftk,system.session.indexMeta);
		
			DBMetaVariable metatab = 
				new DBMetaVariable(DBUserCatalog.id,"","t8.tab",
								   512,63,
								   6,
								   63,null,
								   VIEW_TABLES_COLUMNS,
								   new DBMeta[] { metandx, metandn },
								   this.session.catMeta);

			DBTable table = 
				metatab.makeTable(system,0);
		
			table.link = system.head;
			system.head = table;
		
			table.open(2);
		
			// Column 0 and column 3 both take slot 5, and columns 1, 2, 4, 5 and 6 take slots 3,
			// 2, 1, 0 and 4. With pushes a0..a5 the row is a5, a3, a2, a5, a1, a0, a4. Since
			// vftScan searches columns 3 to 5, it finds this row by a5, a1, a0 and reads back a5,
			// a3, a2.
			Interpretable vdt[] = 
			{
				new StackBuffer(system.bind,5,1),
				new StackBuffer(table,VIEW_TABLES_COLUMNS[0],2),
				new StackBuffer(system.bind,3,1),
				new StackBuffer(table,VIEW_TABLES_COLUMNS[1],2),
				new StackBuffer(system.bind,2,1),
				new StackBuffer(table,VIEW_TABLES_COLUMNS[2],2),
				new StackBuffer(system.bind,5,1),
				new StackBuffer(table,VIEW_TABLES_COLUMNS[3],2),
				new StackBuffer(system.bind,1,1),
				new StackBuffer(table,VIEW_TABLES_COLUMNS[4],2),
				new StackBuffer(system.bind,0,1),
				new StackBuffer(table,VIEW_TABLES_COLUMNS[5],2),
				new StackBuffer(system.bind,4,1),
				new StackBuffer(table,VIEW_TABLES_COLUMNS[6],2),
			};
			
			system.vtti = new ExecInsert(table,vdt,test,null,null);
		}
		
		return insertDB(stack,system.vtti);
	}

	/**
	 * Deletes t8.tab rows whose columns 0 to 2 equal the popped values, with the top value matched
	 * against column 0.
	 */
	protected boolean vttPurge(DTSystem system,ValueStack stack,boolean init)
		throws DBException
	{
		system.bind.putValue(stack.popValue(),2,0);
		system.bind.putValue(stack.popValue(),1,0);
		system.bind.putValue(stack.popValue(),0,0);
	
		if (system.vttd == null)
		{
			DBMetaKeyed metandx = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n4097.ndx",
								512,69,
								0,0,null,1025,3,
								this.vttk,system.session.indexMeta);
			// This second index passes 1 where vttInsert passes 1025 for the same n4098, as
			// vftScan also does.
			DBMetaKeyed metandn = 
				new DBMetaKeyed(DBUserCatalog.idx,"","n4098.ndx",
								512,69,
								0,0,null,1,
								this.vftk,system.session.indexMeta);
		
			DBMetaVariable metatab = 
				new DBMetaVariable(DBUserCatalog.id,"","t8.tab",
								   512,63,
								   6,
								   63,null,
								   VIEW_TABLES_COLUMNS,
								   new DBMeta[] { metandx, metandn },
								   this.session.catMeta);

			DBTable table = 
				metatab.makeTable(system,0);
		
			table.link = system.head;
			system.head = table;
		
			table.open(2);
		
			Interpretable tstcls[] = 
			{
				new StackBuffer(system.bind,2,1),
				new StackBuffer(table,VIEW_TABLES_COLUMNS[0],1),
				DBUserCatalog.makeComp(2)
			};

			tstcls = 
				new Interpretable[]
				{
					new StackBuffer(system.bind,1,1),
					new StackBuffer(table,VIEW_TABLES_COLUMNS[1],1),
					DBUserCatalog.makeComp(2),
					((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(tstcls)
				};

			tstcls = 
				new Interpretable[]
				{
					new StackBuffer(system.bind,0,1),
					new StackBuffer(table,VIEW_TABLES_COLUMNS[2],1),
					DBUserCatalog.makeComp(2),
					((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(tstcls)
				};
			
			Interpretable srccls[] = 
			{
				new StackBuffer(system.bind,2,1),
				new StackBuffer(system.bind,1,1),
				new StackBuffer(system.bind,0,1),
			};

			ExecIndex source = 
				new ExecIndex(table,table.head,srccls,tstcls);
			
			system.vttd = new ExecDelete(table,source,null);
		}
		
		// init decides whether step 0 runs first, as in vctPurge.
		return purgeDB(stack,system.vttd,init);
	}
}
