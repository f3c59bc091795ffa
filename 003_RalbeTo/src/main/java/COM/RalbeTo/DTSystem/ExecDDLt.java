package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ColDescr;
import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaObject;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBTableId;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecBlock;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

/**
 * Builds, caches and runs the catalog insert and purge statements. Each method first moves its
 * stack arguments into o.bind slots, then builds its ExecInsert or ExecDelete once and keeps it on
 * o for later calls.
 */
public class ExecDDLt extends ExecDDLx {

	/**
	 * Pops 15 values into bind slots 0..14. The top of the stack goes to slot 14. The three
	 * deepest values go to slots 1, 0 and 2, in that order, so the deepest value lands in slot 2.
	 */
	protected boolean adtInsert(DTSystem o,ValueStack stk,boolean ifnone) throws DBException {
		o.bind.putValue(stk.popValue(),14,0); //0	
		o.bind.putValue(stk.popValue(),13,0); //1	
		o.bind.putValue(stk.popValue(),12,0); //2	
		o.bind.putValue(stk.popValue(),11,0); //3	
		o.bind.putValue(stk.popValue(),10,0); //4	
		o.bind.putValue(stk.popValue(),9,0); //5	
		o.bind.putValue(stk.popValue(),8,0); //6	
		o.bind.putValue(stk.popValue(),7,0); //7	
		o.bind.putValue(stk.popValue(),6,0); //8	
		o.bind.putValue(stk.popValue(),5,0); //9	
		o.bind.putValue(stk.popValue(),4,0); //10	
		o.bind.putValue(stk.popValue(),3,0); //11	
		// Slots 1, 0 and 2 are filled out of sequence. The column mappings below read them as
		// col2, col3 and col4, so these three lines must keep this order.
		o.bind.putValue(stk.popValue(),1,0); //12	
		o.bind.putValue(stk.popValue(),0,0); //13	
		o.bind.putValue(stk.popValue(),2,0); //14	
		// If scanDB reports a hit, 6 more stack entries are discarded and nothing is inserted. The
		// 15 values above are already popped at that point.
		if(scanDB(stk,o.adt,true)) {
			stackDrop(stk,6);
			return false; 
		}
		// Built only on the first call for this DTSystem. Later calls reuse o.adti and only rebind
		// values.
		if(o.adti == null) { // define insert statement 
			DBMetaKeyed k0;
			DBTable tbl;
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2049.ndx", //index path 
						 512, //index directory size 
						 49, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 adtk, //key 
						 o.session.indexMeta);
			{
				DBMeta[] indexArray;
				// The second index (n1003.ndx, keyed by addk) is attached only when session mode 2
				// is on. The purge in adtPurge repeats the same choice, so both statements see the
				// same index set.
				if(!session.checkMode(2)) { // PK, no FK 
					indexArray = new DBMeta[1];
					indexArray[0] = k0;
				}
				else { // both PK and FK 
					DBMetaKeyed k1;
					k1 = new DBMetaKeyed(
								 new DBTableId(null,0,0L,2), //caller 
								 "", //temp schema 
								 "n1003.ndx", //index path 
								 512, //index directory size 
								 79, //index length 
								 0, //init root page 
								 0, //init init tree depth 
								 null, //entry dtable 
								 1025, //SetPrimaryKey 
								 addk, //key 
								 o.session.indexMeta);
					indexArray = new DBMeta[2];
					indexArray[0] = k0;
					indexArray[1] = k1;
				}
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t2.tab", //table path 
											2048, //directory size 
											93, //total len 
											8, //header len 
											93, //4 row len 
											(new DBMetaObject(
									new DBTableId(null,0,0L,5), //caller 
									"", //temp schema 
									"t2.dat")), //object path 
											DBCatalog.COLUMNS_COLUMNS, //children 
											indexArray, //indices 
											session.catMeta).makeTable(o,0);
				// Pushes the new table onto the list headed by o.head. Every statement built here
				// adds one entry to that list.
				tbl.link = o.head;
				o.head = tbl;
			}
			// The table must be opened before the StackBuffer column bindings and the ExecInsert
			// are built on it.
			tbl.open(2);
			Interpretable[] interpretArray;
			// Entries come in pairs: a source, then the target column it feeds. 11 columns need 22
			// entries.
			interpretArray = new Interpretable[22];
			interpretArray[0] = new StackBuffer(o.bind,11,1); // col1
			interpretArray[1] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[0],2);
			interpretArray[2] = new StackBuffer(o.bind,1,1); // col2
			interpretArray[3] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[1],2);
			interpretArray[4] = new StackBuffer(o.bind,0,1); // col3
			interpretArray[5] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[2],2);
			interpretArray[6] = new StackBuffer(o.bind,2,1); // col4
			interpretArray[7] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[3],2);
			interpretArray[8] = new StackBuffer(o.bind,6,1); // col5
			interpretArray[9] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[4],2);
			interpretArray[10] = new StackBuffer(o.bind,12,1); // col6
			interpretArray[11] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[5],2);
			interpretArray[12] = new StackBuffer(o.bind,13,1); // col7
			interpretArray[13] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[6],2);
			interpretArray[14] = new StackBuffer(o.bind,14,1); // col8
			interpretArray[15] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[7],2);
			// Column 9 gets markChar instead of a bind slot. Bind slots 4, 5, 7, 8 and 9 are never
			// stored in this table.
			interpretArray[16] = markChar;
			interpretArray[17] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[8],2);
			interpretArray[18] = new StackBuffer(o.bind,10,1); // col10
			interpretArray[19] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[9],2);
			interpretArray[20] = new StackBuffer(o.bind,3,1); // col11
			interpretArray[21] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[10],2);
			o.adti = new ExecInsert(tbl,interpretArray,test,null,null);
		}
		// Built once, like o.adti above, on the t3 datatypes table.
		if(o.ddti == null) { // define insert statement 
			DBMetaKeyed k0;
			DBTable tbl;
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2050.ndx", //index path 
						 512, //index directory size 
						 49, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 ddtk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t3.tab", //table path 
											2048, //directory size 
											101, //total len 
											8, //header len 
											101, //4 row len 
											null, //object path 
											DBCatalog.DATATYPES_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k0

				}), session.catMeta).makeTable(o,0);
				tbl.link = o.head;
				o.head = tbl;
			}
			tbl.open(2);
			Interpretable[] interpretArray;
			// 12 columns need 24 entries. Columns 10 to 12 all receive markChar.
			interpretArray = new Interpretable[24];
			interpretArray[0] = new StackBuffer(o.bind,11,1); // col1
			interpretArray[1] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[0],2);
			interpretArray[2] = new StackBuffer(o.bind,1,1); // col2
			interpretArray[3] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[1],2);
			interpretArray[4] = new StackBuffer(o.bind,0,1); // col3
			interpretArray[5] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[2],2);
			interpretArray[6] = new StackBuffer(o.bind,2,1); // col4
			interpretArray[7] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[3],2);
			interpretArray[8] = new StackBuffer(o.bind,5,1); // col5
			interpretArray[9] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[4],2);
			interpretArray[10] = new StackBuffer(o.bind,7,1); // col6
			interpretArray[11] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[5],2);
			interpretArray[12] = new StackBuffer(o.bind,9,1); // col7
			interpretArray[13] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[6],2);
			interpretArray[14] = new StackBuffer(o.bind,8,1); // col8
			interpretArray[15] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[7],2);
			interpretArray[16] = new StackBuffer(o.bind,4,1); // col9
			interpretArray[17] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[8],2);
			interpretArray[18] = markChar;
			interpretArray[19] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[9],2);
			interpretArray[20] = markChar;
			interpretArray[21] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[10],2);
			interpretArray[22] = markChar;
			interpretArray[23] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[11],2);
			o.ddti = new ExecInsert(tbl,interpretArray,test,null,null);
		}
		// perform insert operation 
		return (ifnone||insertDB(stk,o.ddti)) && insertDB(stk,o.adti);
	}

	/**
	 * Pops 3 key values. The top of the stack goes to slot 2, the deepest to slot 0.
	 */
	protected boolean adtPurge(DTSystem o,ValueStack stk,boolean ifnone) throws DBException {
		o.bind.putValue(stk.popValue(),2,0); //0	
		o.bind.putValue(stk.popValue(),1,0); //1	
		o.bind.putValue(stk.popValue(),0,0); //2	
		// Built once per DTSystem. The table metadata matches adtInsert, so both statements work
		// on t2.tab.
		if(o.adtd == null) { // define purge statement 
			ExecIndex acc;
			DBMetaKeyed k0;
			DBTable tbl;
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2049.ndx", //index path 
						 512, //index directory size 
						 49, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 3,
						 adtk, //key 
						 o.session.indexMeta);
			{
				DBMeta[] indexArray;
				if(!session.checkMode(2)) { // PK, no FK 
					indexArray = new DBMeta[1];
					indexArray[0] = k0;
				}
				else { // both PK and FK 
					DBMetaKeyed k1;
					k1 = new DBMetaKeyed(
								 new DBTableId(null,0,0L,2), //caller 
								 "", //temp schema 
								 "n1003.ndx", //index path 
								 512, //index directory size 
								 79, //index length 
								 0, //init root page 
								 0, //init init tree depth 
								 null, //entry dtable 
								 1025, //SetPrimaryKey 
								 addk, //key 
								 o.session.indexMeta);
					indexArray = new DBMeta[2];
					indexArray[0] = k0;
					indexArray[1] = k1;
				}
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t2.tab", //table path 
											2048, //directory size 
											93, //total len 
											8, //header len 
											93, //4 row len 
											(new DBMetaObject(
									new DBTableId(null,0,0L,5), //caller 
									"", //temp schema 
									"t2.dat")), //object path 
											DBCatalog.COLUMNS_COLUMNS, //children 
											indexArray, //indices 
											session.catMeta).makeTable(o,0);
			}
			// Links the table onto o.head the same way the insert path does.
			tbl.link = o.head;
			o.head = tbl;
			tbl.open(2);
			Interpretable[] cond0;
			Interpretable[] cond1;
			Interpretable[] cond2;
			Interpretable[] keyArray;
			// key column comparisons, each chained onto the previous one 
			cond0 = new Interpretable[3];
			cond0[0] = new StackBuffer(o.bind,2,1);
			cond0[1] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[0],1);
			cond0[2] = DBUserCatalog.makeComp(2);
			cond1 = new Interpretable[4];
			cond1[0] = new StackBuffer(o.bind,1,1);
			cond1[1] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[1],1);
			cond1[2] = DBUserCatalog.makeComp(2);
			cond1[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond0);
			cond2 = new Interpretable[4];
			cond2[0] = new StackBuffer(o.bind,0,1);
			cond2[1] = new StackBuffer(tbl,DBCatalog.COLUMNS_COLUMNS[2],1);
			cond2[2] = DBUserCatalog.makeComp(2);
			cond2[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond1);
			// The key elements are in the same slot order (2, 1, 0) as the comparisons. Reordering
			// one without the other changes which rows the index probe reaches.
			keyArray = new Interpretable[3];
			keyArray[0] = new StackBuffer(o.bind,2,1); // key element 0
			keyArray[1] = new StackBuffer(o.bind,1,1); // key element 1
			keyArray[2] = new StackBuffer(o.bind,0,1); // key element 2
			// The index scan starts from tbl.head. A row is deleted only when cond2 holds for it.
			acc = new ExecIndex(tbl,tbl.head,keyArray,cond2);
			o.adtd = new ExecDelete(tbl,acc,null);
		}
		// perform delete operation 
		return purgeDB(stk,o.adtd,ifnone);
	}

	/**
	 * Pops n entries and discards them. When n is 0 or negative, nothing is popped.
	 */
	public void stackDrop(ValueStack stk,int n) {
		while(n-- > 0) {
			stk.pop();
		}
	}

	/**
	 * Pops 6 values. The top of the stack goes to slot 5. The three deepest values go to slots 1,
	 * 0 and 2.
	 */
	protected boolean ndkInsert(DTSystem o,ValueStack stk) throws DBException {
		o.bind.putValue(stk.popValue(),5,0); //0	
		o.bind.putValue(stk.popValue(),4,0); //1	
		o.bind.putValue(stk.popValue(),3,0); //2	
		o.bind.putValue(stk.popValue(),1,0); //3	
		o.bind.putValue(stk.popValue(),0,0); //4	
		o.bind.putValue(stk.popValue(),2,0); //5	
		// Built once per DTSystem on t6.tab, which has a single primary index n2054.ndx.
		if(o.ndki == null) { // define insert statement 
			DBMetaKeyed k0;
			DBTable tbl;
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2054.ndx", //index path 
						 512, //index directory size 
						 44, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 ndkk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t6.tab", //table path 
											512, //directory size 
											48, //total len 
											4, //header len 
											48, //4 row len 
											null, //object path 
											DBCatalog.INDKEYS_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k0

				}), session.catMeta).makeTable(o,0);
				tbl.link = o.head;
				o.head = tbl;
			}
			tbl.open(2);
			Interpretable[] interpretArray;
			// 6 columns, each fed by one bind slot, give 12 entries.
			interpretArray = new Interpretable[12];
			interpretArray[0] = new StackBuffer(o.bind,5,1); // col1
			interpretArray[1] = new StackBuffer(tbl,DBCatalog.INDKEYS_COLUMNS[0],2);
			interpretArray[2] = new StackBuffer(o.bind,1,1); // col2
			interpretArray[3] = new StackBuffer(tbl,DBCatalog.INDKEYS_COLUMNS[1],2);
			interpretArray[4] = new StackBuffer(o.bind,0,1); // col3
			interpretArray[5] = new StackBuffer(tbl,DBCatalog.INDKEYS_COLUMNS[2],2);
			interpretArray[6] = new StackBuffer(o.bind,2,1); // col4
			interpretArray[7] = new StackBuffer(tbl,DBCatalog.INDKEYS_COLUMNS[3],2);
			interpretArray[8] = new StackBuffer(o.bind,3,1); // col5
			interpretArray[9] = new StackBuffer(tbl,DBCatalog.INDKEYS_COLUMNS[4],2);
			interpretArray[10] = new StackBuffer(o.bind,4,1); // col6
			interpretArray[11] = new StackBuffer(tbl,DBCatalog.INDKEYS_COLUMNS[5],2);
			o.ndki = new ExecInsert(tbl,interpretArray,test,null,null);
		}
		// perform insert operation 
		return insertDB(stk,o.ndki);
	}

	/**
	 * Pops 3 key values, top to slot 2. The purge on t6.tab is built once and cached in o.ndkd.
	 */
	protected boolean ndkPurge(DTSystem o,ValueStack stk,boolean ifnone) throws DBException {
		o.bind.putValue(stk.popValue(),2,0); //0	
		o.bind.putValue(stk.popValue(),1,0); //1	
		o.bind.putValue(stk.popValue(),0,0); //2	
		if(o.ndkd == null) { // define purge statement 
			ExecIndex acc;
			DBMetaKeyed k0;
			DBTable tbl;
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2054.ndx", //index path 
						 512, //index directory size 
						 44, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 3,
						 ndkk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t6.tab", //table path 
											512, //directory size 
											48, //total len 
											4, //header len 
											48, //4 row len 
											null, //object path 
											DBCatalog.INDKEYS_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k0

				}), session.catMeta).makeTable(o,0);
			}
			tbl.link = o.head;
			o.head = tbl;
			tbl.open(2);
			Interpretable[] cond0;
			Interpretable[] cond1;
			Interpretable[] cond2;
			Interpretable[] keyArray;
			// key column comparisons, each chained onto the previous one 
			cond0 = new Interpretable[3];
			cond0[0] = new StackBuffer(o.bind,2,1);
			cond0[1] = new StackBuffer(tbl,DBCatalog.INDKEYS_COLUMNS[0],1);
			cond0[2] = DBUserCatalog.makeComp(2);
			cond1 = new Interpretable[4];
			cond1[0] = new StackBuffer(o.bind,1,1);
			cond1[1] = new StackBuffer(tbl,DBCatalog.INDKEYS_COLUMNS[1],1);
			cond1[2] = DBUserCatalog.makeComp(2);
			cond1[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond0);
			cond2 = new Interpretable[4];
			cond2[0] = new StackBuffer(o.bind,0,1);
			cond2[1] = new StackBuffer(tbl,DBCatalog.INDKEYS_COLUMNS[2],1);
			cond2[2] = DBUserCatalog.makeComp(2);
			cond2[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond1);
			keyArray = new Interpretable[3];
			keyArray[0] = new StackBuffer(o.bind,2,1); // key element 0
			keyArray[1] = new StackBuffer(o.bind,1,1); // key element 1
			keyArray[2] = new StackBuffer(o.bind,0,1); // key element 2
			acc = new ExecIndex(tbl,tbl.head,keyArray,cond2);
			o.ndkd = new ExecDelete(tbl,acc,null);
		}
		// perform delete operation 
		return purgeDB(stk,o.ndkd,ifnone);
	}

	/**
	 * Pops 18 values into slots 0..17. The top of the stack goes to slot 17, the deepest to slot
	 * 0.
	 */
	protected boolean ndxInsert(DTSystem o,ValueStack stk) throws DBException {
		o.bind.putValue(stk.popValue(),17,0); //0	
		o.bind.putValue(stk.popValue(),16,0); //1	
		o.bind.putValue(stk.popValue(),15,0); //2	
		o.bind.putValue(stk.popValue(),14,0); //3	
		o.bind.putValue(stk.popValue(),13,0); //4	
		o.bind.putValue(stk.popValue(),12,0); //5	
		o.bind.putValue(stk.popValue(),11,0); //6	
		o.bind.putValue(stk.popValue(),10,0); //7	
		o.bind.putValue(stk.popValue(),9,0); //8	
		o.bind.putValue(stk.popValue(),8,0); //9	
		o.bind.putValue(stk.popValue(),7,0); //10	
		o.bind.putValue(stk.popValue(),6,0); //11	
		o.bind.putValue(stk.popValue(),5,0); //12	
		o.bind.putValue(stk.popValue(),4,0); //13	
		o.bind.putValue(stk.popValue(),3,0); //14	
		o.bind.putValue(stk.popValue(),2,0); //15	
		o.bind.putValue(stk.popValue(),1,0); //16	
		o.bind.putValue(stk.popValue(),0,0); //17	
		// If scanDB reports a hit, 15 more stack entries are dropped and false is returned without
		// inserting.
		if(scanDB(stk,o.xndx,true)) {
			stackDrop(stk,15);
			return false; 
		}
		if(o.ndxi == null) { // define insert statement 
			DBMetaKeyed k1;
			DBMetaKeyed k2;
			DBMetaKeyed k3;
			DBTable tbl;
			// t5.tab gets three indexes. Only k1 carries the 1025 setting. k2 and k3 use 1024.
			k1 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2051.ndx", //index path 
						 512, //index directory size 
						 39, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 ndxk, //key 
						 o.session.indexMeta);
			k2 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2052.ndx", //index path 
						 512, //index directory size 
						 39, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1024, //SetPrimaryKey 
						 ndtk, //key 
						 o.session.indexMeta);
			k3 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2053.ndx", //index path 
						 512, //index directory size 
						 39, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1024, //SetPrimaryKey 
						 ndpk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t5.tab", //table path 
											2048, //directory size 
											155, //total len 
											13, //header len 
											155, //4 row len 
											null, //object path 
											DBCatalog.INDEXES_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k1,k2,k3

				}), session.catMeta).makeTable(o,0);
				tbl.link = o.head;
				o.head = tbl;
			}
			tbl.open(2);
			Interpretable[] interpretArray;
			// 19 columns give 38 source/target entries, plus the ExecId entry for column 15, for
			// 39 in total.
			interpretArray = new Interpretable[39];
			// Slot 16 feeds both col1 and col4.
			interpretArray[0] = new StackBuffer(o.bind,16,1); // col1
			interpretArray[1] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[0],2);
			interpretArray[2] = new StackBuffer(o.bind,1,1); // col2
			interpretArray[3] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[1],2);
			interpretArray[4] = new StackBuffer(o.bind,0,1); // col3
			interpretArray[5] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[2],2);
			interpretArray[6] = new StackBuffer(o.bind,16,1); // col4
			interpretArray[7] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[3],2);
			interpretArray[8] = new StackBuffer(o.bind,11,1); // col5
			interpretArray[9] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[4],2);
			interpretArray[10] = new StackBuffer(o.bind,8,1); // col6
			interpretArray[11] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[5],2);
			interpretArray[12] = new StackBuffer(o.bind,17,1); // col7
			interpretArray[13] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[6],2);
			interpretArray[14] = new StackBuffer(o.bind,10,1); // col8
			interpretArray[15] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[7],2);
			interpretArray[16] = new StackBuffer(o.bind,9,1); // col9
			interpretArray[17] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[8],2);
			interpretArray[18] = new StackBuffer(o.bind,2,1); // col10
			interpretArray[19] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[9],2);
			interpretArray[20] = new StackBuffer(o.bind,3,1); // col11
			interpretArray[21] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[10],2);
			// Slot 4 is written to column index 12 and slot 5 to column index 11. The pair order
			// here is not the column order.
			interpretArray[22] = new StackBuffer(o.bind,4,1); // col13
			interpretArray[23] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[12],2);
			interpretArray[24] = new StackBuffer(o.bind,5,1); // col12
			interpretArray[25] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[11],2);
			interpretArray[26] = new StackBuffer(o.bind,12,1); // col14
			interpretArray[27] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[13],2);
			interpretArray[28] = new StackBuffer(o.bind,6,1); // col15
			// Column 15 is preceded by ExecId("n", tbl) as well as slot 6. Both sit before the
			// target column entry.
			interpretArray[29] = new ExecId("n",tbl);
			interpretArray[30] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[14],2);
			interpretArray[31] = new StackBuffer(o.bind,7,1); // col16
			interpretArray[32] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[15],2);
			interpretArray[33] = new StackBuffer(o.bind,13,1); // col17
			interpretArray[34] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[16],2);
			interpretArray[35] = new StackBuffer(o.bind,14,1); // col18
			interpretArray[36] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[17],2);
			interpretArray[37] = new StackBuffer(o.bind,15,1); // col19
			interpretArray[38] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[18],2);
			o.ndxi = new ExecInsert(tbl,interpretArray,test,null,null);
		}
		// perform insert operation 
		return insertDB(stk,o.ndxi);
	}

	/**
	 * Pops 3 key values, top to slot 2.
	 */
	protected boolean ndxPurge(DTSystem o,ValueStack stk) throws DBException {
		o.bind.putValue(stk.popValue(),2,0); //0	
		o.bind.putValue(stk.popValue(),1,0); //1	
		o.bind.putValue(stk.popValue(),0,0); //2	
		if(o.ndxd == null) { // define purge statement 
			ExecIndex acc;
			DBMetaKeyed k1;
			DBMetaKeyed k2;
			DBMetaKeyed k3;
			DBTable tbl;
			k1 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2051.ndx", //index path 
						 512, //index directory size 
						 39, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 ndxk, //key 
						 o.session.indexMeta);
			k2 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2052.ndx", //index path 
						 512, //index directory size 
						 39, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1024, //SetPrimaryKey 
						 ndtk, //key 
						 o.session.indexMeta);
			k3 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2053.ndx", //index path 
						 512, //index directory size 
						 39, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1024, //SetPrimaryKey 
						 ndpk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t5.tab", //table path 
											2048, //directory size 
											155, //total len 
											13, //header len 
											155, //4 row len 
											null, //object path 
											DBCatalog.INDEXES_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k1,k2,k3

				}), session.catMeta).makeTable(o,0);
			}
			tbl.link = o.head;
			o.head = tbl;
			tbl.open(2);
			// blockArray is built here but is not passed to the ExecDelete.
			Executable[] blockArray = {new ExecBlock(tbl)};
			Interpretable[] cond0;
			Interpretable[] cond1;
			Interpretable[] cond2;
			Interpretable[] keyArray;
			// key column comparisons, each chained onto the previous one 
			cond0 = new Interpretable[3];
			cond0[0] = new StackBuffer(o.bind,2,1);
			cond0[1] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[0],1);
			cond0[2] = DBUserCatalog.makeComp(2);
			cond1 = new Interpretable[4];
			cond1[0] = new StackBuffer(o.bind,1,1);
			cond1[1] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[1],1);
			cond1[2] = DBUserCatalog.makeComp(2);
			cond1[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond0);
			cond2 = new Interpretable[4];
			cond2[0] = new StackBuffer(o.bind,0,1);
			cond2[1] = new StackBuffer(tbl,DBCatalog.INDEXES_COLUMNS[2],1);
			cond2[2] = DBUserCatalog.makeComp(2);
			cond2[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond1);
			keyArray = new Interpretable[3];
			keyArray[0] = new StackBuffer(o.bind,2,1); // key element 0
			keyArray[1] = new StackBuffer(o.bind,1,1); // key element 1
			keyArray[2] = new StackBuffer(o.bind,0,1); // key element 2
			acc = new ExecIndex(tbl,tbl.head,keyArray,cond2);
			o.ndxd = new ExecDelete(tbl,acc,null);
		}
		// perform delete operation ifone = true 
		return purgeDB(stk,o.ndxd,true);
	}

	/**
	 * Slot 13 comes from the byte h, wrapped as a type-17 Long value. Only 13 values are popped,
	 * into slots 12 down to 0.
	 */
	protected boolean tdtInsert(DTSystem o,ValueStack stk,byte h) throws DBException {
		o.bind.putValue(new ValueDescr((byte)17,new Long(h)),13,0); //0	
		o.bind.putValue(stk.popValue(),12,0); //1	
		o.bind.putValue(stk.popValue(),11,0); //2	
		o.bind.putValue(stk.popValue(),10,0); //3	
		o.bind.putValue(stk.popValue(),9,0); //4	
		o.bind.putValue(stk.popValue(),8,0); //5	
		o.bind.putValue(stk.popValue(),7,0); //6	
		o.bind.putValue(stk.popValue(),6,0); //7	
		o.bind.putValue(stk.popValue(),5,0); //8	
		o.bind.putValue(stk.popValue(),4,0); //9	
		o.bind.putValue(stk.popValue(),3,0); //10	
		o.bind.putValue(stk.popValue(),2,0); //11	
		o.bind.putValue(stk.popValue(),1,0); //12	
		o.bind.putValue(stk.popValue(),0,0); //13	
		// If scanDB reports a hit, 2 and then 10 stack entries are dropped, 12 in all, and false
		// is returned.
		if(scanDB(stk,o.tdt,true)) {
			stackDrop(stk,2);
			stackDrop(stk,10);
			return false; 
		}
		if(o.tdti == null) { // define insert statement 
			DBMetaKeyed k0;
			DBTable tbl;
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2048.ndx", //index path 
						 512, //index directory size 
						 39, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 tdtk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t1.tab", //table path 
											2048, //directory size 
											97, //total len 
											7, //header len 
											97, //4 row len 
											null, //object path 
											DBCatalog.TABLES_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k0

				}), session.catMeta).makeTable(o,0);
				tbl.link = o.head;
				o.head = tbl;
			}
			tbl.open(2);
			Interpretable[] interpretArray;
			// 14 columns give 28 entries. ExecId entries precede columns 9 and 12, for 30 in
			// total.
			interpretArray = new Interpretable[30];
			interpretArray[0] = new StackBuffer(o.bind,12,1); // col1
			interpretArray[1] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[0],2);
			interpretArray[2] = new StackBuffer(o.bind,1,1); // col2
			interpretArray[3] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[1],2);
			interpretArray[4] = new StackBuffer(o.bind,0,1); // col3
			interpretArray[5] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[2],2);
			interpretArray[6] = new StackBuffer(o.bind,13,1); // col4
			interpretArray[7] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[3],2);
			// Slots 2..8 go to column indexes 5, 4, 9, 10, 8, 7 and 6. This order does not follow
			// the column order and must stay aligned with the stack layout above.
			interpretArray[8] = new StackBuffer(o.bind,2,1); // col5
			interpretArray[9] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[5],2);
			interpretArray[10] = new StackBuffer(o.bind,3,1); // col6
			interpretArray[11] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[4],2);
			interpretArray[12] = new StackBuffer(o.bind,4,1); // col7
			interpretArray[13] = new ExecId("t",tbl);
			interpretArray[14] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[9],2);
			interpretArray[15] = new StackBuffer(o.bind,5,1); // col8
			interpretArray[16] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[10],2);
			interpretArray[17] = new StackBuffer(o.bind,6,1); // col9
			interpretArray[18] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[8],2);
			interpretArray[19] = new StackBuffer(o.bind,7,1); // col10
			interpretArray[20] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[7],2);
			interpretArray[21] = new StackBuffer(o.bind,8,1); // col11
			interpretArray[22] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[6],2);
			interpretArray[23] = new StackBuffer(o.bind,9,1); // col12
			interpretArray[24] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[11],2);
			interpretArray[25] = new StackBuffer(o.bind,10,1); // col13
			interpretArray[26] = new ExecId("t",tbl);
			interpretArray[27] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[12],2);
			interpretArray[28] = new StackBuffer(o.bind,11,1); // col14
			interpretArray[29] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[13],2);
			o.tdti = new ExecInsert(tbl,interpretArray,test,null,null);
		}
		// perform insert operation 
		return insertDB(stk,o.tdti);
	}

	/**
	 * Pops 12 values, top to slot 11. Slots map straight onto DOMAINS_COLUMNS 0..11.
	 */
	protected boolean dctInsert(DTSystem o,ValueStack stk) throws DBException {
		o.bind.putValue(stk.popValue(),11,0); //0	
		o.bind.putValue(stk.popValue(),10,0); //1	
		o.bind.putValue(stk.popValue(),9,0); //2	
		o.bind.putValue(stk.popValue(),8,0); //3	
		o.bind.putValue(stk.popValue(),7,0); //4	
		o.bind.putValue(stk.popValue(),6,0); //5	
		o.bind.putValue(stk.popValue(),5,0); //6	
		o.bind.putValue(stk.popValue(),4,0); //7	
		o.bind.putValue(stk.popValue(),3,0); //8	
		o.bind.putValue(stk.popValue(),2,0); //9	
		o.bind.putValue(stk.popValue(),1,0); //10	
		o.bind.putValue(stk.popValue(),0,0); //11	
		if(o.dcti == null) { // define insert statement 
			DBMetaKeyed k0;
			DBMetaKeyed k1;
			DBMetaKeyed k2;
			DBTable tbl;
			// t12 has three indexes, all with the 1025 setting. Their index lengths are 39, 69 and
			// 19.
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n6144.ndx", //index path 
						 512, //index directory size 
						 39, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 dctk, //key 
						 o.session.indexMeta);
			k1 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n6145.ndx", //index path 
						 512, //index directory size 
						 69, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 dstk, //key 
						 o.session.indexMeta);
			k2 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n6146.ndx", //index path 
						 512, //index directory size 
						 19, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 djtk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t12.tab", //table path 
											2048, //directory size 
											105, //total len 
											10, //header len 
											105, //4 row len 
											(new DBMetaObject(
									new DBTableId(null,0,0L,5), //caller 
									"", //temp schema 
									"t12.dat")), //object path 
											DBUserCatalog.DOMAINS_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k0,k1,k2

				}), session.catMeta).makeTable(o,0);
				tbl.link = o.head;
				o.head = tbl;
			}
			tbl.open(2);
			Interpretable[] interpretArray;
			interpretArray = new Interpretable[24];
			interpretArray[0] = new StackBuffer(o.bind,0,1); // col1
			interpretArray[1] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[0],2);
			interpretArray[2] = new StackBuffer(o.bind,1,1); // col2
			interpretArray[3] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[1],2);
			interpretArray[4] = new StackBuffer(o.bind,2,1); // col3
			interpretArray[5] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[2],2);
			interpretArray[6] = new StackBuffer(o.bind,3,1); // col4
			interpretArray[7] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[3],2);
			interpretArray[8] = new StackBuffer(o.bind,4,1); // col5
			interpretArray[9] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[4],2);
			interpretArray[10] = new StackBuffer(o.bind,5,1); // col6
			interpretArray[11] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[5],2);
			interpretArray[12] = new StackBuffer(o.bind,6,1); // col7
			interpretArray[13] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[6],2);
			interpretArray[14] = new StackBuffer(o.bind,7,1); // col8
			interpretArray[15] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[7],2);
			interpretArray[16] = new StackBuffer(o.bind,8,1); // col9
			interpretArray[17] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[8],2);
			interpretArray[18] = new StackBuffer(o.bind,9,1); // col10
			interpretArray[19] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[9],2);
			interpretArray[20] = new StackBuffer(o.bind,10,1); // col11
			interpretArray[21] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[10],2);
			interpretArray[22] = new StackBuffer(o.bind,11,1); // col12
			interpretArray[23] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[11],2);
			o.dcti = new ExecInsert(tbl,interpretArray,test,null,null);
		}
		// perform insert operation 
		return insertDB(stk,o.dcti);
	}

	/**
	 * Pops 4 values. The top of the stack goes to slot 3. The remaining three go to slots 0, 1 and
	 * 2, in the order they are popped.
	 */
	protected boolean pcgPurge(DTSystem o,ValueStack stk,boolean ifnone) throws DBException {
		o.bind.putValue(stk.popValue(),3,0); //0	
		o.bind.putValue(stk.popValue(),0,0); //1	
		o.bind.putValue(stk.popValue(),1,0); //2	
		o.bind.putValue(stk.popValue(),2,0); //3	
		if(o.pcgd == null) { // define purge statement 
			ExecIndex acc;
			DBMetaKeyed k0;
			DBTable tbl;
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n4102.ndx", //index path 
						 512, //index directory size 
						 79, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 4,
						 pttk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t11.tab", //table path 
											512, //directory size 
											73, //total len 
											7, //header len 
											73, //4 row len 
											null, //object path 
											COLUMN_PRIVILEGES_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k0

				}), session.catMeta).makeTable(o,0);
			}
			tbl.link = o.head;
			o.head = tbl;
			tbl.open(2);
			Interpretable[] cond0;
			Interpretable[] cond1;
			Interpretable[] cond2;
			Interpretable[] cond3;
			Interpretable[] keyArray;
			// key column comparisons, each chained onto the previous one 
			cond0 = new Interpretable[3];
			cond0[0] = new StackBuffer(o.bind,0,1);
			cond0[1] = new StackBuffer(tbl,COLUMN_PRIVILEGES_COLUMNS[2],1);
			cond0[2] = DBUserCatalog.makeComp(2);
			cond1 = new Interpretable[4];
			cond1[0] = new StackBuffer(o.bind,1,1);
			cond1[1] = new StackBuffer(tbl,COLUMN_PRIVILEGES_COLUMNS[3],1);
			cond1[2] = DBUserCatalog.makeComp(2);
			cond1[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond0);
			cond2 = new Interpretable[4];
			cond2[0] = new StackBuffer(o.bind,2,1);
			cond2[1] = new StackBuffer(tbl,COLUMN_PRIVILEGES_COLUMNS[4],1);
			cond2[2] = DBUserCatalog.makeComp(2);
			cond2[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond1);
			cond3 = new Interpretable[4];
			cond3[0] = new StackBuffer(o.bind,3,1);
			cond3[1] = new StackBuffer(tbl,COLUMN_PRIVILEGES_COLUMNS[0],1);
			cond3[2] = DBUserCatalog.makeComp(2);
			cond3[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond2);
			// The key elements run in slot order 0..3, matching the comparison chain.
			keyArray = new Interpretable[4];
			keyArray[0] = new StackBuffer(o.bind,0,1); // key element 0
			keyArray[1] = new StackBuffer(o.bind,1,1); // key element 1
			keyArray[2] = new StackBuffer(o.bind,2,1); // key element 2
			keyArray[3] = new StackBuffer(o.bind,3,1); // key element 3
			acc = new ExecIndex(tbl,tbl.head,keyArray,cond3);
			o.pcgd = new ExecDelete(tbl,acc,null);
		}
		// perform delete operation 
		return purgeDB(stk,o.pcgd,ifnone);
	}

	/**
	 * Same stack layout as pcgPurge. The top of the stack goes to slot 3, then slots 0, 1 and 2.
	 */
	protected boolean ptgPurge(DTSystem o,ValueStack stk,boolean ifnone) throws DBException {
		o.bind.putValue(stk.popValue(),3,0); //0	
		o.bind.putValue(stk.popValue(),0,0); //1	
		o.bind.putValue(stk.popValue(),1,0); //2	
		o.bind.putValue(stk.popValue(),2,0); //3	
		if(o.ptgd == null) { // define purge statement 
			ExecIndex acc;
			DBMetaKeyed k0;
			DBMetaKeyed k1;
			DBTable tbl;
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n4100.ndx", //index path 
						 512, //index directory size 
						 69, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 4,
						 pttk, //key 
						 o.session.indexMeta);
			k1 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n4101.ndx", //index path 
						 512, //index directory size 
						 69, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 ptgk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t10.tab", //table path 
											512, //directory size 
											63, //total len 
											6, //header len 
											63, //4 row len 
											null, //object path 
											TABLE_PRIVILEGES_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k0,k1

				}), session.catMeta).makeTable(o,0);
			}
			tbl.link = o.head;
			o.head = tbl;
			tbl.open(2);
			Interpretable[] cond0;
			Interpretable[] cond1;
			Interpretable[] cond2;
			Interpretable[] cond3;
			Interpretable[] keyArray;
			// key column comparisons, each chained onto the previous one 
			cond0 = new Interpretable[3];
			cond0[0] = new StackBuffer(o.bind,0,1);
			cond0[1] = new StackBuffer(tbl,TABLE_PRIVILEGES_COLUMNS[2],1);
			cond0[2] = DBUserCatalog.makeComp(2);
			cond1 = new Interpretable[4];
			cond1[0] = new StackBuffer(o.bind,1,1);
			cond1[1] = new StackBuffer(tbl,TABLE_PRIVILEGES_COLUMNS[3],1);
			cond1[2] = DBUserCatalog.makeComp(2);
			cond1[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond0);
			cond2 = new Interpretable[4];
			cond2[0] = new StackBuffer(o.bind,2,1);
			cond2[1] = new StackBuffer(tbl,TABLE_PRIVILEGES_COLUMNS[4],1);
			cond2[2] = DBUserCatalog.makeComp(2);
			cond2[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond1);
			cond3 = new Interpretable[4];
			cond3[0] = new StackBuffer(o.bind,3,1);
			cond3[1] = new StackBuffer(tbl,TABLE_PRIVILEGES_COLUMNS[0],1);
			cond3[2] = DBUserCatalog.makeComp(2);
			cond3[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond2);
			keyArray = new Interpretable[4];
			keyArray[0] = new StackBuffer(o.bind,0,1); // key element 0
			keyArray[1] = new StackBuffer(o.bind,1,1); // key element 1
			keyArray[2] = new StackBuffer(o.bind,2,1); // key element 2
			keyArray[3] = new StackBuffer(o.bind,3,1); // key element 3
			acc = new ExecIndex(tbl,tbl.head,keyArray,cond3);
			o.ptgd = new ExecDelete(tbl,acc,null);
		}
		// perform delete operation 
		return purgeDB(stk,o.ptgd,ifnone);
	}

	/**
	 * Pops 3 key values, top to slot 2. The purge runs on the t3 datatypes table used by
	 * adtInsert.
	 */
	protected boolean ddtPurge(DTSystem o,ValueStack stk,boolean ifnone) throws DBException {
		o.bind.putValue(stk.popValue(),2,0); //0	
		o.bind.putValue(stk.popValue(),1,0); //1	
		o.bind.putValue(stk.popValue(),0,0); //2	
		if(o.ddtd == null) { // define purge statement 
			ExecIndex acc;
			DBMetaKeyed k0;
			DBTable tbl;
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2050.ndx", //index path 
						 512, //index directory size 
						 49, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 3,
						 ddtk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t3.tab", //table path 
											2048, //directory size 
											101, //total len 
											8, //header len 
											101, //4 row len 
											null, //object path 
											DBCatalog.DATATYPES_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k0

				}), session.catMeta).makeTable(o,0);
			}
			tbl.link = o.head;
			o.head = tbl;
			tbl.open(2);
			Interpretable[] cond0;
			Interpretable[] cond1;
			Interpretable[] cond2;
			Interpretable[] keyArray;
			// key column comparisons, each chained onto the previous one 
			cond0 = new Interpretable[3];
			cond0[0] = new StackBuffer(o.bind,2,1);
			cond0[1] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[0],1);
			cond0[2] = DBUserCatalog.makeComp(2);
			cond1 = new Interpretable[4];
			cond1[0] = new StackBuffer(o.bind,1,1);
			cond1[1] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[1],1);
			cond1[2] = DBUserCatalog.makeComp(2);
			cond1[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond0);
			cond2 = new Interpretable[4];
			cond2[0] = new StackBuffer(o.bind,0,1);
			cond2[1] = new StackBuffer(tbl,DBCatalog.DATATYPES_COLUMNS[2],1);
			cond2[2] = DBUserCatalog.makeComp(2);
			cond2[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond1);
			keyArray = new Interpretable[3];
			keyArray[0] = new StackBuffer(o.bind,2,1); // key element 0
			keyArray[1] = new StackBuffer(o.bind,1,1); // key element 1
			keyArray[2] = new StackBuffer(o.bind,0,1); // key element 2
			acc = new ExecIndex(tbl,tbl.head,keyArray,cond2);
			o.ddtd = new ExecDelete(tbl,acc,null);
		}
		// perform delete operation 
		return purgeDB(stk,o.ddtd,ifnone);
	}

	/**
	 * Pops 3 key values, top to slot 2. The purge runs on t1.tab, the table tdtInsert fills.
	 */
	protected boolean tdtPurge(DTSystem o,ValueStack stk) throws DBException {
		o.bind.putValue(stk.popValue(),2,0); //0	
		o.bind.putValue(stk.popValue(),1,0); //1	
		o.bind.putValue(stk.popValue(),0,0); //2	
		if(o.tdtd == null) { // define purge statement 
			ExecIndex acc;
			DBMetaKeyed k0;
			DBTable tbl;
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n2048.ndx", //index path 
						 512, //index directory size 
						 39, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 tdtk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t1.tab", //table path 
											2048, //directory size 
											97, //total len 
											7, //header len 
											97, //4 row len 
											null, //object path 
											DBCatalog.TABLES_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k0

				}), session.catMeta).makeTable(o,0);
			}
			tbl.link = o.head;
			o.head = tbl;
			tbl.open(2);
			Interpretable[] cond0;
			Interpretable[] cond1;
			Interpretable[] cond2;
			Interpretable[] keyArray;
			// key column comparisons, each chained onto the previous one 
			cond0 = new Interpretable[3];
			cond0[0] = new StackBuffer(o.bind,2,1);
			cond0[1] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[0],1);
			cond0[2] = DBUserCatalog.makeComp(2);
			cond1 = new Interpretable[4];
			cond1[0] = new StackBuffer(o.bind,1,1);
			cond1[1] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[1],1);
			cond1[2] = DBUserCatalog.makeComp(2);
			cond1[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond0);
			cond2 = new Interpretable[4];
			cond2[0] = new StackBuffer(o.bind,0,1);
			cond2[1] = new StackBuffer(tbl,DBCatalog.TABLES_COLUMNS[2],1);
			cond2[2] = DBUserCatalog.makeComp(2);
			cond2[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond1);
			keyArray = new Interpretable[3];
			keyArray[0] = new StackBuffer(o.bind,2,1); // key element 0
			keyArray[1] = new StackBuffer(o.bind,1,1); // key element 1
			keyArray[2] = new StackBuffer(o.bind,0,1); // key element 2
			acc = new ExecIndex(tbl,tbl.head,keyArray,cond2);
			o.tdtd = new ExecDelete(tbl,acc,null);
		}
		// perform delete operation ifone = true 
		return purgeDB(stk,o.tdtd,true);
	}

	/**
	 * Pops 3 key values, top to slot 2. Unlike the other purges, slot 0 is compared first.
	 */
	protected boolean dctPurge(DTSystem o,ValueStack stk) throws DBException {
		o.bind.putValue(stk.popValue(),2,0); //0	
		o.bind.putValue(stk.popValue(),1,0); //1	
		o.bind.putValue(stk.popValue(),0,0); //2	
		if(o.dctd == null) { // define purge statement 
			ExecIndex acc;
			DBMetaKeyed k0;
			DBMetaKeyed k1;
			DBMetaKeyed k2;
			DBTable tbl;
			k0 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n6144.ndx", //index path 
						 512, //index directory size 
						 39, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 dctk, //key 
						 o.session.indexMeta);
			k1 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n6145.ndx", //index path 
						 512, //index directory size 
						 69, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 dstk, //key 
						 o.session.indexMeta);
			k2 = new DBMetaKeyed(
						 new DBTableId(null,0,0L,2), //caller 
						 "", //temp schema 
						 "n6146.ndx", //index path 
						 512, //index directory size 
						 19, //index length 
						 0, //init root page 
						 0, //init init tree depth 
						 null, //entry dtable 
						 1025, //SetPrimaryKey 
						 djtk, //key 
						 o.session.indexMeta);
			{
				tbl = new DBMetaVariable(
											new DBTableId(null,0,0L,4), //caller 
											"", //temp schema 
											"t12.tab", //table path 
											2048, //directory size 
											105, //total len 
											10, //header len 
											105, //4 row len 
											(new DBMetaObject(
									new DBTableId(null,0,0L,5), //caller 
									"", //temp schema 
									"t12.dat")), //object path 
											DBUserCatalog.DOMAINS_COLUMNS, //children 
				(new DBMeta[] //indices 
				
				{k0,k1,k2

				}), session.catMeta).makeTable(o,0);
			}
			tbl.link = o.head;
			o.head = tbl;
			tbl.open(2);
			Interpretable[] cond0;
			Interpretable[] cond1;
			Interpretable[] cond2;
			Interpretable[] keyArray;
			// key column comparisons, each chained onto the previous one 
			cond0 = new Interpretable[3];
			// Slots 0, 1 and 2 compare against DOMAINS_COLUMNS 0, 1 and 2 in straight order.
			cond0[0] = new StackBuffer(o.bind,0,1);
			cond0[1] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[0],1);
			cond0[2] = DBUserCatalog.makeComp(2);
			cond1 = new Interpretable[4];
			cond1[0] = new StackBuffer(o.bind,1,1);
			cond1[1] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[1],1);
			cond1[2] = DBUserCatalog.makeComp(2);
			cond1[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond0);
			cond2 = new Interpretable[4];
			cond2[0] = new StackBuffer(o.bind,2,1);
			cond2[1] = new StackBuffer(tbl,DBUserCatalog.DOMAINS_COLUMNS[2],1);
			cond2[2] = DBUserCatalog.makeComp(2);
			cond2[3] = ((StackLogf)DBUserCatalog.makeOp(new StackLogf(),0)).set(cond1);
			keyArray = new Interpretable[3];
			keyArray[0] = new StackBuffer(o.bind,0,1); // key element 0
			keyArray[1] = new StackBuffer(o.bind,1,1); // key element 1
			keyArray[2] = new StackBuffer(o.bind,2,1); // key element 2
			acc = new ExecIndex(tbl,tbl.head,keyArray,cond2);
			o.dctd = new ExecDelete(tbl,acc,null);
		}
		// perform delete operation ifone = true 
		return purgeDB(stk,o.dctd,true);
	}

	public ExecDDLt () {
		super();
	}

	public ExecDDLt (DTSystem system) {
		super(system);
	}

	/**
	 * Column offsets step by 10, from 1 to 61. The last column is the 2-wide type-17 entry.
	 */
	final ColDescr[] TABLE_PRIVILEGES_COLUMNS = new ColDescr[] { 
		/* 1*/ new ColDescr((byte)69,128,1), 
		/* 2*/ new ColDescr((byte)69,128,11), 
		/* 3*/ new ColDescr((byte)69,128,21), 
		/* 4*/ new ColDescr((byte)69,128,31), 
		/* 5*/ new ColDescr((byte)69,128,41), 
		/* 6*/ new ColDescr((byte)69,128,51), 
		/* 7*/ new ColDescr((byte)17, 2,61), 
	} ; // TPrivilege
	/**
	 * Same layout as TABLE_PRIVILEGES_COLUMNS with one more 128 column. Offsets run from 1 to 71.
	 */
	final ColDescr[] COLUMN_PRIVILEGES_COLUMNS = new ColDescr[] { 
		/* 1*/ new ColDescr((byte)69,128,1), 
		/* 2*/ new ColDescr((byte)69,128,11), 
		/* 3*/ new ColDescr((byte)69,128,21), 
		/* 4*/ new ColDescr((byte)69,128,31), 
		/* 5*/ new ColDescr((byte)69,128,41), 
		/* 6*/ new ColDescr((byte)69,128,51), 
		/* 7*/ new ColDescr((byte)69,128,61), 
		/* 8*/ new ColDescr((byte)17, 2,71), 
	} ; // CPrivilege

}
