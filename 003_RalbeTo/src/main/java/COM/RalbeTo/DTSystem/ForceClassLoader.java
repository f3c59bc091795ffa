/*
 * Defines one named class from the bytes the loader holds, the first time that name is requested,
 * and records those bytes in the inherited dbClasses map; any other name goes to the DBClassLoader
 * lookup.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBClassLoader;
import COM.RalbeTo.DBSystem.DBSession;

/**
 * A helper class loader which defines a given class from the supplied bytes.
 */
/*package*/ class ForceClassLoader extends DBClassLoader {
    public ForceClassLoader(DBSession s, String className, byte[] classBytes) {
        super(s);
        this.className = className;
        this.classBytes = classBytes;
    }
    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class res;
        // Checking dbClasses first stops a second defineClass for the same name, which the JVM
        // would reject with a LinkageError.
        if (dbClasses.get(name) == null && name.equals(className)) {
            res = defineClass(name, classBytes, 0, classBytes.length);
            dbClasses.put(name, classBytes);
            if (resolve)
                resolveClass(res);
        } else
            res = super.loadClass(name, resolve);
        return res;
    }
    protected String className;
    protected byte[] classBytes;
}
