/*
 * Class loader that defines one named class from given bytes the first time it is asked. It
 * records the bytes in dbClasses, so later requests, and any other class name, go to
 * DBClassLoader. Resolution happens only when requested.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ClassCtl;
import COM.RalbeTo.DBSystem.DBClassLoader;

class ForceClassLoader extends DBClassLoader
{
    public ForceClassLoader(ClassCtl ctl, String className, byte classBytes[])
    {
        super(ctl);
        this.className = className;
        this.classBytes = classBytes;
    }

    protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException
    {
        Class c;
        if (dbClasses.get(className) != null || !className.equals(this.className))
            c = super.loadClass(className, resolve);
        else {
            c = defineClass(className, classBytes, 0, classBytes.length);
            dbClasses.put(className, classBytes);
            if (resolve) resolveClass(c);
        }
        return c;
    }

    protected String className;
    protected byte classBytes[];
}
