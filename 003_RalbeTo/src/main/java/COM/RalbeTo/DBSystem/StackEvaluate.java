/*
 * Calls a reflected method on an object taken from the value stack, as a stack operation.
 * Arguments come first through the inherited getArgs, then the receiver is popped. A null receiver
 * or a non-zero mark skips the call and pushes only the mark.
 */
package COM.RalbeTo.DBSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StackEvaluate
 extends StackReflect
{
    Method method;
    
    public StackEvaluate(byte[] host, Method method)
    {
        super(host);
        this.method = method;
    }
    
    public void exec(ValueStack vstack)
	throws DBException
    {
        byte resultMark = getArgs(vstack);
        Value rec = vstack.popValue();
        Object recObj = rec.getRaw();

        // A null receiver whose own mark is 4 passes 4 on; otherwise the mark becomes 2 unless the
        // arguments already gave 4.
        if (recObj == null)
	{
            if (rec.getMark() == 4) 
	    {
                resultMark = 4;
	    } 
	    else if (resultMark != 4) 
	    {
		resultMark = 2;
	    }
	}

        if (resultMark == 0)
	{
            try 
	    {
                method.invoke(recObj, args);
            } 
	    catch (Exception e) 
	    {
                // Any other failure becomes DBException 140 carrying the underlying exception's
                // text; errors become 141.
                throw e instanceof DBException ? (DBException)e : 
		    new DBException(140, 
				    (e instanceof InvocationTargetException ? 
				     ((InvocationTargetException)e).getTargetException().toString() :
				     e.toString()));
            } 
	    catch (Error e)
	    {
                throw new DBException(141, e.toString());
            }
            // The method's return value is dropped, and the receiver itself is pushed as a
            // locator.
            vstack.pushValue((byte) 2,
			     new DBObjLocator((byte) 2, recObj));
        }
	else 
	{
            vstack.pushValue((byte) 2, resultMark);
        }
    }
}
