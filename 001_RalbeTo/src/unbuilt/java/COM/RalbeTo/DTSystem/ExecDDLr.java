/*
 * Provides an abstract Executable with helpers that insert, delete and update rows of the "t4.tab"
 * catalog table. Each helper pops its arguments from the value stack into system.bind slots. On
 * its first call it builds a statement and caches it on DTSystem (udti, udtd or udtu); building it
 * links the table at the front of the system.head list and opens it. The cached statements read
 * bind slots through StackBuffer, so later calls only refresh the slots before running. Inserts
 * and purges run through ExecDDLx, and updates through updateDB.
 */
package COM.RalbeTo.DTSystem;

import COM.RalbeTo.DBSystem.DBException;
import COM.RalbeTo.DBSystem.DBMetaVariable;
import COM.RalbeTo.DBSystem.DBTable;
import COM.RalbeTo.DBSystem.DBUserCatalog;
import COM.RalbeTo.DBSystem.ExecBlock;
import COM.RalbeTo.DBSystem.ExecDelete;
import COM.RalbeTo.DBSystem.ExecInsert;
import COM.RalbeTo.DBSystem.ExecProd;
import COM.RalbeTo.DBSystem.ExecUpdate;
import COM.RalbeTo.DBSystem.Executable;
import COM.RalbeTo.DBSystem.Interpretable;
import COM.RalbeTo.DBSystem.StackBuffer;
import COM.RalbeTo.DBSystem.ValueStack;

public abstract class ExecDDLr implements Executable
{ abstract public int exec(ValueStack stack, int mark) throws DBException;
    /**
     * Pops five values, with the Id deepest because it is popped last into slot 0. The session
     * parameter is not read.
     */
    protected boolean udtInsert(ExecDDLt session, DTSystem system, ValueStack stack) throws DBException {
        system.bind.putValue(stack.popValue(), 4 , 0); /*fileIndex */
        system.bind.putValue(stack.popValue(), 3 , 0); /*DBType */
        system.bind.putValue(stack.popValue(), 2 , 0); /*DtoB */
        system.bind.putValue(stack.popValue(), 1 , 0); /*BtoD */
        system.bind.putValue(stack.popValue(), 0 , 0); /*Id */
        // Built only once per DTSystem; later calls reuse system.udti, so the bind slots written
        // above are what each run sees.
        if (system.udti == null) {
            DBTable udt = new DBMetaVariable(DBUserCatalog.id, "", "t4.tab", 512, 46, 4, 46, null, DBUserCatalog.USERS_COLUMNS, null, system.session.catMeta).makeTable(system,0);
            // Pushes the new table onto the front of the list headed by system.head, so it stays
            // reachable from the system after this method returns.
            udt.link = system.head;
            system.head = udt;
            udt.open(2);
            {
                // Each bind slot is followed by a table column: slot 0 with column 2, slot 1 with
                // column 0, slot 2 with column 3, slot 3 with column 4, and slot 4 with column 1.
                Interpretable values[] = new Interpretable[] {
                    new StackBuffer(system.bind, 0, 1),
                   new StackBuffer(udt, DBUserCatalog.USERS_COLUMNS[2], 2),
                   new StackBuffer(system.bind, 1, 1),
                   new StackBuffer(udt, DBUserCatalog.USERS_COLUMNS[0], 2),
                   new StackBuffer(system.bind, 2, 1),
                   new StackBuffer(udt, DBUserCatalog.USERS_COLUMNS[3], 2),
                   new StackBuffer(system.bind, 3, 1),
                   new StackBuffer(udt, DBUserCatalog.USERS_COLUMNS[4], 2),
                   new StackBuffer(system.bind, 4, 1),
                   new StackBuffer(udt, DBUserCatalog.USERS_COLUMNS[1], 2)
                };
                system.udti = new ExecInsert(udt, values, ExecDDLx.test, null, null);
            }
        }
        // The stack is handed on unchanged after the five pops, and the success flag comes from
        // ExecDDLx.insertDB.
        return  ExecDDLx.insertDB(stack, system.udti);
    }

    /**
     * Pops only the Id. The delete is built once into system.udtd and matches rows whose column 2,
     * where udtInsert stores the Id, compares with bind slot 0.
     */
    protected boolean udtPurge(ExecDDLt session, DTSystem system, ValueStack stack, boolean flush) throws DBException {
        system.bind.putValue(stack.popValue(), 0 , 0); /*Id */
        if (system.udtd == null) {
            DBTable udt = new DBMetaVariable(DBUserCatalog.id, "", "t4.tab", 512, 46, 4, 46, null, DBUserCatalog.USERS_COLUMNS, null, system.session.catMeta).makeTable(system,0);
            udt.link = system.head;
            system.head = udt;
            udt.open(2);
            {
                Interpretable values[] = new Interpretable[] {
                    new StackBuffer(system.bind, 0, 1),
                    new StackBuffer(udt, DBUserCatalog.USERS_COLUMNS[2], 1),
                    DBUserCatalog.makeComp(2)
                };
                system.udtd = new ExecDelete(udt, new ExecProd(new Executable[] {new ExecBlock(udt)}, values,0), null);
            }
        }
        return ExecDDLx.purgeDB(stack, system.udtd, flush);
    }

    /**
     * Pops three values, Id deepest. Rows are matched on column 2 against slot 0; slot 1 goes to
     * column 4 and slot 2 to column 1. The update is cached in system.udtu.
     */
    protected boolean udtUpdate(ExecDDLt session, DTSystem system, ValueStack stack, boolean flush) throws DBException {
        system.bind.putValue(stack.popValue(), 2 , 0); /*DTOBTreeId */
        system.bind.putValue(stack.popValue(), 1 , 0); /*BTODTreeId */
        system.bind.putValue(stack.popValue(), 0 , 0); /*Id */
        if (system.udtu == null) {
            DBTable udt = new DBMetaVariable(DBUserCatalog.id, "", "t4.tab", 512, 46, 4, 46, null, DBUserCatalog.USERS_COLUMNS, null, system.session.catMeta).makeTable(system,0);
            udt.link = system.head;
            system.head = udt;
            udt.open(2);
            {
                Interpretable values[] = new Interpretable[] {
                    new StackBuffer(system.bind, 0, 1),
                    new StackBuffer(udt, DBUserCatalog.USERS_COLUMNS[2], 1),
                    DBUserCatalog.makeComp(2)
                };
                Interpretable sets[] = new Interpretable[] {
                    new StackBuffer(system.bind, 1, 1),
                    new StackBuffer(udt, DBUserCatalog.USERS_COLUMNS[4], 2),
                    new StackBuffer(system.bind, 2, 1),
                    new StackBuffer(udt, DBUserCatalog.USERS_COLUMNS[1], 2)
                };
                system.udtu = new ExecUpdate(udt, sets, ExecDDLx.test, new ExecProd(new Executable[] {new ExecBlock(udt)}, values,0), null);
            }
        }
        return updateDB(stack, system.udtu, flush);
    }

    /**
     * With flush true the statement runs twice, first with mode 0 and then with mode 1; with flush
     * false only the mode 1 run happens. The result is true only when the mode 1 run returns 0,
     * whatever the mode 0 run returned.
     */
    static boolean updateDB(ValueStack stack, Executable session, boolean flush) throws DBException {
        if (flush) session.exec(stack, 0 );
        return session.exec(stack, 1 ) == 0;
    }
}
