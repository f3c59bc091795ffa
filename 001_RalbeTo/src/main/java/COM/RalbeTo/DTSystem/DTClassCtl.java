package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.ValueStack;

import java.util.Vector;

/**
 * Class DTClassCtl is the link between data types and class management.
 *	The base class supplies only a null capability for instances
 *	that don't care about classes. Subclasses override these methods.
 */
public class DTClassCtl
{


	/**
		* Analyse a call to any function that may have multiple
		* methods or overloads.
		* The base instance throws an error.
		* @param e The edge representing the function call.
		* @param	del	Control range indicator.
		* @param	flags Indication of desired analysis.
	*/
	public int analyseCall( Edge e, int del, int flags) throws DTException
	{
		// Subclasses that handle overloaded calls must override this; the base class reports error
		// 126 at the call edge.
		throw unsupportedException( e);
	}


	/**
		* Analyse RHS of an inherits definition.
		* The base instance throws an error.
		* @param e The edge representing the inherits structure.
		* @param	del	Control range indicator.
		* @param	flags Indication of desired analysis.
	*/
	public int analyseInherits( Edge e, int del, int flags) throws DTException
	{
		// The inherits structure is only meaningful to a class-aware subclass, so the base reports
		// error 126 here.
		throw unsupportedException( e);
	}


	/**
		* Analyse a Java-like method.
		* The base instance throws an error.
		* @param e The edge representing the method call.
		* @param	del	Control range indicator.
		* @param dtm The DT descriptor of the owner of the method.
		* @param	flags Indication of desired analysis.
	*/
	public int analyseMethod( Edge e, int del, NodeDescr dtm, int flags) throws DTException
	{
		// The owner descriptor dtm is ignored in the base class; only the edge is used to locate
		// the error.
		throw unsupportedException( e);
	}


	/**
		* Analyse RHS of a new definition.
		* The base instance throws an error.
		* @param e The edge representing the new {} structure.
		* @param	del	Control range indicator.
		* @param	flags Indication of desired analysis.
	*/
	public int analyseNew( Edge e, int del, int flags) throws DTException
	{
		// A new {} structure cannot be analysed without class support, so error 126 is raised at
		// e.
		throw unsupportedException( e);
	}


	/**
		* Test for two types being compatible.
		* The base instance always returns false.
		* @param x the type desired on LHS.
		* @param y the type to test for assignment compatibility.
		* @param	e Generating entity.
		* @param	flags Indication of desired analysis.
		* @return true if compatible, false if not.
	*/
	public boolean castSuper( StackDescr x, StackDescr y, Edge e, int flags) throws DTException
	{
		// Returning false makes every pair of class types incompatible when no class support is
		// installed.
		return false;
	}


	/**
		* Convert a Java-level class to a data-type descriptor.
		* The base instance returns null.
		* @param cls Class reflection for which we need a descriptor.
		* @param	e Generating entity.
		* @return A StackDescr describing the supplied argument.
	*/
	public StackDescr class2Descr( Class cls, Edge e) throws DTException
	{
		// Callers must accept null, meaning no descriptor exists for cls without class support.
		return null;
	}


	/**
		* Cast to deepest common supertype.
		* The base instance does not handle anything; returns null.
		* @param x The desired type.
		* @param y The actual type.
		* @return The deepest common supertype, or null if there
		*	is none.
	*/
	public StackDescr commonSuper( StackDescr x, StackDescr y) throws DTException
	{
		// Null here means no common supertype, the same answer as for unrelated types.
		return null;
	}


	/**
		* Compile a call to any function that may have multiple
		* methods or overloads.
		* The base instance throws an error.
		* @param t The DTTable representing the function call
		*	statement.
		* @exception DTException if something goes wrong.
		* @exception	DBException on database errors.
	*/
	public void compileCall( DTTable t) throws DTException, DBException
	{
		// The error location is taken from the second edge of the expression node held in t.exp,
		// so t.exp.obj must be a Node with at least two edges.
		throw unsupportedException( ((Node)t.exp.obj).edge[1]);
	}


