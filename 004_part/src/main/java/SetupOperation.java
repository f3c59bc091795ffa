//==============================================================================
public abstract class SetupOperation implements SetupAction
{
public SetupOperation(
  SetupAction criteria
)
{
  this.criteria = criteria;
} // SetupOperation.SetupOperation [constructor]

//------------------------------------------------------------------------------
//
//   SetupOperation Interface
//

  public abstract Object clone(
  ) throws CloneNotSupportedException;

  /**
   * Stores the node, asks the criteria to judge it, then lets the subclass hook adjust the result.
   * A result of 0 enables item processing and sets flag to −2, meaning no item has been handled
   * yet; any other result is kept as flag.
   */
  public int enter(
    SetupNode node
  )
  {
    this.node = node;
    int result = enter(node, criteria.enter(node));
    if (process = (result == 0))
      flag = -2;
    else
      flag = result;
    return result;
  }

  public int leave(
  )
  {
    // The subclass may rewrite the flag. criteria.leave runs only when enter had returned 0, which
    // keeps enter and leave paired on the criteria.
    flag = leave(flag);
    if (process)
    {
      process = false;
      criteria.leave();
    }
    return flag;
  }

  public boolean process(
    SetupItem item
  )
  {
    // On the first item the criteria accept, flag becomes 2 if the operation wants more or −1 if
    // it does not. A later item with the opposite outcome sets flag to 1, so 1 marks a mix: true
    // then false goes −2 → 2 → 1.
    boolean more = process;
    if (more && criteria.process(item)) {
      more = operation(item);
      if (flag == -2)
        flag = (more ? 2 : -1);
      else if (flag == (more ? -1 : 2))
        flag = 1;
    }
    return more;
  }

//------------------------------------------------------------------------------
//
//   SetupOperation subclass interface
//

//------------------------------------------------------------------------------
protected int enter(
  SetupNode node,
  int flag
)
{
  // Positive criteria results become 0, so the node is processed; zero and negative results pass
  // through unchanged.
  return flag > 0 ? 0 : flag;
} // SetupOperation.enter

//------------------------------------------------------------------------------
protected int leave(
  int flag
)
{
  return flag;
} // SetupOperation.leave

//------------------------------------------------------------------------------
protected abstract boolean operation(
  SetupItem item
);

//------------------------------------------------------------------------------
//
//   Internal services
//

  protected SetupAction criteria;
  /**
   * Stays −3 until enter is first called.
   */
  protected int flag = -3;
  protected boolean process;
  protected SetupNode node;

//==============================================================================
} // SetupOperation
