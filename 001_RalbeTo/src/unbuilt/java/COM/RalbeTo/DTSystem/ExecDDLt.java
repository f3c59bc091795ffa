/*
 * Inserts and deletes rows in catalog tables whose layouts come from DBCatalog column arrays and
 * the two privilege arrays declared here. Each method first pops its arguments off a ValueStack
 * into numbered slots of sys.bind. It then runs a cached ExecInsert or ExecDelete through insertDB
 * or purgeDB. Each executable is built on the first call and stored on the DTSystem (ndxi, ndxd,
 * adti, ddti, tdti and so on), so later calls only refill the bind slots. Every build makes a
 * DBTable from a DBMetaVariable plus DBMetaKeyed index metas, pushes it onto the sys.head list and
 * opens it with mode 2. The index, column and table inserts first run a conflict scan with one
 * bind slot swapped, and return false on a match; callers must push arguments in the exact order
 * each method pops them.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.ColDescr;
import COM.RalbeTo.DBSystem.DBCatalog;
import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMeta;
import COM.RalbeTo.DBSystem.DBMetaKeyed;
import COM.RalbeTo.DBSystem.DBMetaObject;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecBlock;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecIndex;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.StackLogf;
import COM.RalbeTo.DBSystem.Value;
import COM.RalbeTo.DBSystem.ValueDescr;
import COM.RalbeTo.DBSystem.ValueStack;

/**
 * scanDB, insertDB, purgeDB, markChar, session, test, ExecId and key arrays such as ndxk, adtk and
 * tdtk are not declared in this class and come from ExecDDLx or its ancestors; every method here
 * propagates DBException from those calls.
 */
public class ExecDDLt extends ExecDDLx {
    /**
     * Layout handed to the t10.tab table in ptgPurge: six entries sharing the arguments 69 and
     * 128, whose third arguments step by 10 from 1 to 51, then one entry (17, 2, 61). ptgPurge
     * compares against entries 0, 2, 3 and 4 only. As an instance field, each ExecDDLt holds its
     * own array.
     */
    final ColDescr[] TABLE_PRIVILEGES_COLUMNS = {new ColDescr((byte)69,128,1),new ColDescr((byte)69,128,11),
            new ColDescr((byte)69,128,21),new ColDescr((byte)69,128,31),new ColDescr((byte)69,128,41),
            new ColDescr((byte)69,128,51),new ColDescr((byte)17,2,61)};
    /**
     * Layout for t11.tab in pcgPurge: seven (69, 128, n) entries with n stepping by 10 from 1 to
     * 61, then (17, 2, 71). The purge condition reads entries 0, 2, 3 and 4, the same positions it
     * reads in TABLE_PRIVILEGES_COLUMNS.
     */
    final ColDescr[] COLUMN_PRIVILEGES_COLUMNS = {new ColDescr((byte)69,128,1),new ColDescr((byte)69,128,11),
            new ColDescr((byte)69,128,21),new ColDescr((byte)69,128,31),new ColDescr((byte)69,128,41),
            new ColDescr((byte)69,128,51),new ColDescr((byte)69,128,61),new ColDescr((byte)17,2,71)};

