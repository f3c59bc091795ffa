/*
 * Bundles a table, two keyed accesses, a mode number and nested constraints into public fields set
 * by the constructor.
 */
package COM.RalbeTo.DBSystem;

public class DBConstraint {

public DBTable tab;
public KeyedAccess ctl;
public int mode;
public DBConstraint constraint[];
public KeyedAccess ref;

public DBConstraint(DBTable tab, KeyedAccess ctl, int mode,
 DBConstraint[] constraint, KeyedAccess ref)
{
	this.tab = tab;
	this.ctl = ctl;
	this.mode = mode;
	this.constraint = constraint;
	this.ref = ref;
}
}
