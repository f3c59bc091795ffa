/*
 * An item represents one file entry inside a nested archive, owned by a node. Reported sizes are
 * rounded up to 512-byte pages. writeStream copies data from the owning node's current input
 * stream, either directly through a 2048-byte buffer or through a filter, and returns the byte
 * count.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

public class SetupZipItem implements  SetupItem
{
  //
  // class variables
  //
  public final static int PAGE_SIZE = 512; // size of allocation page used to round item sizes
  public final static int BUFFER_SIZE = 2048;

  //
  // instance variables
  //
  protected SetupNode node;
  /**
   * Each item has its own copy buffer, reused across writeStream calls.
   */
  protected byte[] buffer = new byte[ BUFFER_SIZE ];
  protected SetupFilter filter = null;
  protected ZipEntry zip;

  //
  // method -- constructor
  //
  public SetupZipItem( ZipEntry item, SetupNode parent )
  {
    this(item, parent, null);
  }

  //
  // method -- constructor
  //
  public SetupZipItem( ZipEntry item, SetupNode parent, SetupFilter filterClass )
  {
    super();
    this.zip = item;
    this.node = parent;
    this.filter = filterClass;
  }

  //
  // implementation item
  //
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
    // The entry name is resolved against the current working directory before its parent directory
    // is taken.
    return (new File(new File( zip.getName() ).getAbsolutePath())).getParent();
  }

  public long getSize()
  {
    // Rounds up to whole pages: size 1 gives 512, 512 gives 512, and 513 gives 1024. Java division
    // truncates toward zero, so sizes of 0 or -1 also give 512.
    return ((zip.getSize() - 1L) / PAGE_SIZE + 1) * PAGE_SIZE;
  }

  public boolean isDirectory()
  {
    return zip.isDirectory();
  }

  public boolean isNode()
  {
    return false;
  }

  public boolean isTree()
  {
    return false;
  }

  public void trace( String txt )
  {
    if (node != null)
      node.trace( txt );
  }

  public int writeStream( OutputStream output ) throws IOException
  {
    int total = -1;
    InputStream input;

    // The method returns -1 when there is no node or the node has no open stream. The data comes
    // from the node's stream, which for a nested archive is positioned at this entry.
    if ((node != null) && ((input = node.getInputStream()) != null))
      if (filter == null)
      {
        total = 0;

        // Copying stops at the first read that returns 0 or less, which for a zip stream is the
        // end of the current entry.
        for (int got; (got = input.read( buffer, 0, buffer.length )) > 0;)
        {
          output.write( buffer, 0, got );
          total += got;
        }
      }
      else
      {
        // When a filter is set, it does the copying and supplies the returned count.
        total = filter.filter( input, output );
      }
    return total;
  }
}
