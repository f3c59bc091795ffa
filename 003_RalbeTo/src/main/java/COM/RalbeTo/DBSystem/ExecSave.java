package COM.RalbeTo.DBSystem;

/**
 * For every row of its source runs the save program, which evaluates the row's expressions and
 * pops them into a relation buffer. Statuses of the source are passed on.
 */
public class ExecSave implements Executable
{
	Executable src;
	Interpretable[] save;

	public ExecSave(Executable src, Interpretable[] save)
	{
		this.src = src;
		this.save = save;
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		int status = src.exec(stack, action);
		// save runs only for a delivered row and is called without a null check, so it must be
		// set.
		if (action != 0 && status == 0)
			DBSystem.interpreter(stack, save);
		return status;
	}

	public String toString()
	{
		return "ExecSave(" + src + ")";
	}
}
