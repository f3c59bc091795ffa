/*
 * Stores four integers and prints them in field order; for example id 3, select 1, type 2, tid 7
 * prints 3,1,2,7.
 */
package COM.RalbeTo.DTSystem;

import java.io.PrintWriter;

class Production {
	public int id;
	public int select;
	public int type;
	public int tid;

	public Production(int id, int select, int type, int tid) {
		this.id = id;
		this.select = select;
		this.type = type;
		this.tid = tid;
	}

	//writes the production as a comma separated line
	public void publish(PrintWriter out) {
		out.println(id + "," + select + "," + type + "," + tid);
	}
}
