import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An Enumeration whose elements come from a callback; it closes itself once the callback returns
 * null.
 */
public class SetupEnum implements Enumeration
{
    // mode
    public int mode;

    // cookie passed to the callback
    public Object cookie;
    
    // call back
    protected SetupCallback callback;
    protected boolean closed = false;

    // current item
    protected Object item = null;

    // constructor
    public SetupEnum(SetupCallback callback, Object cookie, int mode)
    {
        this.callback = callback;
        this.cookie = cookie;
        this.mode = mode;
    }

    // close the enumeration
    public void close()
    {
        // Close runs the callback at most once; dropping the references afterwards makes later
        // calls do nothing.
        if (!closed) {
            callback.close(this);
            closed = true;
            cookie = null;
            callback = null;
        }
    }

    // finalize
    public void finalize()
    {
        close();
    }

    // see if there are still elements in enumeration
    public boolean hasMoreElements()
    {
        boolean ret = !closed;

        if (ret) {
            // Each call fetches a new item, so hasMoreElements must be called exactly once before
            // each nextElement.
            ret = (item = callback.next(this)) != null;
            if (!ret) {
                close();
            }
        }

        return ret;
    }

    // get next element of the enumeration
    public Object nextElement() throws NoSuchElementException
    {
        // This throws only before the first fetch; after the end it still returns the last item.
        if (item == null) { throw new NoSuchElementException(); }
        return item;
    }
}
