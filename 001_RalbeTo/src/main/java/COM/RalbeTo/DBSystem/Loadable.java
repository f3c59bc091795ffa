package COM.RalbeTo.DBSystem;

/**
 * A class that is created by name with its no-argument constructor and then given its
 * arguments through init.
 */
public interface Loadable
{
	/**
	 * Sets up the instance; the arguments are those of the matching constructor.
	 */
	public void init(Object[] args);
}
