/*
 * Defines the shared base for compiled statements that change the users catalog table. Each of the
 * three protected helpers pops its arguments from the ValueStack into fixed slots of system.bind,
 * then runs a statement built from those slots. On the first call the helper builds that statement
 * over a fresh table made from DBUserCatalog.USERS_COLUMNS and caches it in system.udti, udtd or
 * udtu. Later calls only refill the bind slots and run the cached statement. Callers must push the
 * arguments in slot order, because the top of the stack fills the highest slot.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableId;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecBlock;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.ExecProd;
import COM.RalbeTo.DBSystem.ExecUpdate;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.ValueStack;

/**
 * The abstract base class of the compiled statements for updating the system tables.
 */
public abstract class ExecDDLr implements Executable
{
    public abstract int
exec( ValueStack stack, int mode )
  throws DBException;

    protected boolean
udtInsert( ExecDDLt stnt, DTSystem system, ValueStack stack )
  throws DBException
{
  // The pops run from the top down, so the caller pushes the value for slot 0 first and the value
  // for slot 4 last.
  system.bind.putValue( stack.popValue(), 4, 0 );
  system.bind.putValue( stack.popValue(), 3, 0 );
  system.bind.putValue( stack.popValue(), 2, 0 );
  system.bind.putValue( stack.popValue(), 1, 0 );
  system.bind.putValue( stack.popValue(), 0, 0 );

  // The table and insert are built only once for each system; every later call reuses system.udti
  // with the new bind values.
  if( system.udti == null )
  {
    DBTable uDT = new DBMetaVariable(
	new DBTableId( null, 0, 0L, 4 ),
	"", "t4.tab", 0x200, 0x2e, 0x4, 0x2e,
	null, DBUserCatalog.USERS_COLUMNS, null,
	system.session.catMeta
	).makeTable( system, 0 );

    // The new table is put at the head of the system's linked list of tables.
    uDT.link = system.head;
    system.head = uDT;

    uDT.open( 2 );

    // The array is read in pairs, each a bind slot followed by a column with another flag: slot 0
    // goes with column 2, slot 1 with 0, slot 2 with 3, slot 3 with 4, and slot 4 with 1.
    system.udti = new ExecInsert( uDT, new Interpretable[] 
    {
      new StackBuffer( system.bind, 0, 1 ),
      new StackBuffer( uDT, DBUserCatalog.USERS_COLUMNS[ 2 ], 2 ),

      new StackBuffer( system.bind, 1, 1 ),
      new StackBuffer( uDT, DBUserCatalog.USERS_COLUMNS[ 0 ], 2 ),

      new StackBuffer( system.bind, 2, 1 ),
      new StackBuffer( uDT, DBUserCatalog.USERS_COLUMNS[ 3 ], 2 ),

      new StackBuffer( system.bind, 3, 1 ),
      new StackBuffer( uDT, DBUserCatalog.USERS_COLUMNS[ 4 ], 2 ),

      new StackBuffer( system.bind, 4, 1 ),
      new StackBuffer( uDT, DBUserCatalog.USERS_COLUMNS[ 1 ], 2 ),
    }, ExecDDLx.test, null, null );
  }

  return ExecDDLx.insertDB( stack, system.udti );
}

