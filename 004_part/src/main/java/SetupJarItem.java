/*
 * Represents one entry inside a nested archive as a leaf item owned by a SetupNode. Its reported
 * size is rounded up to 512-byte pages. writeStream copies bytes from the owning node's current
 * input stream, either straight through a 2048-byte buffer or through the SetupFilter given at
 * construction. It reads from wherever the node's stream stands, so the caller must first position
 * that stream on this entry; SetupJarNode's streaming next does this.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

//==============================================================================
public class SetupJarItem implements SetupItem
{
  public static final int PAGE_SIZE   = 512;
  public static final int BUFFER_SIZE = 2048;

//------------------------------------------------------------------------------
public SetupJarItem(
  ZipEntry zip,
  SetupNode node
)
{
  this(zip, node, null);
} // SetupJarItem.SetupJarItem [constructor]

//------------------------------------------------------------------------------
public SetupJarItem(
  ZipEntry zip,
  SetupNode node,
  SetupFilter filter
)
{
  this.zip = zip;
  this.node = node;
  this.filter = filter;
} // SetupJarItem.SetupJarItem [filter constructor]

//------------------------------------------------------------------------------
public String getName(
)
{
  return zip.getName();
} // SetupJarItem.getName

//------------------------------------------------------------------------------
public SetupNode getNode(
)
{
  return node;
} // SetupJarItem.getNode

//------------------------------------------------------------------------------
public String getParent(
)
{
  // The name is resolved against the working directory before taking its parent, so a bare name
  // such as "x.txt" yields the working directory rather than null.
  return new File(new File(getName()).getAbsolutePath()).getParent();
} // SetupJarItem.getParent

//------------------------------------------------------------------------------
public long getSize(
)
{
  // Rounds up to a whole number of pages: 1 gives 512, 512 gives 512 and 513 gives 1024. Because
  // integer division truncates toward zero, a size of 0 or an unknown size of −1 also gives 512.
  return ((zip.getSize() - 1)/PAGE_SIZE + 1)*PAGE_SIZE;
} // SetupJarItem.getSize

//------------------------------------------------------------------------------
public boolean isDirectory(
)
{
  return zip.isDirectory();
} // SetupJarItem.isDirectory

//------------------------------------------------------------------------------
public boolean isNode(
)
{
  return false;
} // SetupJarItem.isNode

//------------------------------------------------------------------------------
public boolean isTree(
)
{
  return false;
} // SetupJarItem.isTree

//------------------------------------------------------------------------------
//
//   Internal services
//

  public void trace(
    String text
  )
  {
    if (node != null)
      node.trace(text);
  }

  public int writeStream(
    OutputStream output
  ) throws IOException
  {
    InputStream input;
    // −1 is returned when there is no node or the node has no stream open.
    int length = -1;
    if (node != null && (input = node.getInputStream()) != null)
      if (filter == null)
      {
        int nbytes;
        length = 0;
        // The loop ends on a read of 0 as well as at end of stream; length counts only the bytes
        // actually written.
        while ((nbytes = input.read(buffer, 0, buffer.length)) > 0)
        {
          output.write(buffer, 0, nbytes);
          length += nbytes;
        }
      }
      else
        length = filter.filter(input, output);
    return length;
  } // SetupJarItem.writeStream

  protected byte[] buffer = new byte[BUFFER_SIZE];
  protected SetupFilter filter = null;
  protected SetupNode node;
  protected ZipEntry zip;

//==============================================================================
} // SetupJarItem
