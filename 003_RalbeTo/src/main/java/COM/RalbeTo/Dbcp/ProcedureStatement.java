/*
 * Lists as procedures the public static methods of each schema's user class, one output row per
 * qualifying method. The wrapped statement yields schema rows with the schema name in column 6;
 * for each, the methods of the class from getDBClass are walked across fetch calls through save,
 * methods and index, and eof stops further reads once the wrapped statement is exhausted.
 */
package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.DBSystem;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.DatabaseMetaData;

class ProcedureStatement extends SubStatement {
	// fields ================================================================
	protected ServerValue[] save = null;
	protected boolean eof = false;
	protected Method[] methods;
	protected int index;
	protected String domainName;
	protected ServerConnect connect;
	/**
	 * LIKE pattern, with backslash as escape, that method names must match; null accepts every
	 * name.
	 */
	protected String methodName;

	// constructors
	// ================================================================

	public ProcedureStatement(ServerStatement statement, String procName) {
		super(statement);
		connect = statement.getConnect();
		methodName = procName;
	}

	// implementation
	// ========================================================

	public ServerValue[] fetch() throws ServerException {
		if (eof)
			return null;
		while (true) {
			while (save == null || index >= methods.length) {
				save = super.fetch();
				if (save == null) {
					eof = true; // all done
					return null;
				}
				Class dbClass = connect.getDBClass(save[6].getData().toString());
				if (dbClass == null)
					save = null; // no user class for this schema
				else {
					index = 0;
					methods = dbClass.getMethods();
					domainName = save[2].getData().toString();
				}
			}
			Method method = methods[index++];
			// A method whose getProcedureColumns result is null is skipped, unlike the column
			// listing, which also skips an empty array.
			if (Modifier.isStatic(method.getModifiers()) == false
					|| (methodName != null && DBSystem.like(method.getName(), 0,
							methodName, 0, '\\') == false)
					|| MetaSubs.getProcedureColumns(connect, method) == null)
				continue; // skip non-static and unmatched methods
			ServerValue[] d = MetaSubs.cloneValue(save);
			d[2] = newValue((byte) 32, (byte) 0, (byte) 0, domainName
					+ "." + method.getName());
			d[6] = newValue((byte) 32, (byte) 0, (byte) 0, method
					.toString());
			int returnValue = DatabaseMetaData.procedureNoResult;
			if (MetaSubs.hasReturn(method))
				returnValue = DatabaseMetaData.procedureReturnsResult;
			d[7] = newValue((byte) 96, (byte) 0, (byte) 0,
					new Long(returnValue));
			return d;
		}
	}

}
