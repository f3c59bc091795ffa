package COM.RalbeTo.DBSystem;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
* indirect class access: a class is loaded by name, instances are made and
* static methods are invoked through reflection.
*/

public class IndirectClass {

	public static final int SUCCESS = 0;
	public static final int NOT_SUPPORTED = 1;
	public static final int NOT_LOADED = 2;
	/**
	 * Negative codes mark failures during construction; positive ones mark a class that is not
	 * usable at all.
	 */
	public static final int NO_CONSTRUCTOR = -1;
	public static final int EXCEPTION = -2;
	public static final int ERROR = -3;

	protected int status;

	protected String className;
	protected Class[] parms;
	protected Object[] args;
	protected ClassLoader loader;

	protected Exception exception;
	protected Error error;

	protected Class classReference = null;
	protected Object instance = null;

/**
* @param clazz is set as name to instrument a class reference, if no name for
* a class is given, then none is associated for this indirection.
*/
	public IndirectClass(String clazz) {

		this(clazz, null, null, null);
	}

/**
* associate a class with parameters and arguments for its construction,
* all normal constructors are admitted.
*/
	public IndirectClass(String clazz, Class[] parms, Object[] args,
		ClassLoader loader) {

		className = clazz;
		this.parms = parms;
		this.args = args;
		this.loader = loader;
		// A null class name disables the indirection; later lookups then return null.
		status = (className != null) ? SUCCESS : NOT_SUPPORTED;
	}

/**
* provide error information.
*/
	public Error getError() {

		return (status == ERROR) ? error : null;
	}

/**
* provide exception information.
*/
	public Exception getException() {

		return (status == EXCEPTION) ? exception : null;
	}

/**
* lazy referring to an indirect class, this is provided because a class
* indirection may not be necessary.
*/
	public Class getIndirectClass() {

		// Loading is tried only once while status is SUCCESS; after a failure, status NOT_LOADED
		// stops further attempts.
		if(status == SUCCESS && classReference == null) {
			try {
				classReference = loader != null
					? loader.loadClass(className)
					: Class.forName(className);
			} catch(ClassNotFoundException x) { 
				status = NOT_LOADED;
			} catch(NoClassDefFoundError e) {
				status = NOT_LOADED;
			}
		}
		return classReference;
	}

/**
* @return an instance of the class instrumented.
*/
	public Object getInstance() {

		// Reuses an instance already made; otherwise builds one from the constructor arguments.
		return (instance == null) ? makeInstance(args) : instance;
	}

/**
* extract parameter arrays out of normal arguments, all arguments are
* expected to be objects, if any primitive (numbers) is used, then suitable
* wrapper must be provided, and explicit parameters may be given instead.
*/
	protected Class[] getParms(Object[] args) {

	Class[] parms;

	if(args != null) {
		parms = new Class[args.length];
		for(int i = 0; i < parms.length; i++) {
			// Uses each argument's runtime class, so null arguments throw and primitive parameters
			// never match; pass explicit parms for those.
			parms[i] = args[i].getClass();
		}
	} else
		parms = null;

	return parms;
	}

/**
* get a static method initially from a given class.
* @param name given method name.
* @param parms parameter set for the method to be invoked.
* @return a Method object correponding to the one some how found, or null.
*/
	protected Method getStatic(String name, Class[] parms) {

		Method m = null;

		if(null != getIndirectClass()) {
			try {
				// getDeclaredMethod finds only methods declared on this class itself, not
				// inherited ones.
				Method nm = classReference.getDeclaredMethod(name,
					parms);
				if(Modifier.isStatic(nm.getModifiers()))
					m = nm;
			} catch(NoSuchMethodException ex) {
			} catch(SecurityException ex) {
			}
		}

		return m;
	}

/**
* @return status of last operation.
*/
	public int getStatus() {

		return status;
	}

/**
* invoke a static method (as method by default).
* @param name given method name.
* @param parms parameter set for the method to be invoked.
* @return an unsure result.
*/
	
	public Object invokeStatic(String name, Class[] parms, Object[] args) {

	Object o = null;
	Method m;

	if((m = getStatic(name, parms)) != null) {
		try {
			o = m.invoke((Object)null, args);
		} catch(Exception ex) { }
	}

	return o;
	}

/**
* invoke a static method (as method by default).
* @param name given method name.
* @return an unsure result.
*/
	public Object invokeStatic(String name, Object[] args) {

		return invokeStatic(name, getParms(args), args);
	}

/**
* make another instance with given arguments classified as instances.
*/
	public Object makeInstance(Class[] parms, Object[] args) {

	if(null != getIndirectClass()) {

		// Cleared first so a failed construction leaves no previous instance behind.
		instance = null;

		if(parms == null)
			parms = getParms(args);

		try {
			// getConstructor only finds public constructors whose parameter types match exactly.
			Constructor c = classReference.getConstructor(parms);
			try {
				instance = c.newInstance(args);
				status = SUCCESS;
			} catch(Exception e) {
				status = EXCEPTION;
				exception = e;
			} catch(Error e) {
				status = ERROR;
				error = e;
			}
		} catch(NoSuchMethodException ex) {
			status = NO_CONSTRUCTOR;
		} catch(SecurityException ex) {
			status = NO_CONSTRUCTOR;
		}

	}

		return instance;
	}

/**
* make an instance with specified arguments.
*/
	public Object makeInstance(Object[] args) {

		return makeInstance(parms, args);
	}
}
