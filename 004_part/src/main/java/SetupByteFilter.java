import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 *  Stream filter that checks the serial number in a checksummed catalog header
 *  and substitutes the configured serial.
 */
public class SetupByteFilter implements SetupFilter
{
  public static final int SIZEINT = 4; //byte units for integer
  public static final int HDR_ID = 0; //offset of identifier
  /**
   * Value is 12: a 4-byte slot plus 8 bytes, so the identifier field spans bytes 0 to 11 and the
   * length follows.
   */
  public static final int HDR_LENGTH = HDR_ID + SIZEINT + 8; //offset of length of header remainder
  /**
   * Value is 16: the fixed header ends after the 4-byte length at offset 12.
   */
  public static final int HDR_START = HDR_LENGTH + SIZEINT; //length of fixed header
  public static final int HDR_CHK = 2; //offset of checksum in header remainder
  public static final int HDR_CHK_FILL = 0x0FFE0FFE; //checksum fill value
  public static final int HDR_SERIAL = 32; //offset of serial number in header remainder

  protected static final String FIRSTSQL_ID = "FirstSQLCat ";

  protected String serials[] = { "SERIAL_00001", "SERIAL_00002" };

  /**
   *  Constructor for the SetupByteFilter object
   *
   *@param  serials  check serial #s for stream installation
   */
  public SetupByteFilter(String serials[])
  {
    this.serials = serials;
  }

  /**
   *  Return checksum of the byte range [offset, offset + length)
   *
   *@param  array   array containing byte range for calculations
   *@param  offset  start of byte range
   *@param  length  length of byte range
   *@return         the calculated checksum
   */
  protected int checkSum(byte[] array, int offset, int length)
  {
    int resd = 0;

    while (length > 0)
    {
      int byts = 0;
      // Works in blocks of 24 bytes; each block shifts and XORs into an int, and the blocks are
      // XORed together. A 30-byte range is one 24-byte block plus a 6-byte block.
      int temp = SIZEINT * 6;

      if (temp > length)
      {
        temp = length;
      }
      length -= temp;

      while (temp-- > 0)
      {
        byts <<= 1;
        // Bytes are sign-extended before the XOR, so high-bit bytes set the upper bits.
        byts ^= array[offset++];
      }

      resd ^= byts;
    }

    return resd;
  }

  /**
   *  Reads the catalog header. If its serial matches serials[0], the header is written
   *  with serials[1] substituted; if serials[1] is empty, the header serial is captured
   *  into it.
   *
   *@param  input    the input zip stream image
   *@param  output   the output zip stream image
   *@return          header bytes processed, or -1
   *@exception  IOException  if IO processing fails
   */
  public int filter(InputStream input, OutputStream output) throws java.io.IOException
  {
    int indx = -1;
    byte bffr[] = new byte[HDR_START];

    // read identifier and length of remainder
    if (input.read(bffr) == bffr.length && new String(bffr, 0, HDR_ID, FIRSTSQL_ID.length()).equals(FIRSTSQL_ID))
    {

      int indf = getInt(bffr, HDR_LENGTH);
      byte bfrf[] = new byte[indf];

      // read remainder of header
      if (input.read(bfrf) == bfrf.length)
      {
        int chk = getInt(bfrf, HDR_CHK);
        // The stored checksum is overwritten with the fill value before recomputing, matching how
        // it was produced.
        putInt(HDR_CHK_FILL, bfrf, HDR_CHK);

        // checksum is computed with the fill value in place
        if (chk == checkSum(bfrf, 0, bfrf.length))
        {
          String serial = new String(bfrf, 0, HDR_SERIAL, 12);

          // A matching serial is rewritten only when a replacement exists; a non-matching serial
          // is captured only when serials[1] is still null.
          if (serial.equals(serials[0]) && serials[1] != null)
          {
            if (serials[1] != null)
            {
              // replace serial
              indx = bffr.length + indf;
              // The serial field is 12 bytes; only the low byte of each character is copied.
              serials[1].getBytes(0, 12, bfrf, HDR_SERIAL);
              // The checksum is recomputed while the fill value is still in the checksum slot,
              // then stored over it.
              putInt(checkSum(bfrf, 0, bfrf.length), bfrf, HDR_CHK);
              output.write(bffr); // write header
              output.write(bfrf); // write remainder of header
              output.flush();
            }
          }
          else
          {
            // capture serial
            if (serials[1] == null)
            {
              indx = bffr.length + indf;
              serials[1] = serial;
            }
          }
        }
      }
    }

    // -1 means the header was not recognised or not changed; a read shorter than the buffer also
    // gives -1.
    return indx;
  }

  /**
   *  Character streams are not filtered.
   *
   *@param  input              the Reader upstream stream
   *@param  output             the Writer downstream stream
   *@return                    always -1
   *@exception  IOException    if IO processing fails
   */
  public int filter(Reader input, Writer output) throws IOException
  {
    return -1;
  }

  /**
   *  Get Java integer from big-endian byte array.
   *
   *@param  bffr  the byte array source array
   *@param  indx  the start index of the sequence
   *@return       the integer
   */
  protected int getInt(byte bffr[], int indx)
  {
    return ( (bffr[indx] & 0xFF) << 24 |
           (bffr[indx + 1] & 0xFF) << 16 | 
           (bffr[indx + 2] & 0xFF) << 8 |
           (bffr[indx + 3] & 0xFF));
  }

  /**
   *  Put Java integer into big-endian byte array.
   *
   *@param  keys  the int value to be inserted
   *@param  bffr  the byte array target array
   *@param  indx  the start index of the sequence
   */
  protected void putInt(int keys, byte bffr[], int indx)
  {
    bffr[indx] = (byte)(keys >> 24);
    bffr[indx + 1] = (byte)(keys >> 16);
    bffr[indx + 2] = (byte)(keys >> 8);
    bffr[indx + 3] = (byte)keys;
  }
}
