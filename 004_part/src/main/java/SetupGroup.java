import java.util.Vector;

/**
 * A SetupGroup is a kind of SetupUnit used to specify a group of
 * units, each of them expressed by a SetupAction.
 */
public class SetupGroup extends SetupUnit
{
    // for composite
    protected SetupUnit[] units;

    // whether several units can be selected at once
    protected boolean multiple;

    // constructor
    public SetupGroup(SetupUnit[] units, String title, String description,
		      String[] details, boolean selected,
		      boolean multiple)
    {
	this(units, title, description, details, selected, multiple, 0);
    }

    public SetupGroup(SetupUnit[] units, String title, String description,
		      String[] details, boolean selected,
		      boolean multiple, int exists)
    {
	// The exists argument is ignored here: 0 is passed on, and mandatory takes the value of
	// selected.
	this(units, title, description, details, selected, multiple, 0, selected);
    }


    // constructor
    public SetupGroup(SetupUnit[] units, String title, String description,
                      String[] details, boolean selected, 
		      boolean multiple, int exists, boolean mandatory)
    {
        super(null, title, description, details, selected, exists, mandatory);
        this.units = units;
        this.multiple = multiple;
    }
    
    // get criteria
    public SetupAction[] getCriteria(int callback, boolean test)
    {
        return getCriteria(units, callback, test);
    }

    // collect criteria of the group's units
    protected void getCriteria(Vector result, int callback, boolean test)
    {
        getCriteria(units, result, callback, test);
    }

    // collect criteria of the group's units
    protected void getCriteria(Vector result, boolean test, boolean root)
    {
        getCriteria(units, result, test, root);
    }

    // get criteria
    public SetupAction[] getCriteria(boolean test, boolean root)
    {
        return getCriteria(units, test, root);
    }

    // collect criteria of the given units if this group is chosen
    protected void getCriteria(SetupUnit[] list, Vector result, int callback, boolean test)
    {
        if (isChosen(callback, test)) {
            for (int i=0; i<list.length; i++) {
                list[i].getCriteria(result, callback, test);
            }
        }
    }

    // collect criteria of the given units if this group is chosen
    protected void getCriteria(SetupUnit[] list, Vector result, boolean test, boolean root)
    {
        if (isChosen(test, root)) {
            for (int i=0; i<list.length; i++) {
                list[i].getCriteria(result, test, root);
            }
        }
    }

    /**
     * @return Whether several units can be selected at once
     */
    public boolean getMultiple() 
    {
        return multiple;
    }

    /**
     * @return The group's units
     */
    public SetupUnit[] getUnits()
    {
        return units;
    }


    /**
     * @return This is a group
     */
    public boolean isGroup()
    {
        return true;
    }

    // set file exists flag
    public int setExists(SetupTree tree)
    {
        return setExists(tree, units);
    }

    // recursively set exist flag
    public int setExists(SetupTree tree, SetupUnit[] units)
    {
        Vector block = new Vector();

        // -3 is the neutral start, so an empty group gives -3.
        exists = -3;

        for (int i=0; i<units.length; i++) {
            SetupUnit unit = units[i];
            if (unit.isGroup()) {
                exists = SetupBlock.coalesce(exists, ((SetupGroup) unit).setExists(tree));
            }
            else {
                // Plain units are batched into a single tree walk, while subgroups are evaluated
                // recursively.
                block.addElement(new SetupExists(new SetupBlock(unit.getCriteria(false,
						   false), true, false), unit));
            }
        }

        if (block.size() > 0) {
            SetupAction[] items = new SetupAction[block.size()];
            block.copyInto(items);
            exists = SetupBlock.coalesce(exists, tree.execute(new SetupBlock(items, true, false), false));
        }

        return exists;
    }

    /**
     * @param sizes An array which will hold the sizes of each unit
     * @return The index after adding this group's units
     */
    public int setSize(long[] sizes, int index, boolean select, boolean mandatory)
    {
        size = 0;

        // Units of a group that is not chosen get no size slots, and the returned index does not
        // move.
        if (isChosen(select, mandatory)) {
            int base = index;
            index = setSize(units, sizes, index, select, mandatory);
            // Only a group allowing several selections sums its units' slots as its own size; a
            // single-choice group keeps size 0.
            if (multiple) {
                for (int i=base; i<index; i++) {                
                    size += sizes[i];
                }
            }
        }

	return index;
    }
    
    protected int setSize(SetupUnit[] list, long[] sizes, int index, boolean select, boolean mandatory)
    {
        for (int i=0; i<list.length; i++) {
            index = list[i].setSize(sizes, index, select, mandatory);
        }

        return index;
    }
}
