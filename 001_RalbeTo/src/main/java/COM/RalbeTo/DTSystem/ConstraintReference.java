/*
 * Pairs a DTRel with the prior reference, forming a backward chain, and carries an optional keyed
 * index and build vectors.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.KeyedAccess;

import java.util.Vector;

class ConstraintReference
{
    public KeyedAccess index = null;
    public Vector build = new Vector();
    public DTRel rel;
    public ConstraintReference prior;
    public Vector recursive = null;

    public ConstraintReference(DTRel rel, ConstraintReference prior)
    {
	this.rel = rel;
	this.prior = prior;
    }
}
