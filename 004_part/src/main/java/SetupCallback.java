/**
 * Application callback interface for managing <code>SetupNode</code>s occurring
 * in the <code>SetupTree</code> folder tree at runtime.
 *
 * @see SetupTree
 * @see SetupNode
 * @see SetupItem
 * @see SetupPeer
 */
public interface SetupCallback
{
  /**
   *  Called when the enumeration is closed.
   *
   *@param  enumeration  the enumeration
   */
  public void close(SetupEnum enumeration);

  /**
   *  Fetches the next element for the enumeration.
   *
   * @param  enumeration    the enumeration
   * @return         the next element
   */
  public Object next(SetupEnum enumeration);

}
