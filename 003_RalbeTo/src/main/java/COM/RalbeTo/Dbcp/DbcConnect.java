package COM.RalbeTo.Dbcp;

import java.sql.SQLException;

/**
 * The object of this class sends messages to the server through a session
 * and receives the replies.
 */
public class DbcConnect {
    /**
     * Slot indexes of the six-field login record built by DbcLogin.makeLog.
     */
    public static final int LOG_URL = 0;
    public static final int LOG_SERVER = 1;
    public static final int LOG_USER = 2;
    public static final int LOG_PASSWORD = 3;
    public static final int LOG_DATABASE = 4;
    public static final int LOG_OPTIONS = 5;

    protected  String url = null;
    protected ClientSession sess;
    protected int connectId;
    protected String user = null;
    protected String database = null;
    protected String options = null;
    public DbcConnect(ClientSession s,int sessId,String[] log) {
        super();
        sess = s;
        connectId = sessId;
        // A null log leaves url, user, database and options null.
        if (log != null) {
            url = log[LOG_URL];
            user = log[LOG_USER];
            database = log[LOG_DATABASE];
            options = log[LOG_OPTIONS];
        }
    }
/**
 * Returns the connection identifier.
 */
    int getId() {
        return connectId;
    }
    /**
    * Returns an empty login record of six fields.
    */
    public static String[] newLogin() {
        String[] log = {"","","","","",""};
        return log;
    }
/**
 * This function allows to create a message for sending between the
 * client and server.
 * @param  op  operation code
 * @param  id       identifier
 * @return         message
 */
    LinkMessage newMessage(short op,int id) {
        return sess.newMessage(op,id);
    }
/**
 * This function sends the message to the server and receives the reply from it.
 * The message should be prepared to send and have format of LinkMessage.
 * @param  mes     message
 * @return         returning message
 */
    LinkMessage request(LinkMessage mes) {
        return sess.request(mes);
    }
/**
 * Sends the message to the server and returns the reply.
 * @param mes  message to be sent
 * @param timeout  controls timeout in milliseconds
 * @return    result message
 * @exception SQLException
 *              there is no reply or the reply is an error message.
 */
    LinkMessage request(LinkMessage mes,long timeout) throws SQLException {
        mes = sess.request(mes,timeout);
        // A missing reply and an op 1 error reply both become an SQLException.
        if (mes == null || mes.op == 1)
            throw DbcpException.exception(mes);
        return mes;
    }
/**
 * This function sends the message to the server and receives the reply from it.
 * The reply is returned if its operation code equals the expected one.
 * @param mes message to send
 * @param op operation code of the reply
 * @return the reply message
 * @exception SQLException - there is no reply or its operation code
 * differs.
 */
    LinkMessage request(LinkMessage mes,short op) throws SQLException {
        mes = request(mes);
        // Any reply code other than the expected one is reported as error 4, with the reply
        // attached.
        if (mes == null || mes.op != op)
            throw DbcpException.exception(4,mes);
        return mes;
    }
/**
 * This function  sends the  message to the server  and receives the reply from
   * it. The reply is returned if its operation code equals the expected one.
   * @param  mes  message to send
   * @param  op   operation code of the reply
   * @param  timeout  controls timeout in milliseconds.
   * @return      result message
   * @exception SQLException
   *              there is no reply or its operation code differs.
   */
  LinkMessage request(LinkMessage mes, short op, long timeout)
      throws SQLException {
    mes = sess.request(mes, timeout);
    if (mes == null || mes.op != op) {
        throw DbcpException.exception(4, mes);
    }
    return mes;
}

}
