/*
 * Keeps one database session's state and links it into a static, newest-first list of live
 * sessions, each holding its own linked list of statements. The static initializer builds two
 * tables. One maps package names to the simple class names a session may use. The other caches
 * class bytes by class name; the catalog queries in findDBClass and findDBClassDomain fill it on
 * demand, falling back to class files on disk. A session is typically connected, may start a
 * transaction, then commits, rolls back or aborts through endLock, and is finally dismantled by
 * remove(), which can trigger system shutdown.
 */
package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DTCompile;
import COM.RalbeTo.Dbcp.ServerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.util.Calendar;
import java.util.Hashtable;

public class DBSession 
{

   // class file bytes registered as COM.RalbeTo.Dbcp.Database
   private static final byte databaseBytes[] = 
   {
    -54, -2, -70, -66, 0, 3, 0, 45, 0, 37,
    7, 0, 21, 7, 0, 22, 7, 0, 35, 10,
    0, 3, 0, 9, 10, 0, 2, 0, 10, 10,
    0, 2, 0, 11, 9, 0, 1, 0, 12, 10,
    0, 2, 0, 13, 12, 0, 20, 0, 16, 12,
    0, 31, 0, 14, 12, 0, 32, 0, 15, 12,
    0, 34, 0, 27, 12, 0, 36, 0, 18, 1,
    0, 23, 40, 41, 76, 106, 97, 118, 97, 47,
    115, 113, 108, 47, 67, 111, 110, 110, 101, 99,
    116, 105, 111, 110, 59, 1, 0, 24, 40, 41,
    76, 106, 97, 118, 97, 47, 117, 116, 105, 108,
    47, 80, 114, 111, 112, 101, 114, 116, 105, 101,
    115, 59, 1, 0, 3, 40, 41, 86, 1, 0,
    35, 40, 76, 67, 79, 77, 47, 82, 97, 108,
    98, 101, 84, 111, 47, 68, 98, 99, 112,
    47, 74, 97, 118, 97, 73, 110, 116, 101, 114,
    102, 97, 99, 101, 59, 41, 86, 1, 0, 21,
    40, 76, 106, 97, 118, 97, 47, 108, 97, 110,
    103, 47, 83, 116, 114, 105, 110, 103, 59, 41,
    86, 1, 0, 8, 60, 99, 108, 105, 110, 105,
    116, 62, 1, 0, 6, 60, 105, 110, 105, 116,
    62, 1, 0, 25, 67, 79, 77, 47, 82, 97,
    108, 98, 101, 84, 111, 47, 68, 98, 99,
    112, 47, 68, 97, 116, 97, 98, 97, 115, 101,
    1, 0, 30, 67, 79, 77, 47, 82, 97, 108,
    98, 101, 84, 111, 47, 68, 98, 99, 112,
    47, 74, 97, 118, 97, 73, 110, 116, 101, 114,
    102, 97, 99, 101, 1, 0, 4, 67, 111, 100,
    101, 1, 0, 13, 67, 111, 110, 115, 116, 97,
    110, 116, 86, 97, 108, 117, 101, 1, 0, 13,
    68, 97, 116, 97, 98, 97, 115, 101, 46, 106,
    97, 118, 97, 1, 0, 10, 69, 120, 99, 101,
    112, 116, 105, 111, 110, 115, 1, 0, 32, 76,
    67, 79, 77, 47, 82, 97, 108, 98, 101, 84,
    111, 47, 68, 98, 99, 112, 47, 74, 97,
    118, 97, 73, 110, 116, 101, 114, 102, 97, 99,
    101, 59, 1, 0, 15, 76, 105, 110, 101, 78,
    117, 109, 98, 101, 114, 84, 97, 98, 108, 101,
    1, 0, 14, 76, 111, 99, 97, 108, 86, 97,
    114, 105, 97, 98, 108, 101, 115, 1, 0, 10,
    83, 111, 117, 114, 99, 101, 70, 105, 108, 101,
    1, 0, 13, 103, 101, 116, 67, 111, 110, 110,
    101, 99, 116, 105, 111, 110, 1, 0, 13, 103,
    101, 116, 80, 114, 111, 112, 101, 114, 116, 105,
    101, 115, 1, 0, 10, 105, 110, 105, 116, 105,
    97, 108, 105, 122, 101, 1, 0, 4, 106, 97,
    118, 97, 1, 0, 16, 106, 97, 118, 97, 47,
    108, 97, 110, 103, 47, 79, 98, 106, 101, 99,
    116, 1, 0, 3, 108, 111, 103, 0, 33, 0,
    1, 0, 3, 0, 0, 0, 1, 0, 10, 0,
    34, 0, 27, 0, 0, 0, 6, 0, 9, 0,
    36, 0, 18, 0, 1, 0, 23, 0, 0, 0,
    46, 0, 2, 0, 1, 0, 0, 0, 14, -78,
    0, 7, -58, 0, 10, -78, 0, 7, 42, -74,
    0, 8, -79, 0, 0, 0, 1, 0, 28, 0,
    0, 0, 14, 0, 3, 0, 0, 0, 13, 0,
    6, 0, 14, 0, 13, 0, 11, 0, 9, 0,
    31, 0, 14, 0, 1, 0, 23, 0, 0, 0,
    39, 0, 1, 0, 0, 0, 0, 0, 15, -78,
    0, 7, -58, 0, 10, -78, 0, 7, -74, 0,
    5, -80, 1, -80, 0, 0, 0, 1, 0, 28,
    0, 0, 0, 6, 0, 1, 0, 0, 0, 18,
    0, 9, 0, 32, 0, 15, 0, 1, 0, 23,
    0, 0, 0, 39, 0, 1, 0, 0, 0, 0,
    0, 15, -78, 0, 7, -58, 0, 10, -78, 0,
    7, -74, 0, 6, -80, 1, -80, 0, 0, 0,
    1, 0, 28, 0, 0, 0, 6, 0, 1, 0,
    0, 0, 22, 0, 9, 0, 33, 0, 17, 0,
    1, 0, 23, 0, 0, 0, 43, 0, 1, 0,
    1, 0, 0, 0, 11, -78, 0, 7, -57, 0,
    7, 42, -77, 0, 7, -79, 0, 0, 0, 1,
    0, 28, 0, 0, 0, 14, 0, 3, 0, 0,
    0, 26, 0, 6, 0, 27, 0, 10, 0, 24,
    0, 1, 0, 20, 0, 16, 0, 1, 0, 23,
    0, 0, 0, 29, 0, 1, 0, 1, 0, 0,
    0, 5, 42, -73, 0, 4, -79, 0, 0, 0,
    1, 0, 28, 0, 0, 0, 6, 0, 1, 0,
    0, 0, 8, 0, 8, 0, 19, 0, 16, 0,
    1, 0, 23, 0, 0, 0, 33, 0, 1, 0,
    0, 0, 0, 0, 5, 1, -77, 0, 7, -79,
    0, 0, 0, 1, 0, 28, 0, 0, 0, 10,
    0, 2, 0, 0, 0, 10, 0, 4, 0, 8,
    0, 1, 0, 30, 0, 0, 0, 2, 0, 25
   };

