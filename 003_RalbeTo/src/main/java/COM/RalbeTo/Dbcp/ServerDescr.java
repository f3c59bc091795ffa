package COM.RalbeTo.Dbcp;

/**
 * Descriptor of a result column or a statement parameter as the server reports it to the client.
 */
public interface ServerDescr
{
	/**
	 * java.sql.Types code.
	 */
	public int getType();

	/**
	 * Refinement of the type (ServerValue subtypes, e.g. the datetime kind; 1 for BIT).
	 */
	public int getSubType();

	/**
	 * Flags: bit 1 nullable; for parameters 0x4 input and 0x8 output.
	 */
	public int getFlags();

	/**
	 * SqlServer.putDescr passes length and scale to the client unchanged, one int array each.
	 */
	public int getLength();

	public int getScale();

	public String getName();

	public String getTypeName();
}
