package COM.RalbeTo.DBSystem;

import java.math.BigDecimal;

/**
 * One aggregate over the accumulator slot of a value buffer. With accumulate set it pops the
 * argument (COUNTALL has none) and folds it into the slot, skipping marked arguments; otherwise
 * it pushes the aggregate of the slot, converted to type. AVG keeps its sum in the slot and its
 * count in the next one. An empty slot gives 0 for the counts and null for the others.
 */
public class StackAgg implements Interpretable
{
	public static final byte COUNT = 1;
	public static final byte AVG = 2;
	public static final byte SUM = 3;
	public static final byte MAX = 4;
	public static final byte MIN = 5;
	public static final byte COUNTALL = 6;

	ValueBuffer acc;
	int slot;
	byte type;
	byte op;
	boolean accumulate;

	public StackAgg(ValueBuffer acc, int slot, byte type, byte op, boolean accumulate)
	{
		this.acc = acc;
		this.slot = slot;
		this.type = type;
		this.op = op;
		this.accumulate = accumulate;
	}

	/**
	 * A slot that was never written reads as null and counts as 0.
	 */
	static long count(Value v)
	{
		return v == null ? 0L : v.toLong().longValue();
	}

	public void exec(ValueStack stack) throws DBException
	{
		if (accumulate)
			add(stack);
		else
			stack.pushValue(result(stack));
	}

	void add(ValueStack stack) throws DBException
	{
		Value cur = acc.getValue(type, slot, 0);
		if (op == COUNTALL)
		{
			// COUNTALL pops nothing, so it counts every row, marked or not.
			acc.putValue(new ValueDescr(Value.DBBIGINT, new Long(count(cur) + 1)), slot, 0);
			return;
		}
		Value v = stack.popValue();
		// A marked argument is popped but never folded in, so nulls add nothing to COUNT, SUM,
		// AVG, MAX or MIN.
		if (v.getMark() != 0)
			return;
		switch (op)
		{
		case COUNT:
			acc.putValue(new ValueDescr(Value.DBBIGINT, new Long(count(cur) + 1)), slot, 0);
			break;
		case AVG:
			// AVG bumps its count in slot + 1 and then falls through to add the value to the sum
			// in slot.
			acc.putValue(new ValueDescr(Value.DBBIGINT,
				new Long(count(acc.getValue(type, slot + 1, 0)) + 1)), slot + 1, 0);
			// fall through
		case SUM:
			// The first unmarked value starts the sum as it is, keeping its own type.
			acc.putValue(cur == null ? v : cur.arithmetic(v, Value.ADD), slot, 0);
			break;
		case MAX:
			// Only a strictly greater value replaces the maximum, so a tie keeps the value already
			// held.
			if (cur == null || v.compare(cur, (byte)Value.VALUEGT) == Value.COMPTRUE)
				acc.putValue(v, slot, 0);
			break;
		case MIN:
			if (cur == null || v.compare(cur, (byte)Value.VALUELT) == Value.COMPTRUE)
				acc.putValue(v, slot, 0);
			break;
		default:
			throw new DBException(DBException.DBNOTIMPLEMENTED, "StackAgg(" + op + ")");
		}
	}

	Value result(ValueStack stack) throws DBException
	{
		Value cur = acc.getValue(type, slot, 0);
		Value v;
		switch (op)
		{
		case COUNT:
		case COUNTALL:
			v = new ValueDescr(Value.DBBIGINT, new Long(count(cur)));
			break;
		case AVG:
			// The sum slot is written only together with the count in slot + 1, so past this test
			// n is at least 1.
			if (cur == null)
				return new ValueDescr(type, Value.AMARK);
			long n = count(acc.getValue(type, slot + 1, 0));
			switch (type & Value.FLAGMASK)
			{
			case Value.FLAGINT:
				// Long division cuts toward zero: sum 7 over 2 rows gives 3, and -7 gives -3.
				v = new ValueDescr(Value.DBBIGINT, new Long(cur.toLong().longValue() / n));
				break;
			case Value.FLAGFLOAT:
				v = new ValueDescr(Value.DBDOUBLE, new Double(cur.toDouble().doubleValue() / n));
				break;
			default:
				// Exact average: the sum's scale plus four digits, rounded half up.
				BigDecimal sum = (cur.getType() & Value.FLAGMASK) == Value.FLAGDECIMAL
					? (BigDecimal)cur.getRaw()
					: cur.toNumeric((cur.getType() & Value.FLAGMASK) == Value.FLAGINT ? 0 : 9);
				// Sum 10.5 (scale 1) over 4 rows gives 2.62500; an int sum 7 over 2 rows gives
				// 3.5000.
				v = new ValueDescr(Value.DBNUM, sum.divide(BigDecimal.valueOf(n),
					Math.max(sum.scale(), 0) + 4, BigDecimal.ROUND_HALF_UP));
				break;
			}
			break;
		case SUM:
		case MAX:
		case MIN:
			if (cur == null)
				return new ValueDescr(type, Value.AMARK);
			v = cur;
			break;
		default:
			throw new DBException(DBException.DBNOTIMPLEMENTED, "StackAgg(" + op + ")");
		}
		// Length 0 and scale -1: no digit limit, and a decimal keeps its scale.
		return StackConvert.convert(v, type, 0, -1, null,
			stack.stnt != null ? stack.stnt.session : null);
	}
}
