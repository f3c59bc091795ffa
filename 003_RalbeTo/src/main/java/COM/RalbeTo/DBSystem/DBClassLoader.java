/*
 * Loads classes for a session. Classes the session marks as system classes, arrays of them or of
 * primitives, and classes the session returns as empty bytes all come from the system loader.
 * Other classes are defined from bytes fetched from the session and cached by name.
 */
package COM.RalbeTo.DBSystem;

import java.util.Hashtable;

public class DBClassLoader extends ClassLoader
{
  protected Hashtable dbClasses = new Hashtable();

  protected DBSession session = null;

  public DBClassLoader(DBSession session) {
    this.session = session;
  }

  /**
   * Strips array dimensions one at a time: "[[I" reaches int and passes. An array whose element
   * class Class.forName cannot find fails the check.
   */
  protected boolean checkClass(String name)
  {
    while (name.startsWith("["))
    {
      Class cls;
      try
      {
        cls = Class.forName(name);
      }
      catch (ClassNotFoundException e)
      {
        return false;
      }

      if (cls.isArray()) {
        cls = cls.getComponentType();

        if (cls.isPrimitive()) {
          return true;
        }
        name = cls.getName();
      }
      else {
        return false;
      }

    }

    return DBSession.checkClass(name);
  }

  /**
   * Turns NoClassDefFoundError into ClassNotFoundException, so callers see one failure type.
   */
  protected Class fetchSystemClass(String name)
    throws ClassNotFoundException
  {
    try
    {
      return findSystemClass(name);
    } catch (ClassNotFoundException e) {
    } catch (NoClassDefFoundError e) {
    }
    throw new ClassNotFoundException(name);
  }

  protected synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
  {
    this.session.tracel(1, 0, new StringBuffer("DBClassLoader.loadClass(").append(name).append(")").toString());

    // The cache means each name is defined at most once per loader, and synchronization keeps that
    // true across threads.
    Class cLass = (Class)this.dbClasses.get(name);

    if (cLass == null) {
      int length;
      if (checkClass(name))
        return fetchSystemClass(name);

      byte[] classData = this.session.fetchDBClass(name);
    
      // null from the session means no such class, while an empty array defers to the system
      // loader.
      if (classData == null) {
        throw new ClassNotFoundException(name);
      }
      if ((length = classData.length) == 0) {
        return fetchSystemClass(name);
      }
      cLass = defineClass(name, classData, 0, length);

      this.dbClasses.put(name, cLass);
    }

    if (resolve) {
      resolveClass(cLass);
    }
    return cLass;
  }

  public String toString() {
    return new StringBuffer("DBClassLoader for ").append(this.session).toString();
  }
}