    /**
     * Adds one row to t5.tab unless the scan over sys.xndx finds a match. Expects 18 values,
     * popped top-first into slots 17 down to 0, so the caller pushes slot 0's value first and slot
     * 17's last. Returns false with nothing inserted on a match, and otherwise insertDB's result
     * for the cached sys.ndxi.
     */
    protected boolean ndxInsert(DTSystem sys,ValueStack values) throws DBException {
        sys.bind.putValue(values.popValue(),17,0);
        Value savecurr = values.popValue();
        sys.bind.putValue(savecurr,16,0);
        sys.bind.putValue(values.popValue(),15,0);
        sys.bind.putValue(values.popValue(),14,0);
        sys.bind.putValue(values.popValue(),13,0);
        sys.bind.putValue(values.popValue(),12,0);
        sys.bind.putValue(values.popValue(),11,0);
        sys.bind.putValue(values.popValue(),10,0);
        sys.bind.putValue(values.popValue(),9,0);
        sys.bind.putValue(values.popValue(),8,0);
        sys.bind.putValue(values.popValue(),7,0);
        sys.bind.putValue(values.popValue(),6,0);
        sys.bind.putValue(values.popValue(),5,0);
        sys.bind.putValue(values.popValue(),4,0);
        sys.bind.putValue(values.popValue(),3,0);
        // Slot 2's own value is saved here because slot 2 is overwritten for the scan and must be
        // restored before the insert.
        Value savenumb = values.popValue();
        sys.bind.putValue(savenumb,2,0);
        sys.bind.putValue(values.popValue(),1,0);
        sys.bind.putValue(values.popValue(),0,0);
        // The scan reads slot 2, so slot 16's value is put there. For example, if the caller
        // pushed A for slot 2 and B for slot 16, the scan sees B in slot 2 and the insert later
        // sees A.
        sys.bind.putValue(savecurr,2,0);
        // On a match no row is written: 15 more entries are popped beyond the 18 already taken,
        // and false is returned.
        if (scanDB(values,sys.xndx,true)) {
            stackDrop(values,15);
            return false;
        }
        // Restores slot 2's own value, which the insert below writes to column 9.
        sys.bind.putValue(savenumb,2,0);
        // Built only while sys.ndxi is null; later calls reuse the cached insert and its table and
        // change nothing but the bind slots.
        if (sys.ndxi == null) {
            // Three index metas over n2051, n2052 and n2053, keyed by ndxk, ndtk and ndpk; the
            // first passes 1025 where the other two pass 1024.
            DBMeta[] metas = new DBMeta[3];
            metas[0] = new DBMetaKeyed(DBUserCatalog.idx,"","n2051.ndx",512,39,0,0,null,
                           1025,ndxk,sys.session.indexMeta);
            metas[1] = new DBMetaKeyed(DBUserCatalog.idx,"","n2052.ndx",512,39,0,0,null,
                           1024,ndtk,sys.session.indexMeta);
            metas[2] = new DBMetaKeyed(DBUserCatalog.idx,"","n2053.ndx",512,39,0,0,null,
                           1024,ndpk,sys.session.indexMeta);
            // A DBTable over t5.tab with the INDEXES_COLUMNS layout. It is a separate instance
            // from the one ndxPurge builds over the same file, and both end up on the sys.head
            // list.
            DBTable table = new DBMetaVariable(DBUserCatalog.id,"","t5.tab"
                          ,2048,155,13,155,null
                          ,DBCatalog.INDEXES_COLUMNS,metas,session.catMeta).makeTable(sys,0);
            // Pushed onto the front of sys.head, so sys keeps a reference to each table built in
            // this class.
            table.link = sys.head;
            sys.head = table;
            table.open(2);
            // Pairs each bind slot with an INDEXES_COLUMNS column, two entries per column. Slot 16
            // feeds both column 0 and column 3, and slots 4 and 5 go to columns 12 and 11, in that
            // crossed order.
            Interpretable[] update = new Interpretable[39];
            update[0] = new StackBuffer(sys.bind,16,1);
            update[1] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[0],2);
            update[2] = new StackBuffer(sys.bind,1,1);
            update[3] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[1],2);
            update[4] = new StackBuffer(sys.bind,0,1);
            update[5] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[2],2);
            update[6] = new StackBuffer(sys.bind,16,1);
            update[7] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[3],2);
            update[8] = new StackBuffer(sys.bind,11,1);
            update[9] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[4],2);
            update[10] = new StackBuffer(sys.bind,8,1);
            update[11] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[5],2);
            update[12] = new StackBuffer(sys.bind,17,1);
            update[13] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[6],2);
            update[14] = new StackBuffer(sys.bind,10,1);
            update[15] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[7],2);
            update[16] = new StackBuffer(sys.bind,9,1);
            update[17] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[8],2);
            update[18] = new StackBuffer(sys.bind,2,1);
            update[19] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[9],2);
            update[20] = new StackBuffer(sys.bind,3,1);
            update[21] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[10],2);
            update[22] = new StackBuffer(sys.bind,4,1);
            update[23] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[12],2);
            update[24] = new StackBuffer(sys.bind,5,1);
            update[25] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[11],2);
            update[26] = new StackBuffer(sys.bind,12,1);
            update[27] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[13],2);
            update[28] = new StackBuffer(sys.bind,6,1);
            // Slot 6's group carries ExecId("n", table) before column 14. That group has three
            // entries, so the array holds 39 entries for 19 columns.
            update[29] = new ExecId("n",table);
            update[30] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[14],2);
            update[31] = new StackBuffer(sys.bind,7,1);
            update[32] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[15],2);
            update[33] = new StackBuffer(sys.bind,13,1);
            update[34] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[16],2);
            update[35] = new StackBuffer(sys.bind,14,1);
            update[36] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[17],2);
            update[37] = new StackBuffer(sys.bind,15,1);
            update[38] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[18],2);
            // The test flag passed here is the object's own field; this method has no test
            // parameter.
            sys.ndxi = new ExecInsert(table,update,test,null,null);

        }
        // Runs the cached insert against the current bind slots and returns its result unchanged.
        return insertDB(values,sys.ndxi);
    }

    /**
     * Deletes t5.tab rows that match three values popped into slots 2, 1 and 0, in that order,
     * through the cached sys.ndxd. Returns purgeDB's result, with its third argument fixed to
     * true.
     */
    protected boolean ndxPurge(DTSystem sys,ValueStack values) throws DBException {
        sys.bind.putValue(values.popValue(),2,0);
        sys.bind.putValue(values.popValue(),1,0);
        sys.bind.putValue(values.popValue(),0,0);
        if (sys.ndxd == null) {
            DBMeta[] metas = new DBMeta[3];
            metas[0] = new DBMetaKeyed(DBUserCatalog.idx,"","n2051.ndx",512,39,0,0,null,
                           1025,ndxk,sys.session.indexMeta);
            metas[1] = new DBMetaKeyed(DBUserCatalog.idx,"","n2052.ndx",512,39,0,0,null,
                           1024,ndtk,sys.session.indexMeta);
            metas[2] = new DBMetaKeyed(DBUserCatalog.idx,"","n2053.ndx",512,39,0,0,null,
                           1024,ndpk,sys.session.indexMeta);
            DBTable table = new DBMetaVariable(DBUserCatalog.id,"","t5.tab"
                          ,2048,155,13,155,null
                          ,DBCatalog.INDEXES_COLUMNS,metas,session.catMeta).makeTable(sys,0);
            table.link = sys.head;
            sys.head = table;
            table.open(2);
            Executable[] block = {new ExecBlock(table)};

            // The condition is built from the inside out. desc compares slot 2 with column 0.
            // columns compares slot 1 with column 1 and joins desc through a StackLogf. tables
            // does the same for slot 0 and column 2 around columns, so tables carries all three
            // comparisons.
            Interpretable[] desc = new Interpretable[3];
            desc[0] = new StackBuffer(sys.bind,2,1);
            desc[1] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[0],1);
            desc[2] = DBUserCatalog.makeComp(2);
            Interpretable[] columns = new Interpretable[4];
            columns[0] = new StackBuffer(sys.bind,1,1);
            columns[1] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[1],1);
            columns[2] = DBUserCatalog.makeComp(2);
            columns[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(desc);
            Interpretable[] tables = new Interpretable[4];
            tables[0] = new StackBuffer(sys.bind,0,1);
            tables[1] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[2],1);
            tables[2] = DBUserCatalog.makeComp(2);
            tables[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(columns);
            // The key slots for ExecIndex, listed 2, 1, 0, the same order in which the values were
            // popped.
            Interpretable[] retrieve = new Interpretable[3];
            retrieve[0] = new StackBuffer(sys.bind,2,1);
            retrieve[1] = new StackBuffer(sys.bind,1,1);
            retrieve[2] = new StackBuffer(sys.bind,0,1);

            // The delete searches through ExecIndex on table.head, with the key list and the full
            // condition, and is cached on sys.ndxd for later calls.
            sys.ndxd = new ExecDelete(table,new ExecIndex(table,table.head,retrieve,tables),null);
        }
        return purgeDB(values,sys.ndxd,true);
    }

    /**
     * Deletes t10.tab rows matching four popped values. The top of the stack goes to slot 3 and
     * the next three go to slots 0, 1 and 2. Slot 3 is compared with column 0, and slots 0 to 2
     * with columns 2 to 4. The caller's test flag is forwarded to purgeDB.
     */
    protected boolean ptgPurge(DTSystem sys,ValueStack values,boolean test) throws DBException {
        sys.bind.putValue(values.popValue(),3,0);
        sys.bind.putValue(values.popValue(),0,0);
        sys.bind.putValue(values.popValue(),1,0);
        sys.bind.putValue(values.popValue(),2,0);
        if (sys.ptgd == null) {
		// Two index metas over n4100 and n4101, keyed by pttk and ptgk; dbmk0 passes an extra
		// argument 4 before its key array.
		DBMetaKeyed dbmk0 = new DBMetaKeyed(DBUserCatalog.idx,"","n4100.ndx",512,69,0,0,null,1025,4,pttk,sys.session.indexMeta);
		DBMetaKeyed dbmk1 = new DBMetaKeyed(DBUserCatalog.idx,"","n4101.ndx",512,69,0,0,null,1025,ptgk,sys.session.indexMeta);
		DBMeta[] metas = new DBMeta[]{dbmk0,dbmk1};
		// Uses this object's TABLE_PRIVILEGES_COLUMNS as the row layout, with both index metas.
		DBTable table = new DBMetaVariable(DBUserCatalog.id,"","t10.tab",512,63,6,63,null,TABLE_PRIVILEGES_COLUMNS,metas,session.catMeta).makeTable(sys,0);
            table.link = sys.head;
            sys.head = table;
            table.open(2);

            // Chain built from the innermost out: first (slot 0 against column 2), second (slot 1
            // against column 3), third (slot 2 against column 4), fourth (slot 3 against column
            // 0). Each later group wraps the earlier one through a StackLogf, so fourth holds all
            // four comparisons.
            Interpretable[] first = new Interpretable[3];
            first[0] = new StackBuffer(sys.bind,0,1);
            first[1] = new StackBuffer(table,TABLE_PRIVILEGES_COLUMNS[2],1);
            first[2] = DBUserCatalog.makeComp(2);

            Interpretable[] second = new Interpretable[4];
            second[0] = new StackBuffer(sys.bind,1,1);
            second[1] = new StackBuffer(table,TABLE_PRIVILEGES_COLUMNS[3],1);
            second[2] = DBUserCatalog.makeComp(2);
            second[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(first);

            Interpretable[] third = new Interpretable[4];
            third[0] = new StackBuffer(sys.bind,2,1);
            third[1] = new StackBuffer(table,TABLE_PRIVILEGES_COLUMNS[4],1);
            third[2] = DBUserCatalog.makeComp(2);
            third[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(second);

            Interpretable[] fourth = new Interpretable[4];
            fourth[0] = new StackBuffer(sys.bind,3,1);
            fourth[1] = new StackBuffer(table,TABLE_PRIVILEGES_COLUMNS[0],1);
            fourth[2] = DBUserCatalog.makeComp(2);
            fourth[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(third);

            // Keys are listed in slot order 0 to 3, which differs from the pop order 3, 0, 1, 2.
            Interpretable[] retrieve = new Interpretable[4];
            retrieve[0] = new StackBuffer(sys.bind,0,1);
            retrieve[1] = new StackBuffer(sys.bind,1,1);
            retrieve[2] = new StackBuffer(sys.bind,2,1);
            retrieve[3] = new StackBuffer(sys.bind,3,1);

            sys.ptgd = new ExecDelete(table,new ExecIndex(table, table.head, retrieve, fourth),null);
        }
        // Unlike ndxPurge and tdtPurge, this passes the caller's flag through to purgeDB.
        return purgeDB(values,sys.ptgd,test);
    }

    /**
     * Same pop order, slot mapping and condition shape as ptgPurge. It works on t11.tab with
     * COLUMN_PRIVILEGES_COLUMNS, one index meta on n4102 keyed by pctk, and its own cached
     * sys.pcgd.
     */
    protected boolean pcgPurge(DTSystem sys,ValueStack values,boolean test) throws DBException {
        sys.bind.putValue(values.popValue(),3,0);
        sys.bind.putValue(values.popValue(),0,0);
        sys.bind.putValue(values.popValue(),1,0);
        sys.bind.putValue(values.popValue(),2,0);
        if (sys.pcgd == null) {
		DBMetaKeyed dbmk0 = new DBMetaKeyed(DBUserCatalog.idx,"","n4102.ndx",512,79,0,0,null,1025,4,pctk,sys.session.indexMeta);
		DBMeta[] metas = new DBMeta[]{dbmk0};
		DBTable table = new DBMetaVariable(DBUserCatalog.id,"","t11.tab",512,73,7,73,null,COLUMN_PRIVILEGES_COLUMNS,metas,session.catMeta).makeTable(sys,0);
            table.link = sys.head;
            sys.head = table;
            table.open(2);

            // Compares COLUMN_PRIVILEGES_COLUMNS positions 2, 3, 4 and 0, as in ptgPurge; column 1
            // and columns 5 to 7 are never compared.
            Interpretable[] first = new Interpretable[3];
            first[0] = new StackBuffer(sys.bind,0,1);
            first[1] = new StackBuffer(table,COLUMN_PRIVILEGES_COLUMNS[2],1);
            first[2] = DBUserCatalog.makeComp(2);

            Interpretable[] second = new Interpretable[4];
            second[0] = new StackBuffer(sys.bind,1,1);
            second[1] = new StackBuffer(table,COLUMN_PRIVILEGES_COLUMNS[3],1);
            second[2] = DBUserCatalog.makeComp(2);
            second[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(first);

            Interpretable[] third = new Interpretable[4];
            third[0] = new StackBuffer(sys.bind,2,1);
            third[1] = new StackBuffer(table,COLUMN_PRIVILEGES_COLUMNS[4],1);
            third[2] = DBUserCatalog.makeComp(2);
            third[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(second);

            Interpretable[] fourth = new Interpretable[4];
            fourth[0] = new StackBuffer(sys.bind,3,1);
            fourth[1] = new StackBuffer(table,COLUMN_PRIVILEGES_COLUMNS[0],1);
            fourth[2] = DBUserCatalog.makeComp(2);
            fourth[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(third);

            Interpretable[] retrieve = new Interpretable[4];
            retrieve[0] = new StackBuffer(sys.bind,0,1);
            retrieve[1] = new StackBuffer(sys.bind,1,1);
            retrieve[2] = new StackBuffer(sys.bind,2,1);
            retrieve[3] = new StackBuffer(sys.bind,3,1);

            sys.pcgd = new ExecDelete(table,new ExecIndex(table, table.head, retrieve, fourth),null);
        }
        return purgeDB(values,sys.pcgd,test);
    }

    /**
     * Writes a t2.tab row and, unless noDDT is set, a t3.tab row from the same 15 bind slots,
     * after a conflict scan over sys.adt. Values are popped top-first into slots 14, 13, 12, 11,
     * 10 to 4, 3, 1, 0 and finally 2, so the caller pushes slot 2's value first.
     */
    protected boolean adtInsert(DTSystem sys,ValueStack values,boolean noDDT) throws DBException {
        sys.bind.putValue(values.popValue(),14,0);
        sys.bind.putValue(values.popValue(),13,0);
        sys.bind.putValue(values.popValue(),12,0);
        // Slot 11's value is kept so it can be placed in slot 3 for the scan.
        Value table = values.popValue();
        sys.bind.putValue(table,11,0);
        sys.bind.putValue(values.popValue(),10,0);
        sys.bind.putValue(values.popValue(),9,0);
        sys.bind.putValue(values.popValue(),8,0);
        sys.bind.putValue(values.popValue(),7,0);
        sys.bind.putValue(values.popValue(),6,0);
        sys.bind.putValue(values.popValue(),5,0);
        sys.bind.putValue(values.popValue(),4,0);
        // Slot 3's own value, put back after the scan so both inserts see it.
        Value column = values.popValue();
        sys.bind.putValue(column,3,0);
        sys.bind.putValue(values.popValue(),1,0);
        sys.bind.putValue(values.popValue(),0,0);
        sys.bind.putValue(values.popValue(),2,0);
        // The scan over sys.adt reads slot 3, so here it sees slot 11's value.
        sys.bind.putValue(table,3,0);
        // On a match, 6 more entries are popped beyond the 15 already taken, and false is
        // returned; neither table gets a row.
        if (scanDB(values,sys.adt,true)) {
            stackDrop(values,6);
            return false;
        }
        sys.bind.putValue(column,3,0);
        // session.checkMode(2) is read only while sys.adti is null, so a cached insert keeps the
        // index set chosen on its first build.
        if (sys.adti == null) {
            DBMeta[] metas;
            DBMeta meta = new DBMetaKeyed(DBUserCatalog.idx,"","n2049.ndx",512,49,0,0,null
                                         ,1025,adtk,sys.session.indexMeta);
            // With mode 2 on, a second meta over n1003 keyed by addk follows n2049. metas[0] is
            // filled after the branch, for either array size.
            if (session.checkMode(2)) {
                metas = new DBMeta[2];
                metas[1] = new DBMetaKeyed(DBUserCatalog.idx,"","n1003.ndx",512,79,0,0,null
                                          ,1025,addk,sys.session.indexMeta);
            } else {
                metas = new DBMeta[1];
            }
            metas[0] = meta;
            // t2.tab uses COLUMNS_COLUMNS and a DBMetaObject on t2.dat, whereas t3.tab below
            // passes null in that position.
            DBTable table1 = new DBMetaVariable(DBUserCatalog.id,"","t2.tab",2048
                                               ,93,8,93,new DBMetaObject(DBUserCatalog.ido,"","t2.dat")
                                               ,DBCatalog.COLUMNS_COLUMNS,metas,session.catMeta).makeTable(sys,0);
            table1.link = sys.head;
            sys.head = table1;
            table1.open(2);

            // Eleven pairs. Slot 11 goes to column 0, slots 1, 0 and 2 to columns 1 to 3, slot 6
            // to column 4, slots 12 to 14 to columns 5 to 7, markChar to column 8, slot 10 to
            // column 9 and slot 3 to column 10. Slots 4, 5, 7, 8 and 9 feed only the t3.tab row.
            Interpretable[] update = new Interpretable[22];
            update[0]  = new StackBuffer(sys.bind,11,1);
            update[1]  = new StackBuffer(table1,DBCatalog.COLUMNS_COLUMNS[0],2);
            update[2]  = new StackBuffer(sys.bind,1,1);
            update[3]  = new StackBuffer(table1,DBCatalog.COLUMNS_COLUMNS[1],2);
            update[4]  = new StackBuffer(sys.bind,0,1);
            update[5]  = new StackBuffer(table1,DBCatalog.COLUMNS_COLUMNS[2],2);
            update[6]  = new StackBuffer(sys.bind,2,1);
            update[7]  = new StackBuffer(table1,DBCatalog.COLUMNS_COLUMNS[3],2);
            update[8]  = new StackBuffer(sys.bind,6,1);
            update[9]  = new StackBuffer(table1,DBCatalog.COLUMNS_COLUMNS[4],2);
            update[10] = new StackBuffer(sys.bind,12,1);
            update[11] = new StackBuffer(table1,DBCatalog.COLUMNS_COLUMNS[5],2);
            update[12] = new StackBuffer(sys.bind,13,1);
            update[13] = new StackBuffer(table1,DBCatalog.COLUMNS_COLUMNS[6],2);
            update[14] = new StackBuffer(sys.bind,14,1);
            update[15] = new StackBuffer(table1,DBCatalog.COLUMNS_COLUMNS[7],2);
            // markChar, not a bind slot, supplies column 8.
            update[16] = markChar;
            update[17] = new StackBuffer(table1,DBCatalog.COLUMNS_COLUMNS[8],2);
            update[18] = new StackBuffer(sys.bind,10,1);
            update[19] = new StackBuffer(table1,DBCatalog.COLUMNS_COLUMNS[9],2);
            update[20] = new StackBuffer(sys.bind,3,1);
            update[21] = new StackBuffer(table1,DBCatalog.COLUMNS_COLUMNS[10],2);
            sys.adti = new ExecInsert(table1,update,test,null,null);
        }

        // Built even when noDDT is true, because this block does not look at that flag.
        if (sys.ddti == null) {
            DBMetaKeyed meta = new DBMetaKeyed(DBUserCatalog.idx,"","n2050.ndx",512,49,0,0,null
                                              ,1025,ddtk,sys.session.indexMeta);
            DBTable table1 = new DBMetaVariable(DBUserCatalog.id,"","t3.tab",2048
                                               ,101,8,101,null
                                               ,DBCatalog.DATATYPES_COLUMNS,new DBMeta[]{meta},session.catMeta).makeTable(sys,0);
            table1.link = sys.head;
            sys.head = table1;
            table1.open(2);
            // Twelve pairs over DATATYPES_COLUMNS. Slots 11, 1, 0 and 2 go to columns 0 to 3, as
            // in t2.tab. Slots 5, 7, 9, 8 and 4 go to columns 4 to 8, and markChar fills columns
            // 9, 10 and 11.
            Interpretable[] update = new Interpretable[24];
            update[0]  = new StackBuffer(sys.bind,11,1);
            update[1]  = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[0],2);
            update[2]  = new StackBuffer(sys.bind,1,1);
            update[3]  = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[1],2);
            update[4]  = new StackBuffer(sys.bind,0,1);
            update[5]  = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[2],2);
            update[6]  = new StackBuffer(sys.bind,2,1);
            update[7]  = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[3],2);
            update[8]  = new StackBuffer(sys.bind,5,1);
            update[9]  = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[4],2);
            update[10] = new StackBuffer(sys.bind,7,1);
            update[11] = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[5],2);
            update[12] = new StackBuffer(sys.bind,9,1);
            update[13] = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[6],2);
            update[14] = new StackBuffer(sys.bind,8,1);
            update[15] = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[7],2);
            update[16] = new StackBuffer(sys.bind,4,1);
            update[17] = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[8],2);
            update[18] = markChar;
            update[19] = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[9],2);
            update[20] = markChar;
            update[21] = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[10],2);
            update[22] = markChar;
            update[23] = new StackBuffer(table1,DBCatalog.DATATYPES_COLUMNS[11],2);
            sys.ddti = new ExecInsert(table1,update,test,null,null);
        }
        // Evaluation order matters. With noDDT false, the t3.tab insert runs first, and a false
        // result skips the t2.tab insert. For example, noDDT false and sys.ddti returning false
        // gives false without running sys.adti. With noDDT true, only the t2.tab insert runs.
        return (noDDT || insertDB(values,sys.ddti)) && insertDB(values,sys.adti);
    }

    /**
     * Deletes t2.tab rows whose COLUMNS_COLUMNS 0, 1 and 2 match slots 2, 1 and 0, popped in that
     * order. jd is forwarded as purgeDB's third argument.
     */
    protected boolean adtPurge(DTSystem sys,ValueStack values,boolean jd) throws DBException {
        sys.bind.putValue(values.popValue(), 2, 0);
        sys.bind.putValue(values.popValue(), 1, 0);
        sys.bind.putValue(values.popValue(), 0, 0);
        if (sys.adtd == null) {
            DBMeta[] metas;
            // This meta passes an extra argument 3 before adtk, which the insert's meta over the
            // same n2049 file does not.
            DBMeta meta = new DBMetaKeyed(DBUserCatalog.idx,"","n2049.ndx",512,49,0,0,null
                                         ,1025,3,adtk,sys.session.indexMeta);
            // Same mode-2 choice as in adtInsert, made only when sys.adtd is first built.
            if (session.checkMode(2)) {
                metas = new DBMeta[2];
                metas[1] = new DBMetaKeyed(DBUserCatalog.idx,"","n1003.ndx",512,79,0,0,null
                                          ,1025,addk,sys.session.indexMeta);
            } else {
                metas = new DBMeta[1];
            }
            metas[0] = meta;
            DBTable table = new DBMetaVariable(DBUserCatalog.id,"","t2.tab"
                                              ,2048,93,8,93
                                              ,new DBMetaObject(DBUserCatalog.ido,"","t2.dat")
                                              ,DBCatalog.COLUMNS_COLUMNS,metas,session.catMeta)
                                              .makeTable(sys,0);
            table.link = sys.head;
            sys.head = table;
            table.open(2);

            // Innermost group for slot 2 and column 0; columns and tables then wrap it with slots
            // 1 and 0 through StackLogf joins.
            Interpretable[] desc = new Interpretable[3];
            desc[0] = new StackBuffer(sys.bind,2,1);
            desc[1] = new StackBuffer(table,DBCatalog.COLUMNS_COLUMNS[0],1);
            desc[2] = DBUserCatalog.makeComp(2);
            Interpretable[] columns = new Interpretable[4];
            columns[0] = new StackBuffer(sys.bind,1,1);
            columns[1] = new StackBuffer(table,DBCatalog.COLUMNS_COLUMNS[1],1);
            columns[2] = DBUserCatalog.makeComp(2);
            columns[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(desc);
            Interpretable[] tables = new Interpretable[4];
            tables[0] = new StackBuffer(sys.bind,0,1);
            tables[1] = new StackBuffer(table,DBCatalog.COLUMNS_COLUMNS[2],1);
            tables[2] = DBUserCatalog.makeComp(2);
            tables[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(columns);
            Interpretable[] retrieve = new Interpretable[3];
            retrieve[0] = new StackBuffer(sys.bind,2,1);
            retrieve[1] = new StackBuffer(sys.bind,1,1);
            retrieve[2] = new StackBuffer(sys.bind,0,1);

            sys.adtd = new ExecDelete(table , new ExecIndex(table,table.head,retrieve,tables),null);
        }
        return purgeDB(values,sys.adtd,jd);
    }

    /**
     * Same shape as adtPurge, over t3.tab and DATATYPES_COLUMNS with a single n2050 meta, cached
     * on sys.ddtd, with jd forwarded to purgeDB.
     */
    protected boolean ddtPurge(DTSystem sys,ValueStack values,boolean jd) throws DBException {
        sys.bind.putValue(values.popValue(), 2, 0);
        sys.bind.putValue(values.popValue(), 1, 0);
        sys.bind.putValue(values.popValue(), 0, 0);
        if (sys.ddtd == null) {
            DBMeta meta = new DBMetaKeyed(DBUserCatalog.idx,"","n2050.ndx",512,49,0,0,null
                                         ,1025,3,ddtk,sys.session.indexMeta);
            DBTable table = new DBMetaVariable(DBUserCatalog.id,"","t3.tab"
                                              ,2048,101,8,101,null
                                              ,DBCatalog.DATATYPES_COLUMNS,new DBMeta[]{meta},session.catMeta)
                                              .makeTable(sys,0);
            table.link = sys.head;
            sys.head = table;
            table.open(2);

            Interpretable[] desc = new Interpretable[3];
            desc[0] = new StackBuffer(sys.bind,2,1);
            desc[1] = new StackBuffer(table,DBCatalog.DATATYPES_COLUMNS[0],1);
            desc[2] = DBUserCatalog.makeComp(2);
            Interpretable[] columns = new Interpretable[4];
            columns[0] = new StackBuffer(sys.bind,1,1);
            columns[1] = new StackBuffer(table,DBCatalog.DATATYPES_COLUMNS[1],1);
            columns[2] = DBUserCatalog.makeComp(2);
            columns[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(desc);
            Interpretable[] tables = new Interpretable[4];
            tables[0] = new StackBuffer(sys.bind,0,1);
            tables[1] = new StackBuffer(table,DBCatalog.DATATYPES_COLUMNS[2],1);
            tables[2] = DBUserCatalog.makeComp(2);
            tables[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(columns);
            Interpretable[] retrieve = new Interpretable[3];
            retrieve[0] = new StackBuffer(sys.bind,2,1);
            retrieve[1] = new StackBuffer(sys.bind,1,1);
            retrieve[2] = new StackBuffer(sys.bind,0,1);

            sys.ddtd = new ExecDelete(table,new ExecIndex(table,table.head,retrieve,tables),null);
        }
        return purgeDB(values,sys.ddtd,jd);
    }

    /**
     * Writes one t6.tab row from six popped values, with no conflict scan first. Pops land in
     * slots 5, 4, 3, 1, 0 and 2. The insert maps slot 5 to column 0, slots 1, 0 and 2 to columns 1
     * to 3, and slots 3 and 4 to columns 4 and 5.
     */
    protected boolean ndkInsert(DTSystem sys,ValueStack values) throws DBException {
        sys.bind.putValue(values.popValue(),5,0);
        sys.bind.putValue(values.popValue(),4,0);
        sys.bind.putValue(values.popValue(),3,0);
        sys.bind.putValue(values.popValue(),1,0);
        sys.bind.putValue(values.popValue(),0,0);
        sys.bind.putValue(values.popValue(),2,0);
        if (sys.ndki == null) {
            DBMeta meta = new DBMetaKeyed(DBUserCatalog.idx,"","n2054.ndx",512,44,0,0,null
                                         ,1025,ndkk,sys.session.indexMeta);
            DBTable table = new DBMetaVariable(DBUserCatalog.id,"","t6.tab",512,48
                                              ,4,48,null,DBCatalog.INDKEYS_COLUMNS,new DBMeta[]{meta},session.catMeta)
                                              .makeTable(sys,0);
            table.link = sys.head;
            sys.head = table;
            table.open(2);
            // One bind slot plus one INDKEYS_COLUMNS column for each of the six columns.
            Interpretable[] update = new Interpretable[6*2];
            update[0]  = new StackBuffer(sys.bind,5,1);
            update[1]  = new StackBuffer(table,DBCatalog.INDKEYS_COLUMNS[0],2);
            update[2]  = new StackBuffer(sys.bind,1,1);
            update[3]  = new StackBuffer(table,DBCatalog.INDKEYS_COLUMNS[1],2);
            update[4]  = new StackBuffer(sys.bind,0,1);
            update[5]  = new StackBuffer(table,DBCatalog.INDKEYS_COLUMNS[2],2);
            update[6]  = new StackBuffer(sys.bind,2,1);
            update[7]  = new StackBuffer(table,DBCatalog.INDKEYS_COLUMNS[3],2);
            update[8]  = new StackBuffer(sys.bind,3,1);
            update[9]  = new StackBuffer(table,DBCatalog.INDKEYS_COLUMNS[4],2);
            update[10] = new StackBuffer(sys.bind,4,1);
            update[11] = new StackBuffer(table,DBCatalog.INDKEYS_COLUMNS[5],2);
            sys.ndki = new ExecInsert(table,update,test,null,null);
        }
        return insertDB(values,sys.ndki);
    }

    /**
     * Deletes t6.tab rows matched on slots 2, 1 and 0, popped in that order, and forwards the
     * caller's test flag to purgeDB.
     */
    protected boolean ndkPurge(DTSystem sys,ValueStack values,boolean test) throws DBException {
        sys.bind.putValue(values.popValue(),2,0);
        sys.bind.putValue(values.popValue(),1,0);
        sys.bind.putValue(values.popValue(),0,0);
        if (sys.ndkd == null) {
            DBMeta meta = new DBMetaKeyed(DBUserCatalog.idx,"","n2054.ndx",512,44,0,0,null
                                         ,1025,3,ndkk,sys.session.indexMeta);
            DBTable table = new DBMetaVariable(DBUserCatalog.id,"","t6.tab",512
                                              ,48,4,48,null
                                              ,DBCatalog.INDKEYS_COLUMNS,new DBMeta[]{meta},session.catMeta)
                                              .makeTable(sys,0);
            table.link = sys.head;
            sys.head = table;
            table.open(2);
            Interpretable[] columns;
            Interpretable[] desc;
            // Innermost group for slot 2; columns and tables wrap it with the comparisons for
            // slots 1 and 0.
            desc = new Interpretable[3];
            desc[0] = new StackBuffer(sys.bind,2,1);
            desc[1] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[0],1);
            desc[2] = DBUserCatalog.makeComp(2);
            columns = new Interpretable[4];
            columns[0] = new StackBuffer(sys.bind,1,1);
            columns[1] = new StackBuffer(table,DBCatalog.INDKEYS_COLUMNS[1],1);
            columns[2] = DBUserCatalog.makeComp(2);
            columns[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(desc);
            Interpretable[] tables = new Interpretable[4];
            tables[0] = new StackBuffer(sys.bind,0,1);
            tables[1] = new StackBuffer(table,DBCatalog.INDEXES_COLUMNS[2],1);
            tables[2] = DBUserCatalog.makeComp(2);
            tables[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(columns);
            // desc is reused for the key list. The array already given to the StackLogf is
            // unchanged, because reassigning a local only rebinds the name.
            desc = new Interpretable[3];
            desc[0] = new StackBuffer(sys.bind,2,1);
            desc[1] = new StackBuffer(sys.bind,1,1);
            desc[2] = new StackBuffer(sys.bind,0,1);

            sys.ndkd = new ExecDelete(table , new ExecIndex(table,table.head,desc,tables),null);
        }
        return purgeDB(values,sys.ndkd,test);
    }

    /**
     * Pops and discards cnt entries with values.pop(); a cnt of zero or less pops nothing. Used to
     * clear leftover entries when a conflict scan stops an insert.
     */
    public void stackDrop(ValueStack values,int cnt) {
        while(cnt-- > 0) {
            values.pop();
        }
    }

    /**
     * Adds a t1.tab row after a conflict scan over sys.tdt. Slot 13 takes tableType rather than a
     * stack value, and 13 values are popped top-first into slots 12 down to 0.
     */
    protected boolean tdtInsert(DTSystem sys,ValueStack values,byte tableType) throws DBException {
        // The byte widens to a Long wrapped in a ValueDescr with code 17. For example, tableType 3
        // becomes 3L, and a negative byte stays negative.
        sys.bind.putValue(new ValueDescr((byte)17,new Long(tableType)),13,0);
        Value savecurr = values.popValue();
        sys.bind.putValue(savecurr,12,0);
        sys.bind.putValue(values.popValue(),11,0);
        sys.bind.putValue(values.popValue(),10,0);
        sys.bind.putValue(values.popValue(),9,0);
        sys.bind.putValue(values.popValue(),8,0);
        sys.bind.putValue(values.popValue(),7,0);
        sys.bind.putValue(values.popValue(),6,0);
        sys.bind.putValue(values.popValue(),5,0);
        sys.bind.putValue(values.popValue(),4,0);
        sys.bind.putValue(values.popValue(),3,0);
        // Slot 2's own value, saved because slot 2 holds slot 12's value during the scan.
        Value savenumb = values.popValue();
        sys.bind.putValue(savenumb,2,0);
        sys.bind.putValue(values.popValue(),1,0);
        sys.bind.putValue(values.popValue(),0,0);
        // The scan over sys.tdt reads slot 2, so here it sees slot 12's value.
        sys.bind.putValue(savecurr,2,0);
        if (scanDB(values,sys.tdt,true)) { // conflict detected
            // The two drops remove 12 entries beyond the 13 popped, then false is returned with no
            // row written.
            stackDrop(values,2);
            stackDrop(values,10);
            return false;
        }
        sys.bind.putValue(savenumb,2,0);
        // Built only while sys.tdti is null; later calls reuse it.
        if (sys.tdti == null) {
            DBMeta meta = new DBMetaKeyed(DBUserCatalog.idx,"","n2048.ndx",512,39,0,0,null
                                         ,1025,tdtk,sys.session.indexMeta);
            DBTable table = new DBMetaVariable(DBUserCatalog.id,"","t1.tab",2048,97,
                                   7,97,null,DBCatalog.TABLES_COLUMNS,new DBMeta[]{meta},session.catMeta).makeTable(sys,0);
            table.link = sys.head;
            sys.head = table;
            table.open(2);
            // Fourteen groups give 30 entries, since slots 4 and 10 each carry an ExecId("t",
            // table) before their columns 9 and 12. Slot 12 goes to column 0 and slot 13
            // (tableType) to column 3. Slots 2 and 3 go to columns 5 and 4, and slots 6 to 8 go to
            // columns 8, 7 and 6, in reverse.
            Interpretable[] update = new Interpretable[30];
            update[0] = new StackBuffer(sys.bind,12,1);
            update[1] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[0],2);
            update[2] = new StackBuffer(sys.bind,1,1);
            update[3] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[1],2);
            update[4] = new StackBuffer(sys.bind,0,1);
            update[5] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[2],2);
            update[6] = new StackBuffer(sys.bind,13,1);
            update[7] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[3],2);
            update[8] = new StackBuffer(sys.bind,2,1);
            update[9] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[5],2);
            update[10] = new StackBuffer(sys.bind,3,1);
            update[11] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[4],2);
            update[12] = new StackBuffer(sys.bind,4,1);
            update[13] = new ExecId("t",table);
            update[14] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[9],2);
            update[15] = new StackBuffer(sys.bind,5,1);
            update[16] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[10],2);
            update[17] = new StackBuffer(sys.bind,6,1);
            update[18] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[8],2);
            update[19] = new StackBuffer(sys.bind,7,1);
            update[20] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[7],2);
            update[21] = new StackBuffer(sys.bind,8,1);
            update[22] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[6],2);
            update[23] = new StackBuffer(sys.bind,9,1);
            update[24] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[11],2);
            update[25] = new StackBuffer(sys.bind,10,1);
            update[26] = new ExecId("t",table);
            update[27] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[12],2);
            update[28] = new StackBuffer(sys.bind,11,1);
            update[29] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[13],2);
            sys.tdti = new ExecInsert(table,update,test,null,null);
        }
        // Returns insertDB's result for the cached sys.tdti with the restored slots.
        return insertDB(values,sys.tdti);
    }

    /**
     * Deletes t1.tab rows whose TABLES_COLUMNS 0, 1 and 2 match slots 2, 1 and 0, popped in that
     * order. purgeDB always gets true as its third argument here.
     */
    protected boolean tdtPurge(DTSystem sys,ValueStack values) throws DBException {
        sys.bind.putValue(values.popValue(),2,0);
        sys.bind.putValue(values.popValue(),1,0);
        sys.bind.putValue(values.popValue(),0,0);
        if (sys.tdtd == null) {
            DBMeta meta = new DBMetaKeyed(DBUserCatalog.idx,"","n2048.ndx",512,39,0,0,null
                                         ,1025,tdtk,sys.session.indexMeta);
            DBTable table = new DBMetaVariable(DBUserCatalog.id,"","t1.tab",2048,97
                                              ,7,97,null
                                              ,DBCatalog.TABLES_COLUMNS,new DBMeta[]{meta},session.catMeta).makeTable(sys,0);
            table.link = sys.head;
            sys.head = table;
            table.open(2);

            Interpretable[] desc;
            Interpretable[] tables;
            Interpretable[] retrieve;
            // desc first holds the group for slot 2 and column 0, which tables wraps with slot 1
            // and column 1. desc is then reassigned to the outermost group, slot 0 and column 2,
            // which ExecIndex receives as the whole condition.
            desc = new Interpretable[3];
            desc[0] = new StackBuffer(sys.bind,2,1);
            desc[1] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[0],1);
            desc[2] = DBUserCatalog.makeComp(2);
            tables = new Interpretable[4];
            tables[0] = new StackBuffer(sys.bind,1,1);
            tables[1] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[1],1);
            tables[2] = DBUserCatalog.makeComp(2);
            tables[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(desc);
            desc = new Interpretable[4];
            desc[0] = new StackBuffer(sys.bind,0,1);
            desc[1] = new StackBuffer(table,DBCatalog.TABLES_COLUMNS[2],1);
            desc[2] = DBUserCatalog.makeComp(2);
            desc[3] = ((StackLogf) DBUserCatalog.makeOp(new StackLogf(),0)).set(tables);
            // Key slots in the order 2, 1, 0, matching the pop order.
            retrieve = new Interpretable[3];
            retrieve[0] = new StackBuffer(sys.bind,2,1);
            retrieve[1] = new StackBuffer(sys.bind,1,1);
            retrieve[2] = new StackBuffer(sys.bind,0,1);
            sys.tdtd = new ExecDelete(table,new ExecIndex(table,table.head, retrieve, desc),null);
        }
        return purgeDB(values, sys.tdtd, true);
    }
}
