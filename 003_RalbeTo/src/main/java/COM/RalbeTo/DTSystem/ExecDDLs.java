/*
 * Implements the catalog work behind dropping classes, tables, views and indexes, and finding or
 * creating table and index objects. Names travel on the caller's ValueStack as triples in the
 * order loadAuthName pushes them, catalog, schema, then name. They are copied with stackOver,
 * popped into system.bind slots and matched by catalog scans whose found rows land on
 * system.stack. Drops cascade by mutual recursion among dropClass, dropTable, dropView and
 * fndxPurge. A negative status ends the cascade and the caller's triple is discarded. A DBStnt is
 * created lazily by getStnt, shared by every table built by setTable, and released by close.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBStnt;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.KeyDescr;
import COM.RalbeTo.DBSystem.KeyedAccess;
import COM.RalbeTo.DBSystem.Sortable;
import COM.RalbeTo.DBSystem.StackCtl;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

public class ExecDDLs extends ExecDDLt
{
  /**
   * The prefixes are compared ignoring case. See checkJava. The engine's own packages are
   * COM.RalbeTo.Dbcp, DTSystem and DBSystem.
   */
  protected static final String[] javaTab = { "java.", "com.ralbeto.dbcp", "com.ralbeto.dtsystem", "com.ralbeto.dbsystem" };
  // -- Con-/De-structors:

    public
  ExecDDLs()
{
}

    public
  ExecDDLs( DTSystem system )
{
  super( system );
}

  // -- Methods:

    protected int
buildIndex( DTSystem system, ValueStack stack, Sortable stnt, String tableName )
  throws DBException
{
  // The status is 0 on success and 1 when the table is not found; any other value comes from the
  // table or sortable build.
  int stat = 0;
  DBTable table = getTable( system, tableName );

  if( table != null )
    table.open( 1 );

  stnt.start( system, 4 );

  if( table != null )
  {
    table.open( 1 );

    stat = table.build( stack, stnt );

    if( stat == 0 )
      stat = stnt.build( stack, 0L );
    table.remove();
  }
  else
    stat = 1;
    stnt.remove();
  return stat;
}



/**
 * The check passes only when the name's schema and catalog equal the session's own; an unqualified
 * name takes both from the session, so it always passes.
 */
void checkAuthName(DTSystem system, Edge node)
    throws DDException
  {
	String schema = getSchemaName(node);
	String catalog = getCatalogName(node);
    if (!schema.equals(session.userDatabase) || !catalog.equals(session.catalogName))
    {
		throw new DDException(-31, node);
    }
  }

/**
 * The check returns false when s is longer than a prefix in javaTab and starts with it, ignoring
 * case. For example, "java.util.X" gives false, while "java." alone is not longer than the prefix
 * and gives true.
 */
public static boolean checkJava(String s)
  {
	int i = s.length();
	for(int j = 0; j < javaTab.length; j++)
    {
		if(i > javaTab[j].length())
		{
		  if(javaTab[j].equalsIgnoreCase(s.substring(0, javaTab[j].length())))
		  	return false;
		}
    }
	return true;
  }

/**
 * The statement exists only if getStnt was called.
 */
