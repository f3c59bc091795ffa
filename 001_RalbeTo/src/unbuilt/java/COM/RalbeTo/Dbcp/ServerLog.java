/*
 * Formats and writes server log lines. Static helpers build each part: a date stamp ending in a
 * colon, an id of the file followed by nonzero session, transaction and statement numbers, and a
 * message chosen from type, code and info, with the context object appended in braces.
 * formatLog(Date,...) joins these parts into one line. An instance wraps a PrintWriter: log
 * formats a line with the current time and prints it, and response logs and then returns -1. The
 * only shared state is the static DateFormat, reached through the synchronized formatDate.
 */
package COM.RalbeTo.Dbcp;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

public class ServerLog
{
  /**
   * Log types for the type argument of formatLog; each selects the branch that reads code, info
   * and dbcCtx, and any other type falls through to the bracketed fallback.
   */
  public static final int LOG_LINK_FAIL         = 1;
  public static final int LOG_MSG_ERROR         = 2;
  public static final int LOG_REQUEST           = 3;
  public static final int LOG_DBS               = 4;
  public static final int LOG_ADM               = 5;
  public static final int LOG_CTL               = 6;
  public static final int LOG_DIRECT            = 7;
  public static final int LOG_FAIL              = 8;

//-----------------------------------------------------------------------------

  public static final int LOG_OFF               = 1;

  /**
   * Codes under LOG_DIRECT: BASE prints the context text alone, while VALUE prints it followed by
   * info in braces.
   */
  public static final int LOG_DIRECT_BASE       = 1;
  public static final int LOG_DIRECT_VALUE      = 2;

  /**
   * Codes under LOG_ADM are offsets from 0x200, so LOG_STARTUP is 513 and LOG_JOURNAL_CTL is 528.
   */
  public static final int LOG_ADM_BASE          = 0x200;
  public static final int LOG_STARTUP           = LOG_ADM_BASE+1;
  public static final int LOG_SHUTDOWN          = LOG_ADM_BASE+2;
  public static final int LOG_ACQUIRE_CATALOG   = LOG_ADM_BASE+3;
  public static final int LOG_RELEASE_CATALOG   = LOG_ADM_BASE+4;
  public static final int LOG_START_PORT        = LOG_ADM_BASE+5;
  public static final int LOG_STOP_PORT         = LOG_ADM_BASE+6;
  public static final int LOG_ROLLBACK_SESSION  = LOG_ADM_BASE+7;
  public static final int LOG_CANCEL_SESSION    = LOG_ADM_BASE+8;
  public static final int LOG_ACQUIRE_DEADLOCK  = LOG_ADM_BASE+9;
  public static final int LOG_RELEASE_DEADLOCK  = LOG_ADM_BASE+10;
  public static final int LOG_RECOVERY_REQUIRED = LOG_ADM_BASE+11;
  public static final int LOG_SERVER_FATAL      = LOG_ADM_BASE+12;
  public static final int LOG_DATABASE_FAILURE  = LOG_ADM_BASE+13;
  public static final int LOG_LOCK_DATABASE     = LOG_ADM_BASE+14;
  public static final int LOG_UNLOCK_DATABASE   = LOG_ADM_BASE+15;
  public static final int LOG_JOURNAL_CTL       = LOG_ADM_BASE+16;

//-----------------------------------------------------------------------------

  public static final int ID_DBDIALOG_SQL     = 1;
  /**
   * These ID_ numbers 1 to 4 match the info values that the LOG_REQUEST branch of formatLog names
   * as protocols.
   */
  public static final int ID_DBDIALOG_ADM     = 2;
  public static final int ID_DBPUSH_ADM       = 3;
  public static final int ID_DBDIALOG_JOURNAL = 4;

//-----------------------------------------------------------------------------

  protected PrintWriter out;

  /**
   * DateFormat is not thread-safe, so this shared instance is used only inside the synchronized
   * formatDate; it uses the default locale with a short date style and a medium time style.
   */
  private static final DateFormat dateFormat = DateFormat.getDateTimeInstance(
      DateFormat.SHORT,DateFormat.MEDIUM);

//-----------------------------------------------------------------------------

  public ServerLog (PrintWriter out)
  {
    // out may be null, and log then writes nothing.
    this.out = out;
  }

//-----------------------------------------------------------------------------

  public static synchronized String formatDate (Date date)
  {
    // The colon separates the time from the id that follows it in a full line, as in the date
    // text, then ':', then 'db:5:7'.
    return new StringBuffer(dateFormat.format(date)).append(":").toString();
  }

//-----------------------------------------------------------------------------

  public static String formatId (String file, long session, long transaction,
      long statement)
  {
    StringBuffer id = new StringBuffer(file);

    // Each part is appended only if the one before it was: an empty file or a zero session stops
    // after the file, and a zero transaction stops before the statement. So formatId("db",5,0,9)
    // gives "db:5" and formatId("db",5,7,9) gives "db:5:7:9".
    if (file.length() > 0 && session != 0)
    {
      id.append(':').append(session);

      if (transaction != 0)
      {
        id.append(':').append(transaction);

        if (statement != 0)
          id.append(':').append(statement);
      }
    }

    return id.toString();
  }

//-----------------------------------------------------------------------------