    protected boolean
udtPurge( ExecDDLt stnt, DTSystem system, ValueStack stack, boolean restart )
  throws DBException
{
  // Two key values are popped here; the top one goes to slot 1 and the one under it to slot 0.
  system.bind.putValue( stack.popValue(), 1, 0 );
  system.bind.putValue( stack.popValue(), 0, 0 );

  if( system.udtd == null )
  {
    DBTable uDT = new DBMetaVariable(
	new DBTableId( null, 0, 0L, 4 ),
	"", "t4.tab", 0x200, 0x2e, 0x4, 0x2e,
	null, DBUserCatalog.USERS_COLUMNS, null,
	system.session.catMeta
	).makeTable( system, 0 );

    uDT.link = system.head;
    system.head = uDT;

    uDT.open( 2 );

    // The delete scans the table through an ExecProd. Its condition compares bind slot 1 with
    // column 0, and, joined by the StackLogf operator, bind slot 0 with column 2.
    system.udtd = new ExecDelete( uDT,
	new ExecProd( new Executable[]
	  { new ExecBlock( uDT ) }, new Interpretable[]
	  {
	    new StackBuffer(
		system.bind, 1, 1 ),
	    new StackBuffer(
		uDT, DBUserCatalog.USERS_COLUMNS[ 0 ],
		1 ),
	    DBUserCatalog.makeComp( 2 ),

	    ( ( StackLogf )DBUserCatalog.makeOp(
		new StackLogf(), 0 ) ).set( new Interpretable[]
	    {
	      new StackBuffer(
		  system.bind, 0, 1 ),
	      new StackBuffer(
		  uDT,
		  DBUserCatalog.USERS_COLUMNS[ 2 ],
		  1 ),
	      DBUserCatalog.makeComp( 2 ),
	    }
	    ),
	  }, 0 ),
	null );
  }

  return ExecDDLx.purgeDB( stack, system.udtd, restart );
}

    protected boolean
udtUpdate( ExecDDLt stnt, DTSystem system, ValueStack stack, boolean restart )
  throws DBException
{
  // Slots 0 and 1 are the key values for the row condition below, and slots 2 and 3 are the new
  // values written to columns 4 and 1.
  system.bind.putValue( stack.popValue(), 3, 0 );
  system.bind.putValue( stack.popValue(), 2, 0 );
  system.bind.putValue( stack.popValue(), 1, 0 );
  system.bind.putValue( stack.popValue(), 0, 0 );

  if( system.udtu == null )
  {
    DBTable uDT = new DBMetaVariable(
	new DBTableId( null, 0, 0L, 4 ),
	"", "t4.tab", 0x200, 0x2e, 0x4, 0x2e,
	null, DBUserCatalog.USERS_COLUMNS, null,
	system.session.catMeta
	).makeTable( system, 0 );

    uDT.link = system.head;
    system.head = uDT;

    uDT.open( 2 );

    system.udtu = new ExecUpdate( uDT, new Interpretable[]
    {
      new StackBuffer( system.bind, 2, 1 ),
      new StackBuffer( uDT, DBUserCatalog.USERS_COLUMNS[ 4 ], 2 ),
      new StackBuffer( system.bind, 3, 1 ),
      new StackBuffer( uDT, DBUserCatalog.USERS_COLUMNS[ 1 ], 2 ),
    }, ExecDDLx.test, new ExecProd( new Executable[]
	{ new ExecBlock( uDT ) }, new Interpretable[]
	{
	  new StackBuffer( system.bind, 1, 1 ),
	  new StackBuffer(
	      uDT, DBUserCatalog.USERS_COLUMNS[ 0 ], 1),
	  DBUserCatalog.makeComp( 2 ),

	  ( ( StackLogf )DBUserCatalog.makeOp(
	      new StackLogf(), 0 ) ).set( new Interpretable[]
	  {
	    new StackBuffer(
		system.bind, 0, 1 ),
	    new StackBuffer(
		uDT, DBUserCatalog.USERS_COLUMNS[ 2 ], 1 ),
	    DBUserCatalog.makeComp( 2 ),
	  }
	    ),
	}, 0 ), null );
  }

  // This goes through the local updateDB, while insert and delete use the ExecDDLx helpers.
  return updateDB( stack, system.udtu, restart );
}

  // -- Methods:

    static boolean
updateDB( ValueStack stack, Executable stnt, boolean restart )
  throws DBException
{
  // With restart set, the statement is first run in mode 0, then in mode 1; the result is true
  // only when the mode 1 run returns 0.
  if( restart )
    stnt.exec( stack, 0 );

  return stnt.exec( stack, 1 ) == 0;
}

}
