package COM.RalbeTo.DBSystem;

/**
 * Runs a subquery within an expression. Without a projection (EXISTS) it pushes true when the
 * plan has a row, false when it has none, and unknown when it has none but reported rows whose
 * test was unknown (DBSystem.DBMAYBE). With a projection (a single-value subquery) it pushes the
 * value the projection reads from the only row, or a null of the given type when there is no
 * row; a second row is an error (DBSINGLE). Whatever the plan pushes for its rows is dropped.
 */
public class StackTable implements Interpretable
{
	Executable plan;
	Interpretable[] projection;
	byte type;

	public StackTable(Executable plan, Interpretable[] projection, byte type)
	{
		this.plan = plan;
		this.projection = projection;
		this.type = type;
	}

	/**
	 * Next row of the plan: 0 a row, DBMAYBE an unknown row (only counted), or the end status.
	 */
	int next(ValueStack stack, int depth) throws DBException
	{
		// The stack is cut back to depth after every call, so what the plan pushes for a row never
		// reaches the caller.
		int status = plan.exec(stack, 1);
		stack.setSize(depth);
		if (status > 0 && !ExecProd.isEnd(status))
			throw new DBException(status, "");
		return status;
	}

	public void exec(ValueStack stack) throws DBException
	{
		int depth = stack.size();
		boolean maybe = false;
		int status;
		// This first call comes before any row is read; whatever it pushes is dropped too.
		plan.exec(stack, 0);
		stack.setSize(depth);
		// Negative statuses are unknown rows: they only matter to EXISTS and are skipped for a
		// single value.
		while ((status = next(stack, depth)) < 0)
			maybe = true;
		if (projection == null)
		{
			stack.pushValue(status == 0 ? StackLog.bool(true)
				: maybe ? StackLog.unknown(Value.AMARK) : StackLog.bool(false));
			return;
		}
		if (status != 0)
		{
			stack.pushValue(new ValueDescr(type, Value.AMARK));
			return;
		}
		// The projection reads the current row, so it must run before the plan moves on to test
		// for a second row.
		DBSystem.interpreter(stack, projection);
		Value v = stack.popValue();
		while ((status = next(stack, depth)) < 0) { }
		if (status == 0)
			throw new DBException(DBException.DBSINGLE, "subquery returned more than one row");
		stack.pushValue(v);
	}
}
