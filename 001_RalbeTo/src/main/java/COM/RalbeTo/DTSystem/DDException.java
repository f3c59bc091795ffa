/*
 * Reports a DDL failure under base code 150, keeping the caller's error code, the line and column
 * when the edge is lexical (zero otherwise), and strings drawn from the edge.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;

public class DDException extends DBException
{

    // ////////////////////////////////////////////////////////////////////////
    // fields
    // ////////////////////////////////////////////////////////////////////////
    int		err;
    int		line;
    int         col;
    String[]	arr;

    public static final int  DBDDL = 150;

    // ////////////////////////////////////////////////////////////////////////
    // constructor
    // ////////////////////////////////////////////////////////////////////////
    public DDException(int err, Edge edge)
    {
	// A null edge fails instanceof, so the message carries no column, as in DDL Failure(12).
	super(DBDDL,
		"DDL Failure("+err+
		( edge instanceof EdgeLexical ? ","+((EdgeLexical)edge).col
		    : "" )+")");
	this.err = err;
	// record the error position
        if ( edge != null && edge instanceof EdgeLexical )
        {
            line = ((EdgeLexical)edge).line;
            col = ((EdgeLexical)edge).col;
        }
        else
        {
	    line = col = 0;
        }
	arr = DTException.strings(edge);
    }


    // return error code and position
    public int[] flags()
    {
	int ret[] = new int[3];
	ret[0] = err;
	ret[1] = line;
        ret[2] = col;
	return ret;
    }

    public String[] strings()
    {
	return arr;
    }
}
