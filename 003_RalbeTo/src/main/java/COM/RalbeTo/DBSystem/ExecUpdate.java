package COM.RalbeTo.DBSystem;

/**
* updating those records in a table satisfying a search key set.
*/

public class ExecUpdate implements Executable {

	Interpretable[] set;
	Interpretable[] test;
	Executable exec;
	DBTable tab;
	DBConstraint[] constraints;

/**
* construct an updating executable business with given output and update
* fields and a search key set.
*/
	public ExecUpdate(DBTable tab, Interpretable[] set,
		Interpretable[] test, Executable exec,
		DBConstraint[] constraints) {

		this.tab = tab;
		this.set = set;
		this.test = test;
		this.exec = exec;
		this.constraints = constraints;
	}

/**
* check consistency for provided constraints and search and update matching
* records. Each record updated is checked against the test set.
* @param stack a managing stack.
* @param action running action, 0 only starts the search.
* @return status.
* @throws DBException in case of search or update difficulty.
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

		// Set expressions run before the test, so the test sees the updated values.
		DBSystem.interpreter(stack, set);

		if(DBSystem.interpretBool(stack, test).toBoolean()) {

			// 14 is passed as the constraint mode for updates.
			int base = DBSystem.preConstraint(stack, tab,
				constraints, 14);

			if(base >= 0) {
				if((status = tab.updateBase()) == 0)
					status = DBSystem.postConstraint(stack, tab,
						constraints, base, 14);
			} else
				status = 16;

		} else
			status = 8;
		}
		}

		return status;
	}
}
