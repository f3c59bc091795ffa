package COM.RalbeTo.DBSystem;

import java.util.Hashtable;

/**
 * Maps Long ids to Long ids during recovery and opens the table being recovered.
 * Lookups return the mapped id, or the key itself if there is none.
 */
class DBTableRecover extends Hashtable {
  public DBTable tab = null;
  protected DBStnt stnt;
  protected long id;
  protected Long referenceId;
  protected boolean newTable;

  public DBTableRecover(DBStnt s, long tabId, Long refId, boolean newTabFlag) {
    stnt = s;
    id = tabId;
    referenceId = refId;
    newTable = newTabFlag;
  }

  /** Recovers an already opened table; getTable returns it. */
  public DBTableRecover(DBTable table) {
    tab = table;
    stnt = table.stnt;
    id = table.getId();
  }

  /** Returns the mapped id, or the key itself if none is mapped. */
  public long find(Long id) {
    Long ref = (Long) get(id);
    return (ref == null) ? id.longValue() : ref.longValue();
  }

  /** Opens the table for this id on first use and returns it. */
  public DBTable getTable() throws DBException {
    // The table is opened only once; later calls reuse it.
    if (tab == null) {
      if (stnt.session.catalog != null) {
        DBTableId tabId = new DBTableId(id);
        tab = stnt.session.catalog.makeDBTable(stnt, tabId.idTab, tabId.typeTab, tabId.dbCatalog);
      } 
      else {
        // Without a session catalog the table cannot be opened, so recovery fails with error 131.
        tab = null;
      }
      if (tab == null)
        throw new DBException(131, "Recovery Failure");
      stnt.session.tracel(1, 0, new StringBuffer(
          "recoverDBTable(").append(Long.toHexString(id)).append(") ").append(tab).toString());

      // Linking the table into the statement chain lets it be released together with the
      // statement.
      tab.link = stnt.head;
      stnt.head = tab;
      tab.stnt = stnt;
      tab.mode = 16;
      tab.open(2);
    }
    return tab;
  }

  public void put(long key, long data) {
    put(new Long(key), new Long(data));
  }

  public long remove(Long key) {
    // An unmapped key returns itself, the same rule find uses.
    Long data = (Long) super.remove(key);
    return (data == null) ? key.longValue() : data.longValue();
  }
}