  public static String formatLog (int type, int code, long info, Object dbcCtx)
  {
    // ret stays null when no case matches, and the fallback at the end then prints the raw
    // numbers.
    String ret = null;

    switch ( type )
    {
      case LOG_LINK_FAIL:
        ret = "Link Failure";
        break;
      case LOG_MSG_ERROR:
        // Here dbcCtx must be the LinkMessage concerned; code is the error number and msg.op
        // refines the text.
        LinkMessage msg = (LinkMessage)dbcCtx;
        // Codes 1 and 21 give text for any op, codes 2, 3, 6, 9 and 14 only for the listed ops,
        // and code 22 ignores op; codes 9 and 14 share one text.
        switch ( code )
        {
          case 1:
            switch ( msg.op )
            {
              case 3:
                ret = "Invalid Sequence";
                break;
              default:
                ret = "Invalid Command Sequence";
                break;
            }
            break;
          case 2:
            switch ( msg.op )
            {
              case 13:
                ret = "Reconnect not supported";
                break;
              case 118:
                ret = "Link close with active sessions";
                break;
            }
            break;
          case 3:
            switch ( msg.op )
            {
              case 6:
              case 7:
                ret = "Protocol not recognized by server";
                break;
            }
            break;
          case 6:
            switch ( msg.op )
            {
              case 6:
              case 7:
                ret = "Insufficient privileges to use this protocol";
                break;
            }
            break;
          case 9:
            switch ( msg.op )
            {
              case 6:
              case 7:
                ret = "Protocol version not supported by server";
                break;
            }
            break;
          case 14:
            switch ( msg.op )
            {
              case 6:
              case 7:
                ret = "Protocol version not supported by server";
                break;
            }
            break;
          case 21:
            switch ( msg.op )
            {
              case 6:
              case 7:
                ret = "Mismatch between Master and Slave Server";
                break;
              default:
                ret = "Invalid Link to Mirror Server";
                break;
            }
            break;
          case 22:
            ret = "Link attempt by a second Master";
            break;
        }
        // A matched message replaces the context, so the LinkMessage is not printed in braces; an
        // unmatched one is kept next to the bracketed numbers.
        if ( ret != null )
        {
          dbcCtx = null;
        }
        break;
      case LOG_REQUEST:
        // Without a message there is no op to read, so the fallback prints the numbers alone.
        if ( dbcCtx == null )
        {
          break;
        }
        switch ( ((LinkMessage)dbcCtx).op )
        {
          // Protocol requests: info 1 to 4 becomes the protocol name shown in braces, and any
          // other info clears the context so that only 'Set Protocol' is printed.
          case 6:
          case 7:
            switch ( (int)info )
            {
              case 1:
                dbcCtx = "Sql Commands";
                break;
              case 2:
                dbcCtx = "Adm Commands";
                break;
              case 3:
                dbcCtx = "Adm Log";
                break;
              case 4:
                dbcCtx = "Remote Journalling";
                break;
              default:
                dbcCtx = null;
                break;
            }
            ret = "Set Protocol";
            break;
          case 12:
          case 13:
            // Log-in requests show info in braces in place of the context, so info 42 gives 'Log
            // In {42}'.
            ret = "Log In";
            dbcCtx = Long.toString(info);
            break;
        }
        break;
      case LOG_DBS:
        // Engine event codes. The transaction cases append info, so code 259 with info 42 reads
        // 'Begin Transaction 42'. The context is kept and, if non-null, printed after the text in
        // braces.
        switch ( code )
        {
          case 279:
            ret = "Internal Engine Error";
            break;
          case 257:
            ret = "Connect";
            break;
          case 258:
            ret = "Disconnect";
            break;
          case 259:
            ret = new StringBuffer("Begin Transaction ").append(info).toString();
            break;
          case 260:
            ret = new StringBuffer("Commit Transaction ").append(info).toString();
            break;
          case 261:
            ret = new StringBuffer("Rollback Transaction ").append(info).toString();
            break;
          case 277:
            ret = new StringBuffer("Abort Transaction ").append(info).toString();
            break;
          case 262:
            ret = "Begin Recovery";
            break;
          case 263:
            ret = "End Recovery";
            break;
          case 268:
            ret = "Start Session";
            break;
          case 269:
            ret = "End Session";
            break;
          case 276:
            ret = "User Msg";
            break;
          case 278:
            ret = "System Msg";
            break;
          case 264:
            ret = "Deadlock Detected";
            break;
          case 265:
            ret = "Deadlock Cleared";
            break;
        }
        break;
      case LOG_ADM:
        switch ( code )
        {
          // code is compared with the LOG_ADM_BASE offsets declared above.
          case LOG_STARTUP:
            ret = "System Startup";
            break;
          case LOG_SHUTDOWN:
            ret = "System Shutdown";
            // Shutdown drops any context from the line.
            dbcCtx = null;
            break;
          case LOG_ACQUIRE_CATALOG:
            ret = "Acquire Catalog";
            break;
          case LOG_RELEASE_CATALOG:
            ret = "Release Catalog";
            break;
          case LOG_START_PORT:
            ret = "Start Server";
            break;
          case LOG_STOP_PORT:
            ret = "Stop Server";
            break;
          case LOG_ROLLBACK_SESSION:
            ret = "Rollback Session";
            break;
          case LOG_CANCEL_SESSION:
            ret = "Cancel Session";
            break;
          case LOG_ACQUIRE_DEADLOCK:
            ret = "Acquire Deadlock";
            // Deadlock lines show info in braces in place of the context.
            dbcCtx = Long.toString(info);
            break;
          case LOG_RELEASE_DEADLOCK:
            ret = "Release Deadlock";
            dbcCtx = Long.toString(info);
            break;
          case LOG_RECOVERY_REQUIRED:
            ret = "Recovery Required";
            break;
          case LOG_SERVER_FATAL:
            switch ((int)info)
            {
              // Info 105 gets a named text; any other value is shown in parentheses, so 7 gives
              // 'Server Fatal Error (7)'.
              case 105:
                ret = "Server Fatal Error -- Out of Memory";
                break;
              default:
                ret = "Server Fatal Error ("+info+")";
                break;
            }
            break;
          case LOG_DATABASE_FAILURE:
          case LOG_JOURNAL_CTL:
            // The context's own text is the message here, so dbcCtx must be non-null; it is then
            // cleared so it is not printed a second time.
            ret = dbcCtx.toString();
            dbcCtx = null;
            break;
          case LOG_LOCK_DATABASE:
            ret = "Lock Database";
            break;
          case LOG_UNLOCK_DATABASE:
            ret = "Unlock Database";
            break;
        }
        break;
      case LOG_FAIL:
        ret = "Physical Failure";
        break;
      case LOG_CTL:
        switch ( code )
        {
          case 1:
            // Log Out shows info in braces and replaces any context.
            ret = "Log Out";
            dbcCtx = Long.toString(info);
            break;
        }
        break;
      case LOG_DIRECT:
        // Direct lines carry their text in the context, so with no context the fallback is used.
        if ( dbcCtx == null )
        {
          break;
        }
        switch ( code )
        {
          case LOG_DIRECT_BASE:
            ret = dbcCtx.toString();
            dbcCtx = null;
            break;
          case LOG_DIRECT_VALUE:
            ret = dbcCtx.toString();
            dbcCtx = Long.toString(info);
            break;
        }
        break;
    }
    // Fallback for unmatched input: type 4, code 300 and info 7 give '[4,300,7]'.
    if ( ret == null )
      ret = new StringBuffer("[").append(type).append(",")
                    .append(code).append(",").append(info).append("]").toString();
    // Any context still set is appended in braces by the two-argument formatLog.
    return formatLog(ret, dbcCtx);
  }

//-----------------------------------------------------------------------------