protected void close()
    throws DBException
  {
	if(stnt != null)
		stnt.remove();
  }

  int dropClass(DTSystem system
		       , ValueStack stack
                       , boolean restrict
                       , boolean domains)
    throws DBException
  {
    // A status of 0 means continue. Negative codes are -49 when a domain of the class is still
    // used and -57 when a restricted drop finds dependents; 1 means a lookup found nothing.
    int i = 0;
    if(domains)
    {
      stackOver(stack, 0, 3);
      StackCtl stackctl = new StackCtl(3, 2);
      Interpretable interpretables[] = { stackctl, stackctl, stackctl, stackctl, stackctl, stackctl, stackctl };
		// The first pass scans only when restrict is set, and later passes always scan. The loop
		// runs until findDBClassDomain returns null, which sets i to 1, or until the value left by
		// the interpreter has a nonzero mark.
		for(boolean scan = restrict; i == 0; scan = true)
		{
		  if(scan)
		  {
			stackOver(stack, 0, 3);
			if(afdScan(system, stack, true))
			{
				stackDrop(stack, 4);
				i = -49;
				break;
			}
		 }
		 stackOver(stack, 0, 3);
		 if(session.findDBClassDomain(stack) != null)
		 {
		   DBSystem.interpreter(stack, interpretables);
		   if(stack.peekValue().getMark() != 0)
			 break;
		 }
		 else
         {
			   i = 1;
		 }
		}
      stackDrop(stack, 3);
    }
    if(i == 0)
    {
      if(!restrict)
      {
		// Each class found by dstScan is dropped by a non-domain recursive call, and the scan
		// repeats until none is left or a call fails.
		for(; i == 0; i = dropClass(system, stack, false, false))
		{
		  stackOver(stack, 0, 3);
		  if(!dstScan(system, stack, true))
			break;
		}

		// Each table or view found by afdScan is checked with ttFind, which leaves its kind on top
		// for dropTableOrView; a missing table row stops with status 1.
		for(; i == 0; i = dropTableOrView(system, stack))
		{
		  stackOver(stack, 0, 3);
		  if(!afdScan(system, stack, true))
			break;
		  stack.pop();
		  if(!ttFind(system, stack))
		  {
		  	i = 1;
		  	break;
		  }
		}

      }
      else
      {
		stackOver(stack, 0, 3);
		if(dstScan(system, stack, true))
		{
		  stackDrop(stack, 3);
		  i = -57;
		}
		else
		{
		  stackOver(stack, 0, 3);
		  if(vfdScan(system, stack, true))
		  {
			stackDrop(stack, 3);
			i = -57;
		  }
		}
      }
      // The dependent views found by vfdScan are dropped one by one after the two StackCtl calls
      // reorder the triple.
      for(; i == 0; i = dropView(system, stack, false, false))
      {
		stackOver(stack, 0, 3);
		if(!vfdScan(system, stack, true))
		  break;
		stack.pop();
		stackCtl(stack, 1, 3);
		stackCtl(stack, 2, 3);
      }

    }
    // The class row is purged only when every dependent drop succeeded; otherwise the triple is
    // discarded.
    if(i == 0)
      dctPurge(system, stack);
    else
      stackDrop(stack, 3);
    return i;
  }


  /**
   * The type is 1 for a base table and 2 for a view, the value dropView passes. A stored type that
   * differs fails with -37 when a view was asked for and with -36 otherwise.
   */
  protected int dropTable(DTSystem system, ValueStack stack, byte type, boolean restrict, boolean cascade, int depth)
    throws DBException
  {
    int stat = 0;
    // The triple fills bind slots from the top down: the name goes to slot 2, the schema to 1 and
    // the catalog to 0.
    stackOver(stack, 0, 3);
    Value value = stack.popValue();
    system.bind.putValue(value, 2, 0);
    value = stack.popValue();
    system.bind.putValue(value, 1, 0);
    value = stack.popValue();
    system.bind.putValue(value, 0, 0);
    if(system.searchDB(system.tdt))
    {
      // The found row is left on system.stack; its top value is the stored type, and the other 11
      // values are dropped on every error path.
      int storedType = system.stack.popValue().toLong().intValue();
      if(storedType != type)
      {
		system.stackDrop(11);
		stat = type != 2 ? -36 : -37;
      }
      else
      if(cascade && type == 1)
      {
		// A cascading base-table drop first removes the tables reached through fndxPurge, one
		// level deeper so that cycles can be detected.
		stat = fndxPurge(system, stack, restrict, depth + 1);
		if(stat != 0)
		  system.stackDrop(11);
      }
      if(cascade && stat == 0)
      {
		for(;;)
		{
		  stackOver(stack, 0, 3);
		  // The loop repeats while dependent views are found and dropped. With restrict set, any
		  // dependent view fails the drop with -27.
		  if(vftScan(system, stack, true))
		  {
		    if(restrict)
			  stat = -27;
		    else {
			  stackCtl(stack, 1, 3);
			  stackCtl(stack, 2, 3);
			  stat = dropView(system, stack, restrict, cascade);
		    }
		    if(stat == 0)
			  continue;
		  }
		  if(stat != 0)
			system.stackDrop(11);
		  break;
		}

	  }
      if(stat == 0)
      {
		// The storage of a base table is erased through eraseTable, first with tabInfo 5 when the
		// description value has mark 0, then with tabInfo 1.
		if(type == 1)
		{
		  system.stack.popValue();
		  Value descr = system.stack.popValue();
		  if(descr.getMark() == 0)
		  {
  			Value next = system.stack.popValue();
			system.stack.pushValue(descr);
			system.stack.pushValue(descr);
			system.stack.pushValue(next);
			eraseTable(system, 5, value);
		  }
		  else
			system.stack.popValue();
		  system.stackDrop(2);
		  Value next = system.stack.popValue();
		  system.stack.popValue();
		  system.stack.pushValue(next);
		  eraseTable(system, 1, value);
		  system.stackDrop(2);
		}
		else
		  system.stackDrop(11);
      }
    }
    if(stat == 0)
    {
		if(type == 1)
		{
		  // Each index found by the rndx scan is purged with purgeIndex, and the scan stops when
		  // no index row is left.
		  do
		  {
			stackOver(stack, 0, 3);
			value = stack.popValue();
			system.bind.putValue(value, 2, 0);
			value = stack.popValue();
			system.bind.putValue(value, 1, 0);
			value = stack.popValue();
			system.bind.putValue(value, 0, 0);
			if(!ExecDDLx.scanDB(stack, system.rndx, true))
			  break;
			stackDrop(stack, 3);
			value = system.bind.getValue((byte)66, 1, 0);
			stack.pushValue(value);
			purgeIndex(system, stack);
		  } while(true);
		}
		boolean restart = false;
		// The extra copy made here is popped after the pcg and ptg purges, so the adt and ddt
		// purges see a three-value key.
		stackOver(stack, 1, 1);
		// The first call passes true to restart the scan, later calls pass false, and the loop
		// ends when a purge returns false. Because restart is then false, the next loop starts
		// with true again.
		do
			stackOver(stack, 0, 4);
		while(restart = pcgPurge(system, stack, !restart));
		do
			stackOver(stack, 0, 4);
		while(restart = ptgPurge(system, stack, !restart));
		value = stack.popValue();
		do
			stackOver(stack, 0, 3);
		while(restart = adtPurge(system, stack, !restart));
		do
			stackOver(stack, 0, 3);
		while(restart = ddtPurge(system, stack, !restart));
		// A failed purge of the table row itself gives status 1.
		if(!tdtPurge(system, stack))
		  stat = 1;
	}
	else
		stackDrop(stack, 3);
    return stat;
  }

    int
