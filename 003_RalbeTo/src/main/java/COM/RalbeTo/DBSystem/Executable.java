package COM.RalbeTo.DBSystem;

/**
 * A plan operator. Action 0 opens (or reopens) the operator and its inputs, action 1 delivers the
 * next row or performs the statement, action 3 delivers the next row fetched for update.
 * The result is 0 when a row is current (or the statement succeeded), below 0 when there is no
 * row this time and the caller should ask again, above 0 at the end of the rows or for a status
 * (2 end, 3 key prefix left, 4 duplicate, 8 test failed, 16 constraint failed).
 */
public interface Executable
{
	/**
	 * On a negative result the caller calls again with the same action.
	 */
	public int exec(ValueStack stack, int action) throws DBException;
}
