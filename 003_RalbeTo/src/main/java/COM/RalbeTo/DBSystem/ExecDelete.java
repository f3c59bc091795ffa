package COM.RalbeTo.DBSystem;

/**
* searching a table and delete its record according to a key set and a list of
* constraints.
*/

public class ExecDelete implements Executable {

	Executable exec;
	DBTable tab;
	DBConstraint[] constraints;

/**
* construct a deleting executable routine with given table, key set and
* constraints.
*/
	public ExecDelete(DBTable tab, Executable exec,
		DBConstraint[] constraints) {

		this.tab = tab;
		this.exec = exec;
		this.constraints = constraints;
	}

/**
* deletes a record in the table according to the given search (if no search,
* the current record) and constraints.
* @param stack a managing stack.
* @param action running action, 0 only starts the search.
* @return status.
* @throws DBException in case of search and delete difficulty.
*/
	public int exec(ValueStack stack, int action) throws DBException {

		int status = 0;

		if(action == 0) {
			if(exec != null)
				status = exec.exec(stack, 0);
		} else {

		if(exec != null)
		while((status = exec.exec(stack, 3)) < 0) { }

		if(status == 0) {

		// 112 is passed as the constraint mode for deletes; a negative base means the pre-checks
		// failed and yields status 16.
		int base = DBSystem.preConstraint(stack, tab, constraints, 112);

		if(base >= 0) {
			if((status = tab.purgeBase()) == 0)
				status = DBSystem.postConstraint(stack, tab,
					constraints, base, 112);
		} else
			status = 16;

		}
		}

		return status;
	}
}
