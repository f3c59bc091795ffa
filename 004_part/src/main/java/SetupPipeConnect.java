/*
 * Runs a SetupFilter on its own thread and hands its output to a reader on another thread, one
 * read call at a time. The constructor starts the thread at once. run feeds the input through the
 * filter, with this object as the output stream, and calls close when the filter ends. read
 * publishes the caller's buffer through the shared buf, offset_ and len fields, then waits until
 * the writer fills it or the pipe closes. write copies into that buffer and blocks while no read
 * is waiting.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//==============================================================================
class SetupPipeConnect extends OutputStream implements Runnable
{
//------------------------------------------------------------------------------
public SetupPipeConnect(
  SetupFilter filter,
  InputStream input
)
{
  this.filter = filter;
  this.input = input;
  new Thread(this).start();
} // SetupPipeConnect.SetupPipeConnect

//------------------------------------------------------------------------------
public synchronized void close(
)
{
  close = true;
  notifyAll();
}

//------------------------------------------------------------------------------
synchronized int read(
  byte[] buffer,
  int offset,
  int length
)
{
  // Once closed, every read returns −1.
  if (close)
    len = 0;
  else
  {
    buf = buffer;
    offset_ = offset;
    len = length;
      notifyAll();
      // Waits until the request is completely filled or the pipe closes; a close part-way returns
      // the bytes moved so far, so 4 of 10 gives 10 − 6 = 4.
      while (len > 0 && !close)
        try {
          wait();
        }
        catch(InterruptedException e){}
  }
  return (close && len == 0) ? -1 : (length - len);
} // SetupPipeConnect.read

//------------------------------------------------------------------------------
public void run(
)
{
  try { filter.filter(input, this); }
  catch(IOException exception) {}
  close();
}

//------------------------------------------------------------------------------
public void write(
  int b
)
{
  single[0] = (byte)b;
  write(single, 0, 1);
} // SetupPipeConnect.write

//------------------------------------------------------------------------------
public synchronized void write(
  byte[] buffer,
  int offset,
  int length
)
{
  int moved;
  int amount = length;
  while(length > 0)
  {
    // Blocks until a reader supplies space; a close during the wait abandons the rest of the data.
    while(len == 0)
      try {
        wait();
        if (close)
          return;
      }
      catch(InterruptedException e){}
    // Copies as much as fits in the reader's remaining space, and wakes the reader only when its
    // request is full, so one 2048-byte read can be filled by several smaller writes.
    moved = length > len ? len : length;
    System.arraycopy(buffer, offset, buf, offset_, moved);
    length -= moved;
    offset += moved;
    if ((len -= moved) > 0)
      offset_ += moved;
    else
      notifyAll();
  }
} // SetupPipeConnect.write

//------------------------------------------------------------------------------
//
//   Internal services
//

  protected boolean close = false;
  protected byte[]  buf;
  protected int     offset_;
  protected int     len = 0;
  protected SetupFilter filter;
  protected byte[]  single = new byte[1];
  protected InputStream input;

//==============================================================================
} // SetupPipeConnect
