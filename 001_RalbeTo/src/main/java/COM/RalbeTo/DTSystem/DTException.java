package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;

/**
	* Thrown when DTSystem runs into trouble.
*/

public class DTException extends Exception
{
	/**
		* Text corresponding to faulting reference.
	*/
	String[]	arr;


	/**
		* Faulting reference's line number.
	*/
	int			line;


	/**
		* Faulting reference's column number.
	*/
	int			col;


	/**
		* Error code.
	*/
	int			err;


	/**
		* Underlying database exception, if any.
	*/
	protected DBException	exception = null;


	/**
		* Construct from an error code and a location.
		* @param	err	Error number.
		* @param	line Line number of statement.
		* @param	col Column number.
	*/
	public DTException( int err, int line, int col)
	{
		this.err = err;
		this.line = line;
		this.col = col;
		}


	/**
		* Construct out of a reference.
		* Line and column are taken from the edge when it is lexical.
		* @param	err	Error number.
		* @param	e Error location in internal stream.
	*/
	public DTException( int err, Edge e)
	{
		this.err = err;

			// If this does not describe a lexical entity, use
			// 0 because 0 => no entity.
		if( e == null || !(e instanceof EdgeLexical))
		{
			// Zero for both line and column means the error has no source position.
			line = 0;
			col = 0;
			}
		else
		{
			line = ((EdgeLexical) e).line;
			col = ((EdgeLexical) e).col;
			}

		// The message strings are computed for any edge, including null and non-lexical edges.
		arr = strings( e);
		}

	/**
		* Wrap a database exception.
		* The error code is -1 with no location.
		* @param e The database exception which represents the error.
	*/
	public DTException( DBException e)
	{
		// Code -1 marks a wrapped database error; the details are in getException().
		this( -1, 0, 0);
		exception = e;
		}


	/**
		* Current exception flags.
		* 	0 :	error code
		*	1 :	line number of fault
		*	2 : column of fault
		* @return Array of error code and location.
	*/
	public int[] flags() 
	{
		int[]	x = new int[3];
	
		x[0] = err;
		x[1] = line;
		x[2] = col;

		return x;
		}


	/**
		* Get the wrapped database exception.
		* @return the DBException, or null if there is none.
	*/
	public DBException getException() 
	{
		return exception;
		}


	/**
		* Method to compute variable-length names for relations.
		* @param	rel The relation.
		* @param	flag Index at which the relation name is placed.
		* @return String array corresponding to `rel`; it might
		*		be null.
	*/
	protected static String[] relNames( DTRel rel, int flag)
	{
		String[]	qt;		// Return array.

		if( rel == null || rel.name == null)
		{
			// With no name, a positive flag still gives an array of that length whose slots stay
			// null. For example, flag 1 gives a one-slot array for the caller to fill.
			if( flag > 0)
			{
				qt = new String[flag];
				}
			else
			{
				qt = null;
				}
			}
		else
		{
				// Regular case. Do the optional part(s).
			if( rel.owner != null)
			{
				// Layout is name at index flag, then owner at flag+1. For example, flag 1 with an
				// owner gives length 3: [caller slot, name, owner].
				qt = new String[flag + 2];
				qt[flag + 1] = rel.owner;
				}
			else
			{
				qt = new String[flag + 1];
				}

				// ..here is the constant part.
			qt[flag] = rel.name;
			}

		return qt;
		}


	/**
		*	Inquiry: strings available?
		* @return null if no strings, else the array of strings.
	*/ 
	public String[] strings() 
	{
		return arr;
		}


	/**
		* Compute the message strings for an edge.
		* @param	e Edge structure to process.
		* @return String array corresponding to `e`, or null.
	*/
	static String[] strings( Edge e)
	{
		Object	d;	// Base object.
		String[]	qt;	// Return array.

		qt = null;

		if( e != null)
		{
			d = e.obj;

			switch( e.op)
			{
					// Object rendered via toString().
				case 1 :
				case 10 :
						qt = new String[1];
						// d must not be null for these ops, or toString() fails.
						qt[0] = d.toString( );
						break;

					// Optional string payload.
				case 7 :
				case 11 :
				case 9 :
						if( d != null)
						{
							qt = new String[1];
							// The payload must be a String or the cast throws.
							qt[0] = (String) d;
							}
						break;

					// A table; named only when it has exactly one relation.
				case 3 :

						DTTable	dts;

						dts = (DTTable) d;

						if( dts.relTab != null && dts.relTab.length == 1)
						{
							// A table with zero or several relations gets no strings.
							qt = relNames( dts.relTab[0].rel, 0);
							}

						break;

					// An attribute reference.
				case 5 : {

						DTAttr	dta;

						dta = (DTAttr) d;

						if( dta.rel != null)
						{
							// Slot 0 is kept for the attribute name, so the relation name goes at
							// index 1.
							qt = relNames( dta.rel, 1);
							}
						else
						{
							qt = new String[1];
							}

						// Index 0 always exists here because relNames gets flag 1 and the other
						// branch makes a one-slot array.
						qt[0] = dta.name != null ? dta.name : "";
						}
						break;

					// Node; only the "auth" form yields strings.
				case 4 :
						Node		nd;
						
						nd = (Node) d;
						if( nd.name != null && nd.name.equals( "auth"))
						{
							qt = new String[2];
							// The order is reversed: edge[1] comes first in the strings and
							// edge[0] second.
							qt[0] = (String) nd.edge[1].obj;
							qt[1] = (String) nd.edge[0].obj;
							}
						break;
				}
			}

		return qt;
		}
}