   /**
    * Head of the singly linked session list threaded through chain. add() pushes new sessions at
    * the front and the static remove() unlinks them, both under the class lock.
    */
   public static DBSession base = null;
   /**
    * Local time zone offset in seconds, negated, fixed once at class load. For a zone one hour
    * ahead of UTC, getOffset returns 3600000 ms, so this becomes -3600. It is the default for each
    * session's timeZone.
    */
   public static final int baseTimezone;

   /**
    * Class name to class file bytes. extractDBClass adds entries on a cache miss without replacing
    * existing ones. Access is guarded by synchronizing on the table itself.
    */
   protected static Hashtable hashDBClass = new Hashtable();
   /**
    * Shared by several packages in hashPackage to mean "any class in this package" (see
    * checkClass). A put into it would restrict every one of those packages at once, so it must
    * stay empty.
    */
   protected static final Hashtable emptyHash = new Hashtable();
   /**
    * Package name to a table of allowed simple class names. Each table maps a name to itself
    * through putHash, so a lookup yields non-null exactly when the name is present.
    */
   protected static final Hashtable hashPackage = new Hashtable();

   static 
   {
      Calendar timeDefine = Calendar.getInstance();

      // The Calendar fields of the current moment are passed so that daylight saving in effect
      // when the class loads is included. Dividing by 1000 turns milliseconds into seconds.
      baseTimezone = -timeDefine.getTimeZone().getOffset(
         timeDefine.get(Calendar.ERA), 
         timeDefine.get(Calendar.YEAR), 
         timeDefine.get(Calendar.MONTH), 
         timeDefine.get(Calendar.DAY_OF_MONTH), 
         timeDefine.get(Calendar.DAY_OF_WEEK), 
         timeDefine.get(Calendar.MILLISECOND)) / 1000;
   		
      Hashtable hashLang = new Hashtable();
  
      putHash(hashLang, "Object");
      putHash(hashLang, "String");
      putHash(hashLang, "Number");
      putHash(hashLang, "Character");
      putHash(hashLang, "Byte");
      putHash(hashLang, "Short");
      putHash(hashLang, "Integer");
      putHash(hashLang, "Long");
      putHash(hashLang, "Float");
      putHash(hashLang, "Double");
      putHash(hashLang, "Boolean");
      putHash(hashLang, "Void");
      putHash(hashLang, "Math");
      putHash(hashLang, "Class");
      putHash(hashLang, "StringBuffer");
      putHash(hashLang, "Throwable");
      putHash(hashLang, "Exception");
      putHash(hashLang, "ArithmeticException");
      putHash(hashLang, "ArrayIndexOutOfBoundsException");
      putHash(hashLang, "ArrayStoreException");
      putHash(hashLang, "ClassCastException");
      putHash(hashLang, "ClassNotFoundException");
      putHash(hashLang, "CloneNotSupportedException");
      putHash(hashLang, "IllegalAccessException");
      putHash(hashLang, "IllegalArgumentException");
      putHash(hashLang, "IllegalMonitorStateException");
      putHash(hashLang, "IllegalStateException");
      putHash(hashLang, "IllegalThreadStateException");
      putHash(hashLang, "IndexOutOfBoundsException");
      putHash(hashLang, "InstantiationException");
      putHash(hashLang, "InterruptedException");
      putHash(hashLang, "NegativeArraySizeException");
      putHash(hashLang, "NoSuchFieldException");
      putHash(hashLang, "NoSuchMethodException");
      putHash(hashLang, "NullPointerException");
      putHash(hashLang, "NumberFormatException");
      putHash(hashLang, "RuntimeException");
      putHash(hashLang, "SecurityException");
      putHash(hashLang, "StringIndexOutOfBoundsException");
      putHash(hashLang, "UnsupportedOperationException");
      putHash(hashLang, "AbstractMethodError");
      putHash(hashLang, "ClassCircularityError");
      putHash(hashLang, "ClassFormatError");
      putHash(hashLang, "Error");
      putHash(hashLang, "ExceptionInInitializerError");
      putHash(hashLang, "IllegalAccessError");
      putHash(hashLang, "IncompatibleClassChangeError");
      putHash(hashLang, "InstantiationError");
      putHash(hashLang, "InternalError");
      putHash(hashLang, "LinkageError");
      putHash(hashLang, "NoClassDefFoundError");
      putHash(hashLang, "NoSuchFieldError");
      putHash(hashLang, "NoSuchMethodError");
      putHash(hashLang, "OutOfMemoryError");
      putHash(hashLang, "StackOverflowError");
      putHash(hashLang, "UnknownError");
      putHash(hashLang, "UnsupportedClassVersionError");
      putHash(hashLang, "VerifyError");
      putHash(hashLang, "VirtualMachineError");
      putHash(hashLang, "Cloneable");
      putHash(hashLang, "Comparable");
      hashPackage.put("java.lang", hashLang);

      // Mapping a package to emptyHash admits every class name in it, so java.math, java.text,
      // java.util, java.sql and the reflection packages are open without listing classes.
      hashPackage.put("java.math", emptyHash);
      Hashtable hashIO = new Hashtable();

      putHash(hashIO, "Serializable");
      putHash(hashIO, "Externalizable");
      putHash(hashIO, "DataInput");
      putHash(hashIO, "DataOutput");
      putHash(hashIO, "FileFilter");
      putHash(hashIO, "FilenameFilter");
      putHash(hashIO, "ObjectInput");
      putHash(hashIO, "ObjectOutput");
      putHash(hashIO, "OutputStream");
      putHash(hashIO, "BufferedInputStream");
      putHash(hashIO, "BufferedOutputStream");
      putHash(hashIO, "BufferedReader");
      putHash(hashIO, "BufferedWriter");
      putHash(hashIO, "ByteArrayInputStream");
      putHash(hashIO, "ByteArrayOutputStream");
      putHash(hashIO, "CharArrayInputStream");
      putHash(hashIO, "CharArrayOutputStream");
      putHash(hashIO, "DataInputStream");
      putHash(hashIO, "DataOutputStream");
      putHash(hashIO, "FilterInputStream");
      putHash(hashIO, "FilterOutputStream");
      putHash(hashIO, "FilterReader");
      putHash(hashIO, "FilterWriter");
      putHash(hashIO, "InputStreamReader");
      putHash(hashIO, "LineNumberReader");
      putHash(hashIO, "ObjectInputStream");
      putHash(hashIO, "ObjectOutputStream");
      putHash(hashIO, "OutputStreamWriter");
      putHash(hashIO, "PipedInputStream");
      putHash(hashIO, "PipedOutputStream");
      putHash(hashIO, "PipedReader");
      putHash(hashIO, "PipedWriter");
      putHash(hashIO, "PrintStream");
      putHash(hashIO, "PrintWriter");
      putHash(hashIO, "PushbackInputStream");
      putHash(hashIO, "PushbackReader");
      putHash(hashIO, "Reader");
      putHash(hashIO, "StreamTokenizer");
      putHash(hashIO, "StringBufferInputStream");
      putHash(hashIO, "StringReader");
      putHash(hashIO, "StringWriter");
      putHash(hashIO, "Writer");
      putHash(hashIO, "InputStream");
      putHash(hashIO, "CharConversionException");
      putHash(hashIO, "EOFException");
      putHash(hashIO, "FileNotFoundException");
      putHash(hashIO, "InterruptedIOException");
      putHash(hashIO, "InvalidClassException");
      putHash(hashIO, "InvalidObjectException");
      putHash(hashIO, "IOException");
      putHash(hashIO, "NotActiveException");
      putHash(hashIO, "NotSerializableException");
      putHash(hashIO, "ObjectStreamException");
      putHash(hashIO, "OptionalDataException");
      putHash(hashIO, "StreamCorruptedException");
      putHash(hashIO, "SyncFailedException");
      putHash(hashIO, "UnsupportedEncodingException");
      putHash(hashIO, "UTFDataFormatException");
      putHash(hashIO, "WriteAbortedException");
      hashPackage.put("java.io", hashIO);
	  hashPackage.put("java.text", emptyHash);
	  hashPackage.put("java.util", emptyHash);

      // Only these three simple names pass checkClass for COM.RalbeTo.Dbcp; any other class in
      // that package is rejected.
      Hashtable hashDbcp = new Hashtable();
      putHash(hashDbcp, "JavaInterface");
      putHash(hashDbcp, "YearMonth");
      putHash(hashDbcp, "DayTime");
      hashPackage.put("COM.RalbeTo.Dbcp", hashDbcp);

      hashPackage.put("java.sql", emptyHash);
      hashPackage.put("sun.reflect", emptyHash);
      // the same serialization accessors on Java 9 and later
      hashPackage.put("jdk.internal.reflect", emptyHash);

      hashDBClass.put("COM.RalbeTo.Dbcp.Database", 
                  databaseBytes);
      // DriverManager hands the driver only to code whose loader finds the same class, so an
      // empty entry defers it to the system loader (DriverManager.getConnection("") in Java code)
      hashDBClass.put("COM.RalbeTo.Dbcp.DbcpDriver", new byte[0]);
   }

