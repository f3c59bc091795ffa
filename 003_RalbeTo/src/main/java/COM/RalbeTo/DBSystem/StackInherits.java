package COM.RalbeTo.DBSystem;

/**
 * Pops a Java object value and pushes whether it is an instance of the class; a null object gives
 * unknown.
 */
public class StackInherits implements Interpretable
{
	Class cls;

	public StackInherits(Class cls)
	{
		this.cls = cls;
	}

	public void exec(ValueStack stack)
	{
		Value v = stack.popValue();
		// A marked value, or one without a raw object, gives unknown with its mark, which is 0 for
		// an unmarked one.
		Object raw = v.getMark() == 0 ? v.getRaw() : null;
		stack.pushValue(raw == null ? StackLog.unknown(v.getMark()) : StackLog.bool(cls.isInstance(raw)));
	}
}
