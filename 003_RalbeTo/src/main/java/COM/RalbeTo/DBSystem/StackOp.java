package COM.RalbeTo.DBSystem;

/**
 * Base of the instructions whose work is chosen by an op code. The compiler makes them by class
 * (public no-argument constructor) and sets the code with set.
 */
public abstract class StackOp implements Interpretable
{
	/**
	 * The op code; its meaning belongs to the subclass.
	 */
	public byte op;

	/**
	 * Called once after construction; the subclass's exec switches on this code.
	 */
	public void set(byte op)
	{
		this.op = op;
	}

	public abstract void exec(ValueStack stack) throws DBException;
}
