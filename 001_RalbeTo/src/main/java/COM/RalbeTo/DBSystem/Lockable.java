package COM.RalbeTo.DBSystem;

/** An object which requires locking to protect access to it is
referred to as a Lockable. That object can be locked, unlocked and it can
be asked if it still is locked.
*/

interface Lockable {

/** Implement this function to provide the object id, which will be used as
key in a hash table for Lockable objects.
@return the id for this Lockable object
*/
Long getId ();

/** Increment the lock on the object.
*/
void lock ();


/** Decrement the lock on the object.
@return true if the object is no longer locked
*/
boolean unlock ();


/** Check if the object is no longer locked.
@return true if it is ok to remove/garbage-collect this Lockable object
*/
boolean unlocked ();

} // interface Lockable
