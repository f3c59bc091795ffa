/*
 * Deletes the items a criteria selects under each node's path, reporting progress so the user can
 * cancel. enter checks that the node path exists and, for a callback result of 2 with directory
 * removal allowed, removes the whole path at once through delete. operation deletes plain files
 * one by one and, when both removeDir and recurse were set, pushes directory paths onto a stack.
 * leave pops and deletes those directories, then the node path itself if removeDir holds. path,
 * cat and removeDir are set by enter and read by operation and leave, so enter must run first for
 * each node.
 */
import java.io.File;
import java.io.IOException;
import java.util.Stack;

/**
 * A SetupDelete is a SetupOperation that can be used to delete the
 * item specified by a criteria, plus optionally, and recursively,
 * any child of a directory.
 */
public class SetupDelete extends SetupOperation
{
    // command data
    protected boolean baseRemoveDir;
    /**
     * Recomputed for each node in enter from baseRemoveDir, which keeps the constructor value.
     */
    protected boolean removeDir;
    protected boolean recurse;

    // progress bar
    protected SetupProgress progress;

    // install flag
    protected boolean install;
    
    // enter data
    protected File path;

    // category for progress
    protected String cat;

    // stack of directories to delete once their content is gone
    protected Stack stack = null;

    // constructor
    public SetupDelete(SetupAction criteria,
                       boolean removeDir,
                       boolean recurse,
                       SetupProgress progress,
                       boolean install)
    {
        super(criteria);

        this.removeDir = removeDir;
        this.baseRemoveDir = removeDir;
        this.recurse = recurse;

        // The stack exists only when both flags are set; operation and leave test it for null to
        // skip directory collection.
        if (this.removeDir && this.recurse) stack = new Stack();

        this.progress = progress;

        this.install = install;
    }

    // clone
    public Object clone()
    {
        return new SetupDelete(criteria, removeDir, recurse, progress, install);
    }

    // delete current file and all children
    protected int delete(File f, boolean removeDir, boolean recurse)
    {
        // Starts at -3, and each child outcome (2 on success, -1 on failure) is folded in through
        // SetupBlock.coalesce; the last fold adds the deletion of f itself.
        int result = -3; // any

        // list() returns null when f is not a readable directory, and then only f itself is
        // deleted.
        String[] rem = f.list();
        
        if (rem != null) {
            for (int i=rem.length; i-- > 0; ) {
                final File file = new File(f, rem[i]);

                // Subdirectories are emptied recursively before they are deleted, because
                // File.delete fails on a non-empty directory; without recurse a subdirectory gets
                // a single delete attempt.
                if (recurse && file.isDirectory()) 
		    result = SetupBlock.coalesce(result, delete(file, true, recurse));
                else 
		    result = SetupBlock.coalesce(result, file.delete() ? 2 : -1);
            }
        }

        return SetupBlock.coalesce(result, f.delete() ? 2 : -1);
    }
    
    // enter data
    protected int enter(SetupNode node, int callbackResult)
    {
        // A negative incoming result skips all work and is only traced and returned.
        if (callbackResult >= 0) {
            path = node.getPath();
            
            if (path.exists()) {
                cat = node.getMap().getTitle();

                if (progress.progress(cat, null, 0, 0, 0, install)) {
                    // the directory is only removed if the node allows it
                    removeDir = baseRemoveDir && node.getDeletable();

                    // 1 becomes 0; 2 removes the whole tree or becomes 0; any other value passes
                    // through unchanged.
                    switch (callbackResult) {
                    case 1:
                        callbackResult = 0;
                        break;
                    case 2:
                        callbackResult = removeDir ? delete(path, removeDir, recurse) : 0;
                        break;
                    }
                }
                else {
                    callbackResult = -4; // cancel
                }
            }
            else {
                callbackResult = -1; // failed
            }
        }

        this.node.trace(new StringBuffer("delete enter(").append(node.getName()).append(") ").append(callbackResult).toString());

        return callbackResult;
    }

    // leave data
    protected int leave(int callbackResult)
    {
        // delete the directories collected during the operation
        if (stack != null) {
            // Drains every directory path that operation collected, most recently pushed first,
            // before the node path itself is deleted.
            while (! stack.empty()) {
                pop();
            }
        }

        if (removeDir) {
            callbackResult = SetupBlock.coalesce(callbackResult, path.delete() ? 2 : -1);
        }

        node.trace(new StringBuffer("delete leave(").append(path).append(") ").append(callbackResult).toString());

        return callbackResult;
    }

    // perform delete operation on node
    protected boolean operation(SetupItem n)
    {
        File f = new File(path, n.getName());

        final boolean result;

        if (progress.progress(cat, f, 0, 0, 0, install)) {
            // Directory items are not deleted here; they count as success, and when recursing
            // their deletion waits for leave, after their contents are gone.
            if (n.isDirectory()) {
                result = true;
                if (stack != null) {
                    String name;
                    try {
                        // The canonical path is used when it can be resolved; on IOException the
                        // absolute path is used instead.
                        name = f.getCanonicalPath();
                    }
                    catch (IOException e) {
                        name = f.getAbsolutePath();
                    }
                    stack.push(name);
                }
            }
            else {
                result = f.delete();
            }
        }
        else { 
            result = false;
        } 

        node.trace(new StringBuffer("delete operation(").append(n.getName())
                   .append(n.isDirectory() ? "*" : "").append(") ").append(result).toString());

        return result;
    }

    // pop one file from stack
    protected boolean pop()
    {
        // The stack holds path strings, so a File is rebuilt from each one.
        File f = new File(stack.pop().toString());

        boolean result = f.delete();

        node.trace(new StringBuffer("pop ").append(f).append(" ").append(result).toString());

        return result;
    }
}
