/*
 * Serves a fixed array of rows as a statement result, one row per fetch. It compares equal to an
 * Integer holding its id, and its hashCode matches that id.
 */
package COM.RalbeTo.Dbcp;

class ArrayStatement extends LocalStatement
{
	ServerValue[][]	resultSet;
	Integer		stntId;
	int			index;

	public ArrayStatement(ServerValue[][] vals, int id)
	{
		index = 0;
		// A null array becomes an empty one, so the first fetch returns null.
		resultSet = vals != null ? vals : new ServerValue[0][];
		stntId = new Integer(id);
	}

	public boolean equals(Object o)
	{
		return o.equals(stntId);
	}

	public ServerValue[] fetch() throws ServerException
	{
		return index < resultSet.length ? resultSet[index++] : null;
	}

	public int getId()
	{
		return stntId;
	}

	public int hashCode()
	{
		return stntId.hashCode();
	}

	public ServerValue newValue(byte type, byte scale, byte flags, Object value)
	{
		return new LocalValue(type, scale, flags, value);
	}
}
