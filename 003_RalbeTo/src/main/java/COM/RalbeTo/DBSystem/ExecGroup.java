package COM.RalbeTo.DBSystem;

/**
 * GROUP BY and DISTINCT. On the first fetch every source row is put into the sort through keyGen
 * (group keys, then the aggregate arguments); the sort orders the group keys and, with
 * distinctSelect, the distinct argument after them (srt.size() counts both). The sorted records
 * are read back into save; a group ends where the group keys compare other than equal (equal
 * values or equal marks, so null keys make one group). For every record of a group select
 * accumulates; distinctSelect accumulates only when the distinct argument changed (a null one is
 * not accumulated anyway). At the end of a group output delivers it if having holds. Without
 * group keys an empty source still makes one group. The mask the compiler gives (-3 GROUP, -35
 * DISTINCT) is kept but not consulted: with -3 equal marks, such as null keys or the having
 * slot, would break every group.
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
			// A sort left open by an abandoned read is closed before the source is reopened.
			stop();
			state = 0;
			return src.exec(stack, 0);
		}
		// count is every slot of a record and keys only the group keys. For example, 2 group keys
		// plus a distinct argument give count 3 and keys 2.
		int count = srt.key().length;
		int keys = srt.size() - (distinctSelect != null ? 1 : 0);
		if (state == 0)
		{
			// started is set before load, so a sort left behind by a failed load is still stopped
			// on reopen.
			started = true;
			ExecOrder.load(stack, src, keyGen, srt);
			if (srt.nextSort(true))
				state = 1;
			else
			{
				stop();
				// Without group keys (only distinct aggregates) there is one group even for no rows.
				acc.clear();
				// With group keys, an empty source yields no rows at all.
				if (keys == 0 && ExecAgg.having(stack, having))
				{
					DBSystem.interpreter(stack, output);
					return 0;
				}
			}
		}
		else if (state == 2)
			stop();
		while (state == 1)
		{
			// The current record starts a group.
			acc.clear();
			// The first record of the group goes to save; every later record is compared against
			// save.
			srt.move(save, srt, count);
			if (distinctSelect != null)
				DBSystem.interpreter(stack, distinctSelect);
			if (select != null)
				DBSystem.interpreter(stack, select);
			boolean more;
			while (more = srt.nextSort(false))
			{
				// Only the KEYEQ bit is ignored, so any other bit means the group keys differ and
				// a new group begins.
				if ((srt.compare(save, srt, keys) & ~Value.KEYEQ) != 0)
					break;
				boolean distinct = distinctSelect != null && keys < count
					&& (srt.compare(save, srt, keys + 1) & ~Value.KEYEQ) != 0;
				// save is moved only after both compares, so they always see the previous record.
				srt.move(save, srt, count);
				if (distinct)
					DBSystem.interpreter(stack, distinctSelect);
				if (select != null)
					DBSystem.interpreter(stack, select);
			}
			// The sort is closed on the next call, after the last group has been read from save.
			if (!more)
				state = 2;
			// If having fails, the loop goes on; the record that ended this group is still current
			// and starts the next one.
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
