package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.DBCtl;
import COM.RalbeTo.DBSystem.DBSystem;
import COM.RalbeTo.DBSystem.IndirectClass;

/**
 * A session that passes its requests to an SQL server in the same process.
 */
@SuppressWarnings({ "nls", "unused" })
public class LocalSession
    extends ConnectSession
    implements CtlInterface {
  int     seq = 0;

  /**
   * The database engine controller stub.
   */
  public DBCtl ctl;

  /**
   * The SQL server that handles the requests of this session.
   */
  public ClientSession server;

  protected MetaTypes metaTypes;

  private String serverPath = "COM.RalbeTo.DBSystem.DBConnect";

  /**
   * The {@code LocalSession} constructor.
   *
   * @param  ctl        The engine controller for this connect.
   * @param  metaTypes  The type object for this connect.
   */
  public LocalSession(DBCtl ctl, MetaTypes metaTypes) {
    super();
    this.ctl = ctl;
    this.metaTypes = metaTypes;
    // the SQL server is loaded indirectly, with the meta server class as its argument
    IndirectClass clazz = new IndirectClass("COM.RalbeTo.Dbcp.SqlServer");
    IndirectClass cls = new IndirectClass("COM.RalbeTo.Dbcp.MetaServer");
    Object[] args = {
      cls
    };
    // The instance is built reflectively, so server stays null when it cannot be made; every later
    // use of server assumes it was created.
    this.server = (ClientSession) clazz.makeInstance(args);
    if (this.server != null) {
      // The server calls back into this session through the interface it is given here.
      this.server.setInterface(this);
    }
  }

  @Override
  public String code(String s) {
    // Masking the sign bit keeps the key handed to DBSystem.code non-negative.
    int i = (int) ctl.getEncryptDecrypt(4) & 0x7fffffff;
    return DBSystem.code(s, i, 1);
  }

  /**
   * Get the object for the database that is named.
   *
   * @param   name  The name of the database.
   *
   * @return        The database object matching the desired name or
   *                {@code null} if there is no such database.
   */
  @Override
  public Object getCatalog(String name) {
    // Only the catalog of this controller can match; any other name, even with different case,
    // yields null.
    return name.equals(ctl.getCatalogName()) ? ctl : null;
  }

  /**
   * Obtain the server object that will be used during the connection process.
   *
   * @param   userName  The name of the user requesting the connection.
   * @param   password  The password for the user requesting the connection.
   * @param   dsName    The name of the requested data source.
   * @param   serverUrl The URL for the host of the requested data source.
   * @param   flag      Passed on to the connect call.
   *
   * @return            The server object to be used to provide the connection,
   *                    or {@code null} if it could not be created.
   *
   * @throws            ServerException
   */
  @Override
  public ServerConnect getConnect(String userName, String password, String dsName, String serverUrl, long flag)
      throws ServerException {
    ServerConnect server;
    try {
      // Any load or instantiation failure is turned into a null return instead of an exception.
      server = (ServerConnect) Class.forName(serverPath).newInstance();
    }
    catch (ClassNotFoundException e) {
      server = null;
    }
    catch (InstantiationException e) {
      server = null;
    }
    catch (IllegalAccessException e) {
      server = null;
    }
    if (server != null) {
      // The catalog always comes from the controller, not from the caller.
      server.connect(this, null, this.ctl.getCatalogName(), userName, password, dsName, serverUrl, flag);
    }
    return server;
  }

  @Override
  public Object getConnection() {
    return ServerIndirect.getConnection();
  }

  @Override
  public MetaTypes getMetaTypes() {
    return metaTypes;
  }

  @Override
  public long getSessId() {
    return 0;
  }

  /**
   * Return a new linkage message for the server implementation.
   *
   * @param   op    The major verb of the message.
   * @param   sess  The minor verb of the message.
   *
   * @return          The new linkage message.
   */
  @Override
  public LinkMessage newMessage(short op, int sess) {
    return server.newMessage(op, sess);
  }

  @Override
  public void remove() {
    // The session is torn down first, then the server, then the controller reference is released.
    super.remove();
    server.remove();
    ctl.dereference();
  }

  /**
   * Send a linkage message to the server for processing
   *
   * @param  msg  The message to send to the server.
   *
   * @return  The response message from the server, or {@code null} if the
   *          response does not belong to this request.
   */
  @Override
  public LinkMessage request(LinkMessage msg) {
    // Each request gets a fresh sequence number so a reply can be matched to it.
    seq++;
    msg.flag = seq;
    int seq1 = seq;
    msg.sess = 1;
    msg.reset();
    msg = server.request(msg);
    if (msg != null) {
      // Op 1 replies are always accepted; any other reply must carry session 1 and this request's
      // sequence number, or it is dropped as null.
      if (msg.op == 1 || (msg.sess == 1 && msg.flag == seq1)) {
        msg.reset();
      } else {
        msg = null;
      }
    }
    return msg;
  }

  @Override
  public boolean setDirectConnect(boolean changeEnable) {
    return ServerIndirect.setEnable(changeEnable);
  }

  @Override
  public void setInterface(CtlInterface ctl) {
    // implementation does nothing.
  }

  @Override
  public void setSessId(long sessionId) {
    // implementation does nothing.
  }
}
