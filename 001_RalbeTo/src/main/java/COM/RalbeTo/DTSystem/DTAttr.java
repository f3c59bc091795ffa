package COM.RalbeTo.DTSystem;

import java.io.PrintWriter;

/** Describes an attribute passed around during attribute resolution and
 * compilation.
 */
public class DTAttr extends Copiable
{
  public String name;
  public TypeDescr type;
  /** Sequence number, defines order that attribute appears in the list of attributes
   * (in the current table).
   */
  public int	seq;
  /** Relation attribute, use to index the relations list for
   * relation name.
   */
  public int	disp;

  /** Relation that this attribute belongs to, if in a table.
   */
  public DTRel rel;

  public DTAttr(String name, TypeDescr type, int seq, int disp, DTRel rel)
  {
    this.name = name;
    this.type = type;
    this.seq = seq;
    this.disp = disp;
    this.rel = rel;
  }

  // equal on type, displacement and relation
  public boolean equals(Object o) {
    DTAttr e;
    // Equality ignores name and seq, so attributes with different names at the same disp, type and
    // rel are equal; hashCode is not overridden to match.
    return (o instanceof DTAttr) ? (type.equals((e=(DTAttr) o).type) && disp == e.disp && equalsRel(e.rel)) : false;
  }


  // equal based on everything
  public boolean equalsExact(DTAttr e) {
    // This also needs name and seq to match; null names count as equal only when both are null.
    return equals(e) && ((name != null) ? name.equals(e.name) :
                         (e.name == null)) && seq == e.seq;
  }

  // equal on just relation
  protected boolean equalsRel(DTRel a) {
    // A null rel equals only a null rel, and this also covers the case where the other attribute
    // has no relation.
    return (rel != null) ? rel.equals(a) : a == null;
  }

  public void publish(PrintWriter out)
  {
    out.println(toString());
  }

  public String toString()
  {
    return "" + rel + ".[" + name + "](" + disp + "):" + type + "{" + seq + "}";
  }
}
