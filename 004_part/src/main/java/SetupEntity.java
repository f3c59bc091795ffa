/*
 * Builds and drives a tree of AWT controls that mirrors a tree of SetupUnit models, so the user
 * can choose what to install or how to change what exists. makeInstall and makeChange create one
 * entity per unit down to a given depth and give each non-root entity a row of components, which
 * layout places in a GridBagLayout container, indented by depth. Checkbox and Choice events reach
 * itemStateChanged, which sets the model's action or calls select. select enables or disables the
 * children and notifies the parent, which updates its size label in multi-select groups or
 * deselects the previous choice in single-select ones, then toggles the optional enable component.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SetupEntity implements ItemListener, ActionListener
{
    protected SetupUnit model;
    /**
     * Holds five components in change rows (checkbox, action choice, status, size, details) or
     * three in install rows (checkbox, size, details); the root keeps null.
     */
    protected Component[] view = null;
    protected Label kb = null;
    protected Button details = null;
    /**
     * Created only for single-select groups; the children's checkboxes join it, so they behave as
     * radio buttons.
     */
    protected CheckboxGroup group = null;
    protected SetupEntity selected = null;
    protected SetupEntity[] children;

    // parent entity
    protected SetupEntity parent;

    // currently selected entity
    protected SetupEntity current = null;

    // whether several children can be selected at once
    protected boolean multiple;

    // component to enable
    protected Component enable;

    // frame in which component is displayed
    protected SetupWin main;

    // constructor
    public SetupEntity(SetupWin main, SetupUnit model, SetupEntity parent)
    {
        this(main, model, parent, null);
    }

    public SetupEntity(SetupWin main, SetupUnit model, SetupEntity parent, Component enable)
    {
        this.main = main;
        this.model = model;
        this.parent = parent;

        // True only for SetupGroup models whose getMultiple is true.
        this.multiple = this.model.isGroup() && ((SetupGroup) this.model).getMultiple();

        this.enable = enable;
    }

    public void actionPerformed(ActionEvent ev)
    {
	// The Details button is the last view element in both row layouts.
	if (ev.getSource() == view[view.length-1]) {
	    String[] description = model.getDescription();
	    if (description == null) {
		description = new String[] { model.getTitle(), "", "No Details Available" };
	    }
	    SetupWinTextDialog.showDialog(main, new StringBuffer("About ").append(model.getTitle()).toString(), description);
	}
    }

    Component buildDetails()
    {
	Button button = new Button("Details");
	button.addActionListener(this);
	details = button;
	return button;
    }

    Component buildKB()
    {
	Label component = new Label(Long.toString(model.getSize()));
	component.setAlignment(Label.RIGHT);
	kb = component;
	return component;
    }

    Component buildSelection(boolean using)
    {
	String title = model.getTitle();
	// Children of a single-select group share the parent's CheckboxGroup. parent must not be null
	// here.
	Checkbox button = parent.group != null
	    ? new Checkbox(title, parent.group, using)
	    : new Checkbox(title, using);
	button.addItemListener(this);
	return button;
    }

    void enable(boolean enable)
    {
	// A mandatory unit's row stays disabled, and the same flag goes to the children, so a disabled
	// entity disables its whole subtree.
	boolean flag = enable && !model.getMandatory();
	for (int i=0; i<view.length; i++) {
	    view[i].setEnabled(flag);
	}
	enableChildren(flag);
    }

    void enableChildren(boolean enable)
    {
	for (int i=0; i<children.length; i++) {
	    children[i].enable(enable);
	}
    }

    boolean getSelected()
    {
	// True only if the model is selected and its checkbox is enabled, or there is no view. For an
	// entity with children, at least one child must also be selected; a selected group whose
	// children are all deselected yields false.
	boolean flag = model.getSelected() && (view == null || view[0].isEnabled());

	if (flag && children.length > 0) {
	    flag = false;
	    for (int i=0; !flag && i<children.length; i++) {
		flag = children[i].getSelected();
	    }
	}

	return flag;
    }

    public void itemStateChanged(ItemEvent ev)
    {
	ItemSelectable source = ev.getItemSelectable();

	if (source instanceof Choice) {
	    String choice = ((Choice) source).getSelectedItem();
	    // Maps the choice text to an action code: Install 1, Replace 2, Uninstall 3, anything else
	    // 0. These are the codes makeChange sets initially.
	    int exists = 0;

	    if ("Replace".equals(choice)) {
		exists = 2;
	    }
	    else if ("Uninstall".equals(choice)) {
		exists = 3;
	    }
	    else if ("Install".equals(choice)) {
		exists = 1;
	    }

	    model.setAction(exists);
	}
	else {
	    boolean flag = (source instanceof Checkbox)
		? ((Checkbox) source).getState()
		: ev.getStateChange() == ev.SELECTED;

	    select(flag);
	}
    }

    void layout(Container parent, GridBagConstraints constraints, int indent)
    {
	if (this.parent != null) {
	    // A blank label fills the indent columns so the title starts further right.
	    if (indent > 0) {
		constraints.gridx = 0;
		constraints.gridwidth = indent;
		parent.add(new Label(""), constraints);
	    }

	    // lim is the column where the right-hand controls begin: 5 for three-component rows and 3
	    // for five-component rows, so the Details button lands in column 6 in both. The title
	    // spans lim - indent columns, so deeper rows get narrower titles.
	    int lim = (view.length == 3) ? 5 : 3;

	    constraints.gridx = indent;
	    constraints.gridwidth = lim - indent;
            constraints.anchor = GridBagConstraints.WEST;
	    parent.add(view[0], constraints);

	    constraints.gridx = lim;
	    constraints.gridwidth = 1;

	    if (view.length == 3) {
                constraints.anchor = GridBagConstraints.EAST;
		parent.add(view[1], constraints);
		constraints.gridx++;
		constraints.fill = GridBagConstraints.NONE;
                constraints.anchor = GridBagConstraints.CENTER;
		parent.add(view[2], constraints);
	    } else {
		parent.add(view[1], constraints);
		constraints.gridx++;
                constraints.anchor = GridBagConstraints.CENTER;
		parent.add(view[2], constraints);
		constraints.gridx++;
                constraints.anchor = GridBagConstraints.EAST;
		parent.add(view[3], constraints);
		constraints.gridx++;
		constraints.fill = GridBagConstraints.NONE;
                constraints.anchor = GridBagConstraints.CENTER;
		parent.add(view[4], constraints);
	    }

	    // The constraints object is shared by every row; gridy advances by one for each row added.
	    constraints.gridy++;
	    // The root adds no row and no indent, so its children start at the indent the caller
	    // passed.
	    indent++;
	}

	for (int i=0; i<children.length; i++) {
	    children[i].layout(parent, constraints, indent);
	}
    }
    
    // make change entity
    public static SetupEntity makeChange(SetupWin main, SetupEntity parent, SetupUnit model, int depth, Component enable)
    {
	SetupEntity entity = new SetupEntity(main, model, parent, enable);
	
	// for group
	SetupEntity[] children;

	// Leaves and exhausted depth get no children; with depth 1 a group builds only its direct
	// units, which get none.
	if (!model.isGroup() || depth <= 0) {
	    children = new SetupEntity[0];
	}
	else {
	    if (!entity.multiple) {
		entity.group = new CheckboxGroup();
	    }

	    // Modules list their children through getFull; other groups use getUnits.
	    SetupUnit[] units = (model instanceof SetupModule)
		? ((SetupModule) model).getFull()
		: ((SetupGroup) model).getUnits();

	    children = new SetupEntity[units.length];

	    for (int i=0; i<children.length; i++) {
		children[i] = makeChange(main, entity, units[i], depth-1, null);
	    }
	}
	
	entity.children = children;

	if (parent != null) {
	    Choice action = new Choice();
	    action.addItemListener(entity);

	    String label;
	    int exists;

	    // Existence 1 gives "Partially Installed" with Replace preselected, 2 gives "Installed"
	    // with Uninstall preselected, and anything else offers only Install. The preset action
	    // code matches the preselected entry.
	    switch (model.getExists()) {
	    case 1:
		action.add("Replace");
		action.add("Uninstall");
		action.select("Replace");
		label = "Partially Installed";
		exists = 2;
		break;
	    case 2:
		action.add("Replace");
		action.add("Uninstall");
		action.select("Uninstall");
		label = "Installed";
		exists = 3;
		break;
	    default:
		action.add("Install");
		action.select("Install");
		label = "Not Installed";
		exists = 1;
		break;
	    }
    
	    model.setAction(exists);

	    Label status = new Label(label);
	    status.setAlignment(Label.CENTER);

	    // The checkbox starts checked only if the unit is selected and not mandatory.
	    entity.view = new Component[] {
		entity.buildSelection(model.getSelected() && !model.getMandatory()),
		action,
		status,
		entity.buildKB(),
		entity.buildDetails()
	    };

	    // enable disables a mandatory unit's row, and a disabled row then clears the model's
	    // selection.
	    entity.enable(true);
	    if (!entity.view[0].isEnabled()) {
		model.setSelected(false);
	    }
	}

	return entity;
    }

    // make install entity
    public static SetupEntity makeInstall(SetupWin main, SetupEntity parent, SetupUnit model, int depth)
    {
	SetupEntity entity = new SetupEntity(main, model, parent);

	// for group
	SetupEntity[] children;
	
	if (!model.isGroup() || depth <= 0) {
	    children = new SetupEntity[0];
	}
	else {
	    if (!entity.multiple) {
		entity.group = new CheckboxGroup();
	    }

	    SetupUnit[] units = ((SetupGroup) model).getUnits();

	    children = new SetupEntity[units.length];

	    for (int i=0; i<children.length; i++) {
		children[i] = makeInstall(main, entity, units[i], depth-1);
	    }
	}
	
	entity.children = children;

	if (parent != null) {
	    entity.view = new Component[] {
		entity.buildSelection(model.getSelected()),
		entity.buildKB(),
		entity.buildDetails()
	    };

	    entity.enable(true);
	    // Passes the initial selection to the parent, so group sizes and the current single choice
	    // start consistent.
	    entity.select(model.getSelected());
	}

	return entity;
    }

    
    // select or not a component from a (sub)tree
    void select(SetupEntity entity, boolean select)
    {
        // In a multi-select group, the child's size is added or removed: a group at 100 with a
        // child of 30 deselected shows 70, on the label and in the model.
        if (multiple) {
            if (kb != null) {
                long size = model.getSize();
                long subsize = entity.model.getSize();
                if (select) size += subsize;
                else size -= subsize;
                kb.setText(Long.toString(size));
                model.setSize(size);
            }
        }
        else if (select && current != entity) {
            if (current != null) current.select(false);
            current = entity;
        }

        // The enable component stays usable only while getSelected finds something selected.
        if (enable != null) {
            enable.setEnabled(getSelected());
        }
    }

    // handle the selection of a component of a (sub)tree
    void select(boolean select)
    {
	// The model changes first, then children follow the new state, then the parent is told.
	model.setSelected(select);
	enableChildren(select);

	if (parent != null) {
	    parent.select(this, select);
	}
    }
}
