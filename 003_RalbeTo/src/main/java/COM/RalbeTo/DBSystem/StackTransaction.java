/*
 * Commits the session for op 1 or rolls it back for op 0. Any other op, or a stack with no
 * statement, does nothing, and nothing is pushed.
 */
package COM.RalbeTo.DBSystem;

public class StackTransaction extends StackOp
{
    public void exec (ValueStack vs) throws DBException
    {
        DBStnt stnt = vs.stnt;
        if (stnt != null)
        {
            switch (op)
            {
                case 1:
                    stnt.session.commitSession ();
                    break;
                case 0:
                    stnt.session.rollbackSession ();
                    break;
            }
        }
    }
    ;
}