   /**
    * Head of this session's statement list, newest first, threaded through DBStnt.chain. The
    * static remove() unlinks the session only while this is null.
    */
   public DBStnt head = null;
   public DBTransaction transaction = null;
   public DBUserCatalog catalog = null;
   public Object lockSession = null;
   /**
    * Seconds to add to local time, copied from baseTimezone. Each session may override it.
    */
   public int timeZone = baseTimezone;
   public DBCtl control = null;
   public PrintWriter debugOut = null;
   /**
    * trace and tracel emit only when debugLevel is greater than the call's level. With the default
    * 5, levels 0 to 4 pass. connect() replaces this with control.getFlag(1).
    */
   public int debugLevel = 5;
   /**
    * -1 sets every bit, so any nonzero mask passed to trace or tracel passes until connect() loads
    * control.getFlag(2).
    */
   public int debugMask = -1;
   public String currentUser = null;
   public String sessionUser = null;
   public String systemUser = null;
   public String database = null;
   public String userDatabase = null;
   public String catalogName = "firstsql";
   /**
    * Selects the storage behaviour tested in checkMode. The code handles 0, 1, 2 and 9. 0 is the
    * default and is restored by connect().
    */
   public int cacheMode = 0;
   /**
    * Set together by connect(int) from cacheMode. All four are 1 by default, all 2 for cacheMode
    * 1, and 10/26/2/2 for cacheMode 2.
    */
   public int catMeta = 1;
   public int baseMeta = 1;
   public int tempMeta = 1;
   public int indexMeta = 1;

