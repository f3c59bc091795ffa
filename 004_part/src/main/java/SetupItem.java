/*
 * Describes one entry of a SetupNode: its name, size, kind and parent, with writeStream copying
 * its content and trace logging messages.
 */
import java.io.IOException;
import java.io.OutputStream;

/**
 * A SetupItem represents an item in a SetupNode.
 */
public interface SetupItem
{
    public String getName();

    public SetupNode getNode();

    public String getParent();

    public long getSize();

    public boolean isDirectory();

    public boolean isNode();

    public boolean isTree();

    public void trace(String message);

    public int writeStream(OutputStream os)
        throws IOException;
}
