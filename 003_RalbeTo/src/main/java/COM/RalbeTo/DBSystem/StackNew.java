/*
 * Constructs a Java object by reflection as one interpreter step. The constructor runs only when
 * getArgs converts every argument, and the new object is pushed as type 2 inside a DBObjLocator.
 */
package COM.RalbeTo.DBSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class StackNew extends StackReflect
{
    Constructor constructor;

    public StackNew (byte[] types, Constructor constructor)
    {
        super (types);
        this.constructor = constructor;
    }

    public void exec (ValueStack vs) throws DBException
    {
        byte mark = getArgs (vs);
        Object raw = null;
        if (mark == 0)
        {
            try
            {
                raw = constructor.newInstance (args);
            }
            catch (Exception e)
            {
                // Exceptions map as in StackInvoke: a DBException stays unchanged, other
                // exceptions become code 140, and errors become code 141.
                throw ((e instanceof DBException) ? (DBException)e :
                       new DBException (140,
                                        ((e instanceof InvocationTargetException) ?
                                         ((InvocationTargetException)e).getTargetException ().toString () : 
                                         e.toString ())));
            }
            catch (Error e)
            {
                throw new DBException (141, e.toString ());
            }
            if (raw != null)
            {
                vs.pushValue ((byte)2, new DBObjLocator ((byte)2, raw));
                return;
            }
            mark = 2;
        }
        // The pushed type-2 value carries the mark from getArgs, or mark 2 when the constructor
        // returned null.
        vs.pushValue ((byte)2, mark);
    }
    ;
}
