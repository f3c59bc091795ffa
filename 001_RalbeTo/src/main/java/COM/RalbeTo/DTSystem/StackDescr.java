package COM.RalbeTo.DTSystem;

/**
 * <b>StackDescr</b> is the descriptor of a stack entry. A descriptor identifies
 * the type of the stack entry and its attributes.
 */
public class StackDescr extends TypeDescr {

   /**
    * reference identifier
    */
   public long ref;

   /**
    * xcode is stored as ref. The third TypeDescr argument is always 0 here.
    */
   public StackDescr(byte t, int available, int length, int scale, long id,
                     long xcode) {
      super(t, available, 0, length, scale, id);
      ref = xcode;
   }

   public StackDescr(DTClass klass) {
      this(klass.getSqlType(), 0, 0, 0, 0, 0);
      setClass(klass);
   }

   /**
    * A class whose SQL type is not 2 is rejected with error 115 at edge.
    */
   public StackDescr(DTClass klass, Edge edge) throws DTException {
      this(klass);
      if (type != 2) {
         throw new DTException(115, edge);
      }
   }

   /**
    * Copies type, flag, length, scale, id and obj, and ref is 0.
    */
   public StackDescr(TypeDescr d) {
      this(d.type, d.flag, d.len, d.scale, d.id, 0);
      obj = d.obj;
   }
}