   /**
    * Assigned in add() from the incremented lastId, so the first session gets 1. It also keys the
    * log lock in startTransactions and prefixes tracel output.
    */
   public long id;
   public DBSession chain;

   /**
    * Field initializers, including dbClassLoader, run before this body, so the session is fully
    * initialized when add() makes it visible to other threads through base.
    */
   public DBSession()
   {
      add(this);
   }

   public boolean abortSession() 
      throws DBException 
   {
      // Passes TRANSACTION_ABORT (3) to endLock. commitSession and rollbackSession pass 1 and 2
      // the same way.
      return endLock(3);
   }

   public static synchronized void add(DBSession session)
   {
      // Pushes onto the front of the list. The increment of lastId happens under the same class
      // lock as the list update, so concurrent sessions never share an id.
      session.chain = base;
      base = session;
      session.id = ++lastId;
   }

   public synchronized void addStnt(DBStnt stmt)
   {
      // Sets the statement's owning session and pushes the statement on the front of head.
      // removeStnt undoes the linking.
      stmt.session = this;
      stmt.chain = head;
      head = stmt;
   }

   public void checkBreak()
      throws DBException
   {
      // control must be set before this is called. The fuller static check runs only when the
      // control reports a pending break or DBSystem.serverBreak is raised, which keeps the common
      // path cheap.
      if (control.checkBreak() != 0 || DBSystem.serverBreak)
         checkBreak(control);
   }

   public static void checkBreak(DBCtl controlX)
      throws DBException
   {
      try 
      {
         // A system-wide break is checked first. Its exception is logged with a "!!!!" prefix when
         // a debug writer exists and is then rethrown unchanged.
         DBSystem.checkBreak();
      } 
      catch (DBException x) 
      {
         PrintWriter out = controlX.getDebugOut(0);

		 if (out != null)
			out.println("!!!!" + x);
         throw x;
      }

      synchronized (controlX) 
      {
         // Reading the break code and clearing it happen under the control's lock, so two threads
         // sharing this control cannot both see and throw the same break.
         int rc = controlX.checkBreak();

         if (rc != 0) 
         {
            // The break code becomes the exception's code and the exception is marked as a break.
            // setBreak(null) is called on the control before the throw.
            DBException ex = new DBException(rc, "Kill Session");
            ex.setBreak();
            PrintWriter out = controlX.getDebugOut(0);

			if (out != null)
			   out.println(">>>>" + ex);
            controlX.setBreak(null);
            throw ex;
         }
      }
   }

   /**
    * Allows a fully qualified class name only if its exact package is listed and either the
    * package's table is empty or holds the simple name. For example, java.lang.String passes,
    * java.lang.Thread fails (not listed), java.util.Vector passes (open package),
    * java.util.concurrent.Future fails (that package is not a key) and Foo fails (no dot).
    */
   public static boolean checkClass(String nameClass)
   {
      int pos = nameClass.lastIndexOf(".");
      boolean result = pos >= 0;

      if (result) 
      {
         Hashtable hash = (Hashtable) hashPackage.get(nameClass.substring(0, pos));

         result = hash != null &&
                  (hash.size() == 0 || hash.get(nameClass.substring(pos+1)) != null);
      }
      return result;
   }

