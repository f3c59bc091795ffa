package COM.RalbeTo.DBSystem;

/**
* This interface defines the methods of an object whose values are read and written
* through buffers.
*/

public interface Bufferable {

/**
  * Returns the name of this Bufferable object.
  *
  * @return The name of this Bufferable object.
  */
public String getName();

/**
 * Reads a Value.
 *
 * @param type Value type.
 * @param dloc Dynamic location.
 * @param sloc Static location.
 *
 * @return The Value found at the specified location.
*/
public Value getValue(byte type, int dloc, int sloc);

/**
 * Stores a Value.
 *
 * @param value Value to store.
 * @param dloc Dynamic location.
 * @param sloc Static location.
 */
public void putValue(Value value, int dloc, int sloc);

/**
 * Reads a Value.
 *
 * @param type Value type.
 * @param dloc Dynamic location.
 * @param sloc Static location.
 * @param range Additional flag.
 *
 * @return The Value found at the specified location.
*/
public Value getValue(byte type, int dloc, int sloc, boolean range);

/**
 * Stores a Value.
 *
 * @param value Value to store.
 * @param dloc Dynamic location.
 * @param sloc Static location.
 * @param range Additional flag.
 */
public void putValue(Value value, int dloc, int sloc, boolean range);

/**
 * Returns the displacement for the given index.
 *
 * @param index Index to look up.
*/
public int getDisp(int index);

/**
 * Removes all data stored in this object.
 */
public void clear();

}
