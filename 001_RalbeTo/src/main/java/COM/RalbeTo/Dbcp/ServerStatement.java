/*
 * Contract for a server-side statement: execute takes one of the EXECUTE_ mode constants plus an
 * array of values and returns an int, rows then come back as one ServerValue array per fetch call,
 * and newValue builds values from the type codes declared in ServerValue.
 */
package COM.RalbeTo.Dbcp;

public interface ServerStatement
{
  /**
   * Mode codes for execute; SpecialStatement also compares its table count with EXECUTE_QUERY and
   * treats any other value as having no rows.
   */
  public static final int EXECUTE_ALL   = 0;
  public static final int EXECUTE_QUERY = 1;
  public static final int EXECUTE_CONTROL = 2;
  public static final int EXECUTE_CALL  = 3;
  public static final int EXECUTE_NONE  = -1;

  public int         execute (int mode, ServerValue[] value)
                         throws ServerException;
  public int         getId ();
  public int         more () throws ServerException;
  public ServerValue[]
                     fetch () throws ServerException;
  public void        close () throws ServerException;
  public long        getUpdateCount ()
                         throws ServerException;
  public ServerDescr[]
                     getUsing ();
  public ServerDescr[]
                     getInto ();
  public ServerConnect
                     getConnect ();
  public ServerValue newValue (byte type, byte subType, byte mark, Object data);
  public void        cancel ()
                         throws ServerException;
}
