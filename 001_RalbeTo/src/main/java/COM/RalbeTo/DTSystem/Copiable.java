package COM.RalbeTo.DTSystem;

/**
 * Subclasses must implement Cloneable for copy() to return a clone; otherwise copy() returns the
 * same instance.
 */
abstract public class Copiable extends Object implements Cloneable
{

  /**
   * Returns a clone of this object, or this object itself if it cannot be
   * cloned.
   *
   * @return a <code>Object</code> value
   */
  public Object copy()
  {
    try
    {
      return clone();
    }
    catch (CloneNotSupportedException e)
    {
      // Falling back to this means callers may get a shared object, not a copy.
      return this;
    }
  }

}
