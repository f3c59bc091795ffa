package COM.RalbeTo.DBSystem;

/**
 * Stack shuffling; depth 0 is the top. Mode 1 pushes a copy of the element at depth, mode 2
 * removes the element at depth, mode 3 moves the element at depth to the top, mode 4 pops the top
 * and inserts it so that depth elements lie above it. For example (1, 3) then (2, 3) reverses the
 * top three elements.
 */
public class StackCtl extends StackOp
{
	int depth;
	int mode;

	public StackCtl(int depth, int mode)
	{
		this.depth = depth;
		this.mode = mode;
	}

	public void exec(ValueStack stack)
	{
		// pos counts from the bottom, so depth must be below the stack size.
		int pos = stack.size() - 1 - depth;
		Object v;
		switch (mode)
		{
		case 1:
			// The copy is the same object, not a new value.
			stack.push(stack.elementAt(pos));
			break;
		case 2:
			stack.removeElementAt(pos);
			break;
		case 3:
			v = stack.elementAt(pos);
			stack.removeElementAt(pos);
			stack.push(v);
			break;
		case 4:
			v = stack.pop();
			// a b c with depth 1: c is popped and inserted below b, giving a c b.
			stack.insertElementAt(v, stack.size() - depth);
			break;
		default:
			// An IllegalArgumentException, since exec declares no DBException.
			throw new IllegalArgumentException("StackCtl(" + depth + "," + mode + ")");
		}
	}

	public String toString()
	{
		return "StackCtl(" + depth + "," + mode + ")";
	}
}