dropTableOrView( DTSystem system, ValueStack stack )
  throws DBException
{
  int stat;
  // The top value is the kind that ttFind left; kind 2 is a view, and any other kind is dropped as
  // a table of that kind.
  Value desc = stack.popValue();
  byte kind = desc.toLong().byteValue();

  ( new StackCtl( 1, 3 ) ).exec( stack );
  ( new StackCtl( 2, 3 ) ).exec( stack );

  switch( kind )
  {
    case 2:
      stat = dropView( system, stack, false, false );
      break;

    default:
      stat = dropTable( system, stack, kind, false, false, 0 );
      break;
  }

  return stat;
}
 
  protected int
dropView( DTSystem system, ValueStack stack, boolean restrict, boolean cascade )
  throws DBException
{
  stackOver( stack, 0, 3 );

  // The view's own catalog row is dropped through dropTable with type 2, and then the vct, vtt,
  // vdd and vdt rows are purged even if that drop failed.
  int stat = dropTable( system, stack, ( byte )2, restrict, cascade, 0 );

  boolean restart = false;

  do
    stackOver( stack, 0, 3 );
  while( restart = vctPurge( system, stack, !restart ) );

  do
    stackOver( stack, 0, 3 );
  while( restart = vttPurge( system, stack, !restart ) );

  // The vdd rows are purged only when session mode 2 is set.
  if( session.checkMode( 2 ) )
    do
      stackOver( stack, 0, 3 );
    while( restart = vddPurge( system, stack, !restart ) );

  vdtPurge( system, stack );
  return stat;
}

  protected void
