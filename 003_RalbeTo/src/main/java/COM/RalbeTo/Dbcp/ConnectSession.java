package COM.RalbeTo.Dbcp;

import java.sql.SQLException;

public abstract class ConnectSession implements ClientSession {

  public abstract String code(String s);
/**
 * Connects to the server without a timeout.
 * @param  log  log record
 * @return      connection identifier
 * @exception SQLException
 *              the connection failed or was refused
 * @see DbcConnect#getId
 */
    public int connect(String[] log) throws SQLException {
        return connect(log,0);
    }
/**
 * Connects to the server. The password of the log record is encoded, the
 * user, password, database and options are sent to the server and the
 * connection identifier from the reply is returned. A reply with a zero
 * identifier means the connection was refused.
 * @param  log  log record
 * @param  timeout  controls timeout in milliseconds
 * @return      connection identifier
 * @exception SQLException
 *              the connection failed or was refused
 * @see ConnectSession#connect(String[])
 */
 public int connect(String[] log, long timeout) throws SQLException {
    // Open session
    LinkMessage mes = newMessage((short)16,0);
    // The password slot of the caller's array is replaced in place by its encoded form.
    log[DbcConnect.LOG_PASSWORD] = code(log[DbcConnect.LOG_PASSWORD]);
    String[] pars = new String[4];
    //user, password, database, options
    System.arraycopy(log,2,pars,0,4);
    mes.putArr((byte)32,pars,0);
    // Receive the reply to the connect request
    mes = request(mes,timeout);
    if (mes != null) { // LinkMessage has op and id code
          switch (mes.op) {
              case 17:
              case 69:
                  // A zero identifier is a refusal; id 15 is set before the server error is built,
                  // and that error is wrapped with error code 12.
                  if (mes.id == 0) {
                      mes.id = 15;
                      SQLException e = DbcpException.exception(mes);
                      throw DbcpException.exception(12,
                         e.getErrorCode(),"Connection refused: "+e.getMessage());
                  }
                  return mes.id;
              default:
                  // Only op 1 with id 19 is passed on as the server's own error; every other reply
                  // is a generic error 1.
                  if (mes.op == 1 && mes.id == 19) {
                      throw DbcpException.exception(mes);
                  } else {
                      throw DbcpException.exception(1);
                  }
          }
      }
      // No reply at all is reported as error 1.
      throw DbcpException.exception(1);
  }
  /**
   * Looks up an option in a ';'-separated list of name=value pairs.
   * @param  s  list of options
   * @param  name  option name
   * @return      option value or null
   */
    public static String getOption(String s,String name) {
        return getOption(s,name,null);
    }
/**
 * Looks up an option in a ';'-separated list of name=value pairs.
 * The name is compared ignoring case.
   * @param  s     list of options
   * @param  name        option name
   * @param  defaultValue   value returned if the option is missing
   * @return      option value or the default value
 */
    public static String getOption(String s,String name,String defaultValue) {
        int i = 0;
        int l = s.length();
        int j;
        while (i < l) {
            String x;
            j = s.indexOf(';',i);
            // With no ';' left, the rest of the string is the last pair.
            if (j >= i) {
                x = s.substring(i,j);
                i = j+1;
            } else {
                x = s.substring(i);
                i = l;
            }
            j = x.indexOf('=');
            // A pair without '=' or with an empty name is skipped; the first matching pair wins.
            if (j > 0 && name.equalsIgnoreCase(x.substring(0,j).trim()))
                return x.substring(j+1).trim();
        }
        return defaultValue;
    }
/**
 * This function allows to create a message for sending between the
 * client and server.
 * @param  op  operation code
 * @param  id       identifier
 * @return         message
 */
    public abstract LinkMessage newMessage(short op,int id);
/**
 * Sends the session removal request to the server.
 */
    public void remove() {
        request(newMessage((short)4,1));
    }
/**
 * This function sends the message to the server and receives the reply from it.
 * The message should be prepared to send and have format of LinkMessage.
 * @param  mes     message
 * @return         returning message
 */
    public abstract LinkMessage request(LinkMessage mes);
/**
 * This function sends the message to the server and receives the reply from it.
 * The timeout is ignored here.
 * @param  mes     message
 * @param  timeout  controls timeout in milliseconds
 * @return         returning message
 * @see ClientSession#request(LinkMessage)
 */
    public LinkMessage request(LinkMessage mes, long timeout) {
        return request(mes);
    }
/**
 * Sets the control interface of this session.
 * @param  c   control interface object
 * @see CtlInterface
 */
    public abstract void setInterface(CtlInterface c);
}
