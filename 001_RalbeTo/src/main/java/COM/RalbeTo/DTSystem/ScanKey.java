/*
 * Records index key matches: the constructor adds its own key vector to the index's key list, and
 * scan appends a KeyEdge to it for each matching edge of a node, then returns that same node.
 */
package COM.RalbeTo.DTSystem;

import java.util.Vector;

class ScanKey extends ScanPredicate {

   ScanIndex index;
   DTRel rel;
   Vector keys;
   
   public ScanKey(ScanIndex index, DTRel rel) {
      this.keys = new Vector();
      this.index = index;
      this.rel = rel;
      index.keys.addElement(keys);
   }
   
   public Node scan(DTSystem base, Node node, int typeHi, int typeLo ) {
      int hiType = typeHi & 7;
      if (hiType != 0 && hiType != 5 && node.edge != null) {
         for (int index=0; index < node.edge.length; index++) {
            scan(base, node, typeHi, typeLo, index);
         }
      }
      return node;
   }
   
   protected void scan(DTSystem base, Node node, int typeHi, int typeLo, 
                       int index) {
      // An edge matches when its op is 5, its attribute name equals the stack top's text and that
      // attribute resolves to rel; the popped value, tested against zero, becomes the KeyEdge
      // flag.
      if (node.edge[index].op == 5
          && ((DTAttr)node.edge[index].obj).name
             .equals(base.stack.peekValue().toString())
          && rel == base.attrBase(this.index.tab, (DTAttr)node.edge[index].obj)){
         
         base.stackOver( 2, 1 );
         keys.addElement(
            new KeyEdge(node, index, typeHi, typeLo,
                        base.stack.popValue().toLong().intValue() != 0));
      }
   }
}
