package COM.RalbeTo.Dbcp;

import java.util.Vector;

/**
 * Rows of getTypeInfo. The requested data type selects the rows: 0 returns every type, another
 * value only the types whose DATA_TYPE (column 2) equals it.
 */
class TypeStatement extends ArrayStatement
{
	public TypeStatement(ServerValue[][] rows, int id, short dataType)
	{
		super(select(rows, dataType), id);
	}

	/**
	 * Keeps the rows of the given data type; all rows for 0.
	 */
	static ServerValue[][] select(ServerValue[][] rows, short dataType)
	{
		// Null rows stay null, and for 0 the same array comes back, not a copy.
		if (rows == null || dataType == 0)
			return rows;
		Vector kept = new Vector();
		for (int i = 0; i < rows.length; i++) {
			// Index 1 is the second column, DATA_TYPE; a value that is not a number never matches.
			Object type = rows[i][1].getData();
			if (type instanceof Number && ((Number) type).intValue() == dataType)
				kept.addElement(rows[i]);
		}
		// No match gives an empty array, not null.
		ServerValue[][] result = new ServerValue[kept.size()][];
		kept.copyInto(result);
		return result;
	}
}
