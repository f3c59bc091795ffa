package COM.RalbeTo.DBSystem;

import java.io.File;

/**
 * An interface implemented by a Catalog object and used to identify a database and its
 * current state.
 */

public interface Catalog {

// Function Types

/**
 * Password decryption.
 */
int PWD_DECRYPT = 1;

/**
 * Password encryption.
 */
int PWD_ENCRYPT = 2;

/**
 * DBCP decryption.
 */
int DBCP_DECRYPT = 3;

/**
 * DBCP encryption.
 */
int DBCP_ENCRYPT = 4;

// Path Types

/**
 * Returns the default file path.
 */
int DEFAULT_PATH = 1;

/**
 * Returns the catalog file path.
 */
int CATALOG_PATH = 2;

/**
 * Returns the log file path.
 */
int LOG_PATH = 3;

/**
 * Returns the temporary file path.
 */
int TEMP_PATH = 4;

/**
 * Returns the journal forward storage path.
 */
int JOURNAL_FORWARD_PATH = 5;

// Modes

/**
  * Read-only mode.
 */
int MODE_READONLY = 0x00000001;

/**
 * This mask is used to retrieve the privilege mode.
 */
int MODE_PRIVILEGE_MASK = 0x00000006;

/**
 * No privileges.
 */
int MODE_PRIVILEGE_NONE = 0x00000000;

/**
 * Implicit privileges.
 */
int MODE_PRIVILEGE_IMPLICIT = 0x00000002;

/**
 * Basic privileges.
 */
int MODE_PRIVILEGE_BASIC = 0x00000004;

/**
 * Full privileges.
 */
int MODE_PRIVILEGE_FULL = 0x00000006;

/**
 * This mask is used to retrieve the configuration mode.
 */
int MODE_CONFIG_MASK = 0x000001F8;

/**
 * The configuration mode is obtained by shifting by this number of bits
 * to the right.
 */
int MODE_CONFIG_SHIFT = 3;

/**
 * Flag indicating that the catalog has been updated.
 */
int FLAG_UPDATED		= 0x00000001;

/**
 * Catalog ID property.
 */
int PROP_ID				= 0x00000001;

/**
 * Generation number property.
 */
int PROP_GEN			= 0x00000002;

/**
 * Copy property.
 */
int PROP_COPY			= 0x00000004;

// Configuration modes

int MODE_CONFIG_MICRO1 = 0x00000008;

/**
 * Configuration modes are field values in bits 3 to 8, read as (mode & MODE_CONFIG_MASK) >>
 * MODE_CONFIG_SHIFT. MODE_CONFIG_MICRO1 gives 1 and this one gives 2.
 */
int MODE_CONFIG_MICRO2 = 0x00000010;

/**
 * These values are not single bits: 0x18 is MICRO1 | MICRO2. After masking, compare a mode with
 * ==, not with &.
 */
int MODE_CONFIG_STANDALONE1 = 0x00000018;

int MODE_CONFIG_STANDALONE2 = 0x00000020;

int MODE_CONFIG_STANDALONE3 = 0x00000028;

int MODE_CONFIG_STANDALONE4 = 0x00000030;

/**
 * 0x38 >> 3 gives 7.
 */
int MODE_CONFIG_MICROA = 0x00000038;

int MODE_CONFIG_MICROB = 0x00000040;

int MODE_CONFIG_MICROC = 0x00000048;

int MODE_CONFIG_MINIMAL = 0x00000050;

int MODE_CONFIG_BASIC = 0x00000058;

/**
 * 0x60 >> 3 gives 12.
 */
int MODE_CONFIG_NORMAL = 0x00000060;

int MODE_CONFIG_FULL = 0x00000068;

/**
 * 0x70 >> 3 gives 14, the largest listed, while the six-bit field holds up to 63. The field stays
 * clear of the read-only bit 0, the privilege bits 1 and 2, and the administrator bit 9.
 */
int MODE_CONFIG_MACRO = 0x00000070;

/**
 * Administrator mode.
 */
int MODE_ADMINISTRATOR = 0x00000200;

/**
 * Enterprise mode.
 */
int MODE_ENTERPRISE = 0x00000400;

/**
 * This mask is used to retrieve the class mode.
 */
int MODE_CLASS_MASK = 0x00001800;

/**
 * No classes.
 */
int MODE_CLASS_NONE = 0x00000000;

/**
 * Built-in classes.
 */
int MODE_CLASS_BUILTIN = 0x00000800;

/**
 * SQL classes.
 */
int MODE_CLASS_SQL = 0x00001000;

/**
 * DDL classes.
 */
int MODE_CLASS_DDL = 0x00001800;

/**
 * Indicates the database needs to be upgraded.
 */
int MODE_UPGRADE_DATABASE = 0x04000000;

/**
 * Flash mode.
 */
int MODE_FLASH = 0x00000001;

/**
 * Transient mode.
 */
int MODE_TRANSIENT = 0x00000002;

/**
 * Persistent mode.
 */
int MODE_PERSISTENT = 0x00000000;

/**
 * JIT mode.
 */
int MODE_JIT = 0x00000009;

// States

/**
 * This mask is used to retrieve the state.
 */
int STATE_MASK = 0x0000000F;

/**
 * No state.
 */
int STATE_NULL = 0x00000000;

/**
 * Active state.
 */
int STATE_ACTIVE = 0x00000001;

/**
 * Stand-by state.
 */
int STATE_STANDBY = 0x00000002;

/**
 * Replica state.
 */
int STATE_REPLICA = 0x00000003;

/**
 * Backup state.
 */
int STATE_BACKUP = 0x00000004;

/**
 * Read-only state.
 */
int STATE_READONLY = 0x00000005;

/**
 * This mask is used to retrieve state shutdown bits.
 */
int STATE_SHUTDOWN_MASK = 0x000000F0;

/**
 * Recovered shutdown state.
 */
int STATE_SHUTDOWN_RECOVERED = 0x00000010;

/**
 * Lost shutdown state.
 */
int STATE_SHUTDOWN_LOST = 0x00000020;

/**
 * Restore shutdown state.
 */
int STATE_SHUTDOWN_RESTORE = 0x00000030;

/**
 * Forced shutdown state.
 */
int STATE_SHUTDOWN_FORCED = 0x00000040;

/**
 * Orphaned shutdown state.
 */
int STATE_SHUTDOWN_ORPHANED = 0x00000050;

/**
 * Stand-by synchronization.
 */
int STATE_SYNC_STANDBY = 0x00000100;

/**
 * Replica synchronization.
 */
int STATE_SYNC_REPLICA = 0x00000200;

/**
 * Backup synchronization.
 */
int STATE_SYNC_BACKUP = 0x00000400;

/**
 * Master synchronization.
 */
int STATE_SYNC_MASTER = 0x00000800;

/**
 * Prior stand-by state.
 */
int STATE_PRIOR_STANDBY = 0x00001000;

/**
 * Prior replica state.
 */
int STATE_PRIOR_REPLICA = 0x00002000;

/**
 * Prior backup state.
 */
int STATE_PRIOR_BACKUP = 0x00004000;

/**
 * Stand-by journal state.
 */
int STATE_JOURNAL_STANDBY = 0x00008000;

/**
 * Replica journal state.
 */
int STATE_JOURNAL_REPLICA = 0x00010000;

/**
 * Master journal state.
 */
int STATE_JOURNAL_MASTER = 0x00020000;

/**
 * Active stand-by state.
 */
int STATE_ACTIVE_STANDBY = 0x00040000;

int STATE_UPDATED = 0x00040000;

/**
 * The catalog is in Maintenance mode.
 */
int STATE_MAINT = 0x40000000;

// Events

/**
 * Reserved for DBS.
 */
int LOG_DBS_BASE = 256;

/**
 * Log a new connection.
 */
int LOG_CONNECT = 257;

/**
 * Log a disconnect.
 */
int LOG_DISCONNECT = 258;

/**
 * Log the beginning of a transaction.
 */
int LOG_TRANS_BEGIN = 259;

/**
 * Log a commit on a transaction.
 */
int LOG_TRANS_COMMIT = 260;

/**
 * Log a rollback of a transaction.
 */
int LOG_TRANS_ROLLBACK = 261;

/**
 * Log the beginning of a recovery.
 */
int LOG_RECOVERY_BEGIN = 262;

/**
 * Log the completion of a recovery.
 */
int LOG_RECOVERY_END = 263;

/**
 * Log a detected deadlock.
 */
int LOG_DEADLOCK_DETECT = 264;

/**
 * Log a deadlock clear.
 */
int LOG_DEADLOCK_CLEAR = 265;

/**
 * Log a startup.
 */
int LOG_STARTUP = 266;

/**
 * Log a shutdown.
 */
int LOG_SHUTDOWN = 267;

/**
 * Log a started session.
 */
int LOG_SESSION_START = 268;

/**
 * Log the end of a session.
 */
int LOG_SESSION_END = 269;

/**
 * Log a user message.
 */
int LOG_USER_MSG = 276;

/**
 * Log a transaction abort.
 */
int LOG_TRANS_ABORT = 277;

/**
 * Log a system message.
 */
int LOG_SYSTEM_MSG = 278;

/**
 * Log a system failure.
 */
int LOG_SYSTEM_FAILURE = 279;

// Methods

/**
 * Returns the encryption or decryption value for the given function type.
 *
 * @param type One of {@link Catalog#PWD_DECRYPT}, {@link Catalog#PWD_ENCRYPT},
 * {@link Catalog#DBCP_DECRYPT} or {@link Catalog#DBCP_ENCRYPT}.
 *
 * @return The encryption or decryption value.
 */
long getEncryptDecrypt(int type);

/**
 * Returns a catalog flag.
 *
 * @param flag Catalog flag type.
 *
 * @return Current flag.
 */
boolean getCatalogFlag(int flag);

/**
 * Sets or clears a catalog flag.
 *
 * @param flag Catalog flag type.
 * @param b Indicates whether the flag should be set or cleared.
 *
 * @return Flag result.
 */
boolean setCatalogFlag(int flag, boolean b);

/**
 * Returns a path assigned to a file.
 *
 * @param type Path type.
 *
 * @return File path specified by the type.
 */
File getPath(int type);

/**
 * Gets the database upgrade version.
 *
 * @return Upgrade version.
 */
short getUpgrade();

/**
 * Sets the upgrade version.
 *
 * @param ver Upgrade version setting.
 */
void setUpgrade(short ver);

/**
 * Returns the ID of the catalog.
 *
 * @return ID of the catalog.
 */
int getCatalogId();

/**
 * Returns the name of the catalog.
 *
 * @return Name of the catalog.
 */
String getCatalogName();

/**
 * Returns the catalog mode.
 *
 * @return Catalog mode.
 */
int getCatalogMode();

/**
 * Returns a string describing a list of catalogs.
 *
 * @return Formatted string.
 */
String getCatalogList();

/**
 * Returns a value from the catalog properties.
 *
 * @param prop This property defines the type of value to return.
 *
 * @return The value of the property.
 */
long getCatalogProp(int prop);

/**
 * Checks if the database name passed in matches the name of this catalog object.
 *
 * @param name Name to look for in this {@link Catalog} object
 *
 * @return True if the name passed in represents the database name for this
 * {@link Catalog} object.
 */
boolean isCatalog(String name);

/**
 * Returns the level of the catalog.
 *
 * @return Level of catalog.
 */
short getLevel();

/**
 * Returns the catalog monitor object.
 *
 * @return Catalog monitor object.
 */
Object getCatalogMonitor();

/**
 * Returns the mode in which the Catalog object was created.
 *
 * @return Mode.
 */
int getMode();

}
