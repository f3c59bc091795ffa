/*
 * Describes how one nested archive, identified by its entry name, is installed. It holds the
 * SetupPath and sub-directory name the archive goes to, whether it is deletable, a display title,
 * an enabled flag, and filters for inner entries keyed by name. The shorter constructors derive
 * defaults by dropping the last four characters of the name, so "tools.jar" gives pathName and
 * title "tools", and deletable defaults to true. Each map starts enabled with an empty filter
 * table, so getFilter returns null until putFilter registers a filter.
 */
import java.util.Hashtable;

//==============================================================================
public class SetupMap
{
public SetupMap(
  String name,
  SetupPath path
)
{
  // A name shorter than four characters makes substring throw StringIndexOutOfBoundsException.
  this(name, path, name.substring(0, name.length() - 4));
} // SetupMap.SetupMap

//------------------------------------------------------------------------------
public SetupMap(
  String name,
  SetupPath path,
  String pathName
)
{
  this(name, path, pathName, true);
} // SetupMap.SetupMap

//------------------------------------------------------------------------------
public SetupMap(
  String name,
  SetupPath path,
  String pathName,
  boolean deletable
)
{
  // The default title is derived from name, not from the pathName argument.
  this(name, path, pathName, deletable, name.substring(0, name.length() - 4));
} // SetupMap.SetupMap

//------------------------------------------------------------------------------
public SetupMap(
  String name,
  SetupPath path,
  String pathName,
  boolean deletable,
  String title
)
{
  this.name = name;
  this.path = path;
  this.pathName = pathName;
  this.deletable = deletable;
  this.title = title;
  filterMap = new Hashtable();
} // SetupMap.SetupMap

//------------------------------------------------------------------------------
public boolean getDeletable(
)
{
  return deletable;
} // SetupMap.getDeletable

//------------------------------------------------------------------------------
public boolean getEnabled(
)
{
  return enabled;
} // SetupMap.getEnabled

//------------------------------------------------------------------------------
public SetupFilter getFilter(
  String name
)
{
  // A null result means the inner entry is copied without filtering.
  return (SetupFilter)filterMap.get(name);
} // SetupMap.getFilter

//------------------------------------------------------------------------------
public String getName(
)
{
  return name;
} // SetupMap.getName

//------------------------------------------------------------------------------
public SetupPath getPath(
)
{
  return path;
} // SetupMap.getPath

//------------------------------------------------------------------------------
public String getPathName(
)
{
  return pathName;
} // SetupMap.getPathName

//------------------------------------------------------------------------------
public String getTitle(
)
{
  return title;
} // SetupMap.getTitle

//------------------------------------------------------------------------------
public SetupFilter putFilter(
  String name,
  SetupFilter filter
)
{
  // Returns the filter previously registered under that name, or null; Hashtable throws
  // NullPointerException for a null name or filter.
  return (SetupFilter)filterMap.put(name, filter);
} // SetupMap.putFilter

//------------------------------------------------------------------------------
public void setEnabled(
  boolean enabled
)
{
  this.enabled = enabled;
} // SetupMap.setEnabled

//------------------------------------------------------------------------------
//
//   Internal services
//

  protected boolean     deletable;
  /**
   * SetupJarNode.isMap checks this flag, so disabling a map makes that match fail.
   */
  protected boolean     enabled = true;
  protected Hashtable   filterMap;
  protected String      name;
  protected String      pathName;
  protected SetupPath   path;
  protected String      title;

//==============================================================================
} // SetupMap
