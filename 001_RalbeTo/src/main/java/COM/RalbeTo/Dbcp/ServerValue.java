/*
 * Read-only view of a typed value: a type code, a subtype, a mark byte and a data object. The
 * constants name the codes that getType and getSubType return.
 */
package COM.RalbeTo.Dbcp;

public interface ServerValue
{
  /**
   * Main type codes occupy the high nibble, 0x10 to 0xE0. From 0x80 up they exceed Java's signed
   * byte range and need a (byte) cast, so BIGINT is stored as -128 and BLOB as -32. The groups
   * below reuse small numbers (0 is EXT, MISSING and DATE), so a number on its own does not
   * identify its group.
   */
  public final static byte
                     CHAR      = 0x10,
                     VCHAR    = 0x20,
                     WCHAR    = 0x30,
                     WVCHAR   = 0x40,
                     TINYINT   = 0x50,
                     SMALLINT = 0x60,
                     INT       = 0x70,
                     BIGINT   = (byte)0x80,
                     FLOAT    = (byte)0x90,
                     DOUBLE   = (byte)0xA0,
                     NUMERIC  = (byte)0xB0,
                     DATETIME = (byte)0xC0,
                     BIT       = (byte)0xD0,
                     BLOB     = (byte)0xE0,

                     EXT       = 0x00,

                     MISSING   = 0,
                     LOG       = 1,
                     BYTECODES = 2,

                     STATEMENT = 4,
                     RESULTSET = 5,

                     DATE           = 0,
                     TIMESTAMP      = 1,
                     TIME           = 2,
                     TIMESTAMPTZ  = 3,
                     TIMETZ         = 4,

                     YEAR           = 5,
                     YEARMONTH      = 6,
                     MONTH          = 7,
                     DAY            = 8,
                     DAYHOUR        = 9,
                     DAYMINUTE      = 10,
                     DAYSECOND      = 11,
                     HOUR           = 12,
                     HOURMINUTE     = 13,
                     HOURSECOND     = 14,
                     MINUTE         = 15,
                     MINUTESECOND   = 16,
                     SECOND         = 17;

  /**
   * Type and subtype return the codes above; getData returns the payload object, for example the
   * Long that SpecialStatement uses for its SMALLINT scope value.
   */
  public byte  getType ();
  public byte  getMark ();
  public byte  getSubType ();
  public Object getData ();
}
