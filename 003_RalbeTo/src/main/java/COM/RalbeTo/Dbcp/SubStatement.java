package COM.RalbeTo.Dbcp;

/**
 * Wrapper around a server statement that reshapes its rows for a metadata result. Every method
 * passes through to the wrapped statement; subclasses override fetch and read the wrapped rows
 * with super.fetch(). The wrapper has the wrapped statement's id, so registering it replaces the
 * wrapped statement on the server.
 */
abstract class SubStatement implements ServerStatement
{
	/**
	 * The wrapped statement.
	 */
	protected ServerStatement statement;
	/**
	 * Type codes for the metadata values; null when the wrapper does not need them.
	 */
	protected MetaTypes types;

	public SubStatement(ServerStatement statement)
	{
		// No type codes, so types stays null.
		this(statement, null);
	}

	public SubStatement(ServerStatement statement, MetaTypes types)
	{
		this.statement = statement;
		this.types = types;
	}

	public int execute(int mode, ServerValue[] value) throws ServerException
	{
		return statement.execute(mode, value);
	}

	public int getId()
	{
		return statement.getId();
	}

	public int more() throws ServerException
	{
		return statement.more();
	}

	public ServerValue[] fetch() throws ServerException
	{
		// Subclasses reach the wrapped rows through super.fetch(), not through statement directly.
		return statement.fetch();
	}

	public void close() throws ServerException
	{
		// Closing the wrapper closes the wrapped statement as well.
		statement.close();
	}

	public long getUpdateCount() throws ServerException
	{
		return statement.getUpdateCount();
	}

	public ServerDescr[] getUsing()
	{
		return statement.getUsing();
	}

	public ServerDescr[] getInto()
	{
		return statement.getInto();
	}

	public ServerConnect getConnect()
	{
		return statement.getConnect();
	}

	/**
	 * New values of a wrapper are plain LocalValues (this also runs from field initializers of
	 * subclasses).
	 */
	public ServerValue newValue(byte type, byte subType, byte mark, Object data)
	{
		// Reads no field, so it also works before the constructor has set statement and types.
		return new LocalValue(type, subType, mark, data);
	}

	public void cancel() throws ServerException
	{
		statement.cancel();
	}
}
