package COM.RalbeTo.DBSystem;

/**
 * Left outer join: for every row of the outer input the inner input is reopened (its plan holds
 * the join condition) and its rows are delivered with the outer row; when none matches, nullFill
 * writes nulls into the inner relation and the outer row is delivered once.
 */
public class ExecOuter implements Executable
{
	Executable outer;
	Executable inner;
	Interpretable[] nullFill;
	boolean inInner = false;
	boolean matched = false;

	public ExecOuter(Executable outer, Executable inner, Interpretable[] nullFill)
	{
		this.outer = outer;
		this.inner = inner;
		this.nullFill = nullFill;
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		int status;
		if (action == 0)
		{
			inInner = false;
			return outer.exec(stack, 0);
		}
		for (;;)
		{
			if (!inInner)
			{
				// Ask-again and end statuses of the outer input go straight to the caller.
				if ((status = outer.exec(stack, action)) != 0)
					return status;
				// The inner input is reopened for each outer row, so its plan sees the current
				// outer row.
				inner.exec(stack, 0);
				inInner = true;
				matched = false;
			}
			status = inner.exec(stack, action);
			if (status == 0)
			{
				matched = true;
				return 0;
			}
			// An ask-again status from the inner input is retried at once.
			if (status < 0)
				continue;
			// After the inner input ends, the next pass advances the outer input, both after a
			// null-filled row and after matches.
			inInner = false;
			if (!ExecProd.isEnd(status))
				return status;
			if (!matched)
			{
				DBSystem.interpreter(stack, nullFill);
				return 0;
			}
		}
	}
}
