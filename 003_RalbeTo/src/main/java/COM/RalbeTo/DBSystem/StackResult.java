package COM.RalbeTo.DBSystem;

import COM.RalbeTo.DTSystem.DBResult;

/**
 * Publishes one result of a statement or batch: it becomes the statement's current result, which
 * the statement driver then runs or reads.
 */
public class StackResult implements Interpretable
{
	public DBResult result;
	DBStnt stnt;

	public StackResult(DBResult result, DBStnt stnt)
	{
		this.result = result;
		this.stnt = stnt;
	}

	public void exec(ValueStack stack)
	{
		// Nothing is pushed or popped; any earlier result on the statement is replaced.
		stnt.result = result;
	}
}
