/**
 *  Block that wraps each of its actions in a SetupSize to collect item sizes.
 *
 * @see SetupTree
 * @see SetupItem
 * @see SetupNode
 * @see SetupBlock
 * @see SetupAction
 */
public class SetupArraySize extends SetupBlock
{
  /**
   *  New SetupArraySize wrapping array of actions in SetupSize objects.
   *
   *@param  actions  the SetupAction array to be managed
   */
  public SetupArraySize(SetupAction[] actions)
  {
    // makeSizes wraps the given array in place, so the caller's array afterwards holds SetupSize
    // entries.
    super(makeSizes(actions), true, false);
  }

  public Object clone() throws CloneNotSupportedException
  {
    // Passing a copy of the already-wrapped actions wraps that copy again; the block's actions are
    // then replaced with clones of the originals.
    SetupBlock copy = new SetupArraySize(actions.clone());
    copy.actions = SetupBlock.clone(actions);

    return copy;
  }

 /**
   *  Returns long array of processed item sizes.
   *
   *@return    the array
   */
  public long[] getSizes()
  {
    long size[] = new long[actions.length];

    for (int kndx = 0; kndx < size.length; kndx++)
    {
      // This cast holds because every entry was wrapped by makeSizes.
      size[kndx] = ((SetupSize)actions[kndx]).size;
    }

    return size;
  }

 /**
   *  Helper method that wraps, in place, each action of the array in a SetupSize.
   *
   *@param  actions  the Actions to wrap
   *@return          the wrapped Action array
   */
  protected static SetupAction[] makeSizes(SetupAction[] actions)
  {
    // The actions are replaced in place, and the same array is returned.
    for (int jndx = 0; jndx < actions.length; jndx++)
    {
      actions[jndx] = new SetupSize(actions[jndx]);
    }

    return actions;
  }
}
