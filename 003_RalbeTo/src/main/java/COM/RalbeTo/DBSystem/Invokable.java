package COM.RalbeTo.DBSystem;

/**
 * An object the engine calls with an argument array: exec is the plain entry, execDB the one
 * that may reach the database.
 */
public interface Invokable
{
	public Object exec(Object[] param);

	/**
	 * Only this entry may throw DBException.
	 */
	public Object execDB(Object[] param) throws DBException;
}
