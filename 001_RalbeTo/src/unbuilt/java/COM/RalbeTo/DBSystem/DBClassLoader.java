/*
 * Loads classes from bytes supplied by a ClassCtl and caches each defined class by name. Names
 * that ctl.checkClass accepts, and arrays of primitive types, go to the system loader instead. An
 * empty byte array also sends the name to the system loader, while null means the class is not
 * found.
 */
package COM.RalbeTo.DBSystem;

import java.util.Hashtable;

public class DBClassLoader extends ClassLoader {

	protected Hashtable dbClasses = new Hashtable();
	protected ClassCtl ctl;

	public DBClassLoader(ClassCtl ctl) {
		this.ctl = ctl;
	}

	protected boolean checkClass(String cname) {
		// Unwraps array names to their component: "[[I" becomes "[I" and then int, which is
		// primitive and is accepted.
		while (cname.startsWith("[")) {
			try {
				Class cls = Class.forName(cname);
				if (cls.isArray()) {
					cls = cls.getComponentType();
					if (cls.isPrimitive())
						return true;
					cname = cls.getName();
				} else
					return false;
			} catch (ClassNotFoundException ex) {
				return false;
			}
		}
		return ctl.checkClass(cname);
	}

	/**
	 * Turns NoClassDefFoundError into ClassNotFoundException naming the class.
	 */
	protected Class fetchSystemClass(String cname) throws ClassNotFoundException {
		try {
			return findSystemClass(cname);
		} catch (ClassNotFoundException ex) {
			throw new ClassNotFoundException(cname);
		} catch (NoClassDefFoundError er) {
			throw new ClassNotFoundException(cname);
		}
	}

	protected synchronized Class loadClass(String cname, boolean res)
			throws ClassNotFoundException {
		Class result = (Class) dbClasses.get(cname);
		if (result == null) {
			if (checkClass(cname))
				return fetchSystemClass(cname);
			byte b[] = ctl.fetchDBClass(cname);
			if (b == null)
				throw new ClassNotFoundException(cname);
			int len = b.length;
			if (len == 0)
				return fetchSystemClass(cname);
			result = defineClass(cname, b, 0, len);
			// Only classes defined here are cached; system classes are looked up again on each
			// call.
			dbClasses.put(cname, result);
		}
		if (res)
			resolveClass(result);
		return result;
	}

	public String toString() {
		return "DBClassLoader for " + ctl;
	}
}
