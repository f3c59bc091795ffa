package COM.RalbeTo.Dbcp;

import java.sql.Types;

/**
 * DbcpCallableStatement defines the interface used to execute SQL stored
 * procedures.  Like <code>DbcpPreparedStatement</code>, it is prepared
 * once; in addition, its out parameters are registered with a client
 * type and scale before their values are read.
 */
public class	DbcpCallableStatement extends DbcpPreparedStatement
{
	/**
	 * One entry per parameter, where zero means not registered as out; both arrays are rebuilt by
	 * prepare.
	 */
	protected int[] usingClientType;
	protected int[] usingClientScale;

	public DbcpCallableStatement(DbcpConnection c)
	{
		super(c);
	}

	protected Object convertEx(int index, int cvt, int cvtScale)
		throws DbcpException
	{
		DbcpItem	item	= using(index);
		int			type	= usingClientType[index - 1];
		// An out value can be read only after registerOutParameterEx has set its type.
		if	(type == 0)
			throw DbcpException.exception
				(8
				, "Parameter Not Registered as Out : "
				+ index);

		return convert(
			item, cvt, type
			, cvtScale > 0 ? cvtScale : usingClientScale[index - 1]);
	}

	protected Object convertEx(int index, int cvt, int cvtScale, Object val)
		throws DbcpException
	{
		// val is ignored.
		return convertEx(index, cvt, cvtScale);
	}

	protected void prepare(String sql) throws DbcpException
	{
		super.prepare(sql);
		// Sized from usingType after super.prepare, so preparing again clears every registration.
		usingClientType	= new int[usingType.length];
		usingClientScale= new int[usingType.length];
		for	(int i = 0; i < usingClientType.length; i++)
		{
			usingClientType	[i] = 0;
			usingClientScale[i] = 0;
		}
	}

	/**
	 * Specifies the type and scale of an out parameter.
	 *
	 * @param parameterIndex The first parameter is 1, the second is 2,...
	 * @param sqlType A value from java.sql.Types.
	 * @param scale The scale to use.
	 * @exception DbcpException if the index is invalid or the parameter
	 *                         is not an out parameter
	 */
	public void registerOutParameterEx(int parameterIndex, int sqlType, int scale) 
		throws DbcpException
	{
		// parameterIndex is 1-based and is checked against the number of parameters.
		if  (parameterIndex >= 1 && parameterIndex <= using.length)
		{
			// flag bits 0xc mark an out parameter
			if	((usingFlags[parameterIndex - 1] & 0xc) == 0)
				throw DbcpException.exception
					(8
					, "Not an Out Parameter : " + parameterIndex);
			usingClientType	 [parameterIndex - 1] = sqlType;
			usingClientScale [parameterIndex - 1] = scale;
		}	else
			throw DbcpException.exception
				(8,
				"Invalid Parameter Index : " + parameterIndex);
	}

	/**
	 * Registers the designated output parameter.  This version of
	 * the method <code>registerOutParameter</code>
	 * should be used for a user-named output parameter.
	 * <p>
	 * For a user-named parameter the fully-qualified type name of the
	 * parameter should be given; it must name the parameter's class
	 * or one of its subclasses.
	 *
	 * @param parameterIndex the first parameter is 1, the second is 2,...
	 * @param sqlType a value from <code>java.sql.Types</code>
	 * @param typeName the fully-qualified name of a user-named data type;
	 *                 ignored if the parameter is not a user-named type
	 * @exception DbcpException if the type name does not match or the
	 *                 parameter cannot be registered
	 * @see Types
	 */
	public void registerOutParameterEx(int parameterIndex, int sqlType, String typeName) 
		throws DbcpException
	{
		// Checked only for OTHER parameters with a non-null name that differs from the declared
		// one. An out-of-range index skips this check, and the call below reports it.
		if  (sqlType == Types.OTHER && typeName != null
		&&	 parameterIndex >= 1 && parameterIndex <= using.length
		&&	 usingType[parameterIndex - 1] == Types.OTHER
		&&	 !usingTypeName[parameterIndex - 1].equals(typeName))
		{
			boolean	mismatch	= true;
			try
			{
				Class	check	= Class.forName(typeName);
				Class	objClass= Class.forName(usingTypeName[parameterIndex - 1]);
				// Walks typeName's superclasses looking for the declared class, so typeName must
				// be that class or a subclass. A class that cannot be loaded counts as a mismatch.
				while ((mismatch = !objClass.equals(check)) 
				&&	   (check = check.getSuperclass()) != null)
					;
			}	catch (ClassNotFoundException e)
			{
			}
			if	(mismatch)
				throw DbcpException.exception
					(9
					, "Type name does not match parameter: "
					+ typeName);
		}
		// Registers with scale 0.
		registerOutParameterEx(parameterIndex, sqlType, 0);
	}
}
