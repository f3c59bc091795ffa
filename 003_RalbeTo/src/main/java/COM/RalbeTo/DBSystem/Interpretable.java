package COM.RalbeTo.DBSystem;

/**
 * One postfix instruction of an interpreted program: it pops its operands from the value stack
 * and pushes its result. Programs are arrays run in order by DBSystem.interpreter; an instance
 * may appear in many programs, so it keeps no state of its own between two calls.
 */
public interface Interpretable
{
	/**
	 * A thrown DBException leaves the stack as it stands; the operators here restore depth only on
	 * a normal return.
	 */
	public void exec(ValueStack stack) throws DBException;
}
