package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ServerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Locator of an object value, held either in memory or in a DBTableVariable.
 */
public class DBObjLocator implements DBLocator {
 /**
  * Length of locator binary format: one mode byte and an eight byte reference.
  */
  public static final int LOC_LEN = 9;
    
 /**
  * DBTable of the locator.
  */
  public DBTableVariable table  = null;

 /**
  * The mode and reference properties that are used together with
  * table property to reference DBTable, when the obj property is
  * null.
  */
  public byte mode;
  public long ref;
  
 /**
  * Object represented by the locator.
  */
  public Object obj             = null;
  
 /**
  * Type of the DBValue. Defines class type of an object.
  */
  protected byte type           = 0;
  
 /**
  * Property that holds binary image of the object.
  */
  protected byte[] bytes        = null;
  
 /**
  * DBSession instance.
  */
  protected DBSession session = null;

  public DBObjLocator(byte type, Object obj) {
    this.obj = obj;
	this.type = type;
  }

  public DBObjLocator (DBSession s, byte[] bytes) {
    session = s;
    this.bytes = bytes;
  }

  /*
   * Reads the mode byte and the reference from the locator binary format.
   */
  public DBObjLocator(DBTableVariable table, byte[] buf, int pos) {
    // The table's statement must already be set, because the session comes from it.
    this.table = table;
    session = table.stnt.session;
    mode = buf[pos];
    // The eight-byte reference follows the mode byte, giving the LOC_LEN of 9.
    ref = Value.getLong(buf, pos + 1);
  }
  
  protected void dbException(int code, String szPrm) throws ServerException {
    throw new ServerException(new int[] {code}, 2,0,0,  new String[]{szPrm});
  }

  /*
   * Converts locator into the byte array.
   */
   protected boolean getBytes() throws ServerException {
	boolean rc;
	if (obj != null) {
	  switch(type) {
	   case 2:
		try {
		  ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		  ObjectOutputStream  objectOutput = new ObjectOutputStream(byteOutput);
		  objectOutput.writeObject(obj);
		  bytes = byteOutput.toByteArray();
		  objectOutput.close();
		}
		catch (Exception x) {
		  objectException(x);
	    }
	    break;
       case 69:
		// This type takes one byte per char, keeping only the low eight bits of each character.
		bytes = new byte[((String)obj).length()];
		((String)obj).getBytes(0, bytes.length, bytes, 0);
		break;
	   case 70:
		// Two bytes per char for the wide form, so a string of 5 chars gives 10 bytes.
		bytes = new byte[((String)obj).length()*2];
		Value.toBytesWide((String)obj, bytes, 0);
		break;
	   default: break;
	  }
	  // Object bytes are rebuilt on every call while obj is set, so each size and copy call
	  // serializes again.
	  rc = true;
    }
	else rc = table == null;
	return rc;
  }

 /*
  * This method converts the exception thrown while attempting to serialize
  * or deserialize the value into the ServerException.
  */

  protected void objectException(Throwable t) throws ServerException {
    dbException(142, t.toString());
  }

 /**
  * Returns the length of the representation of the locator as a byte array.
  * @return length of the representation of the locator as a byte array.
  */
  public int size() throws ServerException {
	int rc;
	if (getBytes())
	  rc = bytes.length;
	else
	  try {
	    rc = (int)table.locatorLength(mode, ref);
	  }
	  catch (Throwable x) {
	    throw table.stnt.session.dbException(x);
	  }
    return rc;
  }

 /**
  * Copies the locator into the byte array starting from the position.
  * @param offset copies from the locator starting from this offset.
  * @param length number of bytes to copy from the offset.
  * @param buf destination byte array.
  * @param pos starting position in byte array.
  * @return number of bytes copied from the locator.
  */
  public int toBytes(int offset, int length, byte[] buf, int pos)
                       throws ServerException {
	int rc;
	if (getBytes()) {
	  // The copy is capped at length; an offset past the end gives a negative count.
	  rc = bytes.length - offset;
	  if (rc > length)
	    rc = length;
	  Value.move(buf, pos, bytes, offset, rc);
	}
	else
	  try {
	    rc = (int)table.locatorToBytes(mode, ref, offset, length, buf, pos);
	  }
	  catch (Throwable x) {
	    throw table.stnt.session.dbException(x);
	  }
    return rc;
  }
  /**
   * Copies contents of a locator to the byte array.
   * @param buf byte array to which the locator is copied.
   * This array must be of the size from <i>size</i> method.
   * @param pos starting position within byte array.
   * @return number of bytes copied
   * @see #size
   */
  public int toBytes(byte[] buf, int pos) throws ServerException {
	int rc;
	if (getBytes()) {
	   rc = bytes.length;
       Value.move(buf, pos, bytes, 0, rc);
	}
	else
	  try {
	    rc = (int)table.locatorToBytes(mode, ref, buf, pos);
	  }
	  catch (Throwable x) {
	    throw table.stnt.session.dbException(x);
	  }
    return rc;
  }

  /**
   * Returns the object represented by the locator, building it when needed.
   * @param type type of object represented by the locator.
   * @return object represented by the locator.
   */
   public Object toObject(byte type) throws ServerException { 
    if (obj == null) {
      switch(type) {
	   case 2:
		if (table != null) {
	      // A stored object is first copied into memory in full, sized by size(), before it is
	      // deserialized.
	      bytes = new byte[size()];
		  toBytes(bytes, 0);
		}
	    if (bytes != null && session != null) {
		  try {
	        ByteArrayInputStream byteInput = new ByteArrayInputStream(bytes); 
	        // The session's stream resolves classes through the session, not the default class
	        // loader.
	        ObjectInputStream objectInput = session.getDBObjectInputStream(byteInput);
	        obj = objectInput.readObject();
            objectInput.close();
		  }
		  catch (Throwable x) {
		    objectException(x);
	      }
	    }
		else
		  dbException(145, "");
	    break;
       case 69:
	   case 70:
		if (table != null)
		  try {
		    obj = table.locatorToString(type, mode, ref);
		  }
		  catch (Throwable x) {
		    throw table.stnt.session.dbException(x);
		  }
	    else
		  if (bytes != null)
		    obj = Value.toString(bytes, 0, bytes.length);
	    break;
        default:
	  }
	  // The requested type is recorded, so later getBytes calls encode obj by this type.
	  this.type = type;
	}
    return obj;
  }
    
  /**
   * Returns the object represented by the locator as a string object
   * @param type type of object represented by the locator.
   * @return object represented by the locator converted into the string object.
   */
   public String toString(byte type) throws ServerException {
    // Throws NullPointerException when toObject leaves obj null, for example for an unknown type.
    return toObject(type).toString();
  }
}
