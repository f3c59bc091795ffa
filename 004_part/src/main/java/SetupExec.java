/**
 * A SetupExec is the interface for objects that execute
 * a tree with a set of configurations.
 */
public interface SetupExec
{
    // exec call
    public void exec(final SetupTree tree, final SetupConfiguration[] trees);
}
