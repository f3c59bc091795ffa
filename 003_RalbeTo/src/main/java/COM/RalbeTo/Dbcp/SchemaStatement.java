/*
 * Passes schema name rows through and inserts one "definition_schema" row before the first name
 * that sorts at or after it, or at the end if every name sorts before it.
 */
package COM.RalbeTo.Dbcp;

class SchemaStatement extends SubStatement {
	protected boolean found = false;
	protected boolean eof = false;
	protected ServerValue[] save = null;
	protected ServerValue[] definitionSchema = { newValue(
			(byte) 32, (byte) 0, (byte) 0, "definition_schema") };

	public SchemaStatement(ServerStatement s) {
		super(s);
	}

	public ServerValue[] fetch() throws ServerException {
		if (save != null) {
			ServerValue[] d = save;
			save = null;
			return d;
		} else if (eof)
			return null;
		ServerValue[] d = super.fetch();
		if (found)
			return d;
		if (d == null) {
			d = definitionSchema;
			eof = true;
		} else {
			int compare = ((String) d[0].getData())
					.compareTo("definition_schema");
			// An equal name is passed through with no inserted row. Example: "a", "z" becomes "a",
			// "definition_schema", "z".
			if ((found = compare >= 0) && compare > 0) {
				// insert definition_schema before the next schema in order
				save = d;
				d = definitionSchema;
			}
		}
		return d;
	}

}
