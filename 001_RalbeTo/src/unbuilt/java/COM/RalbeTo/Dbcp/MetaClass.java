/*
 * Answers three metadata requests about Java-defined types and procedures by turning each into a
 * SELECT on definition_schema.sysdomains. init must run first: it takes the MetaServer from its
 * parameters and pulls the shared SqlServer and MetaTypes from it, which newMessage and every
 * request branch then use. request dispatches on the message op, rebuilds the same message as the
 * reply, prepares the query through the MetaServer, adjusts bit 0 of chosen result descriptors and
 * hands them to the SqlServer. Procedure queries also register a wrapping statement there, and
 * other ops get a fresh op-1 message.
 */
package COM.RalbeTo.Dbcp;

import COM.RalbeTo.DBSystem.Loadable;

/**
 * Answers the metadata requests for Java user-defined types and procedures.
 */
@SuppressWarnings({ "nls", "unused" })
public class MetaClass
    implements ClientSession,
    Loadable {
  MetaServer metaServer;
  SqlServer  sqlServer;

  MetaTypes  metaTypes;

  @Override
  public void init(Object[] params) {
    // params[0] must be a MetaServer, otherwise the cast throws ClassCastException; a null or
    // empty array fails here too.
    metaServer = (MetaServer) params[0];
    sqlServer = metaServer.sqlServer;
    metaTypes = metaServer.metaTypes;
  }

  @Override
  public LinkMessage newMessage(short op, int sess) {
    return sqlServer.newMessage(op, sess);
  }

  // Reads the catalog, schema and name patterns and the requested type codes before clear(), since
  // the same message object is then reused as the op-86 reply.
  protected void prepareUDTs(LinkMessage lm) {
    String s[] = MetaSubs.metaList(lm, 3);
    int a[] = (int[]) lm.getArr();
    lm.clear();
    lm.op = 86;
    StringBuffer strbuf = new StringBuffer();
    StringBuffer strbuf1 = new StringBuffer();
    strbuf.append("select domain_catalog\"TYPE_CAT\",domain_schema");
    strbuf.append("\"TYPE_SCHEM\",domain_name");
    strbuf.append("\"TYPE_NAME\",class_name\"CLASS_NAME\",");
    strbuf.append("CAST('JAVA_OBJECT'AS VARCHAR(128))\"DATA_TYPE\",");
    strbuf.append("CAST(''AS VARCHAR(254))\"REMARKS\"");
    strbuf.append("from definition_schema.sysdomains");

    // flag stays set only if a type list is given and none of its entries is type 21
    boolean flag = (a != null);

    // Example: with a = {12, X} where X is metaTypes.getInt(21), j=0 keeps flag true and j=1 makes
    // it false and ends the loop; an empty array leaves flag true and so selects no rows, while a
    // null array applies the search filters.
    for (int j = 0; (flag) && (j < a.length); j++) {
      flag = !(a[j] == metaTypes.getInt(21));
    }

    if (flag) { // select no rows
      MetaSubs.appendWhere(strbuf1, "domain_schema=' '");
    } else {
      MetaSubs.searchString(strbuf1, "domain_catalog", s[0]);
      MetaSubs.searchPattern(strbuf1, "domain_schema", s[1]);
      MetaSubs.searchPattern(strbuf1, "domain_name", s[2]);
      MetaSubs.appendWhere(strbuf1, "domain_type='java' and class_mode>=3");
    }

    strbuf.append(strbuf1);
    strbuf.append(" ORDER BY 1,2,3");
    // A null result leaves the reply with no descriptors.
    ServerDescr serverdescr1[] = metaServer.metaPrepare(strbuf.toString(), lm.id, lm);
    if (serverdescr1 != null) {
      // Bit 0 is set on the catalog and schema columns and cleared on DATA_TYPE and REMARKS; -2
      // has every bit set but bit 0.
      LocalDescr descr[] = MetaSubs.cloneDescr(serverdescr1);
      descr[0].flags |= 1;
      descr[1].flags |= 1;
      descr[4].flags &= -2;
      descr[5].flags &= -2;
      sqlServer.putIntoDescr(lm, descr);
    }
  }

  @Override
  public void remove() {
    // nothing to do
  }

  @Override
  public LinkMessage request(LinkMessage lm) {
    LinkMessage msg = lm;
    // The id is taken before any branch clears the message; the procedure branches pass this saved
    // value to metaPrepareCover.
    int id = msg.id;

    int op = msg.op; // Type of request

    switch (op) {

      case 85: // user-defined types request
        prepareUDTs(msg);
        break;

      case 89: // procedures request
        StringBuffer strbuf1;
        {
          String s[] = MetaSubs.metaList(msg, 3);
          msg.clear();
          msg.op = 90;
          StringBuffer strbuf = new StringBuffer();
          strbuf1 = new StringBuffer();

          ServerStatement serverstatement;
          int j = -1;
          strbuf.append("select domain_catalog\"PROCEDURE_CAT\",domain_schema");
          strbuf.append("\"PROCEDURE_SCHEM\",domain_name");
          strbuf.append("\"PROCEDURE_NAME\",");
          strbuf.append("0\"NUM_INPUT_PARAMS\",");
          strbuf.append("0\"NUM_OUTPUT_PARAMS\",");
          strbuf.append("0\"NUM_RESULT_SETS\",");
          strbuf.append("CAST(class_name AS VARCHAR(254))\"REMARKS\",");
          strbuf.append("CAST(0 AS SMALLINT)\"PROCEDURE_TYPE\"");
          strbuf.append("from definition_schema.sysdomains");

          MetaSubs.searchString(strbuf1, "domain_catalog", s[0]);
          MetaSubs.searchPattern(strbuf1, "domain_schema", s[1]);
          // the name pattern is split at the first '.' into domain and method name
          String s4 = null;
          String s6 = null;
          if (s[2] != null) {
            // Example: "Shapes.area" gives j=6, a domain pattern "Shapes" and a method name
            // "area"; "area" alone leaves the domain pattern null and uses the whole string as the
            // method name.
            j = s[2].indexOf('.');
          }
          if (j >= 0) {
            s4 = s[2].substring(0, j);
            s6 = s[2].substring(j + 1);
          } else {
            s6 = s[2];
          }
          // a lone wildcard puts no restriction on the method name
          if ("%".equals(s6)) {
            s6 = null;
          }
          MetaSubs.searchPattern(strbuf1, "domain_name", s4);
          MetaSubs.appendWhere(strbuf1, "domain_type='java' and class_mode>=0");
          strbuf.append(strbuf1);
          strbuf.append(" ORDER BY 1,2,3");
          // The method name s6 never enters the SQL text; only the ProcedureStatement registered
          // below receives it.
          serverstatement = metaServer.metaPrepareCover(strbuf.toString(), id, lm);

          if (serverstatement != null) {
            LocalDescr descr[] = MetaSubs.cloneDescr(serverstatement.getInto());
            descr[0].flags |= 1;
            descr[1].flags |= 1;
            // Bit 0 is set on the catalog, schema and REMARKS columns.
            descr[6].flags |= 1;
            sqlServer.putIntoDescr(msg, descr);
            sqlServer.addStnt(new ProcedureStatement(serverstatement, s6, metaTypes));
          }
        }
        break;

      case 91: // procedure columns request
        StringBuffer strbuf2;
        {
          // Same request shape as procedures, but metaList reads four entries; the first three are
          // catalog, schema and the dotted name pattern.
          String s1[] = MetaSubs.metaList(msg, 4);
          msg.clear();
          msg.op = 92;
          StringBuffer strbuf = new StringBuffer();
          strbuf2 = new StringBuffer();

          ServerStatement serverstatement;
          int i = -1;
          strbuf.append("select domain_catalog\"PROCEDURE_CAT\",domain_schema");
          strbuf.append("\"PROCEDURE_SCHEM\",domain_name\"PROCEDURE_NAME\",");
          strbuf.append("class_name\"COLUMN_NAME\",");
          strbuf.append("CAST(0 AS SMALLINT)\"COLUMN_TYPE\",");
          strbuf.append("CAST(0 AS SMALLINT)\"DATA_TYPE\",");
          strbuf.append("CAST('' AS VARCHAR(128))\"TYPE_NAME\",");
          strbuf.append("0\"PRECISION\",");
          strbuf.append("0\"LENGTH\",");
          strbuf.append("CAST(0 AS SMALLINT)\"SCALE\",");
          strbuf.append("CAST(10 AS SMALLINT)\"RADIX\",");
          strbuf.append("CAST(0 AS SMALLINT)\"NULLABLE\",");
          strbuf.append("CAST('' AS VARCHAR(254))\"REMARKS\"");
          strbuf.append("from definition_schema.sysdomains");

          MetaSubs.searchString(strbuf2, "domain_catalog", s1[0]);
          MetaSubs.searchPattern(strbuf2, "domain_schema", s1[1]);
          // the name pattern is split at the first '.' into domain and method name
          String s5 = null;
          String s7 = null;
          if (s1[2] != null) {
            i = s1[2].indexOf('.');
          }
          // Split as in the procedures branch: text before the first '.' filters domain_name, and
          // text after it goes only to the column statement.
          if (i >= 0) {
            s5 = s1[2].substring(0, i);
            s7 = s1[2].substring(i + 1);
          } else {
            s7 = s1[2];
          }
          // a lone wildcard puts no restriction on the method name
          if ("%".equals(s7)) {
            s7 = null;
          }
          MetaSubs.searchPattern(strbuf2, "domain_name", s5);
          MetaSubs.appendWhere(strbuf2, "domain_type='java' and class_mode>=0");
          strbuf.append(strbuf2);
          strbuf.append(" ORDER BY 1,2,3");
          serverstatement = metaServer.metaPrepareCover(strbuf.toString(), id, lm);

          if (serverstatement != null) {
            LocalDescr descr[] = MetaSubs.cloneDescr(serverstatement.getInto());
            descr[0].flags |= 1;
            descr[1].flags |= 1;
            // Bit 0 is cleared on columns 3 to 11, COLUMN_NAME through NULLABLE, and set on the
            // catalog, schema and REMARKS columns.
            descr[3].flags &= -2;
            descr[4].flags &= -2;
            descr[5].flags &= -2;
            descr[6].flags &= -2;
            descr[7].flags &= -2;
            descr[8].flags &= -2;
            descr[9].flags &= -2;
            descr[10].flags &= -2;
            descr[11].flags &= -2;
            descr[12].flags |= 1;
            sqlServer.putIntoDescr(msg, descr);
            sqlServer.addStnt(new ProcedureColumnStatement(serverstatement, s7,metaTypes));
          }
        }
        break;

      default:
        // An unknown op is answered with a new op-1 message from the MetaServer that carries the
        // request's session number.
        msg = metaServer.newMessage((short) 1, 1, msg.sess);
        break;
    }
    return msg;
  }

  @Override
  public LinkMessage request(LinkMessage msg, long flags) {
    // flags are not used.
    return request(msg);
  }

  @Override
  public void setInterface(CtlInterface ctl) {
    // implementation does nothing.
  }

}
