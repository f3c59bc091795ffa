/*
 * Reads, validates, locks and rewrites a catalog header kept as two copies, firstsql.hdr and
 * firstsql.bak, in a catalog directory. read fills the 16-byte start block and the header array,
 * checks both checksums, decodes the key block, and derives mode and paths from it. Every other
 * getter then works on that in-memory header. lock and unlock change the control string by writing
 * a new header through write and reading it back to confirm. A header holds a fixed area (plain
 * fields, a coded key block, a table of string pointers) followed by length-prefixed strings.
 */
package COM.RalbeTo.DBSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class CatalogHeader
  implements Catalog
{
  /**
   * Offsets into the 16-byte start block: a 12-character identifier at 0 and the header length at
   * 12. Header offsets from HDR_LEVEL on count from the first byte after this block.
   */
  public static final int HDR_ID = 0;
  public static final int HDR_LENGTH = 12;
  public static final int HDR_START = 16;
  /**
   * Plain fields: level at 0, checksum at 2, fixed-area length at 6, four timestamp ints at 10,
   * coded-block length at 26, string count at 30, serial at 32 and serial key at 40.
   */
  public static final int HDR_LEVEL = 0;
  public static final int HDR_CHK = HDR_LEVEL + 2;
  public static final int HDR_LENGTH_FIXED = HDR_CHK + 4;
  public static final int HDR_TIMESTAMP = HDR_LENGTH_FIXED + 4;
  public static final int HDR_LENGTH_ENCRYPT = HDR_TIMESTAMP + 4 * 4;
  public static final int HDR_COUNT_STRINGS = HDR_LENGTH_ENCRYPT + 4;
  public static final int HDR_SERIAL = HDR_COUNT_STRINGS + 2;

  public static final int HDR_SERIAL_KEY = HDR_SERIAL + 8;
  /**
   * Offsets inside the coded key block, relative to offsetEncrypt; HDR_ENCRYPT_LENGTH, 36, is the
   * smallest block read accepts.
   */
  public static final int HDR_ENCRYPT = 0;
  public static final int HDR_DB_LEVEL = HDR_ENCRYPT + 4;
  public static final int HDR_CHK_ENCRYPT = HDR_DB_LEVEL + 2;
  public static final int HDR_PWD_DECRYPT = HDR_CHK_ENCRYPT + 4;
  public static final int HDR_PWD_ENCRYPT = HDR_PWD_DECRYPT + 4;
  public static final int HDR_DBCP_DECRYPT = HDR_PWD_ENCRYPT + 4;
  public static final int HDR_DBCP_ENCRYPT = HDR_DBCP_DECRYPT + 4;
  public static final int HDR_PUBLIC_DECRYPT = HDR_DBCP_ENCRYPT + 4;
  public static final int HDR_PUBLIC_ENCRYPT = HDR_PUBLIC_DECRYPT + 4;
  public static final int HDR_MODE = HDR_PUBLIC_ENCRYPT + 4;
  public static final int HDR_ENCRYPT_LENGTH = HDR_MODE + 2;
  /**
   * String pointer slots relative to offsetStrings; each slot holds the position of a 4-byte
   * length followed by the string bytes.
   */
  public static final int HDR_CATALOG_NAME = 0;
  public static final int HDR_CATALOG_PATH = HDR_CATALOG_NAME + 4;
  public static final int HDR_DEFAULT_PATH = HDR_CATALOG_PATH + 4;
  public static final int HDR_CONTROL = HDR_DEFAULT_PATH + 4;
  /**
   * Layout of the raw mode short: bits 0-4 level, bits 5-10 configuration, bits 13-15 cache mode.
   */
  public static final short HDR_MODE_LEVEL_MASK = 31;
  public static final short HDR_MODE_LEVEL_BETA0 = 0;
  public static final short HDR_MODE_LEVEL_BETA1 = 1;
  public static final short HDR_MODE_LEVEL_BETA2 = 2;
  public static final int HDR_MODE_CONFIG_MASK = 2016;
  public static final int HDR_MODE_CONFIG_SHIFT = 5;
  public static final int HDR_MODE_MAX_CONNECTS_MASK = 384;
  public static final int HDR_MODE_MAX_CONNECTS_SHIFT = 11;
  public static final int HDR_MODE_CACHE_MASK = 57344;
  public static final int HDR_MODE_CACHE_SHIFT = 13;
  public static final short HDR_STRINGS_COUNT = 6;
  /**
   * Default layout: 44 + 36 puts the string table at 80, and 80 + 6 * 4 gives the fixed length
   * 104.
   */
  public static final int HDR_STRINGS_OFFSET = 80;

  public static final int HDR_ENCRYPT_OFFSET = 44;

  public static final int HDR_BASIC_LENGTH = HDR_ENCRYPT_OFFSET;
  public static final int HDR_FIXED = 104;

  /**
   * read rejects any header length below this.
   */
  public static final int HDR_MIN = 128;
  /**
   * Put into a checksum slot before summing, both when writing and when verifying, so the stored
   * sum never feeds into itself.
   */
  public static final int HDR_CHK_FILL = 268308478;
  public static final int HDR_MAJOR = 3;
  public static final int HDR_MINOR = 0;
  public static final int HDR_DB_MAJOR = 3;
  public static final int HDR_DB_MINOR = 0;
  protected static final String FIRSTSQL_HDR = "firstsql.hdr";
  protected static final String FIRSTSQL_BAK = "firstsql.bak";
  protected static final String FIRSTSQL_ID = "FirstSQLCat ";
  /**
   * Holds the identifier and header length; read fills it and write rebuilds it, so it keeps the
   * start block of the last file handled.
   */
  protected byte[] startHeader = new byte[HDR_START];
  protected byte[] header = null;
  protected String control = null;
  protected File path = null;
  /**
   * Set by read from the stored path strings; an empty string means the catalog directory itself.
   */
  protected File catalogPath;
  protected File defaultPath;
  /**
   * Length of the fixed area; string data starts here, and getString rejects pointers below it.
   */
  protected int fixed;
  protected int offsetEncrypt = HDR_ENCRYPT_OFFSET;

  protected int offsetStrings = HDR_STRINGS_OFFSET;

  protected short countStrings = 6;

  /**
   * Stays MODE_PRIVILEGE_IMPLICIT until a successful read rebuilds it from the stored mode.
   */
  protected int mode = 2;

  protected boolean modeChange = false;
  /**
   * Reference count; dereference lowers it but never below zero.
   */
  public long ref = 0L;

  public boolean checkCache(int inMode)
  {
    // Checks inMode against the cache field in bits 13-15 of the raw mode. For raw 0x6000 the
    // field is 3, so only MODE_TRANSIENT (2) and MODE_FLASH (1) pass, while fields 0 and 7 accept
    // all four cache modes. Without a header every mode is refused.
    boolean validMode = false;

    if (this.header != null)
      switch ((getRawCatalogMode() & 0xE000) >> 13)
      {
      case 0:
      case 7:
        validMode = (inMode == 2) || (inMode == 1) || (inMode == 0) || (inMode == 9);

        break;
      case 1:
        validMode = inMode == 1;

        break;
      case 2:
        validMode = inMode == 2;

        break;
      case 3:
        validMode = (inMode == 2) || (inMode == 1);

        break;
      case 4:
        validMode = inMode == 0;

        break;
      case 5:
        validMode = (inMode == 2) || (inMode == 1) || (inMode == 0);

        break;
      case 6:
        validMode = (inMode == 0) || (inMode == 9);
      }

    return validMode;
  }

  // XOR of shifted-xor sums over consecutive 24-byte blocks
  protected static int checkSum(byte[] data, int pos, int len)
  {
    int a = 0; int ai;
    // Bytes are signed, so a byte of 0x80 or more sign-extends into the high bits. The last block
    // may be shorter than 24, and len 0 yields 0.
    for (int k = 0; k < len; k += 24)
    {
      ai = 0;
      for (int i = pos + k; (i < pos + k + 24) && (i < pos + len); i++) {
        ai = (ai << 1 ^ data[i]);
      }
      a ^= ai;
    }
    return a;
  }

  public synchronized void dereference()
  {
    if (this.ref > 0L)
      this.ref -= 1L;
  }

  public boolean equals(Object obj)
  {
    // Two headers compare by catalog name, since obj.equals(catName) compares the other header's
    // name with this one. Any other object is compared with the name directly, so a header also
    // equals a String holding its name.
    String catName = getCatalogName();
    return obj instanceof CatalogHeader ? obj.equals(catName) : 
      catName.equals(obj);
  }

  public int getCatalogId()
  {
    return -1;
  }

  public int getCatalogMode()
  {
    return this.mode;
  }

  public Object getCatalogMonitor()
  {
    // The header array serves as the lock object. read allocates a new array whenever the stored
    // length passes its minimum, so a monitor fetched earlier is no longer the current one.
    return this.header;
  }

  public String getCatalogName() {
    // Slot 0 of the string table; null when there is no header or the pointer or length falls
    // outside the header.
    return getString(HDR_CATALOG_NAME + this.offsetStrings);
  }

  public long getEncryptDecrypt(int type) {
    long value = 0L;

    if (this.header != null) {
      switch (type)
      {
      case 1:
        // Reads from the decoded key block; the int is sign-extended into the long, and an unknown
        // type yields 0.
        value = Value.getInt(this.header, HDR_PWD_DECRYPT + this.offsetEncrypt);

        break;
      case 2:
        value = Value.getInt(this.header, HDR_PWD_ENCRYPT + this.offsetEncrypt);

        break;
      case 3:
        value = Value.getInt(this.header, HDR_DBCP_DECRYPT + this.offsetEncrypt);

        break;
      case 4:
        value = Value.getInt(this.header, HDR_DBCP_ENCRYPT + this.offsetEncrypt);
      }

    }

    return value;
  }

  public short getLevel()
  {
    return this.header == null ? 0 : Value.getShort(this.header, HDR_DB_LEVEL + this.offsetEncrypt);
  }

  public int getMode()
  {
    // Only the MODE_READONLY bit of the built mode is reported.
    return this.mode & 0x1;
  }

  public File getPath(int type) {
    File path = null;

    if (this.header != null) {
      // LOG_PATH, TEMP_PATH and any other kind fall back to defaultPath, as does a null
      // catalogPath; without a header the result is null.
      switch (type)
      {
      case 1:
        path = this.defaultPath;

        break;
      case 2:
        path = this.catalogPath;
      }

      if (path == null) {
        path = this.defaultPath;
      }
    }
    return path;
  }

  public short getRawCatalogMode()
  {
    // Reads the stored mode short from the decoded key block, so header must be non-null.
    return Value.getShort(this.header, HDR_MODE + this.offsetEncrypt);
  }

  protected int getSerialKey()
  {
    // Assembles bytes 40 to 43 lowest byte first; read uses the result as the decoding seed.
    return 
      (this.header[(HDR_SERIAL_KEY + 3)] & 0xFF) << 24 | 
      (this.header[(HDR_SERIAL_KEY + 2)] & 0xFF) << 16 | 
      (this.header[(HDR_SERIAL_KEY + 1)] & 0xFF) << 8 | 
      this.header[(HDR_SERIAL_KEY + 0)] & 0xFF;
  }

  protected String getString(int string)
  {
    // Bytes become chars through the String(byte[], hibyte, offset, count) constructor with hibyte
    // 0, so each byte maps to one char from 0 to 255. Example: a pointer of 104 holding length 3
    // returns the three bytes at 108 to 110.
    String s = null;

    if (this.header != null) {
      int pos = Value.getInt(this.header, string);

      if ((pos >= this.fixed) && (pos + 4 <= this.header.length)) {
        int len = Value.getInt(this.header, pos);

        pos += 4;

        if (pos + len <= this.header.length)
          s = new String(this.header, 0, pos, len);
      }
    }
    return s;
  }

  protected static int getStringLength(byte[] data, int string, String value)
  {
    // Counts only characters, not the 4-byte prefix. With no replacement value it measures the
    // stored string, checking the pointer against the fixed length at offset 6 and counting 0 when
    // it falls out of range.
    int length;
    int pos;
    if (value != null) {
      length = value.length();
    }
    else
    {
      pos = Value.getInt(data, string);

      if ((pos >= Value.getInt(data, 6)) && (pos + 4 <= data.length)) {
        length = Value.getInt(data, pos);
        if (pos + 4 + length > data.length)
          length = 0;
      }
      else {
        length = 0;
      }
    }return length;
  }

  public short getUpgrade()
  {
    // Level bits 0-4 of the raw mode.
    return (short)(this.header == null ? 0 : getRawCatalogMode() & 0x1F);
  }

  public int hashCode()
  {
    return getCatalogName().hashCode();
  }

  public int lock(File path, String catalogName, String control)
  {
    return lock(path, catalogName, control, 0, true);
  }

  protected int lock(File path, String catalogName, String control, int mode, boolean lock)
  {
    // Returns 1 when the control string was changed and confirmed. It returns -1 when locking
    // finds this control already present or unlocking finds a different one. It returns 0 on
    // failure, after which path, header and control are cleared.
    int ok = 0;

    if ((read(path)) && (getCatalogName().equalsIgnoreCase(catalogName)))
    {
      String dbcp = getString(this.offsetStrings + HDR_CONTROL);
      // Locking proceeds only on an empty control string; unlocking only when the stored control
      // equals ours.
      ok = lock ? dbcp.length() == 0 ? 1 : dbcp.equals(control) ? -1 : 0 : 
        dbcp.equals(control) ? 1 : -1;

      if (ok > 0) {
        // Only slot 3, the control string, is replaced; null slots keep their stored strings.
        String[] strings = { null, null, null, 
          lock ? control : "" };

        if (mode != 0) {
          Value.putShort(mode, this.header, HDR_MODE + this.offsetEncrypt);
        }

        // The header is read back after writing, so the result reflects the copy read picks,
        // firstsql.hdr or else firstsql.bak.
        if ((write(path, this.header, strings)) && (read(path))) {
          dbcp = getString(this.offsetStrings + HDR_CONTROL);

          ok = lock ? dbcp.equals(control) ? 1 : 0 : 
            dbcp.length() == 0 ? 1 : 0;
        }
        else
        {
          ok = 0;
        }
      }
    }
    if (ok == 0) {
      this.path = null;
      this.header = null;
      this.control = null;
    }
    else {
      // A lock that succeeds keeps its control for unlock; any unlock result drops it.
      this.control = (lock ? control : null);
    }

    return ok;
  }

  protected static int putString(byte[] data, int string, String value, int pos)
  {
    // Writes the pointer into the slot, the length at pos and the low byte of each char after it,
    // then returns the next free position. Example: "abc" at pos 104 sets the slot to 104 and the
    // length at 104, puts the bytes at 108 to 110, and returns 111.
    int len = value.length();

    Value.putInt(pos, data, string);

    Value.putInt(len, data, pos);

    pos += 4;

    value.getBytes(0, len, data, pos);

    return pos + len;
  }

  protected static int putString(byte[] data, byte[] newData, int string, String value, int pos)
  {
    // A null value copies the old string, prefix and bytes, from data into newData at pos, so the
    // text is kept while its position changes.
    if (value == null) {
      int oldPos = Value.getInt(data, string);

      Value.putInt(pos, newData, string);

      int size = Value.getInt(data, oldPos) + 4;

      Value.move(newData, pos, data, oldPos, size);

      pos += size;
    }
    else
    {
      pos = putString(newData, string, value, pos);
    }
    return pos;
  }

  public boolean read(File inPath)
  {
    // firstsql.bak is tried only when firstsql.hdr is missing or fails any check.
    boolean ok = (inPath != null) && (inPath.isDirectory()) && ((read(inPath, "firstsql.hdr")) || (read(inPath, "firstsql.bak")));

    if (!ok) {
      this.header = null;
      this.path = null;
      this.control = null;
    }

    return ok;
  }

  protected boolean read(File inPath, String fileName)
  {
    boolean ok = false;
    try
    {
      InputStream in = new FileInputStream(new File(inPath, fileName));

      // The start block must be 16 bytes beginning with the 12-character identifier; its int at 12
      // gives the header length.
      if ((in.read(this.startHeader) == HDR_START) && 
        (new String(this.startHeader, 0, 0, HDR_LENGTH)
        .equals("FirstSQLCat ")))
      {
        int len = Value.getInt(this.startHeader, HDR_LENGTH);

        if (len >= HDR_MIN) {
          this.header = new byte[len];

          if (in.read(this.header) == len) {
            int a = Value.getInt(this.header, HDR_CHK);

            // The slot is set to the fill value before summing, matching how write computed the
            // sum.
            Value.putInt(268308478, this.header, HDR_CHK);

            if ((a == checkSum(this.header, 0, this.header.length)) && 
              (Value.getShort(this.header, HDR_LEVEL) >> 8 == 3))
            {
              this.fixed = Value.getInt(this.header, HDR_LENGTH_FIXED);

              this.countStrings = Value.getShort(this.header, HDR_COUNT_STRINGS);

              // The pointer table fills the last countStrings ints of the fixed area, and the
              // coded block sits just before it. With fixed 104, 6 strings and a 36-byte block,
              // the table starts at 80 and the block at 44.
              this.offsetStrings = (this.fixed - this.countStrings * 4);

              int encryptLength = Value.getInt(this.header, HDR_LENGTH_ENCRYPT);

              this.offsetEncrypt = (this.offsetStrings - encryptLength);

              if ((this.offsetEncrypt >= HDR_BASIC_LENGTH) && 
                (encryptLength >= HDR_ENCRYPT_LENGTH) && (this.countStrings >= 6))
              {
                // Decodes the block in place, seeded by the serial key, so its inner checksum can
                // then be checked.
                DBSystem.code(this.header, this.offsetEncrypt, encryptLength, 
                  getSerialKey() & 0x7FFFFFFF, 1, 2, 16, 65535L);

                int checkSum = Value.getInt(this.header, HDR_CHK_ENCRYPT + this.offsetEncrypt);

                Value.putInt(268308478, this.header, HDR_CHK_ENCRYPT + this.offsetEncrypt);

                if (checkSum == checkSum(this.header, this.offsetEncrypt, encryptLength)) {
                  short pMode = getRawCatalogMode();

                  this.mode = 0;

                  // Moves the 6-bit configuration field from bits 5-10 to bits 3-8, giving a
                  // MODE_CONFIG value: a field of 3 becomes 24, MODE_CONFIG_STANDALONE1.
                  int sMode = (pMode & 0x7E0) >> 5 << 3;

                  // Level 0 or 1 marks the catalog for upgrade and grants no privilege. Higher
                  // levels get IMPLICIT for the listed configurations and BASIC for all others.
                  // Example: level 2 with field 3 gives 2 | 24 = 26.
                  switch (pMode & 0x1F) {
                  case 0:
                  case 1:
                    this.mode |= 67108864;

                    break;
                  default:
                    switch (sMode) {
                    case 8:
                    case 16:
                    case 24:
                    case 32:
                    case 56:
                    case 64:
                    case 72:
                      this.mode |= 2;

                      break;
                    case 40:
                    case 80:
                    case 88:
                      this.mode |= 4;

                      break;
                    default:
                      this.mode |= 4;
                    }
                  }

                  this.mode |= sMode;

                  this.path = inPath;

                  String catalogFile = getString(this.offsetStrings + HDR_CATALOG_PATH);

                  // An empty path string means the catalog directory; a relative one is resolved
                  // against it.
                  if (catalogFile.equals(""))
                    this.catalogPath = inPath;
                  else {
                    this.catalogPath = new File(catalogFile);
                    if (!this.catalogPath.isAbsolute()) {
                      this.catalogPath = new File(inPath, catalogFile);
                    }
                  }
                  String defaultFile = getString(this.offsetStrings + HDR_DEFAULT_PATH);

                  if (defaultFile.equals(""))
                    this.defaultPath = inPath;
                  else {
                    this.defaultPath = new File(defaultFile);
                    if (!this.defaultPath.isAbsolute()) {
                      this.defaultPath = new File(inPath, defaultFile);
                    }
                  }

                  ok = true;
                }
                // Checksum slots are zeroed in the kept header; write recomputes both.
                Value.putInt(0, this.header, HDR_CHK_ENCRYPT + this.offsetEncrypt); } 
              Value.putInt(0, this.header, HDR_CHK);
            }
          }
        }
      }
      in.close();
    } catch (FileNotFoundException e) {
    }
    catch (IOException e) {
    }
    return ok;
  }

  public void setUpgrade(short upgrade)
  {
    if (this.header != null) {
      short m = getRawCatalogMode();

      // Only raises the level; an equal or lower value changes nothing. Example: raw 0x0061 with
      // upgrade 2 becomes 0x0062, and MODE_UPGRADE_DATABASE is cleared from mode.
      if (upgrade > (m & 0x1F)) {
        Value.putShort(m & 0xFFFFFFE0 | upgrade, this.header, HDR_MODE + this.offsetEncrypt);

        this.mode &= -67108865;

        // Tells unlock to write the new raw mode back along with the lock release.
        this.modeChange = true;
      }
    }
  }

  public int unlock()
  {
    short upgrade = 0;

    // A mode of 0 makes lock leave the stored mode as it is; with no held control, unlock returns
    // 0 and does not touch the file.
    if ((this.modeChange) && (this.header != null)) {
      upgrade = getRawCatalogMode();
    }

    return this.control != null ? 
      lock(this.path, getCatalogName(), this.control, upgrade, false) : 
      0;
  }

  protected boolean write(File outPath, byte[] newHeader)
  {
    boolean ok = false;
    try
    {
      // Writes the start block and then the header; on failure the file is deleted, so no partial
      // header is left to be read.
      OutputStream out = new FileOutputStream(outPath);

      out.write(this.startHeader);
      out.write(newHeader);

      out.close();

      ok = true;
    }
    catch (IOException e) {
    }
    if (!ok)
      outPath.delete();
    return ok;
  }

  public boolean write(File path, byte[] headerData, String[] strings)
  {
    // Builds a new header from headerData. The fixed area is copied, the key block gets a fresh
    // checksum and is coded, the strings are laid out after the fixed area, and the timestamp and
    // outer checksum are set last. Entries of strings replace the first slots, while null entries
    // and slots past the array keep their stored strings.
    boolean ok = (path != null) && 
      (path.isDirectory()) && (headerData != null);

    if (ok) {
      int fixed = Value.getInt(headerData, HDR_LENGTH_FIXED);
      // Starts with one 4-byte length prefix per string, then adds each string's length.
      int newFixed = fixed + this.countStrings * 4;

      int i = 0;
      while (i < strings.length) {
        newFixed += getStringLength(headerData, i * 4 + this.offsetStrings, strings[(i++)]);
      }
      while (i < this.countStrings) {
        newFixed += getStringLength(headerData, i++ * 4 + this.offsetStrings, null);
      }

      byte[] newHeader = new byte[newFixed];

      Value.move(newHeader, 0, headerData, 0, fixed);

      int encryptLength = Value.getInt(newHeader, HDR_LENGTH_ENCRYPT);

      // The key block lies before the pointer table, so coding it now leaves the slots and string
      // data that putString writes afterwards uncoded.
      Value.putInt(268308478, newHeader, HDR_CHK_ENCRYPT + this.offsetEncrypt);

      Value.putInt(checkSum(newHeader, this.offsetEncrypt, encryptLength), newHeader, HDR_CHK_ENCRYPT + this.offsetEncrypt);

      DBSystem.code(newHeader, this.offsetEncrypt, encryptLength, 
        Value.getInt(newHeader, this.offsetEncrypt) & 0x7FFFFFFF, 1, 2, 16, 65535L);

      int pos = fixed;

      i = 0;
      while (i < strings.length) {
        pos = putString(headerData, newHeader, i * 4 + this.offsetStrings, strings[(i++)], pos);
      }
      while (i < this.countStrings) {
        pos = putString(headerData, newHeader, i++ * 4 + this.offsetStrings, null, pos);
      }

      java.util.Date time = new java.util.Date();

      // The first timestamp int counts months as year times 12 plus the zero-based month.
      long date = (time.getYear() + 1900) * 12 + time.getMonth();

      Value.putInt((int)date, newHeader, HDR_TIMESTAMP);

      date = (time.getDate() - 1) * 86400L + time.getHours() + time.getMinutes() + time.getSeconds();

      Value.putInt((int)date, newHeader, HDR_TIMESTAMP + 4);

      // Milliseconds within the second, scaled to nanoseconds: 250 ms gives 250000000.
      date = time.getTime() % 1000L * 1000000L;

      Value.putInt((int)date, newHeader, HDR_TIMESTAMP + 8);

      java.util.Calendar cal = java.util.Calendar.getInstance();

      // Calendar fields 0, 1, 2, 5, 7 and 14 are ERA, YEAR, MONTH, DAY_OF_MONTH, DAY_OF_WEEK and
      // MILLISECOND. The offset is negated and stored in seconds, so a zone one hour east of UTC
      // stores -3600.
      int timeZone = -cal.getTimeZone()
        .getOffset(cal.get(0), cal
        .get(1), cal.get(2), 
        cal.get(5), 
        cal.get(7), 
        cal
        .get(14));

      Value.putInt(timeZone / 1000, newHeader, HDR_TIMESTAMP + 12);

      Value.putInt(268308478, newHeader, HDR_CHK);
      // The outer checksum covers the whole new header, strings and timestamp included, so it must
      // be computed last.
      Value.putInt(checkSum(newHeader, 0, newFixed), newHeader, HDR_CHK);

      "FirstSQLCat ".getBytes(0, "FirstSQLCat ".length(), this.startHeader, 0);

      Value.putInt(newFixed, this.startHeader, HDR_LENGTH);

      // Both copies are written, and the result is true if either write succeeds.
      ok = write(new File(path, "firstsql.hdr"), newHeader);
      ok = (write(new File(path, "firstsql.bak"), newHeader) ? true : false) | ok;
    }

    return ok;
  }
}
