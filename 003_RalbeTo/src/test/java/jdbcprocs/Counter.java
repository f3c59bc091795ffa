package jdbcprocs;

/** A Java object parameter and column type for the JDBC tests. */
public class Counter implements java.io.Serializable {

	/**
	 * A public field the called code can change, so the caller sees the new value in the object it
	 * gets back.
	 */
	public int n;

	public Counter(int n) {
		this.n = n;
	}
}
