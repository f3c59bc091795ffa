/*
 * Checks whether the items a criteria selects exist on disk under each node's path. enter records
 * the path, operation tests each item, and leave, when a unit was given, folds the result into
 * flag and stores it as the unit's exists value.
 */
import java.io.File;

public class SetupExists extends SetupOperation
{
    // unit to set exists
    protected SetupUnit unit;

    // path
    protected File path;

    // flag
    protected int flag = -3;

    // constructor
    public SetupExists(SetupAction criteria)
    {
        this(criteria, null);
    }

    // constructor
    public SetupExists(SetupAction criteria, SetupUnit unit)
    {
        super(criteria);
        this.unit = unit;
    }


    // clone
    public Object clone()
    {
        // The copy is built without a unit, so its leave updates nothing.
        return new SetupExists(criteria);
    }

    // enter directory
    protected int enter(SetupNode node, int callbackResult)
    {
        path = node.getPath();
        return super.enter(node, callbackResult);
    }

    // leave directory
    protected int leave(int callbackResult)
    {
       if (unit != null) {
           unit.setExists(flag = SetupBlock.coalesce(flag, callbackResult));
       }

       return callbackResult;
    }

    // item
    protected boolean operation(SetupItem n)
    {
        return new File(path, n.getName()).exists();
    }
}
