/*
 * Passes privilege metadata rows through from the wrapped statement, but a row whose column two
 * before the privilege column reads "_system", outside definition_schema, is expanded: for column
 * privileges it becomes one UPDATE row, otherwise a DELETE row followed on the next three calls by
 * INSERT, SELECT granted to "public" and UPDATE.
 */
package COM.RalbeTo.Dbcp;

class PrivilegeStatement extends SubStatement {
	// fields =================================================================
	protected int privilege;
	/**
	 * Zero when no expansion is pending; 1, 2 and 3 pick the INSERT, SELECT and UPDATE rows built
	 * from save.
	 */
	protected int index = 0;
	protected ServerValue[] save;
	protected boolean columns;
	protected static final ServerValue publicGrantee = new LocalValue(
			(byte) 32, "public");

	// constructors ===========================================================

	public PrivilegeStatement(ServerStatement statement, int priv,
			boolean catColumn) {
		super(statement);
		privilege = priv;
		columns = catColumn;
	}

	// implementation ========================================================

	public ServerValue[] fetch() throws ServerException {
		ServerValue[] d;
		String priv;
		if (index > 0) {
			d = save;
			switch (index++) {
			case 1:
				priv = "INSERT";
				d[privilege - 1] = d[1];
				break;
			case 2:
				priv = "SELECT";
				d[privilege - 1] = publicGrantee;
				break;
			default:
				priv = "UPDATE";
				d[privilege - 1] = d[1];
				index = 0;
			}
			d[privilege] = new LocalValue((byte) 32, priv);
		} else if ((d = super.fetch()) != null // not EOF
				&& d[privilege - 2].getData().equals("_system")
				&& !d[1].getData().equals("definition_schema")) {
			// _system rows outside definition_schema are expanded into
			// further privilege rows on the following calls
			save = d = MetaSubs.cloneValue(d);
			d[privilege - 1] = d[1];
			index = columns ? 0 : 1;
			d[privilege] = new LocalValue((byte) 32,
					columns ? "UPDATE" : "DELETE");
		}
		return d;
	}

}
