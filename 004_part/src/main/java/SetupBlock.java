/**
 *  Action that combines an ordered array of actions.
 *
 * @see SetupTree
 * @see SetupItem
 * @see SetupNode
 * @see SetupAction
 */
public class SetupBlock implements SetupAction
{
  protected SetupAction[] actions;
  protected int[] flags;
  protected boolean force;
  protected boolean all;
  
  /**
   *  New SetupBlock combining an array of actions.
   *
   *@param  actions  the SetupAction array to be managed
   *@param  force    true to offer an item to every action, else stop at the first acceptance
   *@param  all      true to require every action
   */
  public SetupBlock(SetupAction[] actions, boolean force, boolean all)
  {
    this.actions = actions;
    // One entry state is kept per action; leave and process depend on enter having filled them.
    flags = new int[actions.length];
    this.force = force;
    this.all = all;
  }
  
  public Object clone() throws CloneNotSupportedException
  {
    return new SetupBlock(clone(actions), force, all);
  }

  /**
  * Array clone method to clone each Action.
  *
  * @param actions the actions to be cloned.
  * @return the cloned actions
  */
  public static SetupAction[] clone(SetupAction[] actions) throws CloneNotSupportedException
  {
    SetupAction[] copy = new SetupAction[actions.length];

    for (int indx = 0; indx < copy.length; indx++)
    {
      copy[indx] = (SetupAction)actions[indx].clone();
    }

    return copy;
  }
  
  /**
   * Combines two result states. SKIP yields to the other state; differing
   * states involving ALL or SOME give SOME; NONE replaces EMPTY.
   * 
   * @param current the current flag
   * @param next the next flag
   * @return the combined state
   */
  public static int coalesce(int current, int next)
   {
     // SKIP means no state, so it yields to whatever comes next; e.g. SKIP then ALL gives ALL, and
     // ALL then NONE gives SOME.
     if (current == SetupAction.SKIP)
     {
       current = next;
     }
     else if (current == next || next == SetupAction.SKIP);
     else if (next == SetupAction.ALL || current == SetupAction.ALL || next == SetupAction.SOME)
     {
       current = SetupAction.SOME;
     }
     else if (next == SetupAction.NONE && current == SetupAction.EMPTY)
     {
       current = next;
     }
     
     return current;
   }

  /**
   *  Process interface method called when tree target path is opened.
   *
   *@param  path  the SetupNode of the target tree for the SetupItem nodes,
   *      made available in the process method
   *@return       one of CANCEL, SKIP, NONE, ALL or PROCESS
   */
  public int enter(SetupNode path)
  {
    int indx;
    boolean all = false;
    boolean process = false;
    
    for (indx = 0; indx < actions.length; indx++)
    {
      int state = actions[indx].enter(path);
      switch (state)
      {
        case SetupAction.PROCESS:
          process = true;
        break;
    
        case SetupAction.SOME:
          process = true;
          state = PROCESS;
        break;
    
        case SetupAction.ALL:
          // ALL from any child makes this block report ALL only when all is false; when all is
          // true ALL is just treated as PROCESS.
          all = !this.all;
          process = true;
          state = PROCESS;
        break;
    
        case SetupAction.CANCEL:
          return SetupAction.CANCEL;
    
        // With all set, one SKIP or NONE child decides the block's result at once; the later
        // children are not entered.
        case SetupAction.SKIP:
        case SetupAction.NONE:
          if (this.all)
          {
            return state;
          }
        break;
      }
      // SOME and ALL are stored as PROCESS, so those children also receive process and leave
      // calls.
      flags[indx] = state;
    }
    
    return all ? SetupAction.ALL : (process ? SetupAction.PROCESS : SetupAction.SKIP);
  }

  /**
   *  Process interface method called when tree target path is closed, after
   *  process calculations are complete.
   *
   *@return       the coalesced state of the actions
   */
  public int leave()
  {
    int state = SetupAction.SKIP;
    
    for (int indx = 0; indx < actions.length; indx++)
    {
      // Children that were not processed add the state they returned on entry instead of a leave
      // result.
      state = coalesce(state, flags[indx] == PROCESS ? actions[indx].leave() : flags[indx]);
    }
    
    return state;
  }

  /**
   *  Process interface method called for tree node items on SetupTree for a specific
   *  target (SetupNode passed by the enter method).
   *
   *@param  item  the item to be processed
   *@return       true if an action accepted the item and, when all is set, no action rejected it
   */
  public boolean process(SetupItem item)
  {
    boolean pass = false;
    boolean base = false;
    
    for (int indx = 0; indx < actions.length; indx++)
    {
      if (flags[indx] == PROCESS)
      {
        if (actions[indx].process(item))
        {
          pass = true;
  
          if (! force)
          {
            break;
          }
        }
        else if (base = all) // fault
        {
          break;
        }
      }
    }
    
    return (pass && ! base);
  }
}
