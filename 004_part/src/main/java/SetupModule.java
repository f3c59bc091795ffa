/*
 * A SetupGroup that adds install data: a text table indexed by LICENSE, README and SUPPORT, a full
 * unit list, an optional extractor, shell criteria and user parameters. Several operations recurse
 * through full and treat any member whose isModule is true as a nested SetupModule. extract and
 * getTargets handle nested modules before this module's own extractor. setShellCriteria pushes the
 * pattern to every criteria object down the tree. Size and requirement checks build criteria from
 * a unit list and run them through SetupTree.execute.
 */
import java.io.IOException;
import java.util.Vector;

//==============================================================================
public class SetupModule extends SetupGroup
{
  public static final int LICENSE     = 0;
  public static final int README      = 1;
  public static final int SUPPORT     = 2;

//------------------------------------------------------------------------------
public SetupModule(
  SetupUnit[] unit,
  String name,
  String title,
  String[] description,
  SetupUnit[] full,
  SetupAction[] text,
  boolean required,
  boolean expand,
  SetupExtract extract,
  SetupCriteria[] shellCriteria,
  boolean partial
)
{
  // Only unit goes to the superclass; full is kept here, and setSize chooses between it and the
  // inherited units.
  super(unit, name, title, description, required, expand, 0, partial);
  this.text = text;
  this.full = full;
  this.extract = extract;
  this.shellCriterias = shellCriteria;
} // SetupModule.SetupModule

//------------------------------------------------------------------------------
public void extract(
  SetupTree tree,
  SetupAction target
) throws IOException
{
  // Nested modules go first, so with full = [m1, m2] the order is m1, then m2, then this module's
  // own extractor.
  for (int i = 0; i < full.length; i += 1)
    if (full[i].isModule())
      ((SetupModule)full[i]).extract(tree, target);
  if (extract != null)
    extract.extract(tree, target);
} // SetupModule.extract

//------------------------------------------------------------------------------
public SetupUnit[] getFull(
)
{
  return full;
} // SetupModule.getFull

//------------------------------------------------------------------------------
public boolean isModule(
)
{
  return true;
} // SetupModule.isModule

//------------------------------------------------------------------------------
public SetupAction getLicense(
)
{
  return getText(LICENSE);
} // SetupModule.getLicense

//------------------------------------------------------------------------------
public SetupParameter[] getParameters(
)
{
  return parameters;
} // SetupModule.getParameters

//------------------------------------------------------------------------------
public SetupAction getReadme(
)
{
  return getText(README);
} // SetupModule.getReadme

//------------------------------------------------------------------------------
public int getRequired(
  SetupTree tree
)
{
  // Builds criteria from full, wraps them in a SetupBlock and a SetupExists, and returns and
  // traces whatever tree.execute reports.
  int required = tree.execute(new SetupExists(new SetupBlock(getCriteria(full, false, true), true, false)), false);
  tree.trace("getRequired`() " + required);
  return required;
} // SetupModule.getRequired

//------------------------------------------------------------------------------
public SetupAction[] getTargets(
)
{
  // Targets are gathered depth-first: nested modules' targets in order, then this module's own
  // target if it is non-null. One child with two targets plus an own target gives an array of
  // three.
  Vector vec = new Vector();
  SetupAction target;
  for (int i = 0; i < full.length; i += 1)
    if (full[i].isModule())
    {
      SetupAction[] target_ = ((SetupModule)full[i]).getTargets();
      for (int j = 0; j < target_.length; j += 1)
        vec.addElement(target_[j]);
    }
  if (extract != null)
    if ((target = extract.getTarget()) != null)
      vec.addElement(target);
  SetupAction[] target_ = new SetupAction[vec.size()];
  vec.copyInto(target_);
  return target_;
} // SetupModule.getTargets

//------------------------------------------------------------------------------
public SetupAction getText(
  int index
)
{
  // An index past the end yields null, so with a one-element text table getLicense returns an
  // action but getReadme returns null; a negative index throws.
  return index < text.length ? text[index] : null;
} // SetupModule.getText

//------------------------------------------------------------------------------
public void setParameters(
  SetupParameter[] parameters
)
{
  this.parameters = parameters;
} // SetupModule.setParameters

//------------------------------------------------------------------------------
public void setShellCriteria(
  String shellCriteria
)
{
  for (int i = 0; i < full.length; i += 1)
    if (full[i].isModule())
      ((SetupModule)full[i]).setShellCriteria(shellCriteria);
  // Null when the module was built without shell criteria.
  if (shellCriterias != null)
    for (int i = 0; i < shellCriterias.length; i += 1)
      shellCriterias[i].setPattern(shellCriteria);
} // SetupModule.setShellCriteria

//------------------------------------------------------------------------------
public int setSize(
  SetupTree tree,
  boolean full
)
{
  return setSize(tree, full, false);
} // SetupModule.setSize

//------------------------------------------------------------------------------
public int setSize(
  SetupTree tree,
  boolean full,
  boolean pack
)
{
  // The flag chooses between the complete unit list and the inherited units.
  return setSize(tree, full ? this.full : units, pack);
} // SetupModule.setSize

//------------------------------------------------------------------------------
//
//   Internal services
//

  protected int setSize(
    SetupTree tree,
    SetupUnit[] unit,
    boolean pack
  )
  {
    // Runs the size criteria over the tree, then hands the per-unit sizes collected by arraySize
    // back to the units from index 0; the total returned is what tree.execute gives.
    SetupArraySize arraySize = new SetupArraySize(getCriteria(unit, pack, false));
    int size = tree.execute(arraySize, false);
    setSize(unit, arraySize.getSizes(), 0, pack, false);
    return size;
  } // SetupModule.setSize

  protected SetupAction[] text;
  protected SetupExtract extract;
  protected SetupCriteria[] shellCriterias;
  protected SetupParameter[] parameters = null;
  protected SetupUnit[] full;

//==============================================================================
} // SetupModule
