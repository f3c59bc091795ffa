/*
 * Holds one user-settable setup value of a declared type (STRING, INT, YES_NO or FILE) and copies
 * every accepted value into a shared Hashtable under its key. The same value can be saved to and
 * loaded from Properties under the key prefixed with the system name and a dot, so system "app"
 * and key "port" give "app.port". setValue validates by type before storing. The Properties
 * overload applies a value only when the property is present.
 */
import java.util.Hashtable;
import java.util.Properties;

//==============================================================================
public class SetupParameter
{
  public static final int STRING         = 1;
  public static final int INT            = 2;
  public static final int YES_NO         = 3;
  public static final int FILE           = 4;

//------------------------------------------------------------------------------
public SetupParameter(
  Hashtable table,
  String key,
  String system,
  String title,
  int type,
  String[] detail
)
{
  this(table, key, system, title, type, detail, null);
} // SetupParameter.SetupParameter

//------------------------------------------------------------------------------
public SetupParameter(
  Hashtable table,
  String key,
  String system,
  String title,
  int type,
  String[] detail,
  String value
)
{
  hash = table;
  hashKey = key;
  // The prefix keeps parameters of different systems apart within one Properties.
  propKey = system + "." + key;
  this.title = title;
  this.type = type;
  details = detail;
  if (value != null)
    setValue(value);
} // SetupParameter.SetupParameter

//------------------------------------------------------------------------------
public String[] getDetails(
)
{
  return details;
} // SetupParameter.getDetails

//------------------------------------------------------------------------------
public String getTitle(
)
{
  return title;
} // SetupParameter.getTitle

//------------------------------------------------------------------------------
public int getType(
)
{
  return type;
} // SetupParameter.getType

//------------------------------------------------------------------------------
public String getValue(
)
{
  return value;
} // SetupParameter.getValue

//------------------------------------------------------------------------------
public void saveValue(
  Properties properties
)
{
  // An unset parameter writes nothing.
  if (value != null)
    properties.put(propKey, value);
} // SetupParameter.saveValue

//------------------------------------------------------------------------------
public boolean setValue(
  String value
)
{
  boolean valid = true;
  switch(type)
  {
    case INT:
      // The text is stored as given once it parses as a long, so "0042" stays "0042"; text that is
      // not a number keeps the old value and returns false.
      try { java.lang.Long.parseLong(value); this.value = value; }
      catch (NumberFormatException exception) { valid = false; }
    break;

    case YES_NO:
      // Any text other than exactly "y", null included, becomes "n", and the call is always valid.
      this.value = "y".equals(value) ? "y" : "n";
    break;

    default:
      // STRING, FILE and any other type accept any non-null text; null is rejected.
      if (valid = (value != null)) this.value = value;
  }
  // Only accepted values reach the shared table, and they go under the plain key, not propKey.
  if (valid)
    hash.put(hashKey, this.value);
  return valid;
} // SetupParameter.setValue [to/from string]

//------------------------------------------------------------------------------
public boolean setValue(
  Properties properties
)
{
  boolean ok = false;
  String value = properties.getProperty(propKey);
  // A missing property leaves the current value untouched and returns false.
  if (value != null)
    ok = setValue(value);
  return ok;
} // SetupParameter.setValue [from properties]

//------------------------------------------------------------------------------
//
//   Internal services
//

  protected Hashtable   hash;
  protected String      hashKey;
  protected String      propKey;

  protected String      title;
  protected String[]    details;

  protected int         type;
  protected String      value = null;

//==============================================================================
} // SetupParameter
