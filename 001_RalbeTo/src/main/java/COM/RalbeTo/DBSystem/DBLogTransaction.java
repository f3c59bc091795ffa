/*
 * Keeps one transaction's logged rows and hands them back last first through getLog. When the op
 * carries bit 256, putLog switches the table with setOld, copies each column value into the row's
 * oldData, and then calls setNew with the flag setOld returned.
 */
package COM.RalbeTo.DBSystem;

import java.util.Vector;

class DBLogTransaction extends Vector {
	long trans;
	int count = 0;
	
	public DBLogTransaction(long trans) {
		this.trans = trans;
	}

	public DBLogRow getLog() {
		return count>0 ?(DBLogRow)elementAt(--count) : null;
	}
	
	public void putLog( DBTable tab, long id, int op, long ctl1) {
		DBLogRow log = new DBLogRow(tab.getResource().getImpl(), id, op);
		if ((op & DBLogStream.MASK_DATA & 256) != 0) {
       		ColDescr[] col = tab.getMeta().cols;
			boolean wrt = tab.setOld();
			for (int ix = 0; ix < col.length;ix++)
				log.oldData[ix] = tab.getValue((byte)0, ix, 0);
			tab.setNew(wrt);
    	}
		addElement(log);
		count++;
	}
}
