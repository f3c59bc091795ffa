/*
 * Names an install location (MAIN, HOME or OTHER) with a title and description, and carries the
 * directory chosen for it once setPath is called. Unless told otherwise, a location is changeable
 * for every type except HOME. Before a directory is set, getPath returns null and toString shows
 * the name in angle brackets, such as "<main>". After setPath, toString shows the directory path.
 */
import java.io.File;

//==============================================================================
public class SetupPath
{
  public static final int MAIN  = 1;
  public static final int HOME  = 2;
  public static final int OTHER = 3;

//------------------------------------------------------------------------------
public SetupPath(
  String name,
  String title,
  String[] description,
  int type
)
{
  // HOME defaults to not changeable; MAIN and OTHER default to changeable.
  this(name, title, description, type, type != HOME);
} // SetupPath.SetupPath

//------------------------------------------------------------------------------
public SetupPath(
  String name,
  String title,
  String[] description,
  int type,
  boolean changable
)
{
  this.name = name;
  this.title = title;
  this.description = description;
  this.type = type;
  this.changable = changable;
} // SetupPath.SetupPath

//------------------------------------------------------------------------------
public boolean getChangable(
)
{
  return changable;
} // SetupPath.getChangable

//------------------------------------------------------------------------------
public String[] getDescription(
)
{
  return description;
} // SetupPath.getDescription

//------------------------------------------------------------------------------
public String getName(
)
{
  return name;
} // SetupPath.getName

//------------------------------------------------------------------------------
public File getPath(
)
{
  return path;
} // SetupPath.getPath

//------------------------------------------------------------------------------
public String getTitle(
)
{
  return title;
} // SetupPath.getTitle

//------------------------------------------------------------------------------
public int getType(
)
{
  return type;
} // SetupPath.getType

//------------------------------------------------------------------------------
public void setPath(
  File path
)
{
  this.path = path;
} // SetupPath.setPath

//------------------------------------------------------------------------------
public String toString(
)
{
  // The angle brackets mark a location whose directory has not been chosen yet.
  return path != null ? path.getPath() : "<" + name + ">";
} // SetupPath.toString

//------------------------------------------------------------------------------
//
//   Internal services
//

  protected boolean     changable;
  protected String[]    description;
  protected String      name;
  /**
   * Null until setPath is called; SetupJarNode.getPath builds on this value.
   */
  protected File        path = null;
  protected int         type;
  protected String      title;

//==============================================================================
} // SetupPath
