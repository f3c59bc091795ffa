/**
 * SetupSize calculates bundle sizes in K (1024) block units.
 */

public class SetupSize extends SetupOperation {

	public static final int PAGE_SIZE = 1024;
	/**
	 * Running total in whole 1024-byte pages, each item rounded up. For example, 0 bytes adds 0, 1
	 * or 1024 bytes adds 1, and 1025 bytes adds 2.
	 */
	public long size = 0;

	/**
	 * SetupSize constructor.
	 * 
	 * @param criteria
	 *            action criteria
	 */
	public SetupSize(SetupAction criteria) {
		super(criteria);
	}

	/**
	 * Constructor clone.
	 */
	public Object clone() {
		return new SetupSize(criteria);
	}

	/**
	 * Compute the size in K units.
	 */
	protected boolean operation(SetupItem item) {
		// Round up to whole pages.
		size += ((PAGE_SIZE - 1L) + item.getSize()) / PAGE_SIZE;
		return true;
	}
}
