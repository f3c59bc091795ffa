/*
 * Holds one server value as four package-visible fields set by a constructor and read back through
 * the getters; the copy constructor takes the four parts of another value.
 */
package COM.RalbeTo.Dbcp;

public class LocalValue
    implements ServerValue {
  byte   type;
  byte   subType;
  byte   mark;
  Object data;

  public LocalValue(byte type, byte subType, byte mark, Object data) {
    this.type = type;
    this.subType = subType;
    this.mark = mark;
    this.data = data;
  }

  public LocalValue(byte type, Object data) {
    // Subtype and mark both default to zero.
    this(type, (byte) 0, (byte) 0, data);
  }

  public LocalValue(ServerValue sv) {
    this(sv.getType(), sv.getSubType(), sv.getMark(), sv.getData());
  }

  @Override
  public Object getData() {
    return data;
  }

  @Override
  public byte getMark() {
    return mark;
  }

  @Override
  public byte getSubType() {
    return subType;
  }

  @Override
  public byte getType() {
    return type;
  }
}
