import java.io.IOException;
import java.io.OutputStream;

/**
 * SetupStream streams a bundle item.
 */

public class SetupStream extends SetupOperation {

	protected OutputStream stream;

	/**
	 * SetupStream constructor.
	 * 
	 * @param criteria
	 *            action criteria
	 */
	public SetupStream(SetupAction criteria, OutputStream out) {
		super(criteria);
		stream = out;
	}

	/**
	 * Constructor clone.
	 */
	public Object clone() {
		// The clone writes to the same stream object, so the output of all clones is interleaved
		// in one destination.
		return new SetupStream(criteria, stream);
	}

	/**
	 * Stream a bundle item.
	 */
	protected boolean operation(SetupItem item) {
		boolean inc;
		try {
			// An item counts only if it wrote at least one byte. An I/O failure is reported as
			// false, not thrown.
			inc = item.writeStream(stream) > 0;
		} catch (IOException exc) {
			inc = false;
		}
		return inc;
	}

}