   /**
    * Answers feature questions from cacheMode and the control's settings. It returns false when
    * there is no control or the mode is not one of the MODE_ constants handled below.
    */
   public boolean checkMode(int mode)
   {
      boolean result = false;

      if (control != null) 
      {
         switch (mode) 
         {
            case MODE_FILE:
               // Only cacheMode 1 is excluded. MODE_CACHE below is the converse and excludes only
               // 0, so cacheMode 2 and 9 answer true to both.
               result = cacheMode != 1;
               break;
            case MODE_CACHE:
               result = cacheMode != 0;
               break;
            case MODE_PERSISTENT:
               result = cacheMode == 0 || cacheMode == 9;
               break;
            case MODE_JIT:
               result = cacheMode == 9;
               break;
            case MODE_DDL:
            case MODE_DDL_USER:
               result = true;
               break;
            case MODE_LEVEL_BETA2:
               result = control.getUpgrade() >= 2;
               break;
            case MODE_PRIVILEGE_FULL:
               // Bits 2 and 4 of the catalog mode encode the privilege scheme. 6 means both are
               // set and the scheme is full.
               result = (control.getCatalogMode() & 6) == 6;
               break;
            case MODE_PRIVILEGE_IMPLICIT:
               {
                  int privilege = control.getCatalogMode() & 6;
   
                  // Bit 2 alone selects implicit privileges. With neither bit set, the upgrade
                  // level decides: below 2 means implicit, and MODE_PRIVILEGE_BASIC takes level 2
                  // and above.
                  result = privilege == 2 ||
                           (privilege == 0 && control.getUpgrade() < 2);
               }
               break;
            case MODE_PRIVILEGE_BASIC:
               {
                  int privilege = control.getCatalogMode() & 6;
   
                  result = privilege == 4 ||
                           (privilege == 0 && control.getUpgrade() >= 2);
               }
               break;
            case MODE_UPGRADE_DATABASE:
               result = (control.getCatalogMode() & 0x4000000) != 0;
               break;
         }
      }
      return result;
   }

   public boolean commitSession() 
      throws DBException
   {
      return endLock(1);
   }

   public DTCompile connect() 
      throws ClassNotFoundException, 
             DBException 
   {
      return connect(0);
   }

   /**
    * The upgrade check runs before any state changes, and it returns false when control is null.
    * cacheMode and the meta fields are updated before the checks that can throw, so a rejected
    * call still leaves them changed. Without a control, nothing is compiled and null is returned.
    */
   public DTCompile connect(int newCacheMode) 
      throws ClassNotFoundException, 
             DBException 
   {
      boolean checkUpgrade = checkMode(MODE_UPGRADE_DATABASE);

      cacheMode = newCacheMode;
      catMeta = baseMeta = tempMeta = indexMeta = 1;
      switch (cacheMode) 
      {
         case 1:
            // cacheMode 1 and 2 may not be combined with a pending database upgrade, which fails
            // with code 102 and an empty message.
            catMeta = baseMeta = tempMeta = indexMeta = 2;
            if (checkUpgrade)
               throw new DBException(102, "");
            break;
         case 2:
            catMeta = 10;
            baseMeta = 26;
            tempMeta = indexMeta = 2;
            if (checkUpgrade)
               throw new DBException(102, "");
            break;
      }

      DTCompile result = null;

      if (control != null) 
      {
         catalogName = control.getCatalogName();
         // The new DTCompile serves as this session's catalog, and its session back-reference is
         // set to this session.
         result = new DTCompile(this);
         catalog = result;
         catalog.session = this;
         debugLevel = control.getFlag(1);
         debugMask = control.getFlag(2);
      }
      return result;
   }

   /**
    * Authenticates a user and leaves the login settings on the stack. It returns 0 on success, 134
    * when the catalog has no such user and 135 on a wrong password. In cacheMode 1, no lookup is
    * made: a type-19 zero and the user name are pushed and 0 is returned.
    */
   public int connect(ValueStack stack, 
                      String user, 
                      String passwd) 
      throws ServerException 
   {
      if (cacheMode == 1) 
      {
         stack.pushValue((byte) 19, new Long(0));
         stack.pushValue((byte) 69, user);
         return 0;
      }

      try 
      {
         int result = 0;

         if (catalog.udtSearch(stack, user)) 
         {
            // udtSearch leaves the stored password deepest and the mode on top, so the pops run
            // mode, auto-commit, password.
            Value mode = stack.popValue();
            Value autoCommit = stack.popValue();
            String passWord = stack.popValue().toString();

            // An empty stored password accepts any input. Otherwise the given password is passed
            // through DBSystem.code twice, first with key 3 and then key 2 from the control, each
            // masked with 0x7FFFFFFF to a non-negative int, and the result must equal the stored
            // value.
            if (passWord.length() == 0 || 
                passWord.equals(DBSystem.code(
                  DBSystem.code(passwd, 
                                (int)control.getEncryptDecrypt(3) & 
                                0x7FFFFFFF, 
                                1), 
                  (int)control.getEncryptDecrypt(2) & 
                  0x7FFFFFFF, 
                  1))) 
            {
               // Pushed back in reverse order of the pops, so the caller finds the mode on top and
               // auto-commit beneath it, as udtSearch left them.
               stack.pushValue(autoCommit);
               stack.pushValue(mode);
            } 
            else
               result = 135;
         } 
         else
            result = 134;
         return result;
      } 
      catch (DBException x) 
      {
         throw dbException(x);
      }
   }

