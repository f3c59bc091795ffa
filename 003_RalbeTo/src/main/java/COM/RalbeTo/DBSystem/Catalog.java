/*
 * Declares what a catalog exposes: its identity, mode word, path lookup, stored key values and
 * upgrade level. It also holds the integer codes that callers and implementers share. The mode
 * constants pack into one int: bit 0 read-only, bits 1-2 privilege, bits 3-8 configuration, plus
 * higher single-bit flags. Cache modes, path kinds, key selectors and log event codes are separate
 * code sets passed as arguments.
 */
package COM.RalbeTo.DBSystem;

import java.io.File;

public abstract interface Catalog {
  public static final int PWD_DECRYPT = 1;
  public static final int PWD_ENCRYPT = 2;
  public static final int DBCP_DECRYPT = 3;
  public static final int DBCP_ENCRYPT = 4;

  public static final int DEFAULT_PATH = 1;
  public static final int CATALOG_PATH = 2;
  public static final int LOG_PATH = 3;
  public static final int TEMP_PATH = 4;

  /**
   * Privilege values lie inside MODE_PRIVILEGE_MASK (bits 1-2), so exactly one of NONE, IMPLICIT,
   * BASIC or FULL applies at a time.
   */
  public static final int MODE_READONLY = 0x1;
  public static final int MODE_PRIVILEGE_MASK = 6;
  public static final int MODE_PRIVILEGE_NONE = 0;
  public static final int MODE_PRIVILEGE_IMPLICIT = 2;
  public static final int MODE_PRIVILEGE_BASIC = 4;
  public static final int MODE_PRIVILEGE_FULL = 6;
  /**
   * 504 is 63 shifted left by 3, so the configuration field holds codes 1 to 63, and each
   * MODE_CONFIG value below is its code times 8; for example MICRO1 is 1 << 3 and MACRO is 14 <<
   * 3.
   */
  public static final int MODE_CONFIG_MASK = 504;
  public static final int MODE_CONFIG_SHIFT = 3;

  public static final int MODE_CONFIG_MICRO1 = 8;
  public static final int MODE_CONFIG_MICRO2 = 16;
  public static final int MODE_CONFIG_STANDALONE1 = 24;
  public static final int MODE_CONFIG_STANDALONE2 = 32;
  public static final int MODE_CONFIG_STANDALONE3 = 40;
  public static final int MODE_CONFIG_STANDALONE4 = 48;
  public static final int MODE_CONFIG_MICROA = 56;
  public static final int MODE_CONFIG_MICROB = 64;
  public static final int MODE_CONFIG_MICROC = 72;
  public static final int MODE_CONFIG_MINIMAL = 80;
  public static final int MODE_CONFIG_BASIC = 88;
  public static final int MODE_CONFIG_NORMAL = 96;
  public static final int MODE_CONFIG_FULL = 104;
  public static final int MODE_CONFIG_MACRO = 112;

  public static final int MODE_ADMINISTRATOR = 512;
  public static final int MODE_ENTERPRISE = 1024;
  /**
   * In CatalogHeader this bit is set when the stored level is 0 or 1, and setUpgrade clears it.
   */
  public static final int MODE_UPGRADE_DATABASE = 67108864;

  /**
   * Cache modes are matched against a catalog's stored cache setting, not combined into the mode
   * word, so their values may overlap MODE_READONLY and MODE_PRIVILEGE_IMPLICIT.
   */
  public static final int MODE_FLASH = 1;
  public static final int MODE_TRANSIENT = 2;
  public static final int MODE_PERSISTENT = 0;
  public static final int MODE_JIT = 9;

  /**
   * Event codes are LOG_DBS_BASE plus an offset, from 1 through 13 and then 20 through 23.
   */
  public static final int LOG_DBS_BASE = 256;
  public static final int LOG_CONNECT = 257;
  public static final int LOG_DISCONNECT = 258;
  public static final int LOG_TRANS_BEGIN = 259;
  public static final int LOG_TRANS_COMMIT = 260;
  public static final int LOG_TRANS_ROLLBACK = 261;
  public static final int LOG_RECOVERY_BEGIN = 262;
  public static final int LOG_RECOVERY_END = 263;
  public static final int LOG_DEADLOCK_DETECT = 264;
  public static final int LOG_DEADLOCK_CLEAR = 265;
  public static final int LOG_STARTUP = 266;
  public static final int LOG_SHUTDOWN = 267;
  public static final int LOG_SESSION_START = 268;
  public static final int LOG_SESSION_END = 269;

  public static final int LOG_USER_MSG = 276;

  public static final int LOG_TRANS_ABORT = 277;
  public static final int LOG_SYSTEM_MSG = 278;
  public static final int LOG_SYSTEM_FAILURE = 279;

  public abstract int getCatalogId();

  public abstract int getCatalogMode();

  public abstract Object getCatalogMonitor();

  public abstract String getCatalogName();

  /**
   * Takes one of PWD_DECRYPT, PWD_ENCRYPT, DBCP_DECRYPT or DBCP_ENCRYPT.
   */
  public abstract long getEncryptDecrypt(int paramInt);

  public abstract short getLevel();

  public abstract int getMode();

  /**
   * Takes one of the path kinds DEFAULT_PATH, CATALOG_PATH, LOG_PATH or TEMP_PATH.
   */
  public abstract File getPath(int paramInt);

  public abstract short getUpgrade();

  public abstract void setUpgrade(short paramShort);
}
