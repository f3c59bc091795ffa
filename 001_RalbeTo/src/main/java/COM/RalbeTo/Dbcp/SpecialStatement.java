/*
 * Wraps a substatement's result rows and groups consecutive rows that share the value in column 8,
 * then returns just one such group. Each returned row is trimmed to eight columns, and column 0 is
 * replaced by a fixed scope value. Without nullable set, a group is kept only if some row in it
 * has a nonzero column 11; other groups are dropped and the next one is tried. The chosen group is
 * buffered in subSet on the first fetch, later fetches read from that buffer, and once it is
 * drained fetch returns null and reads no further underlying rows.
 */
package COM.RalbeTo.Dbcp;

import java.util.Vector;

class SpecialStatement extends SubStatement
{

  /**
   * While eof is set, every fetch returns null; it starts true when tabCount is not EXECUTE_QUERY
   * and is set again whenever fetch returns null.
   */
  protected boolean eof;
  protected Vector  subSet = new Vector();
  /**
   * Index of the next buffered row to return; it is still 0 only before the first group has been
   * chosen, which is how fetch tells the first call from later ones.
   */
  protected int     indexSubSet = 0;
  protected boolean nullable;
  protected ServerValue scope;

  public SpecialStatement (ServerStatement subStmnt, int tabCount,
      int scopeId, boolean nullable)
  {
    this(subStmnt, tabCount, scopeId, nullable, null);
  }

  public SpecialStatement (ServerStatement subStmnt, int tabCount,
      int scopeId, boolean nullable, MetaTypes types)
  {
    super(subStmnt,types);
    this.eof = (tabCount != ServerStatement.EXECUTE_QUERY);
    // Scope value that goes into column 0 of every returned row.
    this.scope = new LocalValue(ServerValue.SMALLINT,new Long(scopeId));
    this.nullable = nullable;
  }

  public ServerValue[] fetch()
    throws ServerException
  {
    ServerValue[] values;

    if (eof)
    {
      values = null;
    }
    else
    if (indexSubSet > 0)
    {
      values = (indexSubSet >= subSet.size()) ? null :
          (ServerValue[])subSet.elementAt(indexSubSet++);
    }
    else
    {
      values = super.fetch();
      if ( values != null )
      {
        // Underlying rows must have at least 12 columns: index 8 keys the grouping and index 11 is
        // read as a Long flag.
        Object  owner = values[8].getData();
        boolean multi = nullable;

        while (true)
        {
          ServerValue[] privValues = new ServerValue[8];
          privValues[0] = scope;
          System.arraycopy(values,1,privValues,1,7);

          subSet.addElement(privValues);

          multi = multi || ((Long)values[11].getData()).intValue() != 0;

          values = super.fetch();
          if (values != null)
          {
            Object nextOwner = values[8].getData();
            if (owner.equals(nextOwner))
            {
              continue;
            }
            else
            {
              owner = nextOwner;
            }
          }

          // The group has ended, because the owner changed or the rows ran out. Example without
          // nullable: owners A, A, B, B with flags 0, 0, 1, 0 drop group A here; at the end of the
          // rows group B is kept, its first row is returned, the second comes on the next call,
          // then null.
          if (nullable || ! multi)
          {
            values = (ServerValue[])subSet.elementAt(indexSubSet++);
            break;
          }
          else
          {
            multi = false;
            subSet.removeAllElements();
          }

          // Rows ran out and no group qualified, so fetch returns null.
          if ( values == null )
            break;
        }
      }
    }

    this.eof = (values == null);
    return values;
  }

}
