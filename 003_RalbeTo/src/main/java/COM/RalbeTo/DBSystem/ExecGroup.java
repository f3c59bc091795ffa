package COM.RalbeTo.DBSystem;

/**
 * GROUP BY and DISTINCT. On the first fetch every source row is put into the sort through keyGen
 * (group keys, then the aggregate arguments). The sorted records are read back into save; a group
 * ends where the first srt.size() columns compare with a result in mask (-3: anything but equal
 * values, so marked keys break; -35: anything but equal values or equal marks). For every record
 * of a group select accumulates; distinctSelect accumulates only when the column after the group
 * keys (the distinct argument) changed. At the end of a group output delivers it if having holds.
 * Without group keys an empty source still makes one group.
 */
public class ExecGroup implements Executable
{
	Executable src;
	Interpretable[] keyGen;
	Interpretable[] output;
	Interpretable[] having;
	Interpretable[] select;
	Interpretable[] distinctSelect;
	Sortable srt;
	ValueBuffer acc;
	Bufferable save;
	int mask;
	/**
	 * 0 to load, 1 a record is current, 2 no record left.
	 */
	int state = 0;
	boolean started = false;

	public ExecGroup(Executable src, Interpretable[] keyGen, Interpretable[] output,
		Interpretable[] having, Interpretable[] select, Interpretable[] distinctSelect,
		Sortable srt, ValueBuffer acc, Bufferable save, int mask)
	{
		this.src = src;
		this.keyGen = keyGen;
		this.output = output;
		this.having = having;
		this.select = select;
		this.distinctSelect = distinctSelect;
		this.srt = srt;
		this.acc = acc;
		this.save = save;
		this.mask = mask;
	}

	void stop() throws DBException
	{
		state = 2;
		if (started)
		{
			started = false;
			srt.stop();
		}
	}

	public int exec(ValueStack stack, int action) throws DBException
	{
		if (action == 0)
		{
			stop();
			state = 0;
			return src.exec(stack, 0);
		}
		if (state == 0)
		{
			started = true;
			ExecOrder.load(stack, src, keyGen, srt);
			if (srt.nextSort(true))
				state = 1;
			else
			{
				stop();
				// Without group keys (only distinct aggregates) there is one group even for no rows.
				acc.clear();
				if (srt.size() == 0 && ExecAgg.having(stack, having))
				{
					DBSystem.interpreter(stack, output);
					return 0;
				}
			}
		}
		else if (state == 2)
			stop();
		int count = srt.key().length;
		int keys = srt.size();
		while (state == 1)
		{
			// The current record starts a group.
			acc.clear();
			srt.move(save, srt, count);
			if (distinctSelect != null)
				DBSystem.interpreter(stack, distinctSelect);
			if (select != null)
				DBSystem.interpreter(stack, select);
			boolean more;
			while (more = srt.nextSort(false))
			{
				if ((srt.compare(save, srt, keys) & mask) != 0)
					break;
				boolean distinct = distinctSelect != null && keys < count
					&& (srt.compare(save, srt, keys + 1) & mask) != 0;
				srt.move(save, srt, count);
				if (distinct)
					DBSystem.interpreter(stack, distinctSelect);
				if (select != null)
					DBSystem.interpreter(stack, select);
			}
			// The sort is closed on the next call, after the last group has been read from save.
			if (!more)
				state = 2;
			if (ExecAgg.having(stack, having))
			{
				DBSystem.interpreter(stack, output);
				return 0;
			}
		}
		stop();
		return DBSystem.DBEOF;
	}

}
