/*
 * Capability and privilege flags for a database server, each a single bit of a long, so that one
 * long can hold several of them, combined with | and tested with &. The feature flags fill bits 0
 * to 37 in consecutive order and the privilege classes take bits 60 to 62, so the two groups never
 * overlap. READ_ONLY is an int and is not one of the mask bits.
 */
package COM.RalbeTo.Dbcp;

//-----------------------------------------------------------------------------
public interface ServerSystem {

  /**
   * Each value doubles the one before: 0x00001 is bit 0, 0x00002 bit 1, up to 0x80000 at bit 19.
   * Because no two flags share a bit, a test such as (mask & MULT_TRANS) != 0 isolates one
   * feature.
   */
  public final long ALL_PROC_CALLABLE    = 0x00001L;
  public final long ALL_TAB_SELECTABLE   = 0x00002L;
  public final long ALT_TAB_ADD_COL      = 0x00004L;
  public final long ALT_TAB_DROP_COL     = 0x00008L;
  public final long MULT_TRANS           = 0x00010L;
  public final long MIN_SQL              = 0x00020L;
  public final long CORE_SQL             = 0x00040L;
  public final long EXT_SQL              = 0x00080L;
  public final long ENT_92               = 0x00100L;
  public final long INT_92               = 0x00200L;
  public final long FULL_92              = 0x00400L;
  public final long FULL_OJ              = 0x00800L;
  public final long SCH_DML              = 0x01000L;
  public final long SCH_PROC             = 0x02000L;
  public final long SCH_TAB_DEF          = 0x04000L;
  public final long SCH_NDX_DEF          = 0x08000L;
  public final long SCH_PRIV_DEF         = 0x10000L;
  public final long CAT_DML              = 0x20000L;
  public final long CAT_PROC             = 0x40000L;
  public final long CAT_TAB_DEF          = 0x80000L;
  /**
   * The sequence continues in decimal: 1048576 is 0x100000, bit 20, directly after CAT_TAB_DEF at
   * bit 19.
   */
  public final long CAT_NDX_DEF         = 1048576L;
  public final long CAT_PRIV_DEF        = 2097152L;
  public final long POS_UPDATE          = 4194304L;
  public final long POS_DELETE          = 8388608L;
  public final long SEL_FOR_UPDATE     = 16777216L;
  public final long STORED_PROC        = 33554432L;
  public final long CURSOR_COMMIT      = 67108864L;
  public final long CURSOR_ROLLBACK    = 134217728L;
  public final long STNT_COMMIT        = 268435456L;
  public final long STNT_ROLLBACK      = 536870912L;
  public final long TRANS_READ_UNCOMMITTED
                                      = 1073741824L;
  /**
   * 2147483648 is 2^31, one past Integer.MAX_VALUE, so from here on the L suffix and the long type
   * are required; the flags run on to bit 37 at NO_DEFINITION_SCHEMA.
   */
  public final long TRANS_READ_COMMITTED
                                      = 2147483648L;
  public final long TRANS_READ_REPEATABLE
                                      = 4294967296L;
  public final long TRANS_SERIALIZABLE
                                      = 8589934592L;
  public final long TRANS_DDLDML     = 17179869184L;
  public final long TRANS_DDL_COMMIT = 34359738368L;
  public final long TRANS_DDL_IGNORE = 68719476736L;

// Set when the driver lacks the definition schema tables used for
// system catalog inspection.
  public final long NO_DEFINITION_SCHEMA = 137438953472L;

// Database privilege classes.

  public final long PRIV_IMPLICIT = 0x4000000000000000L;
  /**
   * Privilege classes use bits 62, 61 and 60, well clear of the feature bits 0 to 37, so both
   * kinds fit in one long without clashing; no flag here uses bit 63, the sign bit.
   */
  public final long PRIV_BASIC    = 0x2000000000000000L;
  public final long PRIV_FULL     = 0x1000000000000000L;
//-----------------------------------------------------------------------------

  public final int READ_ONLY = 1;

}
