package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.Executable;

public class DBResult
{

  // constants for op field
  public static final byte QUERY = 0;
  /**
   * Op codes are bytes stored in the op field; QUERY is 0, so that value is not an unset marker.
   */
  public static final byte CONTROL_EMPTY = 1;
  public static final byte CONTROL_SINGLE = 2;
  public static final byte CONTROL_MULTIPLE = 3;
  public static final byte CALL = 4;

  // fields
  public byte op;
  public Executable tab;
  /**
   * The into, names, root and update fields start null and are filled in later by other code, not
   * by the constructor.
   */
  public TypeDescr	into[] = null;
  public String		names[] = null;
  public DTTable	root=null;
  public DTTable	update=null;


  /**
   * Creates a new <code>DBResult</code> instance with given parameters
   *
   * @param op a <code>byte</code> value
   * @param tab an <code>Executable</code> value
   */
  public DBResult(byte op, Executable tab)
  {
    this.op = op;
    this.tab = tab;
  }

}