   ServerException dbException(Throwable x)
   {
      return null;
   }

   /**
    * Holds the class lock while walking the list, so sessions cannot be added or removed during
    * the dump. Per-session locks are shown from level 20 with detail from 30, and the global lock
    * report is detailed from level 10.
    */
   public static synchronized void dumpAll(PrintWriter out, int level)
   {
      out.println("dumpAll()");
      for (DBSession session = base; session != null; 
          session = session.chain) 
      {
         out.println("session:" + session.id + 
                     " lockSession=" + session.lockSession + 
                     " ...");
         if (session.lockSession != null && level >= 20)
            DBLock.publishLocks(session.lockSession, out, level >= 30);
      }

      DBLock.publishLocks(out, level >= 10);
   }

   /**
    * Returns false when no transaction exists. The session's locks are cleared whatever endLog
    * reports, and with the same close flag (1 commit, 2 rollback, 3 abort).
    */
   public boolean endLock(int closeFlag) 
      throws DBException 
   {
      boolean opened = transaction != null && transaction.endLog(closeFlag);

      if (lockSession != null)
         DBLock.clear(lockSession, closeFlag);
      return opened;
   }

   /**
    * Looks up the class bytes for a key in the cache first. On a miss, StackCtl(5, 1) leaves a
    * value on the stack. A marked value sends the lookup to a class file named after the key.
    * Otherwise the value's object must be a DBLocator or a String, and any other object yields
    * null.
    */
   protected byte[] extractDBClass(ValueStack stack, Value classKey)
   {
      Object obj;
      byte[] bytes;
      String key = classKey.toString();

      synchronized (hashDBClass) 
      {
         bytes = (byte [])hashDBClass.get(key);
      }

      if (bytes == null) 
      {
         new StackCtl(5, 1).exec(stack);
         Value value = stack.popValue();

         if (value.getMark() != 0) 
            bytes = loadClassBytes(key);
         else
         {
            try 
            {
               obj = ((ValueDescr)value).obj;

               if (obj instanceof DBLocator)
               {
                  DBLocator lct = (DBLocator)obj;

                  bytes = new byte[lct.size()];
                  lct.toBytes(bytes, 0);
               }
               else if (obj instanceof String)
               {
                  String str = (String)obj;

                  bytes = new byte[str.length()];
                  // This deprecated String.getBytes form keeps only the low 8 bits of each char,
                  // so a string of n chars gives exactly n bytes.
                  str.getBytes(0, bytes.length, bytes, 0);
               }
            } 
            catch (ServerException x) 
            {
               // A failure here returns null and leaves the cache untouched, so a later call will
               // try the lookup again.
               return null;
            }
         }

         if (bytes != null)
         {
            // The cache lock is not held while loading, so two threads may both load the same key.
            // Only the first result is stored, but each caller returns the bytes it loaded itself.
            synchronized (hashDBClass) 
            {
               if (hashDBClass.get(key) == null)
                  hashDBClass.put(key, bytes);
            }
         }
      }
      return bytes;
   }

   /**
    * Cache-first lookup by class name. On a miss, the name is pushed as a type-69 value and the
    * catalog query in findDBClass is run. A DBException yields null instead of propagating.
    */
   byte[] fetchDBClass(String name)
   {
      byte[] bytes;

      synchronized (hashDBClass) 
      {
         bytes = (byte [])hashDBClass.get(name);
      }

      tracel(2, 0, "fetchDBClass(" + name + ") " + bytes);
      if (bytes == null) 
      {
         ValueStack stack = new ValueStack(catalog);
         
         stack.pushValue((byte) 69, name);
         try 
         {
            bytes = findDBClass(stack);

            if (bytes != null) 
            {
               // A successful lookup leaves nine values from the query row on the stack. They are
               // discarded here, since only the returned bytes are used.
               for (int i = 0; i < 9; i++)
                  stack.popValue();
            }
         } 
         catch (DBException x) 
         {
            bytes = null;
         }
      }
      return bytes;
   }

   /**
    * Pops the class name and binds it as query parameter 0, then runs the catalog query in two
    * steps. The bytes are extracted only when the second step returns 0; otherwise null is
    * returned and the stack is left as the query left it.
    */
   public byte[] findDBClass(ValueStack stack)
      throws DBException
   {
      Value key = stack.popValue();

      catalog.bind.putValue(key, 0, 0);
      catalog.djt.exec(stack, 0);
      if (catalog.djt.exec(stack, 1) == 0) 
      {
         return extractDBClass(stack, key);
      } 
      return null;
   }

