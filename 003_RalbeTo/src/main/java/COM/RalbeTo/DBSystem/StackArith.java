package COM.RalbeTo.DBSystem;

import java.math.BigDecimal;

/**
 * Arithmetic: pops the right and then the left operand and pushes left op right. The op codes
 * are Value's: ADD 1, SUB 2, MULT 3, DIV 4. Numbers, and a date or time plus or minus an interval,
 * or two intervals, go through Value.arithmetic; an interval times or divided by a number is
 * scaled here. A marked operand gives a marked result.
 */
public class StackArith extends StackOp
{
	public void exec(ValueStack stack) throws DBException
	{
		// The right operand is on top, so it is popped first.
		Value right = stack.popValue();
		Value left = stack.popValue();
		stack.pushValue(compute(left, right));
	}

	static boolean interval(int family)
	{
		return family == Value.FLAGYEARMONTH || family == Value.FLAGDAYTIME;
	}

	static boolean number(int family)
	{
		return family == Value.FLAGINT || family == Value.FLAGFLOAT || family == Value.FLAGDECIMAL;
	}

	Value compute(Value left, Value right) throws DBException
	{
		int lf = left.getType() & Value.FLAGMASK;
		int rf = right.getType() & Value.FLAGMASK;
		// Only interval times number, interval divided by number and number times interval are
		// scaled here; a number divided by an interval goes to Value.arithmetic.
		if ((op == Value.MULT || op == Value.DIV) && interval(lf) && number(rf))
			return scale(left, right, op == Value.MULT);
		if (op == Value.MULT && number(lf) && interval(rf))
			return scale(right, left, true);
		try
		{
			return left.arithmetic(right, op);
		}
		catch (ArithmeticException e)
		{
			// An ArithmeticException from the arithmetic is reported as a query error.
			throw new DBException(DBException.DBQUERY, "division by zero");
		}
	}

	/**
	 * The interval multiplied (or divided) by the number; the seconds of a day-time interval keep
	 * their fraction.
	 */
	static Value scale(Value iv, Value n, boolean mult) throws DBException
	{
		byte type = iv.getType();
		// The higher of the two marks wins; an interval without a date-time or a number without a
		// numeric value gives AMARK.
		byte mark = iv.getMark() > n.getMark() ? iv.getMark() : n.getMark();
		ValueDateTime dt = mark == 0 ? ValueDateTime.getDateTime(iv) : null;
		BigDecimal factor = mark == 0 ? n.toNumeric(9) : null;
		if (dt == null || factor == null)
			return new ValueDescr(type, mark != 0 ? mark : Value.AMARK);
		if (!mult && factor.signum() == 0)
			throw new DBException(DBException.DBQUERY, "division by zero");
		if ((type & Value.FLAGMASK) == Value.FLAGYEARMONTH)
		{
			BigDecimal months = BigDecimal.valueOf(dt.getYearMonth());
			// Months round half up: 5 months divided by 2 gives 3, and 5 times 1.5 gives 8.
			months = mult ? months.multiply(factor) : months.divide(factor, 0, BigDecimal.ROUND_HALF_UP);
			return ValueDateTime.newDateTime(type, months.setScale(0, BigDecimal.ROUND_HALF_UP)
				.longValue(), 0L, 0L, 0L);
		}
		BigDecimal secs = BigDecimal.valueOf(dt.getDayTime())
			.add(BigDecimal.valueOf(dt.getFraction(), 9));
		// 10 seconds divided by 3 gives 3.333333333, that is 3 seconds and 333333333 nanoseconds.
		secs = mult ? secs.multiply(factor) : secs.divide(factor, 9, BigDecimal.ROUND_HALF_UP);
		// Cutting toward zero keeps both parts of the same sign: -3.5 gives -3 seconds and
		// -500000000 nanoseconds.
		BigDecimal whole = secs.setScale(0, BigDecimal.ROUND_DOWN);
		return ValueDateTime.newDateTime(type, 0L, whole.longValue(),
			secs.subtract(whole).movePointRight(9).longValue(), 0L);
	}

	public String toString()
	{
		return "StackArith(" + op + ")";
	}
}