  public static String formatLog (String file, long session, long transaction,
                       long statement, int type, int code, long info, Object dbcCtx)
  {
    // Id, one space, then the message, as in 'db:5:7 Begin Transaction 7'.
    return new StringBuffer(formatId(file,session,transaction,statement))
        .append(" ")
        .append(formatLog(type,code,info,dbcCtx))
        .toString();
  }

//-----------------------------------------------------------------------------

  public static String formatLog (String message, Object context)
  {
    // String.valueOf turns a null message into the text null; with no context the message is
    // returned unchanged.
    if ( context != null )
      message = new StringBuffer(String.valueOf(message)).append(" {").append(context).append("}")
          .toString();
    return message;
  }

//-----------------------------------------------------------------------------

  public static String formatLog (Date date, String file, long session,
      long transaction, long statement, int type, int code, long info,
      Object dbcCtx)
  {
    // The date stamp's colon is followed directly by the id and message, so session 5 with
    // transaction 0 and code 257 gives the date text, then ':db:5 Connect'.
    return new StringBuffer(formatDate(date))
      .append( formatLog(file, session, transaction, statement, type, code, info,
          dbcCtx))
      .toString();
  }

  /**
   * Synchronized on the instance, so concurrent callers format and print whole lines one at a
   * time; the date is taken when the call is made.
   */
  public synchronized void log (String file, long session, long transaction,
                       long statement, int type, int code, long info, Object dbcCtx)
  {
    if ( out != null )
    {
      out.println(formatLog(new Date(),file, session, transaction, statement,
            type, code,info,dbcCtx));
    }
  }

//-----------------------------------------------------------------------------

  public int response (String file, long session, long transaction,
                       long statement, int type, int code, long info, Object dbcCtx)
  {
    // Logs the event and returns -1 whatever was logged.
    log(file, session, transaction, statement, type, code,info,dbcCtx);
    return -1;
  }

}