eraseTable( DTSystem system, int tabInfo, Value valid )
  throws DBException
{
  // Three values are popped from system.stack, the name, the key size and the schema; a null key
  // size counts as 3.
  String name = system.stack.popValue().toString();
  Long maxKeySize = system.stack.popValue().toLong();
  int keySize = ( maxKeySize == null ) ? 3 : maxKeySize.intValue();

    String schema = system.stack.popValue().toString();

    DBSystem.drop( system, name, schema, tabInfo, keySize, valid.toString() );
}

    protected int
fndxPurge( DTSystem system, ValueStack stack, boolean restrict, int depth )
  throws DBException
{
  boolean restart = true;
  int stat = 0;

  do
  {
    // Only the first two values of the copied triple are used as keys: slot 1 gets the schema and
    // slot 0 the catalog, and the name is discarded.
    stackOver( stack, 0, 3 );
    stack.popValue();
    system.bind.putValue( stack.popValue(), 1, 0 );
    system.bind.putValue( stack.popValue(), 0, 0 );

    if( !ExecDDLx.scanDB( stack, system.fndx, restart ) )
      return stat;

    stackDrop( stack, 2 );
    stackCtl( stack, 3, 1 );
    stackCtl( stack, 3, 2 );
    stackCtl( stack, 2, 3 );
    stackCtl( stack, 1, 3 );

    boolean found = false;

    // Each found table is compared with the triples of the tables already being dropped, at depths
    // 3, 6 and so on up to depth times 3; a match on all three parts means it is already in
    // progress.
    for( int i = 1; !found && i <= depth; ++i )
    {
      stackOver( stack, i * 3, 3 );
      stackCtl( stack, 3, 1 );
      boolean first = match( stack );
      stackCtl( stack, 3, 1 );
      boolean both = match( stack ) && first;
      stackCtl( stack, 3, 1 );
      found = match( stack ) && both;
    }

    if( found )
    {
      // A table already being dropped is skipped, and the scan continues without restarting.
      restart = false;
      stackDrop( stack, 3 );
    }
    else if( restrict )
    {
      stat = -21;
      stackDrop( stack, 3 );
    }
    else
    {
      // After a recursive drop the scan restarts, and the loop ends at the first nonzero status.
      stat = dropTable(
	system, stack, ( byte )1, false, true, depth );

      restart = true;
    }
  } while( stat == 0 );

  return stat;
}

  String getAuthName(Edge node)
  {
	// With op 4, the node holds a qualified name whose last edge is the object name. For example,
	// edges [c, s, t] give catalog c, schema s and name t, and [s, t] give the session catalog, s
	// and t.
	if(node.op == 4)
      node = ((Node)node.obj).edge[((Node)node.obj).edge.length - 1];
    return (String)node.obj;
  }

  String getCatalogName(Edge node)
  {
	if(node.op == 4)
	{
      Edge edges[] = ((Node)node.obj).edge;
      // The catalog is read only when there are three or more parts; otherwise the session's
      // catalog is used.
      if(edges.length > 2)
      {
		node = edges[0];
		return (String)node.obj;
      }
    }
	return session.catalogName;
  }

  String getSchemaName(Edge node)
  {
	if(node.op == 4)
      node = ((Node)node.obj).edge[((Node)node.obj).edge.length - 2];
    else
      return session.userDatabase;
    return (String)node.obj;
  }

  /**
   * The statement is created once and kept in stnt; close removes it.
   */
  protected DBStnt getStnt(DTSystem system)
  {
    if(stnt == null)
    {
      stnt = new DBStnt(null);
      stnt.session = system.session;
      stnt.parent = system.stnt;
    }
    return stnt;
  }

  protected DBTable
getTable( DTSystem system, String name )
  throws DBException
{
  return getTable( system, name, session.userDatabase );
}

  protected DBTable
