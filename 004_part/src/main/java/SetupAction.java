/**
 *  Interface for actions applied to the nodes and items of a SetupTree.
 */
public interface SetupAction extends Cloneable
{
  /**
   *  Signal to cancel execution of remaining synchronous callbacks.
   */
  public final static int CANCEL = -4;

  /**
   *  Signal that no calls are made, but remaining callbacks should be called.
   */
  public final static int SKIP = -3;

  /**
   *  Signal that no items were seen.
   */
  public final static int EMPTY = -2;

  /**
   *  Signal that no tree nodes were processed, but the tree declares processing.
   */
  public final static int NONE = -1;
  
  /**
   *  Signal that some tree nodes were processed.
   */
  public final static int SOME = 1;

  /**
   *  Signal that all tree nodes were processed.
   */
  public final static int ALL = 2;

  /**
   *  Signal on entry that the items are to be processed.
   */
  public final static int PROCESS = 0;

  /**
   *  Process interface method called when tree target path is opened.
   *
   *@param  path  the SetupNode of the target tree for the SetupItem nodes,
   *      made available in the process method
   *@return       one of CANCEL, SKIP, NONE, ALL or PROCESS
   */
  public int enter(SetupNode path);

  /**
   *  Process interface method called when tree target path is closed, after
   *  process calculations are complete.
   *
   *@return       one of SKIP, EMPTY, NONE, SOME or ALL
   */
  public int leave();

  /**
   *  Process interface method called for tree node items on SetupTree for a specific
   *  target (SetupNode passed by the enter method).
   *
   *@param  item  the item to be processed
   *@return       boolean state of processing
   */
  public boolean process(SetupItem item);

  /**
   *  Process SetupAction deep clone of the implementer
   *
   *@return             SetupAction copy
   *@exception  CloneNotSupportedException  if the action does not support a deep clone
   */
  public Object clone() throws CloneNotSupportedException;
}
