/*
 * Holds one selectable setup unit: its SetupAction, name, title, description, and mandatory and
 * selected flags, plus a size, an existence code, a state and a planned action that callers set
 * later. The two isChosen rules decide whether getCriteria gathers the unit's action and whether
 * setSize takes a value from a size array. dump prints the unit and walks into groups.
 */
import java.io.PrintWriter;
import java.util.Vector;

public class SetupUnit {
  // constants
  public static final int NONE = 0;
  public static final int INSTALL = 1;
  public static final int REPLACE = 2;
  public static final int UNINSTALL = 3;

  // common attributes
  protected SetupAction criteria;
  protected String name, title;
  protected String[] description;
  protected boolean mandatory, selected;

  // internal attributes
  protected long size = (long)0;
  /**
   * exists and state start at -3 until callers set them; isChosen treats only an exists value
   * above 0 as present.
   */
  protected int exists = -3;
  protected int state = -3;
  protected int action;

  public SetupUnit(SetupAction criteria, String name, String title,
                   String[] description, boolean mandatory) {
    this(criteria, name, title, description, mandatory, NONE);
  }

  public SetupUnit(SetupAction criteria, String name, String title,
                   String[] description, boolean mandatory, int action) {
    // Without an explicit selected flag, a unit starts selected exactly when it is mandatory.
    this(criteria, name, title, description, mandatory, action, mandatory);
  }

  public SetupUnit(SetupAction criteria, String name, String title,
                   String[] description, boolean mandatory, int action,
                   boolean selected) {
    this.criteria = criteria;
    this.name = name;
    this.title = title;
    this.description = description;
    this.selected = selected;
    this.mandatory = mandatory;
    this.action = action;
  }

  public SetupUnit(SetupAction criteria, String name, String title,
                   String[] description, boolean mandatory,
                   boolean selected) {
    this(criteria, name, title, description, mandatory, NONE, selected);
  }

  public SetupUnit(SetupAction criteria, String name, boolean mandatory) {
    this(criteria, name, name, null, mandatory);
  }

  public void dump(PrintWriter pw) {
    dump(pw, "");
  }

  public void dump(PrintWriter pw, String pad) {
    // Prints the name, a * for a group, then selected,mandatory,exists,action, for example core* :
    // true,true,1,0.
    pw.println(pad+name+(isGroup() ? "*" : "")+" : "+selected+","+mandatory+","
               +exists+","+action);
    if (isGroup()) {
      // The cast assumes that any unit reporting isGroup true is a SetupGroup; its children are
      // indented two more spaces.
      dump(((SetupGroup)this).getUnits(), pw, pad+"  ");
    }
  }

  public static void dump(SetupUnit[] list, PrintWriter pw,
                          String pad) {
    for (int si = 0; si < list.length; si++) {
      list[si].dump(pw, pad);
    }
  }

  public int getAction() {
    return action;
  }

  public SetupAction[] getCriteria(int action, boolean install) {
    return getCriteria( (SetupUnit[])null, action, install);
  }

  protected void getCriteria(Vector list, int action, boolean install) {
    getCriteria( (SetupUnit[])null, list, action, install);
  }

  protected void getCriteria(Vector list, boolean selected,
                             boolean mandatory) {
    getCriteria( (SetupUnit[])null, list, selected, mandatory);
  }

  public SetupAction[] getCriteria(boolean selected, boolean mandatory) {
    return getCriteria( (SetupUnit[])null, selected, mandatory);
  }

  protected SetupAction[] getCriteria(SetupUnit[] list, int action,
                                      boolean install) {
    Vector tempList = new Vector();
    getCriteria(list, tempList, action, install);
    SetupAction[] actions = new SetupAction[tempList.size()];
    tempList.copyInto(actions);
    return actions;
  }

  protected void getCriteria(SetupUnit[] list, Vector actions, int action, boolean install) {
    // Adds this unit's criteria when it is chosen, so this version contributes at most one action.
    if (isChosen(action, install))
      actions.addElement(criteria);
  }

  protected void getCriteria(SetupUnit[] list, Vector actions, boolean selected, boolean mandatory) {
    if (isChosen(selected, mandatory))
      actions.addElement(criteria);
  }

  protected SetupAction[] getCriteria(SetupUnit[] list, boolean selected, boolean mandatory) {
    Vector tempList = new Vector();
    getCriteria(list, tempList, selected, mandatory);
    SetupAction[] actions = new SetupAction[tempList.size()];
    tempList.copyInto(actions);
    return actions;
  }

  public String[] getDescription() {
    return description;
  }

  public int getExists() {
    return exists;
  }

  public boolean getMandatory() {
    return mandatory;
  }

  public String getName() {
    return name;
  }

  public boolean getSelected() {
    return selected;
  }

  public long getSize() {
    return size;
  }

  public int getState() {
    return state;
  }

  public String getTitle() {
    return title;
  }

  protected boolean isChosen(int action, boolean install) {
    boolean rc;
    if (rc = selected) {
      // A selected unit is chosen when its planned action differs from the requested one: planned
      // NONE with UNINSTALL requested is chosen, while planned INSTALL with INSTALL requested is
      // not.
      if ( (rc = this.action != action) && action == INSTALL)
        // for an install, a selected unit is only chosen if it exists
        rc = exists > 0;
    }
    else if (rc = install) {
      // an unselected unit is only chosen if it exists
      rc = exists > 0;
    }
    return rc;
  }

  protected boolean isChosen(boolean selected, boolean mandatory) {
    // Each true argument acts as a filter: selected keeps only selected units, mandatory keeps
    // only mandatory ones, and false for both matches every unit.
    return (! selected || this.selected) && (! mandatory || this.mandatory);
  }

  public boolean isGroup() {
    return false;
  }

  public boolean isModule() {
    return false;
  }

  public void setAction(int action) {
    this.action = action;
  }

  public void setExists(int exists) {
    this.exists = exists;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public int setSize(long[] sizeArray, int offset, boolean selected, boolean mandatory) {
    // A chosen unit takes one slot and moves the offset on: from offset 2 it sets size to
    // sizeArray[2] and returns 3, while an unchosen unit gets size 0 and returns 2.
    size = isChosen(selected, mandatory) ? sizeArray[offset++] : (long)0;
    return offset;
  }

  public void setState(int state) {
    this.state = state;
  }
}
