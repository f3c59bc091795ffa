/*
 * Opens a JAR archive on disk and exposes its entries to the setup framework. open must run before
 * entries, getName or map, because each of them uses the jarFile it opens. close releases the
 * archive and clears the field, so a second close does nothing. entries wraps the archive's entry
 * enumeration in a SetupEnum with this object as callback, and next then yields each entry's name.
 * map walks every entry and, for each whose name is a key in the given table, builds a
 * SetupJarNode for that nested archive, keyed by the map's name.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

//==============================================================================
public class SetupJar implements SetupBundle, SetupCallback
{
//------------------------------------------------------------------------------
public void close(
) throws IOException
{
  // The finally clears the field even when close throws, so later calls never see a half-closed
  // archive.
  if (jarFile != null) try
    { jarFile.close(); }
  finally
    { jarFile = null; }
}

//------------------------------------------------------------------------------
public void close(
  SetupEnum enum_
)
{
} // SetupJar.close

//------------------------------------------------------------------------------
public Enumeration entries(
)
{
  // Mode 0; the archive's own enumeration becomes the cookie that next reads from.
  return new SetupEnum(this, jarFile.entries(), 0);
} // SetupJar.entries

//------------------------------------------------------------------------------
public String getExtension(
)
{
  return extension;
} // SetupJar.getExtension

//------------------------------------------------------------------------------
public String getName(
)
{
  return jarFile.getName();
} // SetupJar.getName

//------------------------------------------------------------------------------
public Hashtable map(
  SetupNode node,
  Hashtable map
) throws IOException
{
  Hashtable nodeHash = new Hashtable();
  ZipEntry zip;
  SetupJarItem item;
  SetupMap map_;
  // Entries not named in the table are skipped, so a table holding only "a.jar" yields one node
  // however many entries the archive has; two maps with the same getName leave only the later node
  // in the result.
  for (Enumeration list = jarFile.entries(); list.hasMoreElements(); )
    if ((map_ = (SetupMap)map.get((zip = (ZipEntry)list.nextElement()).getName()))
      != null)
    {
      item = new SetupJarNode(jarFile, zip, node, map_);
      nodeHash.put(map_.getName(), item);
    }
    return nodeHash;
  } // SetupJar.map

//------------------------------------------------------------------------------
public Object next(
  SetupEnum enum_
)
{
  String item = null;
  // Returns null once the entries run out, and the catch turns an unexpected end into null as
  // well.
  if (((Enumeration)enum_.cookie).hasMoreElements())
  {
    try { item = ((ZipEntry)((Enumeration)enum_.cookie).nextElement()).getName(); }
    catch (NoSuchElementException exception) {}
  }
  return item;
} // SetupJar.next

//------------------------------------------------------------------------------
public void open(
  String name,
  String extension
) throws IOException
{
  this.extension = extension;
  jarFile = new JarFile(name);
} // SetupJar.open

//------------------------------------------------------------------------------
//
//   Internal Services
//

  protected JarFile jarFile = null;
  protected String extension;

//==============================================================================
} // SetupJar
