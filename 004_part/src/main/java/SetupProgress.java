import java.io.File;

/**
 * Progress information interface.
 */

public interface SetupProgress {

	/**
	 * Called to report I/O progress.
	 * 
	 * @param opName
	 *            a brief description of the current operation
	 * @param file
	 *            the current file
	 * @param opSize
	 *            the size (# of bytes) of the current file
	 * @param opCount
	 *            the current count (# of bytes processed)
	 * @param totalSize
	 *            the total size (# of bytes) of all files to be processed
	 */
	public boolean progress(String opName, File file, int opSize, long opCount,
			long totalSize);

	/**
	 * Called to report I/O progress with an additional flag.
	 * 
	 * @param opName
	 *            a brief description of the current operation
	 * @param file
	 *            the current file
	 * @param opSize
	 *            the size (# of bytes) of the current file
	 * @param opCount
	 *            the current count (# of bytes processed)
	 * @param totalSize
	 *            the total size (# of bytes) of all files to be processed
	 * @param isXfs
	 *            additional flag
	 */

	public boolean progress(String opName, File file, int opSize, long opCount,
			long totalSize, boolean isXfs);
}
