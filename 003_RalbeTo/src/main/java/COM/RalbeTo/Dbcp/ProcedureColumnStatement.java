/*
 * Lists the parameter and result columns of procedures that are the public static methods of each
 * schema's user class. Each row read from the wrapped statement names a schema in column 3, and
 * that class's methods are walked in turn. Every method that passes the name pattern and has a
 * nonempty column list yields one output row per column, built from a copy of the schema row. The
 * fields save, index, method, cols and indexCol carry the position across fetch calls, so each
 * call resumes where the last one stopped.
 */
package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.DBSystem;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.DatabaseMetaData;

class ProcedureColumnStatement extends ProcedureStatement {
  // fields ===============================================================

  protected ServerDescr[] cols;
  /**
   * Index of the next entry of cols to emit; once it reaches cols.length the next method is tried.
   */
  protected int indexCol;
  protected Method method;

  // constructors ===========================================================

  public ProcedureColumnStatement(ServerStatement statement, String procName) {
    super(statement, procName);
  }

  // implementation ========================================================

  public ServerValue[] fetch() throws ServerException {
    if (eof)
      return null;
    while (true) {
      // Because && binds tighter than ||, a new schema row is read when none is held, or when
      // every method has been tried and the current one has no columns left.
      while (save == null || index >= methods.length &&
             (method == null || indexCol >= cols.length)) {
        save = statement.fetch();
        if (save == null) {
          eof = true; // all done
          return null;
        }
        Class dbClass = connect.getDBClass(save[3].getData().toString());
        if (dbClass == null)
          save = null; // no user class for this schema
        else {
          index = 0;
          methods = dbClass.getMethods();
          domainName = save[2].getData().toString();
          method = null;
        }
      }
      // A new method is taken only when the current one is finished; the loop above has already
      // made sure index is still in range.
      if (method == null || indexCol >= cols.length) {
        method = methods[index++];
        if (Modifier.isStatic(method.getModifiers()) == false ||
            (methodName != null &&
             DBSystem.like(method.getName(), 0, methodName, 0, '\\') == false) ||
            (cols = MetaSubs.getProcedureColumns(connect, method)) == null ||
            cols.length == 0) { // static methods with columns only
          method = null;
          continue;
        }
        indexCol = 0;
      }
      ServerDescr col = cols[indexCol++]; // next column
      ServerValue[] d = MetaSubs.cloneValue(save);
      d[2] = newValue((byte) 32, (byte) 0, (byte) 0, domainName + "." +
                      method.getName());
      d[3] = newValue((byte) 32, (byte) 0, (byte) 0, col.getName());
      int kind = DatabaseMetaData.procedureColumnIn;
      int sqlType = col.getType();
      // An unnamed column is reported as the return value and a Types.OTHER column as in/out;
      // every other column counts as input.
      if (col.getName().length() == 0)
        kind = DatabaseMetaData.procedureColumnReturn;
      else if (sqlType == java.sql.Types.OTHER)
        kind = DatabaseMetaData.procedureColumnInOut;
      d[4] = new LocalValue((byte) 96, (byte) 0, (byte) 0, new Long(
          kind));
      d[5] = new LocalValue((byte) 96, (byte) 0, (byte) 0, new Long(
          sqlType));
      d[6] = newValue((byte) 32, (byte) 0, (byte) 0, col.getTypeName());
      int precision = col.getLength();
      int length = precision;
      int scale = col.getScale();
      switch (sqlType) {
        case java.sql.Types.BIT:
          length = 1;
          precision = 1;
          break;
        case java.sql.Types.TINYINT:
          length = 1;
          precision = 3;
          break;
        case java.sql.Types.SMALLINT:
          length = 2;
          precision = 5;
          break;
        case java.sql.Types.INTEGER:
          length = 4;
          precision = 10;
          break;
        case java.sql.Types.BIGINT:
          length = 8;
          precision = 19;
          break;
        case java.sql.Types.DOUBLE:
          length = 8;
          precision = 56;
          break;
        case java.sql.Types.FLOAT:
          length = 4;
          precision = 24;
          break;
        case java.sql.Types.NUMERIC:
          // Example: a NUMERIC with precision 0 and scale 2 gets precision 8, then length 10 after
          // the sign and decimal point.
          if (precision == 0) // HACK -- infer precision from scale
            length = precision = 6 + scale;
          length += 1; // sign
          if (scale > 0)
            length++; // decimal point
          break;
        case java.sql.Types.DATE:
          length = 8;
          break;
        case java.sql.Types.TIME:
          length = 8;
          break;
        case java.sql.Types.TIMESTAMP:
          length = 12;
          break;
        case java.sql.Types.BINARY:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.LONGVARBINARY:
          // Precision is taken as a bit count here and rounded up to bytes, so 12 gives (12+7)/8 =
          // 2.
          length = (precision + 7) / 8;
          break;
      }
      d[7] = new LocalValue((byte) 112, (byte) 0, (byte) 0, new Long(
          precision));
      d[8] = new LocalValue((byte) 112, (byte) 0, (byte) 0, new Long(
          length));
      d[9] = new LocalValue((byte) 96, (byte) 0, (byte) 0,
                            new Long(scale));
      // Only these types set a radix of 2; for all others d[10] keeps whatever the copied schema
      // row held.
      switch (sqlType) {
        case java.sql.Types.BIT:
        case java.sql.Types.BINARY:
        case java.sql.Types.VARBINARY:
        case java.sql.Types.LONGVARBINARY:
        case java.sql.Types.FLOAT:
        case java.sql.Types.DOUBLE:
          d[10] = new LocalValue((byte) 96, (byte) 0, (byte) 0,
                                 new Long(2)); // radix
      }
      int nullable = DatabaseMetaData.columnNullable;
      if ((col.getFlags() & 1) == 0) // nullable flag
        nullable = DatabaseMetaData.columnNoNulls;
      d[11] = new LocalValue((byte) 96, (byte) 0, (byte) 0, new Long(
          nullable));
      return d;
    }
  }

}
