import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 *  An interface for structured resource collections.
 *
 * @see SetupTree
 * @see SetupNode
 * @see SetupItem
 * @see SetupPeer
 */
public interface SetupBundle
{
  /**
   *  Close the current resource.
   *
   *@exception  IOException  if problem closing
   */
  public void close() throws java.io.IOException;

  /**
   *  Return the resource collection entries
   *
   *@return    the entries
   */
  public Enumeration entries();

  /**
   *  Return the resource collection file extension
   *
   *@return           the extension
   */
  public String getExtension();

  /**
   *  Return the resource collection file name
   *
   *@return           the name
   */
  public String getName();

  /**
   *  Maps the resource collection for the given node.
   *
   *@param  tree                  the tree node
   *@param  map                   the Hashtable input map, or null
   *@return                       the map
   *@exception  IOException       if resource collection cannot be built
   */
  public Hashtable map(SetupNode tree, Hashtable map) throws IOException;

  /**
   *  Open the resource collection
   *
   *@param  session               first name argument
   *@param  alias                 second name argument
   *@exception  IOException       if resource cannot obtained
   */
  public void open(String session, String alias) throws IOException;
}
