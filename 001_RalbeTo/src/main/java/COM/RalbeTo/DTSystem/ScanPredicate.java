/*
 * Declares one scan step that maps a system and node to a node.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;

public abstract class ScanPredicate {

   public abstract Node scan(DTSystem base, Node node, int type, int level)
             throws DBException;
}
