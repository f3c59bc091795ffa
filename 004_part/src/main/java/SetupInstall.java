/*
 * Writes the items a criteria selects to disk under each node's path, reporting progress for each
 * node and item so the user can cancel. enter creates the node directory and records the category,
 * or returns -4 on cancel. operation creates directory items or writes file content from
 * writeStream, and traces each outcome.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A SetupInstall is a SetupOperation that install a criteria in the
 * filesystem.
 */
public class SetupInstall extends SetupOperation
{
    // progress bar
    protected SetupProgress progress;

    // enter data
    protected File path;

    // category for progress
    protected String cat;

    // constructor
    public SetupInstall(SetupAction criteria, SetupProgress progress)
    {
        super(criteria);

        this.progress = progress;
    }

    // clone
    public Object clone()
    {
        return new SetupInstall(criteria, progress);
    }

    // enter data
    protected int enter(SetupNode node, int callbackResult)
    {
	path = node.getPath();

        if (callbackResult >= 0) {
            cat = node.getMap().getTitle();

            if (progress.progress(cat, null, 0, 0, 0, true)) {
		// mkdir creates one level only; operation calls mkdirs on the path before writing, which
		// also creates missing parents.
		path.mkdir();
                callbackResult = 0;
            }
            else {
                callbackResult = -4; // cancel
            }
        }

        return callbackResult;
    }

    // item
    protected boolean operation(SetupItem n)
    {
	File f = new File(path, n.getName());

        boolean result;

        if (progress.progress(cat, f, 0, 0, 0, true)) {
	    if (result = n.isDirectory()) {
		 f.mkdirs();
	    }
	    else {
		path.mkdirs();
                try {
                    OutputStream os = new FileOutputStream(f);
                    try {
                        // Any non-negative count succeeds, so an empty file counts as installed;
                        // the stream is closed even when writing throws.
                        result = n.writeStream(os) >= 0;
                    }
                    finally {
                        os.close();
                    }
                }
		catch (IOException e) {
		    result = false;
                }
            }
        }
        else {
          result = false;
        }

        node.trace(new StringBuffer("install ").append(f)
                   .append(n.isDirectory() ? "*" : "").append(" ").append(result).toString());

        return result;
    }
}
