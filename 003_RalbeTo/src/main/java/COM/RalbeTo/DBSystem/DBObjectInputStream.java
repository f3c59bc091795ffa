/*
 * Deserializes objects whose classes are looked up by name through the owning DBSession instead of
 * the default class loader; a name the session cannot supply stops reading with
 * ClassNotFoundException.
 */
package COM.RalbeTo.DBSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

class DBObjectInputStream extends ObjectInputStream {
    protected DBSession session;

    public DBObjectInputStream(InputStream in, DBSession session)
    throws IOException, StreamCorruptedException {
	super(in);
	this.session = session;
    }

    protected Class resolveClass(ObjectStreamClass v)
    throws IOException, ClassNotFoundException {
	String name = v.getName();
	// The session is set just after super(in), which reads only the stream header, so it is in
	// place before readObject can call this method.
	Class cls = session.getDBClass(name);
	if(cls == null)
	    throw new ClassNotFoundException(name);
	return cls;
    }
}
