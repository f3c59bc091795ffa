package COM.RalbeTo.DTSystem;

import java.io.Writer;

//Writer that discards everything written to it.
public class NullWriter extends Writer {
    public NullWriter() {
    }

    public NullWriter(
		Object lock) {
	super(lock);
    }

    public void close() { }
    public void flush() { }
    /**
     * Writer's other write methods funnel into this one, so all output is dropped.
     */
    public void write(char str[], int off, int len) { }
}
