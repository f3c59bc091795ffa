package COM.RalbeTo.DBSystem;

import java.util.Stack;

/**
 * Expression evaluation stack of Value objects; pops and peeks cast, so only Value entries may be
 * pushed.
 */
public class ValueStack extends Stack {

   /**
   'session' is needed to trace.
   */
   public DBStnt stnt = null;
   /**
   Creates an empty value stack.
   */
   public ValueStack() {

   }
   public ValueStack(DBStnt stnt) {
      this.stnt = stnt;
   }
   /**
    * Removes entries one by one through the superclass pop.
    */
   public void clear() {
      while(!super.empty()) {
         super.pop();
      }
   }
   public Value peekValue() {
      return(Value)super.peek();
   }
   public Value popValue() {
      return(Value)super.pop();
   }
   /*
   This fcn creates and returns a ValueDescr.
   */
   public Value pushValue(byte type, byte mark) {
      ValueDescr value = new ValueDescr(type, mark);
      super.push(value);
      return value;
   }
   public Value pushValue(byte type, Object obj) {
      ValueDescr value = new ValueDescr(type, obj);
      super.push(value);
      return value;
   }
   /*
   Pushes an already allocated value, so it does not create another.
   */
   public Value pushValue(Value value) {
      super.push(value);
      return value;
   }
   /**
    * Tracing is skipped with no statement or no session attached.
    */
   public void trace(int lev, int mask, String string) {
      if (stnt != null && stnt.session != null) {
         stnt.session.trace(lev, mask, string);
      }
   }
   public void tracel(int lev, int mask, String string) {
      if (stnt != null && stnt.session != null) {
         stnt.session.tracel(lev, mask, string);
      }
   }
}