getTable(DTSystem system, String tableName, String schemaName)
  throws DBException
{
  system.stack.pushValue((byte)66, tableName);
  system.stack.pushValue((byte)66, schemaName);
  DBTable table = null;
  // A matching row is used only when its first value is 1; for any other value, or when nothing is
  // found, the result is null.
  if(system.tabSearch())
    if(system.stack.popValue().toLong().intValue() == 1)
    {
      Long size = system.stack.popValue().toLong();
      int keySize = ( size == null ) ? 0 : size.intValue();

      String comment = system.stack.popValue().toString();
      String creatorName = system.stack.popValue().toString();
      int maxRef = system.stack.popValue().toLong().intValue();
      int maxNilBarObject = system.stack.popValue().toLong().intValue();
      String baseName = system.stack.popValue().toString();
      long tabExpires = system.stack.popValue().toLong();
      int maxObject = system.stack.popValue().toLong().intValue();
      String type = system.stack.popValue().toString();
      int maxKeySize = system.stack.popValue().toLong().intValue();
      int tabEdge = system.stack.popValue().toLong().intValue();
      table = setTable(system, tableName, schemaName, 1, tabEdge, maxKeySize, type, maxObject, tabExpires, baseName, maxRef, maxNilBarObject, creatorName, comment);
    }
    else
      system.stackDrop(11);
  return table;
}

  /**
   * The same lookup; index is not needed to find the table.
   */
  protected DBTable
getTable(DTSystem system, String tableName, String schemaName, boolean index)
  throws DBException
{
  return getTable(system, tableName, schemaName);
}

  void loadAuthName(ValueStack stack, Edge node)
  {
    stack.pushValue( ( byte )69, getCatalogName( node ) );
    stack.pushValue( ( byte )69, getSchemaName( node ) );
    stack.pushValue( ( byte )69, getAuthName( node ) );
  }

 protected boolean
match(ValueStack stack)
{
  // The two top values are compared, and the result is true when bit 2 of the compare result is
  // set.
  Value value = stack.popValue();
  Value value1 = stack.popValue();
  int i = value.compare(value1);
  return(i & 2) != 0;
}

    protected int
purgeIndex( DTSystem system, ValueStack stack )
  throws DBException
{
  int stat = 0;

  stackOver( stack, 0, 2 );
  Value tableName = stack.popValue();
  Value schemaName = stack.popValue();
  system.stack.pushValue( schemaName );
  system.stack.pushValue( tableName );

  // The found index row is trimmed down to the three values that eraseTable pops, and its storage
  // is erased with tabInfo 2.
  if( system.xndxSearch() )
  {
    system.stackDrop( 7 );
    Value descr = system.stack.popValue();
    system.stackDrop( 3 );
    system.stack.pushValue( descr );
    eraseTable( system, 2, schemaName );
    system.stackDrop( 2 );
  }

  boolean restart = false;

  // The catalog name is pushed before every ndkPurge call, after the copied pair, so each call
  // sees three key values.
  do
  {
    stackOver( stack, 0, 2 );
    stack.pushValue( ( byte )66, session.catalogName );
  } while( restart = ndkPurge( system, stack, !restart ) );

  stack.pushValue( ( byte )66, session.catalogName );

  if( !ndxPurge( system, stack ) )
    stat = 1;
  return stat;
}

    protected KeyedAccess
setIndex(DTSystem system, String catalogName, KeyDescr commonKey[], int keySize, int numKeys, String schemaName, int indexInfo, int n, long l, Value value1, Value value2, Value value3)
    throws DBException
{
	// setIndex and setSortable push the same ten values before creating the object; the two zeros
	// sit between value1 and value2.
	system.stack.pushValue( ( byte )19, new Long( keySize ) );
	system.stack.pushValue( ( byte )19, new Long( numKeys ));
        system.stack.pushValue( ( byte )66, schemaName);
	system.stack.pushValue( ( byte )19, new Long( indexInfo ));
	system.stack.pushValue( ( byte )19, new Long( l));

	system.stack.pushValue( value1 );
	system.stack.pushValue( ( byte )19, new Long( 0L ) );
	system.stack.pushValue( ( byte )19, new Long( 0L ));

	system.stack.pushValue( value2 );
	system.stack.pushValue( value3 );

  return system.newKeyedIndex(getStnt(system) ,catalogName, commonKey, commonKey.length, n);
}


  protected Sortable
