package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueStack;

/**
	* Subtype of DTClass with specialized knowledge about class-catalogs.
	* The superclass is looked up lazily through the catalog.
*/
public class DTDBClass extends DTClass
{
	protected ValueStack	stack;		// Taken from the catalog.
	protected DTCatalog		catalog;	// The Catalog we belong to.
	protected boolean superDetermined;	// T = superclass lookup already done

	protected Value	superCatalog;		// Superclass catalog, schema and
	protected Value	superSchema;		// domain, as taken from the stack
	protected Value	superDomain;		// at construction time.


	/**
		* Build a class reference.
		* @param cat Catalog that controls our creation.
		* @param cls Class that is encapsulated.
	*/
	public DTDBClass( DTCatalog cat, Class cls)
	{
		super( cls);

		superDetermined = false;
		catalog = cat;

		// The constructor reads its fields from the catalog's shared stack, so the catalog must
		// have pushed them first.
		this.stack = catalog.stack;

			// Pop the superclass domain/schema/catalog, the evaluation
			// and mode bytes, skip two values, then pop our own
			// domain name/schema/catalog.
		superDomain = stack.popValue();
		// Pops run in reverse push order: the superclass values were pushed last, our own domain
		// first.
		superSchema = stack.popValue();
		superCatalog = stack.popValue();
		// Evaluation and mode are kept as byte values; higher bits of the long are dropped.
		classEvaluation = stack.popValue().toLong( ).byteValue( );
		classMode = stack.popValue().toLong( ).byteValue( );
		// These two stack entries are not used by this class.
		this.catalog.stackDrop( 2);
		domainName = stack.popValue().toString( );
		domainSchema = stack.popValue().toString( );
		domainCatalog = stack.popValue().toString( );
		}


	/**
		* Get our Super Class class.
		* The lookup is done once; later calls return the saved result.
		* @return Superclass if we have one, or null.
		* @exception DTException if the lookup fails.
	*/
	public DTClass getSuper() throws DTException
	{

		DTClass	x;	// Found super class.

		// The flag is set before the lookup, so a failed lookup is not retried and later calls
		// return null.
		if( superDetermined == false)
		{
			superDetermined = true;

				// A mark of zero means a superclass was recorded.
			if( superDomain.getMark() == 0)
			{
					// 1. Push this superclass frame.
				stack.pushValue( superCatalog);
				stack.pushValue( superSchema);
				stack.pushValue( superDomain);

					// 2. Find the superclass.
				try
				{
					x = catalog.findClass( );
				}
				catch( DBException e)
				{
					// Database failures are wrapped so callers deal only with DTException.
					throw new DTException( e);
				}

					// 3. Remember it.
				superReference = x;
				}

			}

		return superReference;
		}
}
