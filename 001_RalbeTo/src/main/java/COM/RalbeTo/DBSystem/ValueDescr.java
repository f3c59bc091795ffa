package COM.RalbeTo.DBSystem;

import COM.RalbeTo.Dbcp.ServerException;

import java.io.PrintWriter;
import java.math.BigDecimal;

/**
 * Comparison and arithmetic first bring both operands to a common family, an integer paired with a
 * decimal becoming decimal and other mismatched pairs going to floating point, and they use
 * payloads only when both marks are 0.
 */
public class ValueDescr extends Value {

   /**
    * 0 means obj carries a value; conversions, arithmetic and compare treat any nonzero mark as
    * having no usable payload.
    */
   byte mark;
   /**
    * High four bits pick the family (16 integer, 32 floating, 48 decimal, 64 string), low bits the
    * width or encoding.
    */
   byte type;
   /**
    * Null after setMark or after arithmetic with a marked operand; may also be a nested Value or a
    * DBLocator.
    */
   Object obj;

   // maps BigDecimal.compareTo() + 1 to less (1), equal (2), greater (4)
   public static final int[] compareTab = {1, 2, 4};

   public ValueDescr(byte ftype, byte mark) {
      this(ftype, mark, null);
   }
   public ValueDescr(byte ftype, byte mark, Object obj) {
      this.type = ftype;
      this.mark = mark;
      this.obj = obj;
   }
   /**
    * Mark 0, so obj counts as a present value.
    */
   public ValueDescr(byte ftype, Object obj) {
      this(ftype, (byte)0, obj);
   }
   /**
    * Reads the mark from bbuf[offset] and the payload from the bytes after it; toBytes treats the
    * same end argument as the field size including the mark byte, so fixed-length text spans end-1
    * bytes.
    */
   public ValueDescr(byte ftype, byte[] bbuf, int offset, int end) {
      type = ftype;
      obj = null;
      mark = bbuf[offset++];
      if (mark == 0) {
         switch (type) {
         case 17: // byte
            // Every integer width is widened to Long, so later code can cast without checking the
            // width.
            obj = new Long((long)bbuf[offset]);
            break;
         case 18: // short
            obj = new Long((long)Value.getShort(bbuf, offset));
            break;
         case 19: // int
            obj = new Long((long)Value.getInt(bbuf, offset));
            break;
         case 20: // long
            obj = new Long(Value.getLong(bbuf, offset));
            break;
         case 33: // float
            obj = new Double((double)Float.intBitsToFloat(Value.getInt(bbuf, offset)));
            break;
         case 34: // double
            obj = new Double(Double.longBitsToDouble(Value.getLong(bbuf, offset)));
            break;
         case 49: // decimal
            // Trimmed so the blank padding written by toBytes does not reach the BigDecimal
            // parser.
            obj = new BigDecimal(Value.toString(bbuf, offset, end-1).trim());
            break;
         case 65: // fixed length string
            obj = Value.toString(bbuf, offset, end-1);
            break;
         case 66: // length-prefixed string
            // The first four bytes hold the character count and the text follows them.
            obj = Value.toString(bbuf, offset+4,Value.getInt(bbuf, offset));
            break;
         case -127:
         case -126:
         case -125:
         case -111:
         case -110:
         case -109:
         case -108:
         case -106:
         case -105:
         case -104:
         case -100:
         case -98:
         case -97:
         case 81:
         case 97:
         case 98:
         case 113:
         case 114:
            // Gets the mark position (offset-1), so ValueDateTime reads the whole field itself.
            obj = (Object)ValueDateTime.newDateTime(type, bbuf, offset-1, end);
            break;
         default:
            // An unrecognised type becomes mark 2 with no payload instead of throwing.
            mark = 2;
            break;
         }
      }

   }
   /**
    * opt 1 to 4 select add, subtract, multiply and divide with this as the left operand, returning
    * a new ValueDescr. Its mark is the larger of the two marks, and when either is nonzero no
    * arithmetic happens and the payload is null, so marks 0 and 2 give mark 2 with no value.
    */
   public Value arithmetic(Value val, byte opt) {
      int fmark; // final mark
      byte fType;
   Object retO;
   Value value;
      Value thisVal;

      // The wrapped Value does the work and its result is wrapped again with its own type and
      // mark.
      if (obj instanceof Value) {
         value = ((Value)obj).arithmetic(val, opt);
         return new ValueDescr(value.getType(), value.getMark(), value);
      } else {
         retO = null;
         // An integer and a decimal operand are computed as decimal; other mixes as double.
         byte valSubType = (byte)(val.getType() & 0xf0);
         byte thisSubType = (byte)(type & 0xf0);
         thisVal = this;
         fType = thisSubType;
         if (valSubType != thisSubType) {
            if (valSubType==48 && thisSubType==16) {
               fType = 48;
               thisVal = thisVal.toDecimal(0);
            } else if (valSubType==16 &&
               thisSubType==48) {
                  fType = 48;
                  val = val.toDecimal(0);
            } else fType = 32;
         }
         int lm = val.getMark();
         int rm = thisVal.getMark();
         switch (fType) {
            case 16 : {
               // Integer results always take type 20 whatever the operand widths, and sums past
               // the long range wrap as Java long arithmetic does.
               fType = 20;
               if (lm==0 && rm==0) {
            long left = ((Number)thisVal.getRaw()).longValue();
            long right = ((Number)val.getRaw()).longValue();
                  switch (opt){
                     case 1:
                        left += right;
                        break;
                     case 2:
                        left -= right;
                        break;
                     case 3:
                        left *= right;
                        break;
                     case 4:
                        left /= right;
                  }
                  retO = new Long(left);
               }
               break;
            }
            case 48: {
               fType = 49;
               if (lm==0 && rm==0) {
            // Here right holds this and left holds val, so the result is still this op val.
            BigDecimal right = (BigDecimal)thisVal.getRaw();
            BigDecimal left = (BigDecimal)val.getRaw();
                  switch (opt){
                     case 1:
                        retO = right.add(left);
                        break;
                     case 2:
                        retO = right.subtract(left);
                        break;
                     case 3:
                        retO = right.multiply(left);
                        break;
                     case 4:
                        // Rounding mode 4 is half-up and the quotient keeps this operand's scale,
                        // e.g. 10.00 divided by 3 gives 3.33.
                        retO = right.divide(left, 4);
                  }
               }
               break;
            }
            default: {
               fType = 34;
               Double right = thisVal.toDouble();
               Double left = val.toDouble();
               if (right != null && left != null) {
               double rightD = right.doubleValue();
               double leftD = left.doubleValue();
                  switch (opt){
                     case 1:
                        rightD += leftD;
                        break;
                     case 2:
                        rightD -= leftD;
                        break;
                     case 3:
                        rightD *= leftD;
                        break;
                     case 4:
                        rightD /= leftD;
                  }
                  retO = new Double(rightD);
               }
            }
         }
         fmark = lm>rm? lm:rm; // the higher of both marks
      }
      return new ValueDescr(fType, (byte)fmark, retO);
   }
   /**
   Returns 1 (less), 2 (equal) or 4 (greater). Values with marks give 16, 32 or 64,
   a null string gives 5.
   */
   public int compare(Value rightV) {
      Value leftV;
      int retI;

      // The wrapped Value answers for this one.
      if (obj instanceof Value) {
         return ((Value)obj).compare(rightV);
      }
      leftV = this;

      // As in arithmetic, an integer and a decimal meet as decimal and other mismatched pairs are
      // converted with toFloat; rightSubType then names the shared family that selects the branch
      // below.
      byte rightSubType = (byte)(rightV.getType() & 0xf0);
      byte thisSubType = (byte)(type & 0xf0);

      if (thisSubType != rightSubType) {
         if (thisSubType==48 && rightSubType==16) {
         rightSubType = 48;
         rightV = rightV.toDecimal(0);
         } else if (thisSubType==16 && rightSubType==48) {
         leftV = toDecimal(0);
         }
         else {
            if (thisSubType!=32) {
            leftV = toFloat();
            }
            if (rightSubType!=32) {
            rightV = rightV.toFloat();
            rightSubType = 32;
            }
         }

      }
      // Marks are ordered before contents: equal marks give 32, a higher left mark 64, otherwise
      // 16, e.g. left 2 and right 0 give 64.
      if (leftV.getMark()!=0 || rightV.getMark()!=0) {
      int l, r;
         switch ((l=(int)leftV.getMark())-(r=(int)rightV.getMark())) {
            case 0:
               retI = 32;
               break;
            default:
               if (l>r) retI = 64;
               else retI = 16;
         }
         return retI;
      }

      switch (rightSubType){
         // Family 0 always compares as equal marks do.
         case 0:
            retI = 32;
            break;
         case 16:
            long left = leftV.toLong();
            long right = rightV.toLong();
            if (left == right)
               retI = 2;
            else if (left > right)
               retI = 4;
            else retI = 1;
            break;
         case 32:
            double leftD = leftV.toDouble();
            double rightD = rightV.toDouble();
            if (leftD == rightD)
               retI = 2;
            else if (leftD > rightD)
               retI = 4;
            else retI = 1;
            break;
         case 48:
            BigDecimal leftBD = (BigDecimal)leftV.getRaw();
            BigDecimal rightBD = (BigDecimal)rightV.getRaw();
            // BigDecimal.compareTo yields -1, 0 or 1, so adding 1 indexes compareTab; scale is
            // ignored, so 2.0 against 2.00 gives 2.
            retI = compareTab[(leftBD.compareTo(rightBD)+1)];
            break;
         default:
         // The shorter string is compared as if padded with blanks.
         String left1 = leftV.toString();
         String right1 = rightV.toString();
         if (left1 != null && right1 != null) {
         int lLen = left1.length();
         int rLen = right1.length();
         int i;
         int len = lLen>rLen?rLen:lLen;

            for (i=0; i < len; i++) {
               if (left1.charAt(i) != right1.charAt(i)) break;
            }
            if (i < len) {
               if (left1.charAt(i) > right1.charAt(i))
                  retI = 4;
               else retI = 1;
               break;
            }
            // Past the common prefix, the first non-blank of the longer string decides: 'AB'
            // against 'AB  ' gives 2, 'AB' against 'ABC' gives 1 and 'ABC' against 'AB' gives 4.
            String longer = left1;
            if (rLen > len) {
               longer = right1; lLen = rLen;
            }
            for (i = len; i < lLen; i++) {
               if (longer.charAt(i) != ' ')
         break;
            }
            if (i < lLen) {
               if (rLen > len) {
                  // A right-side character below blank makes the right smaller, so the left is
                  // reported greater.
                  if (right1.charAt(i) < ' ')
                     retI = 4;
                  else retI = 1;
               } else {
                  if (left1.charAt(i) > ' ')
                     retI = 4;
                  else retI = 1;
               }
            } else retI = 2;
            }
            else retI = 5;
      }
      return retI;
   }
   public Value getBase() {
      // Unwraps one level only.
      return obj instanceof Value? (Value)obj: this;
   }
   public byte getMark() {
      return mark;
   }
   /**
   Returns the underlying object, resolving wrapped values and locators.
   */
   public Object getRaw() {
   Object reto = obj;

      if (obj instanceof Value) {
         reto = ((Value)obj).getRaw();
      } else if (obj instanceof DBLocator) {
         // The locator is materialised for this value's type; a ServerException is swallowed and
         // yields null.
         try {
            reto = ((DBLocator)obj).toObject(type);
         } catch (ServerException ignore) {
            reto = null;
         }
      }
      return reto;
   }
   public byte getType() {
      return type;
   }
   public void publish(PrintWriter trace) {
   String mark_str;
      switch (mark) {
         case 0 : mark_str = "V"; break;
         case 2 : mark_str = "A"; break;
         case 4: mark_str = "I"; break;
         default : mark_str = "E";
      }
      // The payload prints via string concatenation, so a null obj shows as null.
      trace.println(Value.typeName(type) + "(" + mark_str + ") " + obj);
   }
   /**
    * Any change of mark drops the payload, even setting 0, which leaves a present mark with a null
    * obj.
    */
   public void setMark(byte newMark) {
      mark = newMark;
      obj = null;
   }
   public boolean toBoolean() {
      boolean booleanB = false;
      // Only type 1 with mark 0 holds a Boolean; every other value reads as false.
      if (mark==0 && type==1) {
         booleanB = (Boolean)obj;
      }
      return booleanB;
   }
   /**
    * Writes the mark at offset and, only when it is 0, the payload after it; end_offset is the
    * field size including the mark byte. Returns how many characters were cut to fit, otherwise 0.
    */
   public int toBytes(byte[] bbuf, int offset, int end_offset) {
   int diff = 0;
   int len;
   boolean notZ;
      notZ = (bbuf[offset++]=mark)==0;
      if (notZ) {
      switch (type) {
         case 17: {
        bbuf[offset] = ((Long)obj).byteValue();
        break;
         }
         case 18: {
        int i = ((Long)obj).shortValue();
        // Big-endian: high byte first.
        bbuf[offset++] = (byte)(i>>8);
        bbuf[offset] = (byte)i;
        break;
         }
         case 19:
        Value.putInt(((Long)obj).intValue(), bbuf, offset);
        break;
         case 20:
        Value.putLong((Long)obj, bbuf, offset);
        break;
         case 33:
        Value.putInt(Float.floatToIntBits(((Double)obj).floatValue()), bbuf, offset);
        break;
         case 34:
        Value.putLong(Double.doubleToLongBits(((Double)obj).doubleValue()), bbuf, offset);
        break;
         case 49:
         case 65: {
        String val = obj.toString();
        int len1 = val.length();
        end_offset -=1;
        // With end_offset 6 there are 5 payload bytes, so 'ABCDEFG' writes 'ABCDE' and returns 2,
        // while 'AB' is followed by three blanks.
        if (len1 > end_offset) {diff = len1 - end_offset; len1 = end_offset;}
        // This String.getBytes form keeps only the low eight bits of each char.
        val.getBytes(0, len1, bbuf, offset);
            if (end_offset > len1) { // fill
           offset += len1; // add offset of val
           len1 = end_offset - len1; // number of fill
               while (len1-->0) bbuf[offset++] = ' ';
            }
        break;
         }
         case 66: {
        String string = (String)obj;
        len = string.length();
        // Reserves the mark byte and the four-byte count; the stored count is the possibly cut
        // length and no padding follows the text.
        end_offset -= 5;
        if (len > end_offset) {
           diff = len - end_offset;
           len = end_offset;
        }
        Value.putInt(len, bbuf, offset); // putInt
        string.getBytes(0, len, bbuf, offset+4); // putValue
        break;
         }

         default:
            // A nested Value writes from the mark position so its own mark replaces this one; any
            // other payload turns the field into mark 2.
            if (obj instanceof Value)
               ((Value)obj).toBytes(bbuf, offset-1, end_offset);
            else bbuf[offset-1] = 2;

      }
      }
      return diff;
   }
   public Double toDouble() {
   Double ret = null;
      // The 64 family parses the text, so ' 3.5' gives 3.5 while 'abc' gives null.
      if (mark==0 && obj != null) {
         switch (type&0xf0) {
            case 16:
            case 48:
               ret = new Double(((Number)obj).doubleValue());
               break;
            case 32:
               ret = (Double)obj;
               break;
            case 64:
               try {
                  ret = new Double(obj.toString());
               } catch (NumberFormatException e) {} // ret still null
               break;
            default:
               if (obj instanceof Value)
                  ret = ((Value)obj).toDouble();
         }
      }
      return ret;
   }
   public Long toLong() {
   Long ret = null;
      if (mark==0 && obj != null) {
         switch (type&0xf0) {
            case 16:
               ret = (Long)obj;
               break;
            case 48:
            case 32:
               ret = new Long(((Number)obj).longValue());
               break;
            default:
               Double d = toDouble();
               if (d != null) ret = new Long(d.longValue());
         }
      }
      return ret;
   }
   public String toString() {
   String ret = null;
      if (mark==0 && obj != null) {
         // A locator renders itself for this type, and a ServerException leaves null, as does a
         // nonzero mark.
         if (obj instanceof DBLocator) {
            try {
               ret = ((DBLocator)obj).toString(type);
            } catch (ServerException ignore) {} // leave ret null
         }
         else ret = obj.toString();
      }
      return ret;
   }
}
