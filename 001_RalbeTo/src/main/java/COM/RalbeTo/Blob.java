package COM.RalbeTo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.SQLException;

/**
 * This is a Blob object that contains binary data.  It implements the
 * Cloneable, Serializable, and java.sql.Blob interfaces.
 */
public class Blob implements java.sql.Blob, Serializable, Cloneable {

// Constants

/**
 * Nibble to ASCII hexadecimal character array.
 */
protected static final char[] nibbleHex = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

/**
 * Nibble to ASCII binary string array.
 */
protected static final String[] nibbleBin = {
                                             "0000",
                                             "0001",
                                             "0010",
                                             "0011",
                                             "0100",
                                             "0101",
                                             "0110",
                                             "0111",
                                             "1000",
                                             "1001",
                                             "1010",
                                             "1011",
                                             "1100",
                                             "1101",
                                             "1110",
                                             "1111"
                                            };

// Member Data

/**
 * Buffer containing the binary data.
 */
private byte[] blob;

/**
 * Offset pointer.
 */
private int offset = 0;

/**
 * Length of the binary data.
 */
private int length;

// Constructors

/**
 * Loads the "blob" member with data from "in".
 *
 * @param in Reads bytes from this stream.
 *
 * @exception SQLException Thrown if there was an error loading "in".
 */
public Blob(InputStream in) throws SQLException {
	// Reads until read returns 0 or -1, then closes "in" itself, so the caller must not reuse the
	// stream. An IOException while reading or closing becomes an SQLException with state HY000.
	int n;
	byte[] buf;
	ByteArrayOutputStream bout = new ByteArrayOutputStream();

	try {
		buf = new byte[1024];
		while((n = in.read(buf)) > 0) {
			bout.write(buf, 0, n);
		}
	} catch(IOException ie) {
		throw new SQLException(ie.toString(), "HY000");
	}
	try {
		in.close();
		bout.close();
	} catch(IOException ie) {
		throw new SQLException(ie.toString(), "HY000");
	}
	blob = bout.toByteArray();
	length = blob.length;
}

/**
 * Loads the "blob" member with the data from "str".
 *
 * @param str This string contains hexadecimal data to be converted into bytes.
 */
public Blob(String str) {

	blob = convertHexString(str);
	length = blob.length;
}

/**
 * Loads the "blob" member with the data from "bytes".
 *
 * @param bytes Loads the "blob" member with these bytes.
 */
public Blob(byte[] bytes) {

	// Copies the caller's array, so later changes to "bytes" do not reach this Blob.
	blob = makeCopy(bytes, 0, bytes.length, bytes.length);
	length = blob.length;
}

/**
 * Constructor that shares the given byte buffer.
 *
 * @param bytes Shares this byte buffer with the new Blob.
 * @param offset Offset pointer.
 * @param length Length of binary data.
 */
private Blob(byte[] bytes, int offset, int length) {

	// No copy is made. The value is blob[offset] to blob[offset + length - 1] of a buffer other
	// Blobs may share. Sharing holds because setBytes and a growing truncate build a new buffer
	// before writing, and shrinking only lowers length.
	blob = bytes;
	this.offset = offset;
	this.length = length;
}

// Methods

/**
 * Copies this object and shares its byte array with the copy.
 *
 * @return A clone of this Blob object.
 */
public synchronized Object clone() {

	// The clone shares the buffer. A later setBytes on either side gives that side its own copy.
	return new Blob(blob, offset, length);
}

/**
 * Compares byte-by-byte the contents of "blob" to this Blob.
 *
 * @param blob Compare this Blob object to "blob".
 *
 * @return 0 if "blob" is equal to this Blob, &gt;0 if this Blob is larger than
 * "blob", or &lt;0 if this Blob is smaller than "blob".
 *
 * @exception SQLException Thrown if "blob" could not be converted into
 * a byte array for comparison.
 */
protected int compareBytes(java.sql.Blob blob) throws SQLException {
	// Bytes compare as unsigned, and trailing zero bytes in the longer value are ignored. So 0x01
	// and 0x0100 compare equal, while 0x01 against 0x0101 gives -1. A non-Blob argument is first
	// copied whole with getBytes.
	int	i, off, size, min;
	byte[] buf;
	boolean b;

	if(blob instanceof Blob) {
		buf = ((Blob)blob).blob;
		off = ((Blob)blob).offset;
		size = ((Blob)blob).length;
	} else {
		buf = blob.getBytes(1, (int)blob.length());
		off = 0;
		size = buf.length;
	}
	b = (this.length > size);
	min = (b ? size : this.length);
	for(i = 0; i < min; i++) {
		if(this.blob[this.offset + i] != buf[off + i]) {
			// Masking with 0xFF ranks 0x80 above 0x7F. Signed bytes would order them the other
			// way.
			return ((this.blob[this.offset + i]&0xFF) > (buf[off + i]&0xFF) ? 1 : -1);
		}
	}
	if(b) {
		for(i = min; i < this.length; i++) {
			if(this.blob[this.offset + i] != 0) {
				return 1;
			}
		}
	} else {
		for(i = min; i < size; i++) {
			if(buf[off + i] != 0) {
				return -1;
			}
		}
	}
	return 0;
}

/**
 * Compares this BLOB with the object specified.
 *
 * @param o Compare this BLOB object to "o".
 *
 * @return 0 if "o" is equal to this Blob, &gt;0 if this Blob is larger than
 * "o", or &lt;0 if this Blob is smaller than "o".
 *
 * @exception IllegalArgumentException Thrown if "o" could not be converted into
 * a byte array for comparison.
 */
public synchronized int compareTo(Object o) {

	// A non-Blob argument throws ClassCastException, and a read failure becomes
	// IllegalArgumentException.
	try {
		return compareBytes((java.sql.Blob)o);
	} catch(SQLException se) {
		throw new IllegalArgumentException(se.getMessage());
	}
}

/**
 * Function to convert a hexadecimal character string to a byte array.
 *
 * @param str Hexadecimal string to be converted into bytes.
 *
 * @return An array of bytes.
 *
 * @exception NumberFormatException If an invalid hexadecimal character is
 * encountered.
 */
protected static byte[] convertHexString(String str) {
	// Accepts upper or lower case hex digits and nothing else, so spaces or a "0x" prefix throw
	// NumberFormatException. An empty string gives an empty array. With an odd count the last
	// digit fills the high nibble of the final byte: "abc" gives {0xab, 0xc0}.
	int i, n;
	char[] c;
	byte[] buf;

	c = str.toCharArray();
	// Rounds up, so 3 digits need 2 bytes.
	buf = new byte[(c.length + 1) >> 1];
	n = 0;
	for(i = 0; i < c.length; i++) {
		if(c[i] > '9' || c[i] < '0') {
			if(c[i] <= 'F' && c[i] >= 'A') {
				c[i] -= 'A' - 10;
			} else if (c[i] <= 'f' && c[i] >= 'a') {
				c[i] -= 'a' - 10;
			} else {
				throw new NumberFormatException();
			}
		} else {
			c[i] -= '0';
		}
		if((i & 1) == 0) {
			n = c[i] << 4;
		} else {
			buf[i >> 1] = (byte)(n | c[i]);
		}
	}
	// After the loop i equals the digit count. An odd count means a high nibble is still pending.
	if((i & 1) != 0) {
		buf[i >> 1] = (byte)n;
	}
	return buf;
}

/**
 * Tests this Blob for equality with another object.
 *
 * @param obj Compare this Blob to "obj".
 *
 * @return True if "obj" is equal to this Blob, false otherwise.
 */
public synchronized boolean equals(Object obj) {
	boolean b;

	// Equality follows compareBytes. Any java.sql.Blob with the same bytes, up to trailing zeros,
	// is equal, and a read failure gives false rather than an exception.
	b = obj instanceof java.sql.Blob;
	if(b) {
		try {
			b = compareBytes((java.sql.Blob)obj) == 0;
		} catch(SQLException se) {
			b = false;
		}
	}
	return b;
}

/**
 * Returns a hash code consistent with equals: trailing zero bytes are ignored.
 *
 * @return Hash code of this value.
 */
public synchronized int hashCode() {
	int n = length;
	while(n > 0 && blob[offset + n - 1] == 0) {
		n--;
	}
	int h = 1;
	for(int i = 0; i < n; i++) {
		h = 31 * h + blob[offset + i];
	}
	return h;
}

/**
 * Function to build a Blob object from a string of ones and zeros.
 *
 * @param str String of ones and zeros.
 *
 * @return A new Blob object.
 *
 * @exception NumberFormatException If an invalid binary character is
 * encountered.
 */
public static Blob fromBinaryString(String str) {
	// Bits fill each byte from the most significant end, and a short last group stays
	// left-aligned, so "101" gives 0xA0. Any character other than '0' or '1' throws
	// NumberFormatException.
	int i, n;
	char[] c;
	byte[] buf;

	c = str.toCharArray();
	// Rounds up, so 9 bits need 2 bytes.
	buf = new byte[(c.length + 7) >>> 3];
	n = 0;
	for(i = 0; i < c.length; i++) {
		int m = i & 7;
		int k = c[i] - '0';
		if(k < 0 || k > 1) {
			throw new NumberFormatException();
		}
		if(m == 7) {
			n += k;
			buf[i >>> 3] = (byte)n;
			n = 0;
		} else {
			n += (k << (7 - m));
		}
	}
	if((i & 7) != 0) {
		buf[i >>> 3] = (byte)n;
	}
	// buf was just built here, so it is wrapped without a copy.
	return new Blob(buf, 0, buf.length);
}

/**
 * Function to build a Blob object from a hexadecimal string.
 *
 * @param str Hexadecimal string.
 *
 * @return A new Blob object.
 *
 * @exception NumberFormatException If an invalid hexadecimal character is
 * encountered.
 */
public static Blob fromHexString(String str) {
	byte[] buf;

	buf = convertHexString(str);
	return new Blob(buf, 0, buf.length);
}

/**
 * Creates an unsynchronized stream.
 *
 * @return An unsynchronized, ByteArrayInputStream.
 */
public synchronized InputStream getBinaryStream() {
	// The stream reads the current buffer directly. A later setBytes swaps in a new buffer, so an
	// open stream keeps seeing the old bytes.
	return new ByteArrayInputStream(blob, offset, length);
}

/**
 * Returns a reference to the Blob containing a portion of this value.
 *
 * @param pos Position of this value.
 * @param length Length of binary data beginning at "pos".
 *
 * @return a reference to the Blob containing a portion of this value.
 *
 * @exception SQLException If "pos" is less than 1.
 */
public synchronized Blob getBlob(long pos, int length) throws SQLException {
	// pos is 1-based. A pos beyond the end starts at the end and gives an empty result. Length is
	// clipped to the bytes left: with 10 bytes, getBlob(8, 5) covers 3. The result shares this
	// buffer.
	long posi;

	if(pos < 1) {
		throw new SQLException("Invalid position specified", "HY000");
	}
	posi = (pos > this.length ? this.length : pos - 1);
	if(posi + length > this.length) {
		length = this.length - (int)posi;
	}
	return new Blob(blob, (int)posi + offset, length);
}

/**
 * Returns a byte array.
 *
 * @param pos Position of this value.
 * @param length Length of binary data beginning at "pos".
 *
 * @return A byte array.
 *
 * @exception SQLException If "pos" is less than 1.
 */
public synchronized byte[] getBytes(long pos, int length) throws SQLException {
	// Uses the same 1-based clipping as getBlob, and a negative length becomes 0, so getBytes(20,
	// 5) on 10 bytes returns an empty array. The result is a fresh array.
	long posi;
	byte[] ret;

	if(pos < 1) {
		throw new SQLException("Invalid position specified", "HY000");
	}
	posi = (pos > this.length ? this.length : pos - 1);
	if(posi + length > this.length) {
		length = this.length - (int)posi;
	}
	if(length < 0) {
		length = 0;
	}
	ret = makeCopy(blob, (int)posi + offset, length, length);
	return ret;
}

/**
 * Returns the number of bytes in this value.
 *
 * @return Number of bytes in this value.
 */
public synchronized long length() {
	return length;
}

/**
 * Creates a byte array then copies binary data from this value's byte
 * buffer to the new byte array.
 *
 * @param array Byte array from which this new array is created.
 * @param pos Position in "array" to start copying from.
 * @param length Length of binary data in this value.
 * @param size Size of the new array.
 *
 * @return The new array filled with data from this value.
 */
protected static byte[] makeCopy(byte[] array, int pos, int length, int size) {
	// size may exceed length. The tail of the new array stays zero, which is how setBytes and
	// truncate grow a value.
	byte[] ret = new byte[size];
	System.arraycopy(array, pos, ret, 0, length);
	return ret;
}

/**
 * Determines if the specified pattern can be found within this value.
 * If not found, a "-1" is returned. If found, base-1 is returned.
 *
 * @param pat Binary pattern to search for.
 * @param pos Position of this value.
 *
 * @return Base-1 starting position of search within this value.
 *
 * @exception SQLException If the bytes of the pattern could not be read.
 */
public synchronized long position(java.sql.Blob pat, long pos) throws SQLException {
	// Returns the 1-based start of the first match at or after pos. It returns -1 if there is none
	// and 0 for an empty pattern.
	if(pat instanceof Blob) {
		return positionOf(((Blob)pat).blob, ((Blob)pat).offset, ((Blob)pat).length, pos);
	} else {
		byte[] buf = pat.getBytes(1, (int)pat.length());
		return position(buf, pos);
	}
}

/**
 * Determines if the specified pattern can be found within this value.
 * If not found, a "-1" is returned. If found, base-1 is returned.
 *
 * @param pat Binary pattern to search for.
 * @param pos Position of this value.
 *
 * @return Base-1 starting position of search within this value.
 */
public synchronized long position(byte[] pat, long pos) {

	return positionOf(pat, 0, pat.length, pos);
}

/**
 * Determines if the specified pattern can be found within this value.
 * If not found, a "-1" is returned. If found, base-1 is returned.
 *
 * @param pat Binary pattern to search for, as a hexadecimal string.
 * @param pos Position of this value.
 *
 * @return Base-1 starting position of search within this value.
 */
public synchronized long positionOf(String pat, long pos) throws SQLException {

	// The pattern is hex text. Bad digits throw NumberFormatException, not SQLException.
	return position(convertHexString(pat), pos);
}

/**
 * Determines if the specified pattern can be found within this value.
 * If not found, a "-1" is returned. If found, base-1 is returned.
 *
 * @param pat Binary pattern to search for.
 * @param pos Position of this value.
 *
 * @return Base-1 starting position of search within this value.
 *
 * @exception SQLException If the bytes of the pattern could not be read.
 */
public synchronized long positionOf(java.sql.Blob pat, long pos) throws SQLException {
	return position(pat, pos);
}

/**
 * Determines if the specified pattern can be found within this value.
 * If not found, a "-1" is returned. If found, base-1 is returned.
 *
 * @param pat Binary pattern to search for.
 * @param patOffset Offset within the pattern to start the search.
 * @param patSize Size of the binary pattern.
 * @param pos Position of this value to start the search.
 *
 * @return Base-1 starting position of search within this value.
 */
protected long positionOf(byte[] pat, int patOffset, int patSize, long pos) {
	// k is the last 0-based start at which the pattern still fits. With 10 bytes and a 3-byte
	// pattern, k is 7, so pos may go up to 8. A pattern longer than the value makes k negative and
	// always gives -1.
	int i, n, k;
	byte b;

	if(patSize <= 0) {
		return 0;
	}
	k = length - patSize;
	// pos is decremented only when positive, turning it 0-based before the range test.
	if(pos <= 0 || --pos > k) {
		return -1;
	}
	b = pat[patOffset];
	n = (int)pos + offset;
	// n walks buffer positions, so offset is added to the bounds and taken off again for the
	// 1-based result.
	for( ; n <= k + offset; n++) {
		if(blob[n] == b) {
			for(i = 1; i < patSize && blob[n + i] == pat[patOffset + i]; i++) {
				;
			}
			if(i == patSize) {
				return n - offset + 1;
			}
		}
	}
	return -1;
}

/**
 * Writes binary data at position "pos" until the stream is closed.
 *
 * @param pos Position of this value.
 *
 * @exception SQLException Always thrown.  Not used.
 */
public OutputStream setBinaryStream(long pos) throws SQLException {
	// Always throws, with state IM001.
	throw new SQLException("Not Supported", "IM001");
}

/**
 * Writes binary data at position "pos".
 *
 * @param pos Position of this value.
 * @param blob SQL BLOB object.
 *
 * @return Number of bytes copied into the BLOB object.
 * @exception SQLException If the BLOB object was not valid.
 */
public int setBlob(long pos, java.sql.Blob blob) throws SQLException {
	if(blob instanceof Blob) {
		return setBytes(pos, ((Blob)blob).blob, ((Blob)blob).offset, ((Blob)blob).length);
	} else {
		return setBytes(pos, blob.getBytes(1, (int)blob.length()));
	}
}

/**
 * Writes binary data at position "pos".
 *
 * @param pos Position of this value.
 * @param array Copy into the BLOB object this binary data.
 *
 * @return Number of bytes copied into the BLOB object.
 * @exception SQLException If the position was not valid.
 */
public int setBytes(long pos, byte[] array) throws SQLException {

	return setBytes(pos, array, 0, array.length);
}

/**
 * Writes binary data at position "pos".
 *
 * @param pos Position of this value.
 * @param array Copy into the BLOB object this binary data.
 * @param offset Offset of "array" indicating where to start copying.
 * @param length Number of bytes to copy from "array".
 *
 * @return the number of bytes copied into the BLOB object.
 *
 * @exception SQLException Thrown if the position was not valid.
 */
public synchronized int setBytes(long pos, byte[] array, int offset, int length) throws SQLException {
	// pos is 1-based, and writing past the end extends the value and zero-fills the gap. With 4
	// bytes, setBytes(7, {1, 2}) gives 8 bytes, with positions 5 and 6 zero. The count is clipped
	// so the end stays within Integer.MAX_VALUE and to what "array" holds after offset. The
	// clipped count is returned.
	long newSize;
	int i, n;
	byte[] buf;

	if(pos < 1 || pos - 1 > Integer.MAX_VALUE) {
		throw new SQLException("Invalid position specified", "HY000");
	}
	i = (int)(pos - 1);
	if((newSize = (long)i + (long)length) > Integer.MAX_VALUE) {
		length = Integer.MAX_VALUE - i;
	}
	if(length > array.length - offset) {
		length = array.length - offset;
	}
	if(length < 0) {
		length = 0;
	}
	n = i + length;
	// A write of nothing past the end still grows the value. With 4 bytes, setBytes(7, {}) gives 6
	// zero-padded bytes and returns 0.
	if(length > 0 || n > this.length) {
		// When the write reaches the old end, the bytes from i on will be overwritten, so only the
		// first i are copied.
		if(i < this.length && n >= this.length) {
			this.length = i;
		}
		if(n < this.length) {
			n = this.length;
		}
		// Always a new buffer with offset 0, so clones and slices sharing the old buffer keep
		// their bytes.
		buf = makeCopy(blob, this.offset, this.length, n);
		this.length = buf.length;
		this.offset = 0;
		blob = buf;
		System.arraycopy(array, offset, blob, i, length);
	}
	return length;
}

/**
 * Converts this value into a string of ones and zeros.
 *
 * @return A string of ones and zeros.
 */
public synchronized String toBinaryString() {
	StringBuffer str = new StringBuffer();
	for(int i = 0; i < length; i++) {
		byte b = blob[offset + i];
		// b >> 4 sign-extends, so the mask keeps the index within 0 to 15. Each byte gives 8
		// characters, most significant first, which fromBinaryString reads back.
		str.append(nibbleBin[(b >> 4) & 0xF]).append(nibbleBin[b & 0xF]);
	}
	return str.toString();
}

/**
 * Converts a Blob object to a hexadecimal string of characters.
 *
 * @return A hexadecimal string.
 */
public synchronized String toHexString() {
	// Lowercase, two characters per byte. convertHexString reads either case back.
	char[] c = new char[length * 2];
	for(int i = 0; i < length; i++) {
		byte b = blob[offset + i];
		c[i * 2] = nibbleHex[(b >> 4) & 0xF];
		c[i * 2 + 1] = nibbleHex[b & 0xF];
	}
	return new String(c);
}

/**
 * Converts a Blob object to a hexadecimal string of characters.
 *
 * @return A hexadecimal string.
 */
public String toString() {

	return toHexString();
}

/**
 * Truncates a Blob to a new "size".
 *
 * @param len New length of the Blob.
 */
public synchronized void truncate(long len) {
	int newSize;

	// Lengths above Integer.MAX_VALUE are clamped. Growing copies into a zero-filled buffer, while
	// shrinking only lowers length and leaves any shared buffer alone.
	newSize = len > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)len;
	if(newSize > length) {
		blob = makeCopy(blob, offset, length, newSize);
		offset = 0;
	}
	length = newSize;
}

/**
 * Releases the binary data: this value becomes empty. Clones and parts that share the buffer keep
 * their bytes.
 */
public synchronized void free() {
	blob = new byte[0];
	offset = 0;
	length = 0;
}

/**
 * Creates an unsynchronized stream over a portion of this value.
 *
 * @param pos Position of this value.
 * @param length Length of binary data beginning at "pos".
 *
 * @return An unsynchronized, ByteArrayInputStream.
 *
 * @exception SQLException If "pos" is less than 1.
 */
public synchronized InputStream getBinaryStream(long pos, long length) throws SQLException {
	// Clipped as getBlob clips, and the stream reads the shared buffer directly.
	return getBlob(pos, (int)Math.min(length, Integer.MAX_VALUE)).getBinaryStream();
}

}
