package COM.RalbeTo.DBSystem;

/**
 * Stands in for a table operation without an operator: opens fine and has no rows.
 */
public class ExecNil implements Executable
{
	public int exec(ValueStack stack, int action)
	{
		// 0 on open, then the end on every fetch.
		return action == 0 ? 0 : DBSystem.DBEOF;
	}
}
