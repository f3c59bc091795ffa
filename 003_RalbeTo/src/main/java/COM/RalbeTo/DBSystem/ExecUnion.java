package COM.RalbeTo.DBSystem;

/**
 * UNION ALL: delivers the rows of its branches one branch after the other. For a row of branch i
 * props[i] pushes the branch's columns and out stores them into the union's relation.
 */
public class ExecUnion implements Executable
{
	Executable[] branches;
	Interpretable[][] props;
	Interpretable[] out;
	int cur = 0;

	public ExecUnion(Executable[] branches, Interpretable[][] props, Interpretable[] out)
	{
		this.branches = branches;
		this.props = props;
		this.out = out;
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		if (action == 0)
		{
			cur = 0;
			return branches[0].exec(stack, 0);
		}
		int status = DBSystem.DBEOF;
		while (cur < branches.length)
		{
			int depth = stack.size();
			status = branches[cur].exec(stack, action);
			// Anything a branch leaves on the stack is dropped before props pushes the columns.
			stack.setSize(depth);
			if (status == 0)
			{
				DBSystem.interpreter(stack, props[cur]);
				DBSystem.interpreter(stack, out);
				return 0;
			}
			if (status < 0)
				continue;
			if (!ExecProd.isEnd(status))
				return status;
			// The next branch is opened only after the previous one ended normally.
			if (++cur < branches.length)
				branches[cur].exec(stack, 0);
		}
		// Once all branches are used, the loop is skipped and DBEOF is returned.
		return status;
	}
}
