import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * An interface for a filter used for content transformation of a file
 * in a SetupMap
 */
public interface SetupFilter
{
    /**
     * Both variants copy src to dest with a transformation and return an int result.
     */
    public int filter(InputStream src, OutputStream dest)
        throws IOException;

    public int filter(Reader src, Writer dest)
        throws IOException;
}
