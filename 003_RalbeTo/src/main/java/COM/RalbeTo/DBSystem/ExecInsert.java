package COM.RalbeTo.DBSystem;

/**
* inserting one record set (successful ones only).
*/

public class ExecInsert implements Executable {

	Interpretable[] set;
	Interpretable[] test;
	Executable src;
	public DBTable tab;
	DBConstraint[] constraints;

/**
* construct an inserting executable business with an optional set of output
* fields.
*/
	public ExecInsert(DBTable tab, Interpretable[] set, Interpretable[] test,
		Executable src, DBConstraint[] constraints) {

		this.tab = tab;
		this.set = set;
		this.test = test;
		this.src = src;
		this.constraints = constraints;
	}

/**
* inserts values on stack with given output fields.
* @param stack a managing stack.
* @param action running action, 0 only starts the source.
* @return status.
* @throws DBException in case of insert difficulty.
*/
	public int exec(ValueStack stack, int action) throws DBException {

		int status = 0;

		if(action == 0) {
			if(src != null)
				status = src.exec(stack, 0);
		} else {

		// Starts at 0 so that, without a source, the single pass below inserts once.
		int ms = 0;

		// negative source results are skipped, positive ones end the loop
		while(src == null || (ms = src.exec(stack, 1)) <= 0) {

		if(ms == 0) {

		if((status = tab.appendBase(true)) == 0) {

	try {
		DBSystem.interpreter(stack, set);
		if(DBSystem.interpretBool(stack, test).toBoolean()) {
			if(constraints != null) {
				// Only constraints carrying one of the 0x80080 mode bits are tested, and the loop
				// stops at the first one without them, so those must come first in the array.
				for(int i = 0; status == 0
					&& i < constraints.length
					&& ((constraints[i]).mode
					& 0x80080) != 0;
					i++) {
					DBConstraint c = constraints[i];
					if(!DBSystem.testConstraint(stack, c.ctl,
						tab,
						(c.ctl.mode
						& 0x100) != 0 ? tab : null,
						c.ref)) {
						stack.tracel(0, 0,
							"testConstraint failed");
						DBSystem.publishConstraint(0,
							stack, c, 2);
						// 16 marks a constraint failure; 8 below marks a failed test expression.
						status = 16;
					}
				}
			}
		} else
			status = 8;
	} catch(DBException e) {
		// The pending append is released before rethrowing so no half-built record stays reserved.
		tab.appendRelease();
		throw e;
	}
	if(status == 0)
		status = tab.insertBase();
	else
		tab.appendRelease();
		
		}
		    // Without a source only one record is inserted; any error stops the loop.
		    if(status != 0 || src == null)
			break;
		    }
		}
		}

		return status;
	}
}
