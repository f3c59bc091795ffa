/*
 * Treats one entry of an outer JAR that is itself a JAR as a directory node whose children are the
 * inner entries. The constructor reads the nested archive once. It creates a SetupJarItem for each
 * inner entry, with any filter the SetupMap assigns to that name, sums their page-rounded sizes
 * and indexes them by name in itemHash. items offers two walks. ENUM mode iterates the stored
 * items. STREAM mode opens a fresh JarInputStream in the inputStream field and advances it entry
 * by entry, so each returned item's writeStream reads that entry's bytes. Passing the same
 * SetupEnum to close ends a streaming walk. Because the stream lives in a field, a second
 * items(true) replaces the first walk's stream.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

//==============================================================================
public class SetupJarNode extends SetupJarItem implements SetupNode, SetupCallback
{
public SetupJarNode(
  JarFile baseJar,
  ZipEntry zip,
  SetupNode node,
  SetupMap map
) throws IOException
{
  super(zip, node);
  this.baseJar = baseJar;
  path = map.getPath();
  pathName = map.getPathName();
  this.map = map;
  deletable = this.map.getDeletable();
  size = 0;
  JarInputStream input = null;
  try
  {
    // The inner archive is read through the outer JarFile; an IOException here leaves the
    // constructor after the finally has closed the stream.
    input = new JarInputStream(baseJar.getInputStream(zip));
    ZipEntry item;
    String item_;
    SetupJarItem item__;
    // Each item's rounded size adds to the node total; inner entries of 100 and 600 bytes give 512
    // + 1024 = 1536.
    while ((item = input.getNextJarEntry()) != null)
    {
      item__ = new SetupJarItem(item, this, this.map.getFilter(item_ = item.getName()));
      size += item__.getSize();
      itemHash.put(item_, item__);
      input.closeEntry();
    }
  }
  finally
  {
    // Close errors are swallowed so they do not replace an exception thrown by the loop.
    if (input != null) try { input.close(); }
      catch (IOException exception) {}
  }
} // SetupJarNode.SetupJarNode [constructor]

//------------------------------------------------------------------------------
public void close(
  SetupEnum enum_
)
{
  switch (enum_.mode)
  {
    case STREAM:
    {
      // A non-null cookie means an inner entry is open, so it is closed before the stream; the
      // field is cleared in every case, so getInputStream returns null afterwards.
      if(inputStream != null) try
      {
        if (enum_.cookie != null)
        {
          inputStream.closeEntry();
        }
        inputStream.close();
      }
      catch (IOException exception) {}
      finally { inputStream = null; }
    }
    break;

    case ENUM:
    {
    }
    break;
  }
} // SetupJarNode.close

//------------------------------------------------------------------------------
// Entry name without its four-character extension.
protected static String defaultName(
  JarEntry entry
)
{
  String name = entry.getName();
  // Needs a name of at least four characters, otherwise substring throws; "lib.jar" gives "lib".
  return name.substring(0, name.length() - 4);
} // SetupJarNode.defaultName

//------------------------------------------------------------------------------
public boolean getDeletable(
)
{
  return deletable;
} // SetupJarNode.getDeletable

//------------------------------------------------------------------------------
public InputStream getInputStream(
)
{
  return inputStream;
} // SetupJarNode.getInputStream

//------------------------------------------------------------------------------
public SetupMap getMap(
)
{
  return map;
} // SetupJarNode.getMap

//------------------------------------------------------------------------------
public String getName(
)
{
  return zip.getName();
} // SetupJarNode.getName

//------------------------------------------------------------------------------
public SetupNode getNode(
)
{
  return node;
} // SetupJarNode.getNode

//------------------------------------------------------------------------------
public String getParent(
)
{
  return new File(new File(getName()).getAbsolutePath()).getParent();
} // SetupJarNode.getParent

//------------------------------------------------------------------------------
public File getPath(
)
{
  // Builds on the directory set through SetupPath.setPath; when pathName is null the base
  // directory itself is returned.
  File path_ = path.getPath();
  if (pathName != null)
    path_ = new File(path_, pathName);
  return path_;
} // SetupJarNode.getPath

//------------------------------------------------------------------------------
public long getSize(
)
{
  return size;
} // SetupJarNode.getSize

//------------------------------------------------------------------------------
public boolean isDirectory(
)
{
  return true;
} // SetupJarNode.isDirectory

//------------------------------------------------------------------------------
public boolean isMap(
  SetupMap map
)
{
  // Matches by identity rather than equality, and only while the map is enabled.
  return this.map == map && this.map.getEnabled();
} // SetupJarNode.isMap

//------------------------------------------------------------------------------
public boolean isNode(
)
{
  return true;
} // SetupJarNode.isNode

//------------------------------------------------------------------------------
public boolean isTree(
)
{
  return false;
} // SetupJarNode.isTree

//------------------------------------------------------------------------------
public SetupEnum items(
  boolean streaming
)
{
  SetupEnum enum_;
  if (streaming)
  {
    // If opening fails the field stays null, so next returns null at once and the walk is empty.
    try
    { inputStream = new JarInputStream(baseJar.getInputStream(zip)); }
    catch (IOException exception)
    { inputStream = null; }
    // A streaming walk starts with a null cookie, meaning no inner entry is open yet.
    enum_ = new SetupEnum(this, null, STREAM);
  }
  else
    enum_ = new SetupEnum(this, itemHash.elements(), ENUM);
  return enum_;
} // SetupJarNode.items

//------------------------------------------------------------------------------
public SetupEnum leaves(
)
{
  return null;
} // SetupJarNode.leaves

//------------------------------------------------------------------------------
public Object next(
  SetupEnum enum_
)
{
  SetupItem item = null;
  switch (enum_.mode)
  {
    case STREAM:
    {
      if (inputStream != null) try
      {
        // Closes the entry returned by the previous call before advancing the stream.
        if (enum_.cookie != null)
        {
          enum_.cookie = null;
          inputStream.closeEntry();
        }
        ZipEntry next;
        while((next = inputStream.getNextJarEntry()) != null)
        {
          // Inner entries with no stored item, or whose item is a node, are closed and skipped;
          // the cookie records the matched item so the next call or close knows an entry is open.
          if ((item = (SetupItem)itemHash.get(next.getName())) != null && !item.isNode())
          {
            enum_.cookie = item;
            break;
          }
          item = null;
          inputStream.closeEntry();
        }
      }
      catch (IOException exception) {}
    }
    break;

    case ENUM:
    {
      // Nodes are skipped, and null is returned once the enumeration is exhausted.
      for(Enumeration enum__ = (Enumeration)enum_.cookie; enum__.hasMoreElements(); )
      {
        try { item = (SetupItem)enum__.nextElement(); }
        catch (NoSuchElementException exception) {}
        if (item != null && !item.isNode()) break;
        item = null;
      }
    }
    break;
  }
  return item;
} // SetupJarNode.next

//------------------------------------------------------------------------------
public SetupEnum nodes(
)
{
  return null;
} // SetupJarNode.nodes

//------------------------------------------------------------------------------
public int writeStream(
  OutputStream output
) throws IOException
{
  // A node has no bytes of its own; −1 matches SetupJarItem's result when no stream is available.
  return -1;
} // SetupJarNode.writeStream

//------------------------------------------------------------------------------
//
//   Internal services
//

  protected static final int    STREAM = 1;
  protected static final int      ENUM = 2;

  protected boolean     deletable = true;
  protected String      pathName;
  protected Hashtable   itemHash = new Hashtable();
  protected JarFile     baseJar;
  /**
   * The streaming cursor: set by items(true), advanced by next and cleared by close.
   */
  protected JarInputStream inputStream = null;
  /**
   * Sum of the children's page-rounded sizes, fixed at construction.
   */
  protected long        size;
  protected SetupPath   path;
  protected SetupMap    map;

//==============================================================================
} // SetupJarNode
