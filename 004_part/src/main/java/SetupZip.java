/*
 * A bundle reads an installation archive in zip format. open must be called first, because
 * entries, getName and map all use the zipFile it sets, and close clears it. entries returns a
 * SetupEnum with this object as callback, and next pulls entry names from the underlying zip
 * enumeration. map builds a SetupZipNode for each archive entry whose name is a key in pathHash.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SetupZip implements SetupBundle, SetupCallback
{
  protected ZipFile zipFile = null;
  protected String extension;

  public SetupZip()
  {
    super();
  }

  //
  // bundle implementation
  //
  public void close() throws IOException
  {
    // zipFile is set to null in finally, so it is cleared even if closing throws, and a second
    // close does nothing.
    if (zipFile != null)
      try
      {
        zipFile.close();
      }
      finally
      {
        zipFile = null;
      }
  }

  //
  // callback implementation
  //
  public void close( SetupEnum itemEnum )
  {
  }

  public Enumeration entries()
  {
    // The zip's own entry enumeration becomes the SetupEnum cookie that next reads from.
    return new SetupEnum( this, zipFile.entries(), 0 );
  }

  public String getExtension()
  {
    return extension;
  }

  public String getName()
  {
    return zipFile.getName();
  }

  public Hashtable map( SetupNode parent, Hashtable pathHash ) throws IOException
  {
    Hashtable mapHash = new Hashtable();
    Enumeration entryEnum = zipFile.entries();

    while (entryEnum.hasMoreElements())
    {
      ZipEntry entry = (ZipEntry)entryEnum.nextElement();
      // Entries with no matching key in pathHash are skipped. Results are keyed by the map's name,
      // so two entries with the same map name keep only the last.
      SetupMap map = (SetupMap)pathHash.get( entry.getName() );

      if (map != null)
      {
        SetupNode node = new SetupZipNode(zipFile, entry, parent, map);

        mapHash.put( map.getName(), node );
      }
    }
    return mapHash;
  }

  public Object next( SetupEnum itemEnum )
  {
    String name = null;

    // Once the enumeration is exhausted, null is returned instead of a name.
    if (((Enumeration)itemEnum.cookie).hasMoreElements())
      try
      {
        name = ((ZipEntry)((Enumeration)itemEnum.cookie).nextElement()).getName();
      }
      catch( NoSuchElementException exception )
      {
      }
    return name;
  }

  public void open( String name, String patchExt ) throws IOException
  {
    extension = patchExt;
    zipFile = new ZipFile( name );
  }
}
