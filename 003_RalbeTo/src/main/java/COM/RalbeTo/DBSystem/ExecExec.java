package COM.RalbeTo.DBSystem;

/**
 * Runs its block for every row of its source: the block pushes the row's projection for the
 * caller or stores it. Statuses of the source are passed on.
 */
public class ExecExec implements Executable
{
	Executable src;
	Interpretable[] block;

	public ExecExec(Executable src, Interpretable[] block)
	{
		this.src = src;
		this.block = block;
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		int status = src.exec(stack, action);
		// The block runs only for a delivered row. Ask-again and end statuses pass through
		// untouched, and a null block just forwards rows.
		if (action != 0 && status == 0 && block != null)
			DBSystem.interpreter(stack, block);
		return status;
	}

	public String toString()
	{
		return "ExecExec(" + src + ")";
	}
}