	/**
		* Evaluate a node.
		* The base instance does nothing and returns false.
		* @param e Entity to be evaluated.
		* @param dtm Descriptor of the node.
		* @return true if this situation was handled, false if it
		*		was passed along unchanged.
	*/
	public boolean evaluate( Node e, NodeDescr dtm) throws DTException
	{
		// False tells the caller the node was not handled and must be evaluated some other way.
		return false;
	}


	/**
		* Find class when in a database environment.
		* Catalog, schema and domain are expected on the stack, in that order.
		* The base instance does nothing.
	*/
	public DTClass findClass() throws DBException
	{
		// The catalog, schema and domain pushed by the caller are left on the stack here, so the
		// caller must not rely on them being consumed.
		return null;
	}


	/**
		* Find class reference if possible.
		* The base instance does nothing.
		* @param e For error reporting.
		* @return The found reference, or null if none.
	*/
	public DTClass findClass( Edge e) throws DTException
	{
		// Null means no class reference was found; it is not an error.
		return null;
	}


	/**
		* Generate eval code.
		* The base instance throws an error.
		* @param bl Block list.
		* @param e Entity to be evaluated.
		* @param dts DTTable representing the structure.
		* @param flags Indication of desired generation.
		* @exception DTException if a reference is found to be bad.
		* @exception	DBException on database errors.
	*/
	public int generateEval( Vector bl, Edge e, DTTable dts, int flags) throws DTException, DBException
	{
		// Nothing is added to bl before the error is thrown.
		throw unsupportedException( e);
	}


	/**
		* Generate inherits code.
		* The base instance throws an error.
		* @param bl Block list.
		* @param e Node to be evaluated.
		* @param flags Indication of desired generation.
		* @exception DTException if a reference is found to be bad.
		* @exception	DBException on database errors.
	*/
	public void generateInherits( Vector bl, Node e, int flags) throws DTException, DBException
	{
		// The error is placed at the first edge of the inherits node, so e must have at least one
		// edge.
		throw unsupportedException( e.edge[0]);
	}


	/**
		* Generate instance method code.
		* The base instance throws an error.
		* @param bl Block list.
		* @param e Instance to be evaluated.
		* @exception DTException if a reference is found to be bad.
		* @exception	DBException on database errors.
	*/
	public void generateMethod( Vector bl, Node e) throws DTException, DBException
	{
		// The error is placed at the second edge of the method node.
		throw unsupportedException( e.edge[1]);
	}


	/**
		* Generate code for new {}.
		* The base instance throws an error.
		* @param bl Block list.
		* @param e Node to be evaluated.
		* @param	flags Indication of desired generation.
		* @exception DTException if a reference is found to be bad.
		* @exception	DBException on database errors.
	*/
	public void generateNew( Vector bl, Node e, int flags) throws DTException, DBException
	{
		// The error is placed at the second edge of the new {} node.
		throw unsupportedException( e.edge[1]);
	}


	/**
		* Load a class reference.
		*	<b>The base instance throws an error.</b>
		* @param st ValueStack in which to build the reference.
		* @param e For error reporting in case of failed load.
		* @exception DBException always, in the base instance.
	*/
	public void loadClassReference( ValueStack st, Edge e) throws DBException
	{
		// This one reports a DBException (code 106), not a DTException, because loading a class
		// reference is a database operation.
		throw new DBException( 106, "Database Classes");
	}


	/**
		* Set class reference.
		* <b>The base instance throws an error.</b>
		* @param cls The named class.
		* @param e The located symbol.
		* @exception DTException always, in the base instance.
	*/
	public DTClass setDTClass( Class cls, Edge e) throws DTException
	{
		// Nothing is recorded for cls; the call always fails with error 126.
		throw unsupportedException( e);
	}


	/*
		* Build the error (code 126) reported for operations that this
		*	class control does not support.
		* @param e The edge the error refers to.
		* @return the error instance, for the caller to throw.
	*/
	private DTException unsupportedException( Edge e)
	{
		// The exception is returned rather than thrown so each caller can write "throw
		// unsupportedException(...)" and the compiler sees the method end.
		return new DTException( 126, e);
	}
}
