package COM.RalbeTo.Dbcp;

/**
 * Default behaviour for statements that do nothing on the server: counts and status are -1 and
 * lookups return null.
 */
abstract class LocalStatement
    implements ServerStatement {
  @Override
  public abstract boolean equals(Object obj);

  @Override
  public abstract int getId();

  @Override
  public abstract int hashCode();

  @Override
  public int execute(int mode, ServerValue cbInfo[])
      throws ServerException {
    // -1 reports that nothing was executed.
    return -1;
  }

  @Override
  public ServerConnect getConnect() {
    return null;
  }

  @Override
  public ServerDescr[] getInto() {
    return null;
  }

  @Override
  public ServerDescr[] getUsing() {
    return null;
  }

  @Override
  public int more()
      throws ServerException {
    return -1;
  }

  /**
   * Create a new value for this statement.
   *
   * @param type    The type of value to create.
   * @param subtype The sub-type of value to create.
   * @param mode    The mode of value to create.
   * @param data    The data for this value.
   *
   * @return        The newly created value.
   */
  @Override
  public abstract ServerValue newValue(byte type, byte subtype, byte mode, Object data);

  @Override
  public void cancel()
      throws ServerException {
    // implementation does nothing.
  }

  @Override
  public void close()
      throws ServerException {
    // implementation does nothing.
  }

  @Override
  public ServerValue[] fetch()
      throws ServerException {
    return null;
  }

  @Override
  public long getUpdateCount()
      throws ServerException {
    // -1 means there is no update count.
    return -1;
  }
}
