package COM.RalbeTo.DBSystem;

/** Exceptions thrown while processing the log stream.
Includes the error code as defined below.
*/
class LogStreamException extends Exception {

    /* Exception codes: */

    public static final int END_OF_STREAM = 1;
    
    /**
     * Every instance of this exception means end of stream, since nothing sets another code.
     */
    protected int code = END_OF_STREAM;


/** Constuct a new LogStreamException.
*/
public LogStreamException () {
    super();
}

/** Return the error code for the exception.
@return the message code
*/
public int getCode () {
    return(code);
}

} // class LogStreamException
