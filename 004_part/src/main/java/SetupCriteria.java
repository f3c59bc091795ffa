/**
 *  Action that matches item names of nodes belonging to a map against a pattern.
 *
 * @see SetupTree
 * @see SetupNode
 * @see SetupItem
 * @see SetupPeer
 */
public class SetupCriteria implements SetupAction
{
  public static final int ALLOW = 1;
  public static final int STARTS = 2;
  public static final int ENDS = 3;
  public static final int EXACT = 4;

  protected int mode;
  protected String pattern;
  protected SetupNode node = null;
  protected boolean exclude;
  protected boolean all = true;
  protected boolean some = false;
  protected boolean process;
  protected SetupMap map;

  /**
   *  SetupCriteria that processes the items of matching nodes.
   *
   *@param  map       the path map
   *@param  mode      the match mode ALLOW|STARTS|ENDS|EXACT
   *@param  pattern   the search pattern
   *@param  exclude   true to invert the match
   */
  public SetupCriteria(SetupMap map, int mode, String pattern, boolean exclude)
  {
    this(map, mode, pattern, exclude, true);
  }

  /**
   *  SetupCriteria for matching item names.
   *
   *@param  map       the path map
   *@param  mode      the match mode ALLOW|STARTS|ENDS|EXACT
   *@param  pattern   the search pattern
   *@param  exclude   true to invert the match
   *@param  process   false to decide ALLOW mode on entry without processing items
   */
  public SetupCriteria(SetupMap map, int mode, String pattern, boolean exclude, boolean process)
  {
    this.map = map;
    this.mode = mode;
    this.pattern = pattern;
    this.exclude = exclude;
    this.process = process;
  }

  public Object clone()
  {
    return new SetupCriteria(map, mode, pattern, exclude, process);
  }

  /**
   *  Set current target node used for evaluating the criteria.
   *
   *@param  path   the newly opened target node
   *@return        SKIP if the node is not in the map, else NONE, ALL or PROCESS
   */
  public int enter(SetupNode path)
  {
    // Per-node state is reset on entry so earlier nodes do not affect leave.
    node = null;
    all = true;
    some = false;
    int retn = SetupAction.PROCESS;
    // Nodes outside the map are skipped. With process off in ALLOW mode the result is decided
    // here, with no per-item calls.
    if (path.isMap(map))
    {
      if (process == false && mode == ALLOW)
      {
        retn = exclude ? SetupAction.NONE : SetupAction.ALL;
      }
      else
      {
        node = path;
      }
    }
    else
    {
      retn = SetupAction.SKIP;
    }

    return retn;
  }

  /**
   *  Summarizes the matches of the current node.
   *
   *@return      ALL, EMPTY, SOME or NONE
   */
  public int leave()
  {
    node = null;
    // No items seen gives EMPTY; every item matched gives ALL; only some matched gives SOME; none
    // matched gives NONE.
    return all ? (some ? SetupAction.ALL : SetupAction.EMPTY) : (some ? SetupAction.SOME : SetupAction.NONE);
  }

  /**
   *  Matches the item name against the pattern.
   *
   *@param  item  the SetupItem being processed
   *@return         true if the item matches
   */
  public boolean process(SetupItem item)
  {
    boolean allow = false;
    switch (mode)
    {
      case ALLOW:
        allow = true;
        break;

      case STARTS:
        allow = item.getName().startsWith(pattern);
        break;

      case ENDS:
        allow = item.getName().endsWith(pattern);
        break;

      case EXACT:
        allow = item.getName().equals(pattern);
        break;
    }

    // exclude inverts after matching, so ALLOW with exclude rejects every item.
    if (exclude)
    {
      allow = !allow;
    }

    if (allow)
    {
      some = true;
    }
    else
    {
      all = false;
    }

    return allow;
  }

  /**
   *  Set the pattern for this action
   *
   *@param  pattern   the search pattern
   */
  public void setPattern(String pattern)
  {
    this.pattern = pattern;
  }
}
