/*
 * A node represents an archive entry that is itself a zip archive, mapped to an installation
 * directory through a SetupMap. The constructor reads the nested archive once, creates an item for
 * each inner entry (with the map's filter for that name), sums their rounded sizes and indexes
 * them by name. items(true) opens a fresh stream over the nested archive, and each next call
 * advances it to the next known non-node entry, so that item's writeStream reads from
 * getInputStream. close then ends the stream. items(false) walks the indexed items without any
 * stream. All stream enumerations share the single inputStream field.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class SetupZipNode extends SetupZipItem implements SetupNode, SetupCallback
{
  //
  // class variables
  //
  protected static final int STREAM = 1, ENUM = 2;

  //
  // instance variables
  //
  protected long size;
  /**
   * This is the only open stream, so a second items(true) call replaces the stream an earlier
   * enumeration was using.
   */
  protected ZipInputStream inputStream = null;
  protected Hashtable itemHash = new Hashtable();
  protected SetupPath path;
  protected String pathName;
  protected SetupMap map;
  protected boolean deletable = true;
  protected ZipFile baseZip;

  //
  // method -- constructor
  //
  public SetupZipNode( ZipFile textZip, ZipEntry zipItem, SetupNode parent, SetupMap mapPath ) throws IOException
  {
    super( zipItem, parent );

    baseZip = textZip;
    path = mapPath.getPath();
    pathName = mapPath.getPathName();
    map = mapPath;
    deletable = map.getDeletable();
    size = 0;

    ZipInputStream tempStream = null;

    try
    {
      tempStream = new ZipInputStream( baseZip.getInputStream( zip ) );

      // closeEntry in the update clause finishes each inner entry before the next one is read.
      for (ZipEntry entry; (entry = tempStream.getNextEntry()) != null; tempStream.closeEntry())
      {
        String name = entry.getName();
        SetupZipItem item = new SetupZipItem( entry, this, map.getFilter( name ) );

        // The node's size is the sum of the rounded item sizes: inner entries of 100 and 600 bytes
        // give 512 plus 1024, which is 1536.
        size += item.getSize();
        itemHash.put( name, item );
      }
    }
    finally
    {
      // Errors while closing are dropped, so only reading errors reach the caller.
      if (tempStream != null)
        try
        {
          tempStream.close();
        }
        catch(IOException exception)
        {
        }
    }
  }

  //
  // make entry name
  //
  protected static String defaultName( ZipEntry zipEntry )
  {
    String name = zipEntry.getName();
    int length = name.length();

    // Drops the last four characters, for example data.zip becomes data; a name shorter than four
    // characters throws StringIndexOutOfBoundsException.
    return name.substring( 0, length - 4 );
  }

  //
  // callback implementation
  //
  public void close( SetupEnum itemEnum )
  {
    // Only stream enumerations hold an open resource, so closing an ENUM enumeration does nothing.
    switch( itemEnum.mode )
    {
      case STREAM:

        if (inputStream != null)
        {
          try
          {
            // A non-null cookie means an entry is still open and must be closed before the stream
            // itself.
            if (itemEnum.cookie != null)
              inputStream.closeEntry();
            inputStream.close();
          }
          catch (IOException exception)
          {
          }
          inputStream = null;
        }
        break;
    }
  }

  //
  // item implementation
  //
  public boolean getDeletable()
  {
    return deletable;
  }

  public InputStream getInputStream()
  {
    return inputStream;
  }

  public SetupMap getMap()
  {
    return map;
  }

  public String getName()
  {
    return zip.getName();
  }

  public SetupNode getNode()
  {
    return node;
  }

  public String getParent()
  {
    return (new File(new File( zip.getName() ).getAbsolutePath())).getParent();
  }

  public File getPath()
  {
    File file = path.getPath();

    // When pathName is set, it names a subdirectory under the mapped path.
    if (pathName != null)
      file = new File( file, pathName );
    return  file;
  }

  public long getSize()
  {
    return size;
  }

  public boolean isDirectory()
  {
    return true;
  }

  public boolean isMap( SetupMap mapItem )
  {
    // The map must be this exact object, compared by identity, and it must also be enabled.
    return (map == mapItem) && map.getEnabled();
  }

  //
  // node implementation
  //
  public boolean isNode()
  {
    return true;
  }

  public boolean isTree()
  {
    return false;
  }

  public SetupEnum items( boolean streamFlag )
  {
    SetupEnum itemEnum;

    if (streamFlag)
    {
      try
      {
        // If opening fails, inputStream stays null and next returns null at once.
        inputStream = new ZipInputStream( baseZip.getInputStream( zip ) );
      }
      catch (IOException exception)
      {
        inputStream = null;
      }
      itemEnum = new SetupEnum( this, null, STREAM );
    }
    else
      itemEnum = new SetupEnum( this, itemHash.elements(), ENUM );
    return itemEnum;
  }

  public SetupEnum leaves()
  {
    return null;
  }

  public Object next( SetupEnum itemEnum )
  {
    SetupItem item = null;

    switch( itemEnum.mode )
    {
      case STREAM:

        if (inputStream != null)
        {
          try
          {
            if (itemEnum.cookie != null)
            {
              // The previously returned entry is closed before moving on, and the cookie is
              // cleared in case no further entry matches.
              itemEnum.cookie = null;
              inputStream.closeEntry();
            }

            for (ZipEntry entry; (entry = inputStream.getNextEntry()) != null;)
            {
              SetupItem next = (SetupItem)itemHash.get( entry.getName() );

              // Inner entries that are unknown to itemHash, or that are nodes, are skipped by
              // closing them and reading the next.
              if ((next != null) && !next.isNode())
              {
                itemEnum.cookie = next;
                item = next;
                break;
              }
              inputStream.closeEntry();
            }
          }
          catch (IOException exception)
          {
          }
        }
        break;

      case ENUM:

        // For ENUM mode the cookie is itemHash.elements(); nodes are skipped, and null is returned
        // when the table is exhausted.
        Enumeration zipEnum = (Enumeration)itemEnum.cookie;

        while (zipEnum.hasMoreElements())
        try
        {
          SetupItem nextItem = (SetupItem)zipEnum.nextElement();

          if ((nextItem != null) && !nextItem.isNode())
          {
            item = nextItem;
            break;
          }
        }
        catch(NoSuchElementException exception)
        {
        }
        break;
    }
    return item;
  }

  public SetupEnum nodes()
  {
    return null;
  }

  public int writeStream( OutputStream output ) throws IOException
  {
    // A node writes nothing itself; its contents are written through the items returned by next.
    return -1;
  }
}
