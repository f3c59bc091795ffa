/*
 * Holds Values in a fixed array of slots, reached either directly by offset or through one cursor
 * that the cursor forms of getValue and putValue move together. push swaps in an empty array of
 * the same size and returns the old one, which pop puts back. The dbType and length arguments are
 * ignored.
 */
package COM.RalbeTo.DBSystem;

public class ValueBuffer implements Bufferable
{
	protected Value[] buffer;
	protected int index;

	public ValueBuffer(int size) {
		newBuffer(size);
	}

	public void clear() {
		Value.clear(buffer);
	}

  	public int getDisp(int offset) {
		return offset;
	}

  	public String getName() {
		return null;
	}

  	public Value getValue( byte dbType, int offset, int length) {
		return  buffer[ offset ];
	}

  	/**
  	 * reset puts the cursor on slot 0, and each later call moves it one slot forward first. So a
  	 * put with reset followed by two plain puts fills slots 0, 1 and 2.
  	 */
  	public Value getValue( byte dbType, int offset, int length, boolean reset) {
		if( reset ) {
			index = 0;
		}
		else {
			index++;
		}

		return buffer[index];
	}

	public void move(ValueBuffer toBuffer) {
		Value.move(toBuffer.buffer, buffer);
	}

	public void newBuffer(int size) {
		buffer = new Value[size];
	}

	public void pop(Object savedBuffer) {
		buffer = (Value[]) savedBuffer;
	}

	public void publish(int level, ValueStack trace) {

		for( int i = 0; i < buffer.length; i++ ) {
			trace.trace(level, 0, buffer[i] + ",");
		}

		trace.tracel(level, 0, "");
	}

	public Object push() {
		Value[] revBuffer = buffer;
		newBuffer(buffer.length);
		return revBuffer;
	}

	public void putValue(Value value, int offset, int length) {
		buffer[offset] = value;
	}

	public void putValue(Value value, int offset, int length, boolean reset) {
		if( reset ) {
			index = 0;
		}
		else {
			index++;
		}

		buffer[index] = value;
	}

	public int size() {
		return buffer.length;
	}
}
