/*
 * Chains two SetupFilters. The first runs on a separate thread through SetupPipeConnect, and this
 * object is the input stream from which the second reads the first's output. filter must run
 * before read, because it creates the connect object that read delegates to. The Reader/Writer
 * form encodes all characters to bytes in the platform default encoding, runs the byte pipeline,
 * and decodes the result back to characters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

//==============================================================================
public class SetupPipeFilter extends InputStream implements SetupFilter
{
public SetupPipeFilter(
  SetupFilter inFilter,
  SetupFilter outFilter
)
{
  this.inFilter = inFilter;
  this.outFilter = outFilter;
} // SetupPipeFilter.SetupPipeFilter

//------------------------------------------------------------------------------
protected void copy(
  Reader input,
  Writer output
) throws IOException
{
  // Copies one character at a time, then flushes so the encoder's buffered bytes reach the
  // underlying stream.
  for (int c; (c = input.read()) >= 0; )
    output.write(c);
  output.flush();
} // SetupPipeFilter.copy

//------------------------------------------------------------------------------
public int filter(
  InputStream input,
  OutputStream output
) throws IOException
{
  connect = new SetupPipeConnect(inFilter, input);
  // The count returned is the one the second filter reports.
  return outFilter.filter(this, output);
} // SetupPipeFilter.filter [byte/byte]

//------------------------------------------------------------------------------
public int filter(
  Reader input,
  Writer output
) throws IOException
{
  ByteArrayOutputStream outStream = new ByteArrayOutputStream();
  OutputStreamWriter outFilter = new OutputStreamWriter(outStream);
  copy(input, outFilter);
  ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray());
  // The same byte buffer is reused for the pipeline's output once the input bytes have been copied
  // out of it.
  outStream.reset();
  int charCount = filter(inStream, outStream);
  ByteArrayInputStream inFilter = new ByteArrayInputStream(outStream.toByteArray());
  copy(new InputStreamReader(inFilter), output);
  // The count returned comes from the byte pipeline, not from the characters written to output.
  return charCount;
} // SetupPipeFilter.filter [char/char]

//------------------------------------------------------------------------------
public int read(
) 
{
  // Masking to 0–255 keeps a 0xFF byte from being mistaken for end of stream (−1).
  return (read(single, 0, 1) != 1) ? -1 : (single[0] & 0xFF);
} // SetupPipeFilter.read

//------------------------------------------------------------------------------
public int read(
  byte[] buffer,
  int offset,
  int length
)
{
  return connect.read(buffer, offset, length);
} // SetupPipeFilter.read

//------------------------------------------------------------------------------
//
//   InternalServices
//

  protected byte[] single = new byte[1];
  protected SetupFilter inFilter;
  protected SetupFilter outFilter;
  protected SetupPipeConnect connect;

//==============================================================================
} // SetupPipeFilter