setSortable(DTSystem system, String catalogName, KeyDescr commonKey[], int keySize, int numKeys, String schemaName, int indexInfo, int n, long l, Value value1, Value value2, Value value3)
    throws DBException
{
	system.stack.pushValue( ( byte )19, new Long( keySize ) );
	system.stack.pushValue( ( byte )19, new Long( numKeys ));
        system.stack.pushValue( ( byte )66, schemaName);
	system.stack.pushValue( ( byte )19, new Long( indexInfo ));
	system.stack.pushValue( ( byte )19, new Long( l));

	system.stack.pushValue( value1 );
	system.stack.pushValue( ( byte )19, new Long( 0L ) );
	system.stack.pushValue( ( byte )19, new Long( 0L ));

	system.stack.pushValue( value2 );
	system.stack.pushValue( value3 );

  return system.newSortable(getStnt(system),commonKey, commonKey.length, n);
}

  protected DBTable
setTable( DTSystem system, String name, String schemaName, int tabInfo, int tabEdge, int maxKeySize, String type, int maxObject, long tabExpires, String baseName, int maxRef, int maxNilBarObject, String creatorName, String comment )
  throws DBException
{
  system.stack.pushValue( ( byte ) 19, new Long( tabEdge ) );
  system.stack.pushValue( ( byte ) 19, new Long( maxKeySize ) );
  system.stack.pushValue( ( byte ) 66, type );
  system.stack.pushValue( ( byte )19, new Long( maxObject ) );
  system.stack.pushValue( ( byte )19, new Long( tabExpires ) );
  system.stack.pushValue( ( byte ) 66, baseName );
  system.stack.pushValue( ( byte )19, new Long( maxNilBarObject ) );
  system.stack.pushValue( ( byte )19, new Long( maxRef ));
  // The creator and the comment both get flag 0 when comment is non-null, and 2 otherwise.
  system.stack.pushValue( new ValueDescr( ( byte )66, comment!=null?(byte)0: (byte)2, creatorName) );
  system.stack.pushValue( new ValueDescr( ( byte )66, comment!=null?(byte)0: (byte)2, comment) );
    
  getStnt(system);

  DBTable table = system.newDBTable(stnt, schemaName, name, tabInfo);

  // The table joins the head of the shared statement's table list and keeps a reference to that
  // statement.
  table.link = stnt.head;
  stnt.head = table;
  table.stnt = stnt;
  return table;
}

  public void stackCtl(ValueStack stack, int n, int flag)
  {
    ( new StackCtl( n, flag)).exec( stack);
  }

  /**
   * The method runs StackCtl(n + m - 1, 1) m times; for example, stackOver(stack, 0, 3) runs
   * StackCtl(2, 1) three times.
   */
  public void stackOver(ValueStack stack, int n, int m)
  {
    int k = 1;
    StackCtl stckctl = new StackCtl( n + m - 1, k);
        while(m-- > 0) stckctl.exec( stack);
  }

    protected boolean
ttFind( DTSystem system, ValueStack stack )
  throws DBException
{
  // The slots are filled in the reverse of dropTable's order: the top value goes to slot 0 here.
  stackOver( stack, 0, 3 );
  Value value = stack.popValue();
  system.bind.putValue( value, 0, 0 );
  value = stack.popValue();
  system.bind.putValue( value, 1, 0 );
  value = stack.popValue();
  system.bind.putValue( value, 2, 0 );

  boolean found = ExecDDLx.scanDB( stack, system.tdt, true );

  if( found )
  {
    // On a match only the top value of the row is kept on the stack, which dropClass then passes
    // to dropTableOrView as the kind.
    value = stack.popValue();
    stackDrop( stack, 11 );
    stack.pushValue( value );
  }
  else
    stackDrop( stack, 3 );

  return found;
}
}
