/*
 * LinkMessage subtype with no members of its own; its constructor forwards both arguments
 * unchanged.
 */
package COM.RalbeTo.Dbcp;

public class ServerMessage extends LinkMessage
{
  public ServerMessage (short op, int json)
  {
    super(op,json);
  }

}
