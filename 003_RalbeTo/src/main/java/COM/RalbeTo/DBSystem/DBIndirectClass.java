package COM.RalbeTo.DBSystem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class to handle dynamic support for protected DBSystem classes
 *
 */
public class DBIndirectClass extends IndirectClass
{
	protected Method method = null;
	protected Class[] methodParms;
	protected int mode;

	public DBIndirectClass(
		String className,
		Class[] constructorParms,
		Class[] methodParms,
		int mode)
	{
		super(className, constructorParms, null, null);
		this.methodParms = methodParms;
		this.mode = mode;
	}

	public Class getIndirectClass()
	{
		// The exec method is looked up once, and only when methodParms were given; if it is
		// missing the class reference is dropped, so later calls return null.
		if (super.getIndirectClass() != null && methodParms != null && method == null) {
		Class c = classReference;
			try
			{
				method = c.getMethod("exec", methodParms);
			}
			catch(NoSuchMethodException e)
			{
				status = 2;
				classReference = null;
			}
		}
		return classReference;
	}

/**
 * Invoke interface
 *
 * @param target target of invocation
 * @param arguments arguments
 * @return Object
 */
	public Object invoke(Object target, Object[] arguments)
	{
		try
		{
			// Any failure, including exceptions thrown by the target, comes back as null.
			return method != null ? method.invoke(target, arguments) : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}
/**
 * Invoke interface raising DBException
 *
 * @param target target of invocation
 * @param arguments arguments
 * @return Object
 * @exception DBException
 */
	public Object invokeDB(Object target, Object[] arguments) throws DBException
	{
		try
		{
			return method != null ? method.invoke(target, arguments) : null;
		}
		catch (Exception e)
		{
		/* rethrow DBException raised by the callback */
			Throwable cause = e instanceof InvocationTargetException
				? ((InvocationTargetException) e).getTargetException() : e;
			// Only a DBException from the callback passes through; every other failure becomes
			// null.
			if (cause instanceof DBException) {
				throw (DBException)cause;
			}
			return null;
		}
	}

/**
 * Make instance based on Server level of session
 * @param session Session
 * @param parms Object[]
 * @return Object
 */
	public Object makeInstance(DBSession session, Object[] parms)
	{
		// Returns null when the session's mode check fails or the class cannot be loaded.
		if(!session.checkMode(mode) || getIndirectClass() == null) return null;
		// Serialized because the shared instance field is reset after each build, so it is never
		// left holding an earlier result.
		synchronized(this) {
		Object result = makeInstance(parms);
			instance = null;
		return result;
		}
	}
}