   public byte[] findDBClassDomain(ValueStack stack)
      throws DBException
   {
      // The three pops bind parameters 2, 1, 0 in that order, so the caller must push parameter 0
      // first and parameter 2 last.
      catalog.bind.putValue(stack.popValue(), 2, 0);
      catalog.bind.putValue(stack.popValue(), 1, 0);
      catalog.bind.putValue(stack.popValue(), 0, 0);
      catalog.dct.exec(stack, 0);
      if (catalog.dct.exec(stack, 1) == 0) 
      {
         // After the query succeeds, StackCtl(6, 1) places the class key on top of the stack,
         // which is then popped and resolved like a direct lookup.
         new StackCtl(6, 1).exec(stack);
         return extractDBClass(stack, stack.popValue());
      } 
      return null;
   }

   /**
    * Returns null instead of throwing when the session's class loader cannot find or define the
    * class, so callers test for null.
    */
   public Class getDBClass(String name)
   {
      try 
      {
         return dbClassLoader.loadClass(name);
      } 
      catch (ClassNotFoundException x) 
      {
         return null;
      } 
      catch (NoClassDefFoundError x) 
      {
         return null;
      }
   }

   public ObjectInputStream getDBObjectInputStream(InputStream io)
      throws IOException, StreamCorruptedException
   {
      return new DBObjectInputStream(io, this);
   }

   public File getDataSpace(String dataSpace, int mode) 
   {
      File dataPath;

      // Mode 4 uses the control's path 2 and every other mode uses path 1. A session without a
      // control falls back to DEFAULTPATH.
      if (control != null) 
      {
         switch (mode) 
         {
            case 4:
               dataPath = control.getPath(2);
               break;
            default:
               dataPath = control.getPath(1);
               break;
         }
      } 
      else
         dataPath = DEFAULTPATH;
      return dataPath;
   }

   public File getFilePath(String dataSpace, String pathName, int mode) 
   {
      // A null path name yields null rather than the data directory itself.
      return pathName != null ? new File(getDataSpace(dataSpace, mode), pathName) : null;
   }

   /**
    * Reads the whole file into memory. Any IOException, including a missing file, yields null. The
    * stream is closed in finally, and a failure while closing is ignored so it cannot replace the
    * result.
    */
   protected byte[] loadClassBytes(File file)
   {
      byte[] bytes;
      InputStream stream = null;

      tracel(2, 0, "... loading \"" + file + "\"");
      try 
      {
         ByteArrayOutputStream elements = new ByteArrayOutputStream();

         stream = new FileInputStream(file);
         int chr;
         while ((chr = stream.read()) != -1)
            elements.write(chr);
         bytes = elements.toByteArray();
      } 
      catch (IOException x) 
      {
         bytes = null;
      } 
      finally
      {
         try 
         {
            if (stream != null) 
               stream.close();
         } 
         catch (IOException x) 
         {
         }
      }
      tracel(3, 0, "load success=" + (bytes != null));
      return bytes;
   }

   /**
    * A dotted name is first tried as an absolute path from the file-system root. On Unix, a.b.C
    * becomes /a/b/C.class. If that file is missing or unreadable, the already converted name is
    * tried relative to the working directory (a/b/C.class). A name with no dot is only tried as
    * Name.class.
    */
   public byte[] loadClassBytes(String name)
   {
      byte[] bytes;

      if (name.indexOf(".") >= 0) 
      {
         name = name.replace('.', File.separatorChar);
         File file = new File((File.separatorChar + name) + ".class");

         if (file.exists() && (bytes = loadClassBytes(file)) != null) 
            return bytes;
      }
      return loadClassBytes(new File(name + ".class"));
   }

   public int lock(DBTable table, int mode) 
      throws DBException
   {
      // The row is logged only when the lock was granted (result 0), so refused lock attempts
      // leave no log entry.
      int result = DBLock.lockRow(lockSession, table, mode);

      if (result == 0) 
         log(table, mode);
      return result;
   }

   public void log(DBTable table, int mode) 
      throws DBException 
   {
      // Without a started transaction, changes are not logged at all.
      if (transaction != null) 
         transaction.log(table, mode);
   }

   private static void putHash(Hashtable hash, Object key)
   {
      hash.put(key, key);
   }

   /**
    * Tears the session down in a fixed order: commit, then remove every statement, unlink the
    * transaction, remove the catalog and finally unlink the session. Failures do not stop the
    * later steps. Only the first DBException is kept and is thrown after all cleanup has run.
    */
   public void remove() 
      throws DBException 
   {
      commitSession();
      DBException x = null;

      for (DBStnt stmt = head; stmt != null; stmt = stmt.chain) 
      {
         try 
         {
            stmt.remove();
            removeStnt(stmt);
         } 
         catch (DBException y) 
         {
            if (x == null)
               x = y;
         }
      }

      if (transaction != null) 
         removeStnt(transaction);

      if (catalog != null) 
      {
         try 
         {
            catalog.remove();
         } 
         catch (DBException y) 
         {
            if (x == null)
               x = y;
         }
      }

      // The session leaves the global list only if no statements remain. In that case, and if the
      // control reports shutdown, a statement with no table is built for this session and passed
      // to DBSystem.closeDown.
      if (remove(this) && control.isShutdown()) 
      {
         DBStnt shutDown = new DBStnt(null);

         shutDown.session = this;
         tracel(1, 0, "shutdown");
         DBSystem.closeDown(shutDown);
      }
      if (x != null)
         throw x;
   }

