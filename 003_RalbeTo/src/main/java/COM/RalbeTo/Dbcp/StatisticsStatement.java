package COM.RalbeTo.Dbcp;

import java.util.Hashtable;

/**
 * Rows of getIndexInfo. The query returns one row per index column (or one row with null index
 * columns for a table without a matching index) with CARDINALITY and PAGES 0 and NON_UNIQUE as a
 * number. This wrapper
 * <ul>
 * <li>sends NON_UNIQUE as a BIT value, as its descriptor says;</li>
 * <li>puts the table statistic row (TYPE tableIndexStatistic 0) before the index rows of each
 * table; a row without index becomes that row;</li>
 * <li>when exact values are asked for (approximate 0), counts the table's rows and reports the
 * count as CARDINALITY of the statistic row and of the unique index rows (a unique index has one
 * value per row). Approximate results leave 0; PAGES stays 0.</li>
 * </ul>
 * Columns: 0 TABLE_CAT, 1 TABLE_SCHEM, 2 TABLE_NAME, 3 NON_UNIQUE, 4 INDEX_QUALIFIER, 5
 * INDEX_NAME, 6 TYPE, 7 ORDINAL_POSITION, 8 COLUMN_NAME, 9 ASC_OR_DESC, 10 CARDINALITY, 11 PAGES,
 * 12 FILTER_CONDITION.
 */
class StatisticsStatement extends SubStatement
{
	protected ServerConnect connect;
	protected boolean approximate;
	/**
	 * Row counts of the tables seen so far, by schema and table name.
	 */
	protected Hashtable tables = new Hashtable();
	/**
	 * Index row held back while the statistic row of its table is returned.
	 */
	protected ServerValue[] pending = null;

	public StatisticsStatement(ServerConnect connect, ServerStatement query, int approximate)
	{
		super(query);
		this.connect = connect;
		this.approximate = approximate != 0;
	}

	public ServerValue[] fetch() throws ServerException
	{
		// A row held back by the last call is returned before any new row is read, so each index
		// row follows its table's statistic row.
		ServerValue[] row = pending;
		pending = null;
		if (row == null) {
			row = super.fetch();
			if (row == null)
				return null;
			// A table is known by schema and table name; once it is in tables, its later rows get
			// no second statistic row.
			String key = row[1].getData() + "." + row[2].getData();
			if (!tables.containsKey(key)) {
				// first row of this table: its statistic row comes first
				Long count = new Long(approximate ? 0L
					: countRows(row[1].getData(), row[2].getData()));
				tables.put(key, count);
				ServerValue[] stat = statisticRow(row, count);
				// Only a row with an unmarked, non-null index name is held back; a row without
				// index becomes the statistic row and is not returned again.
				if (row[5].getMark() == 0 && row[5].getData() != null)
					pending = row;
				return stat;
			}
		}
		ServerValue[] d = MetaSubs.cloneValue(row);
		// Anything other than a non-zero Number, null included, counts as unique and so gets the
		// row count.
		boolean nonUnique = d[3].getData() instanceof Number
			&& ((Number) d[3].getData()).intValue() != 0;
		d[3] = bit(nonUnique);
		if (!nonUnique) {
			// The table was put into tables when its first row came, so the count is there (0 for
			// approximate results).
			Long count = (Long) tables.get(row[1].getData() + "." + row[2].getData());
			d[10] = newValue(d[10].getType(), d[10].getSubType(), (byte) 0, count);
		}
		return d;
	}

	/**
	 * The table statistic row for the table of the given row.
	 */
	protected ServerValue[] statisticRow(ServerValue[] row, Long count)
	{
		// Works on a copy, so the held-back row keeps its own values.
		ServerValue[] d = MetaSubs.cloneValue(row);
		d[3] = bit(false);
		d[4] = nullValue(d[4]);
		d[5] = nullValue(d[5]);
		d[6] = newValue(ServerValue.SMALLINT, (byte) 0, (byte) 0,
			new Long(java.sql.DatabaseMetaData.tableIndexStatistic));
		d[7] = newValue(ServerValue.SMALLINT, (byte) 0, (byte) 0, new Long(0));
		d[8] = nullValue(d[8]);
		d[9] = nullValue(d[9]);
		d[10] = newValue(d[10].getType(), d[10].getSubType(), (byte) 0, count);
		return d;
	}

	/**
	 * Counts the rows of a table; 0 when the count cannot be run.
	 */
	protected long countRows(Object schema, Object table)
	{
		// Without a schema or table name no query is run.
		if (schema == null || table == null)
			return 0L;
		ServerStatement count = null;
		try {
			// Both names are delimited, so the count runs on the exact table even for mixed case,
			// blanks or quotes.
			count = connect.prepare("SELECT COUNT(*) FROM " + quote(schema.toString()) + "."
				+ quote(table.toString()),
				0, 0, 0L);
			count.execute(ServerStatement.EXECUTE_QUERY, null);
			ServerValue[] result = count.fetch();
			// An empty result or a count that is not a number gives 0.
			return (result != null && result[0].getData() instanceof Number)
				? ((Number) result[0].getData()).longValue() : 0L;
		} catch (ServerException e) {
			// no count: the statistics stay unknown (0), the index rows are still returned
			return 0L;
		} finally {
			// Closed even when execute or fetch fails; a failing close is dropped so the count
			// already read still counts.
			if (count != null) {
				try {
					count.close();
				} catch (ServerException e) {
				}
			}
		}
	}

	/**
	 * A delimited identifier.
	 */
	protected static String quote(String name)
	{
		StringBuffer sb = new StringBuffer("\"");
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// A quote inside the name is doubled: a"b becomes "a""b".
			if (c == '"')
				sb.append('"');
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	/**
	 * A BIT value as the metadata rows carry it (see MetaSubs.getTypeValues).
	 */
	protected ServerValue bit(boolean on)
	{
		// One byte, high bit set for true: 0x80 on, 0x00 off.
		return newValue(ServerValue.BIT, (byte) 1, (byte) 0,
			new byte[] {on ? (byte) 0x80 : (byte) 0x00});
	}

	/**
	 * A null value of the type of the given value.
	 */
	protected ServerValue nullValue(ServerValue v)
	{
		// Mark 2 with no data; the type is kept so the value still fits its column.
		return newValue(v.getType(), v.getSubType(), (byte) 2, null);
	}
}