   /**
    * Unlinks the session only when its statement list is empty, and reports whether that was the
    * case. If the session is not found in the list, nothing changes but true is still returned for
    * an empty session.
    */
   public static synchronized boolean remove(DBSession session) 
      throws DBException 
   {
      if (session.head == null) 
      {
         if (base == session) 
         {
            base = session.chain;
         } 
         else 
         {
            DBSession prev;

            for (prev = base; prev != null && prev.chain != session; 
               prev = prev.chain);
            if (prev != null)
               prev.chain = session.chain;
         }
      }
      return session.head == null;
   }

   /**
    * The statement is unlinked in finally, so it leaves the list even when its own remove()
    * throws, and the exception still reaches the caller.
    */
   public synchronized void removeStnt(DBStnt stmt) 
      throws DBException
   {
      try 
      {
         stmt.remove();
      } 
      finally
      {
         if (stmt == head) 
         {
            head = stmt.chain;
         } 
         else 
         {
            DBStnt prev;

            for (prev = head; prev != null && prev.chain != stmt; 
               prev = prev.chain);
            if (prev != null)
               prev.chain = stmt.chain;
         }
      }
   }

   public boolean rollbackSession() 
      throws DBException 
   {
      return endLock(2);
   }

   /**
    * The transaction is added to the statement list so remove() unlinks it. The log lock is
    * obtained with this session's id before the transaction is opened, and endLock later clears it
    * through lockSession.
    */
   public void startTransactions(File logFile) 
      throws DBException 
   {
      transaction = new DBTransaction();
      addStnt(transaction);
      lockSession = control.setLogLock(transaction, id);
      transaction.open();
   }

   private StringBuffer traceSave = new StringBuffer();

   /**
    * Buffers the text without printing. It is emitted with the next tracel that passes its filter.
    * A mask of 0 bypasses the debugMask test.
    */
   public void trace(int level, int mask, String str)
   {
      if (debugOut != null && debugLevel > level && 
          (mask == 0 || (debugMask & mask) != 0))
          traceSave.append(str);
   }

   public void tracel(int level, int mask, String str)
   {
      if (debugOut != null && debugLevel > level && 
          (mask == 0 || (debugMask & mask) != 0)) 
      {
         // The prefix is built by inserting at position 0 in reverse order. For session 7, after
         // trace("a") and tracel("b"), the line printed is "<7>ab". The buffer is then emptied for
         // the next message.
         synchronized (traceSave) 
         {
            traceSave.append(str);
            traceSave.insert(0, '>');
            traceSave.insert(0, id);
            traceSave.insert(0, '<');
            debugOut.println(traceSave);
            traceSave.setLength(0);
         }
      }
   }

   public synchronized void unlock(DBTable table)
      throws DBException 
   {
      DBLock.unlockRow(lockSession, table);
   }

   /**
    * Operation codes. endLock's close flags are TRANSACTION_ values, not these.
    */
   public static final int READ = 1;
   public static final int READFOR = 2;
   public static final int UPDATE = 3;
   public static final int DELETE = 4;
   public static final int INSERT = 5;
   public static final int START = 6;
   public static final int END = 7;
   public static final int ABORT = 8;
   public static final int UNINSERT = 9;

   public static final int MASK_OP = 255;

   /**
    * Each LOCK_ value masked with MASK_OP gives the operation code of the same name. For example,
    * 266241 & 255 = 1 (READ) and 464905 & 255 = 9 (UNINSERT).
    */
   public static final int LOCK_READ = 266241;
   public static final int LOCK_READFOR = 462850;
   public static final int LOCK_UPDATE = 466691;
   public static final int LOCK_DELETE = 466180;
   public static final int LOCK_INSERT = 466437;
   public static final int LOCK_UNINSERT = 464905;

   public static final int LOCK_MASK = 2147483647;

   /**
    * These are the close flags passed to endLock by commitSession, rollbackSession and
    * abortSession.
    */
   public static final int TRANSACTION_COMMIT = 1;
   public static final int TRANSACTION_ROLLBACK = 2;
   public static final int TRANSACTION_ABORT = 3;

   /**
    * Keys for checkMode. Any other value makes it return false.
    */
   public static final int MODE_UPGRADE_DATABASE = 1;
   public static final int MODE_LEVEL_BETA2 = 2;
   public static final int MODE_DDL_USER = 3;
   public static final int MODE_PRIVILEGE_IMPLICIT = 4;
   public static final int MODE_PRIVILEGE_BASIC = 5;
   public static final int MODE_PRIVILEGE_FULL = 6;
   public static final int MODE_DDL = 7;
   public static final int MODE_FILE = 8;
   public static final int MODE_CACHE = 9;
   public static final int MODE_PERSISTENT = 10;
   public static final int MODE_JIT = 11;

   /**
    * Last id handed out by add(). It is changed only under the class lock there.
    */
   public static long lastId = 0;
   /**
    * Data directory used by getDataSpace when the session has no control.
    */
   public static final File DEFAULTPATH = new File("c:\\com\\firstsql");
   private static final byte[] emptyBytes = new byte[0];

   /**
    * Created per session with this session as argument. getDBClass resolves class names through
    * it.
    */
   protected ClassLoader dbClassLoader = new DBClassLoader(this);
}
