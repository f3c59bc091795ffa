/*
 * Builds the system catalog on top of DBUserCatalog. It describes the catalog's files by name,
 * block length, record length and column layout, opens them as DBTable objects and precompiles
 * lookup trees over them. The constructor pairs each table description with its key index, makes
 * the tables, prepends them to the inherited head list and calls open(). Only then do tabMake,
 * attrMake, ndxMake and viewMake build the trees, because those read each table's head and
 * buffers. Each tree is an ExecExec over an ExecIndex or ExecProd, holding a key built from
 * session.catalogName and the inherited binds slots, a chain of compEq tests, and a list of fields
 * to output. fetchTable instead reads one TABLES record by tag.
 */
package COM.RalbeTo.DBSystem;

/**
 * The system catalog: the tables describing tables, columns, datatypes,
 * indexes and views.
 */
public class DBCatalog extends DBUserCatalog {
    // File types
    public final static int FIXEDTABLE = 1;
    /**
     * These codes don't follow declaration order: INDEX is 2 and VARTABLE is 3, and the cache
     * kinds take 5 and 6.
     */
    public final static int VARTABLE = 3;
    public final static int INDEX = 2;
    public final static int VARINDEX = 4;
    public final static int CACHETABLE = 5;
    public final static int CACHEINDEX = 6;

    // T1.TAB
    public final static String TABLES_TABLE = "t1.tab";
    /**
     * In each group that has a column array, the record length equals the last fixed-width
     * column's position plus its width. Here TABLES_COLUMNS ends with (17, 2, 95), and 95 + 2 =
     * 97. The same holds for COLUMNS (88 + 5 = 93), DATATYPES (96 + 5 = 101) and the t5, t6 and t7
     * tables described in the constructor.
     */
    public final static int TABLES_BLKL = 2048;
    public final static int TABLES_RECL = 97;
    /**
     * TABLES_VARCOUNT matches the number of type-69 entries in TABLES_COLUMNS, namely entries 0,
     * 1, 2, 8, 9, 11 and 12. Every other VARCOUNT passed in the constructor agrees with its column
     * array in the same way.
     */
    public final static int TABLES_VARCOUNT = 7;
    /**
     * Every *_RECALLOC in this class is set to the same number as its *_RECL.
     */
    public final static int TABLES_RECALLOC = 97;
    public final static String TABLES_INDEX = "n2048.ndx";
    public final static int TABLES_INDEX_BLKL = 512;
    /**
     * For every index built in the constructor, the index record length is the sum of its key
     * parts' lengths plus 9. Here three type-69 parts of length 10 give 30 + 9 = 39, and the
     * four-part COLUMNS and DATATYPES indexes give 49.
     */
    public final static int TABLES_INDEX_RECL = 39;
    /**
     * The third ColDescr argument is the position that fetchTable hands to getDisp, and the second
     * is the width; fetchTable's first push, getDisp(78) with width 5, is entry 5 here. tabMake
     * addresses entries by array index, while fetchTable repeats their positions as literals, so
     * both must change together with this array.
     */
    public final static ColDescr[] TABLES_COLUMNS = {
        new ColDescr((byte) 69, 128, 1),
        new ColDescr((byte) 69, 128, 11),
        new ColDescr((byte) 69, 128, 21),
        new ColDescr((byte) 17, 2, 71),
        new ColDescr((byte) 19, 5, 73),
        new ColDescr((byte) 19, 5, 78),
        new ColDescr((byte) 19, 5, 83),
        new ColDescr((byte) 19, 5, 88),
        new ColDescr((byte) 69, 128, 31),
        new ColDescr((byte) 69, 132, 41),
        new ColDescr((byte) 17, 2, 93),
        new ColDescr((byte) 69, 128, 51),
        new ColDescr((byte) 69, 132, 61),
        new ColDescr((byte) 17, 2, 95)
    };

    // T2.TAB
    public final static String COLUMNS_TABLE = "t2.tab";
    public final static String COLUMNS_DATA = "t2.dat";
    public final static int COLUMNS_BLKL = 2048;
    public final static int COLUMNS_RECL = 93;
    public final static int COLUMNS_VARCOUNT = 8;
    public final static int COLUMNS_RECALLOC = 93;
    public final static String COLUMNS_INDEX = "n2049.ndx";
    public final static int COLUMNS_INDEX_BLKL = 512;
    public final static int COLUMNS_INDEX_RECL = 49;
    public final static String COLUMN_DOMAINS_INDEX = "n1003.ndx";
    public final static int COLUMN_DOMAINS_BLKL = 512;
    public final static int COLUMN_DOMAINS_RECL = 79;
    /**
     * attrMake's filters use entries 0 to 3. Its output lists read entries 3 to 7, 9 and 10, in
     * the order listed there, so reordering this array changes what adt and allattr yield.
     */
    public final static ColDescr[] COLUMNS_COLUMNS = {
        new ColDescr((byte) 69, 128, 1),
        new ColDescr((byte) 69, 128, 11),
        new ColDescr((byte) 69, 128, 21),
        new ColDescr((byte) 69, 128, 31),
        new ColDescr((byte) 19, 5, 81),
        new ColDescr((byte) 69, 128, 41),
        new ColDescr((byte) 69, 128, 51),
        new ColDescr((byte) 69, 128, 61),
        new ColDescr((byte) 69, 65536, 71),
        new ColDescr((byte) 17, 2, 86),
        new ColDescr((byte) 19, 5, 88)
    };

    // T3.TAB
    public final static String DATATYPES_TABLE = "t3.tab";
    public final static int DATATYPES_BLKL = 2048;
    public final static int DATATYPES_RECL = 101;
    public final static int DATATYPES_VARCOUNT = 8;
    public final static int DATATYPES_RECALLOC = 101;
    public final static String DATATYPES_INDEX = "n2050.ndx";
    public final static int DATATYPES_INDEX_BLKL = 512;
    public final static int DATATYPES_INDEX_RECL = 49;
    /**
     * The DATATYPES index built in the constructor keys entries 0 to 3, at positions 1, 11, 21 and
     * 31. ddt's filter tests those same four entries and outputs entries 4, 8, 6, 7 and 5, in that
     * order.
     */
    public final static ColDescr[] DATATYPES_COLUMNS = {
        new ColDescr((byte) 69, 128, 1),
        new ColDescr((byte) 69, 128, 11),
        new ColDescr((byte) 69, 128, 21),
        new ColDescr((byte) 69, 128, 31),
        new ColDescr((byte) 69, 128, 41),
        new ColDescr((byte) 19, 5, 81),
        new ColDescr((byte) 19, 5, 86),
        new ColDescr((byte) 19, 5, 91),
        new ColDescr((byte) 19, 5, 96),
        new ColDescr((byte) 69, 128, 51),
        new ColDescr((byte) 69, 128, 61),
        new ColDescr((byte) 69, 128, 71)
    };

    // T13.TAB
    public final static String VIEW_DOMAINS_TABLE = "t13.tab";
    public final static int VIEW_DOMAINS_BLKL = 512;
    public final static int VIEW_DOMAINS_RECL = 71;
    public final static int VIEW_DOMAINS_VARCOUNT = 7;
    public final static int VIEW_DOMAINS_RECALLOC = 71;
    public final static String VIEW_DOMAINS_INDEX = "n1001.ndx";
    public final static int VIEW_DOMAINS_INDEX_BLKL = 512;
    public final static int VIEW_DOMAINS_INDEX_RECL = 69;
    public final static String VIEW_DOMAINS_FOREIGN_INDEX = "n1002.ndx";
    public final static int VIEW_DOMAINS_FOREIGN_BLKL = 512;
    public final static int VIEW_DOMAINS_FOREIGN_RECL = 69;

    // T10.TAB
    public final static String TABLE_PRIVILEGES_TABLE = "t10.tab";
    public final static int TABLE_PRIVILEGES_BLKL = 512;
    public final static int TABLE_PRIVILEGES_RECL = 63;
    public final static int TABLE_PRIVILEGES_VARCOUNT = 6;
    public final static int TABLE_PRIVILEGES_RECALLOC = 63;
    public final static String TABLE_PRIVILEGES_INDEX = "n4100.ndx";
    public final static int TABLE_PRIVILEGES_INDEX_BLKL = 512;
    public final static int TABLE_PRIVILEGES_INDEX_RECL = 69;
    public final static String TABLE_PRIVILEGES_GRANTEE_INDEX = "n4101.ndx";
    public final static int TABLE_PRIVILEGES_GRANTEE_INDEX_BLKL = 512;
    public final static int TABLE_PRIVILEGES_GRANTEE_INDEX_RECL = 69;

    // T11.TAB
    public final static String COLUMN_PRIVILEGES_TABLE = "t11.tab";
    public final static int COLUMN_PRIVILEGES_BLKL = 512;
    public final static int COLUMN_PRIVILEGES_RECL = 73;
    public final static int COLUMN_PRIVILEGES_VARCOUNT = 7;
    public final static int COLUMN_PRIVILEGES_RECALLOC = 73;
    public final static String COLUMN_PRIVILEGES_INDEX = "n4102.ndx";
    public final static int COLUMN_PRIVILEGES_INDEX_BLKL = 512;
    public final static int COLUMN_PRIVILEGES_INDEX_RECL = 79;

    // T5.TAB
    public final static ColDescr[] INDEXES_COLUMNS = {
        new ColDescr((byte) 69, 128, 1),
        new ColDescr((byte) 69, 128, 11),
        new ColDescr((byte) 69, 128, 21),
        new ColDescr((byte) 69, 128, 71),
        new ColDescr((byte) 69, 128, 81),
        new ColDescr((byte) 69, 128, 91),
        new ColDescr((byte) 69, 128, 101),
        new ColDescr((byte) 69, 128, 111),
        new ColDescr((byte) 69, 128, 121),
        new ColDescr((byte) 19, 5, 131),
        new ColDescr((byte) 19, 5, 136),
        new ColDescr((byte) 19, 5, 141),
        new ColDescr((byte) 19, 5, 146),
        new ColDescr((byte) 69, 128, 31),
        new ColDescr((byte) 69, 132, 41),
        new ColDescr((byte) 17, 2, 151),
        new ColDescr((byte) 69, 128, 51),
        new ColDescr((byte) 69, 132, 61),
        new ColDescr((byte) 17, 2, 153)
    };

    // T6.TAB
    public final static ColDescr[] INDKEYS_COLUMNS = {
        new ColDescr((byte) 69, 128, 1),
        new ColDescr((byte) 69, 128, 11),
        new ColDescr((byte) 69, 128, 21),
        new ColDescr((byte) 69, 128, 31),
        new ColDescr((byte) 19, 5, 41),
        new ColDescr((byte) 17, 2, 46)
    };

    // T7.TAB
    public final static ColDescr[] VIEWS_COLUMNS = {
        new ColDescr((byte) 69, 128, 1),
        new ColDescr((byte) 69, 128, 11),
        new ColDescr((byte) 69, 128, 21),
        new ColDescr((byte) 69, 65536, 31),
        new ColDescr((byte) 69, 128, 41),
        new ColDescr((byte) 17, 2, 51)
    };

    /**
     * NONE through CLIENT_PERSISTENT and HASHABLE through EVALUATABLE are separate code sets
     * declared together. Values 1 to 4 appear in both sets, so a byte alone doesn't tell which set
     * it came from.
     */
    public final static byte NONE = 0,
				SERVER_NOINSTANCE = 1,
				SERVER_TRANSIENT = 2,
				SERVER_PERSISTENT = 3,
				CLIENT_TRANSIENT = 4,
				CLIENT_PERSISTENT = 5,
				HASHABLE = 1,
				SEARCHABLE = 2,
				COMPUTABLE = 3,
				EVALUATABLE = 4;

    // Canned execution trees
    public Executable tdt;	// Get table full description
    /**
     * Built by attrMake over attr. Its key is the catalog name, binds[1], binds[0] and binds[2],
     * and it outputs six fields: allattr's output list without entry 3, which the key already
     * fixes.
     */
    public Executable adt;	// Get column info
    /**
     * Built over the separate alla table. It supplies only three key values and so matches column
     * records by catalog name, binds[1] and binds[0] alone, yielding seven fields per match.
     */
    public Executable allattr;	// Get column info for all columns of a table
    public Executable ddt;	// Get datatype info
    /**
     * pndx, kndx, rndx, xndx and fndx are all built by ndxMake. Each reads t5.tab through its own
     * DBTable (ndxp, ndxk, ndxr, ndxx, ndxf), and pndx and kndx also read t6.tab through keyp and
     * keyk.
     */
    public Executable pndx;	// Get table primary index info
    public Executable kndx;	// Get table index info
    /**
     * rndx and pndx go through the index keyed on INDEXES entries 3 to 5. xndx and kndx go through
     * the one keyed on entries 0 to 2, and fndx through the one keyed on entries 6 to 8.
     */
    public Executable rndx;	// Get table index info
    public Executable xndx;	// Get table index info
    public Executable fndx;	// Get table index info
    public Executable vdt;	// Get view info

    // Our physical files
    protected DBTable tab,
			      type,
			      attr,
			      alla,
			      ndxp, ndxk, ndxr, ndxx, ndxf,
			      keyp, keyk,
			      view;

    /**
     * One-time catalog buildout
     */
    public DBCatalog(DBSession s) throws DBException {
        // Everything below reads members not declared in this class (session, binds, compEq,
        // makeOp, head and open), and these come from DBUserCatalog.
        super(s);
        // set up our metadata
        // DATATYPES.TAB
        KeyDescr[] kd3 = {
            new KeyDescr((byte) 69,
            10,
            1,
            true),	// catalog

            new KeyDescr((byte) 69,
            10,
            11,
            true),

            new KeyDescr((byte) 69,
            10,
            21,
            true),

            new KeyDescr((byte) 69,
            10,
            31,
            true)
        };
        // kd3's four key parts sit at positions 1, 11, 21 and 31, which are the first four
        // DATATYPES_COLUMNS entries. Each part has length 10, the spacing between those type-69
        // columns, and ddt's key supplies its values in this same order.
        DBMetaKeyed mki3 = new DBMetaKeyed(DBUserCatalog.idx,
            "",
            DATATYPES_INDEX,
            DATATYPES_INDEX_BLKL,
            DATATYPES_INDEX_RECL,
            0,
            0,
            null,
            1,
            kd3,
            session.indexMeta);
        // Table metadata is built with DBUserCatalog.id and session.catMeta, while the index
        // metadata above uses DBUserCatalog.idx and session.indexMeta. The index is attached to
        // the table by passing it in the DBMeta array.
        DBMetaVariable mkt3 = new DBMetaVariable(DBUserCatalog.id,
            "",
            DATATYPES_TABLE,
            DATATYPES_BLKL,
            DATATYPES_RECL,
            DATATYPES_VARCOUNT,
            DATATYPES_RECALLOC,
            null,
            DATATYPES_COLUMNS,
            new DBMeta[]{mki3},
            session.catMeta);
        // type is made first, but its place in the table list is set later by the link
        // assignments, not by creation order.
        type = mkt3.makeTable(this, 0);

        // COLUMNS.TAB
        KeyDescr[] kd1 = {
            new KeyDescr((byte) 69,
            10,
            1,
            true),	// catalog

            new KeyDescr((byte) 69,
            10,
            11,
            true),

            new KeyDescr((byte) 69,
            10,
            21,
            true),

            new KeyDescr((byte) 69,
            10,
            31,
            true)
        };
        // kd1's four parts cover COLUMNS_COLUMNS entries 0 to 3. adt fills all four parts and
        // allattr fills only the first three.
        DBMetaKeyed mki1 = new DBMetaKeyed(DBUserCatalog.idx,
            "",
            COLUMNS_INDEX,
            COLUMNS_INDEX_BLKL,
            COLUMNS_INDEX_RECL,
            0,
            0,
            null,
            1,
            kd1,
            session.indexMeta);
        DBMetaVariable mkt1 = new DBMetaVariable(DBUserCatalog.id,
            "",
            COLUMNS_TABLE,
            COLUMNS_BLKL,
            COLUMNS_RECL,
            COLUMNS_VARCOUNT,
            COLUMNS_RECALLOC,
            null,
            COLUMNS_COLUMNS,
            new DBMeta[]{mki1},
            session.catMeta);
        attr = mkt1.makeTable(this, 0);

        // mki1a repeats mki1 with one extra argument, 3, before the key array. It is the index
        // given to alla, the table behind allattr's three-value key.
        DBMetaKeyed mki1a = new DBMetaKeyed(DBUserCatalog.idx,
            "",
            COLUMNS_INDEX,
            COLUMNS_INDEX_BLKL,
            COLUMNS_INDEX_RECL,
            0,
            0,
            null,
            1,
            3,
            kd1,
            session.indexMeta);
        // attr and alla are two DBTable objects over the same t2.tab file. As a result, adt's
        // StackBuffer fields read attr and allattr's read alla, and neither tree reads through the
        // other's table object.
        alla = new DBMetaVariable(DBUserCatalog.id,
            "",
            COLUMNS_TABLE,
            COLUMNS_BLKL,
            COLUMNS_RECL,
            COLUMNS_VARCOUNT,
            COLUMNS_RECALLOC,
            null,
            COLUMNS_COLUMNS,
            new DBMeta[]{mki1a},
            session.catMeta).makeTable(this, 0);

        // TABLES.TAB
        KeyDescr[] kd = {
            new KeyDescr((byte) 69,
            10,
            1,
            true), 	// catalog key

            new KeyDescr((byte) 69,
            10,
            11,
            true),

            new KeyDescr((byte) 69,
            10,
            21,
            true)
        };
        // The TABLES index keys entries 0 to 2 of TABLES_COLUMNS, at positions 1, 11 and 21. tdt's
        // key supplies the catalog name, binds[1] and binds[0] in that order.
        DBMetaKeyed mki = new DBMetaKeyed(DBUserCatalog.idx,
            "",
            TABLES_INDEX,
            TABLES_INDEX_BLKL,
            TABLES_INDEX_RECL,
            0,
            0,
            null,
            1,
            kd,
            session.indexMeta);
        DBMetaVariable mkt = new DBMetaVariable(DBUserCatalog.id,
            "",
            TABLES_TABLE,
            TABLES_BLKL,
            TABLES_RECL,
            TABLES_VARCOUNT,
            TABLES_RECALLOC,
            null,
            TABLES_COLUMNS,
            new DBMeta[]{mki},
            session.catMeta);
        // tab heads the table list built below, and it is also the table that fetchTable reads by
        // tag.
        tab = mkt.makeTable(this, 0);

        // INDEXES.TAB
        KeyDescr[] kdx = {
            new KeyDescr((byte) 69,
            10,
            1,
            true), 	// catalog key

            new KeyDescr((byte) 69,
            10,
            11,
            true),

            new KeyDescr((byte) 69,
            10,
            21,
            true)
        },
        kdr = {
            new KeyDescr((byte) 69,
            10,
            71,
            true),

            new KeyDescr((byte) 69,
            10,
            81,
            true),

            new KeyDescr((byte) 69,
            10,
            91,
            true)
        },
        kdx3 = {
            new KeyDescr((byte) 69,
            10,
            101,
            true),

            new KeyDescr((byte) 69,
            10,
            111,
            true),

            new KeyDescr((byte) 69,
            10,
            121,
            true)
        };
        // mkx keys INDEXES entries 0 to 2, and mkr keys entries 3 to 5 at positions 71, 81 and 91.
        // The two also differ in the argument just before the key array: 1 for mkx and 0 for mkr,
        // the same value mkxf uses.
        DBMetaKeyed mkx = new DBMetaKeyed(DBUserCatalog.idx,
            "",
            "n2051.ndx",// name
            512,	// block length
            39,		// record length
            0,
            0,
            null,
            1,
            kdx,
            session.indexMeta),
        mkr = new DBMetaKeyed(DBUserCatalog.idx,
            "",
            "n2052.ndx",// name
            512,	// block length
            39,		// record length
            0,
            0,
            null,
            0,
            kdr,
            session.indexMeta);

        // Five DBTable objects open t5.tab with the same layout and differ only in the index
        // passed: ndxx and ndxk share mkx, ndxr and ndxp share mkr, and ndxf has mkxf. Record
        // length 155 is 153 + 2 from the last INDEXES_COLUMNS entry, and 13 is the count of
        // type-69 entries in that array.
        ndxx = new DBMetaVariable(DBUserCatalog.id,
            "",	// user
            "t5.tab",	// name
            2048,	// block length
            155,	// record length
            13,
            155,
            null,
            INDEXES_COLUMNS,
            new DBMeta[]{mkx},
            session.catMeta).makeTable(this, 0);

        ndxr = new DBMetaVariable(DBUserCatalog.id,
            "",	// user
            "t5.tab",// name
            2048,	// block length
            155,	// record length
            13,
            155,
            null,
            INDEXES_COLUMNS,
            new DBMeta[]{mkr},
            session.catMeta).makeTable(this, 0);

        // ndxk repeats ndxx's description, so kndx and xndx each keep their own table object while
        // using the same mkx index.
        ndxk = new DBMetaVariable(DBUserCatalog.id,
            "",	// user
            "t5.tab",// name
            2048,	// block length
            155,	// record length
            13,
            155,
            null,
            INDEXES_COLUMNS,
            new DBMeta[]{mkx},
            session.catMeta).makeTable(this, 0);

        // mkxf keys INDEXES entries 6 to 8, at positions 101, 111 and 121. fndx's filter compares
        // these with the catalog name, binds[1] and binds[0].
        DBMetaKeyed mkxf = new DBMetaKeyed(DBUserCatalog.idx,
            "",
            "n2053.ndx",// name
            512,	// block length
            39,		// record length
            0,
            0,
            null,
            0,
            kdx3,
            session.indexMeta);

        ndxf = new DBMetaVariable(DBUserCatalog.id,
            "",	// user
            "t5.tab",// name
            2048,	// block length
            155,	// record length
            13,
            155,
            null,
            INDEXES_COLUMNS,
            new DBMeta[]{mkxf},
            session.catMeta).makeTable(this, 0);

        // ndxp, like ndxr, goes through mkr. In pndx its current record supplies the key for the
        // keyp lookup.
        ndxp = new DBMetaVariable(DBUserCatalog.id,
            "",	// user
            "t5.tab",// name
            2048,	// block length
            155,	// record length
            13,
            155,
            null,
            INDEXES_COLUMNS,
            new DBMeta[]{mkr},
            session.catMeta).makeTable(this, 0);

        // INDKEYS.TAB
        KeyDescr[] kdk = {
            new KeyDescr((byte) 69,
            10,
            1,
            true), 	// catalog key

            new KeyDescr((byte) 69,
            10,
            11,
            true),

            new KeyDescr((byte) 69,
            10,
            21,
            true),

            new KeyDescr((byte) 19,
            5,
            41,
            true)
        };
        // The fourth key part is type 19, length 5, at position 41 (INDKEYS entry 4). The index
        // record length is therefore 10 + 10 + 10 + 5 + 9 = 44.
        DBMetaKeyed mk2 = new DBMetaKeyed(DBUserCatalog.idx,
            "",
            "n2054.ndx",// name
            512,	// block length
            44,		// record length
            0,
            0,
            null,
            1,
            kdk,
            session.indexMeta);
        // t6 has record length 48, which is 46 + 2 from entry 5, and four type-69 columns, entries
        // 0 to 3.
        DBMetaVariable mkt2 = new DBMetaVariable(DBUserCatalog.id,
            "",
            "t6.tab",	// name
            512,		// block length
            48,		// record length
            4,
            48,
            null,
            INDKEYS_COLUMNS,
            new DBMeta[]{mk2},
            session.catMeta);

        // keyk and keyp come from one DBMetaVariable but are separate tables, so kndx and pndx
        // each read their own INDKEYS buffer.
        keyk = mkt2.makeTable(this, 0);
        keyp = mkt2.makeTable(this, 0);

        // T7.TAB
        KeyDescr[] kdv = {
            new KeyDescr((byte) 69,
            10,
            1,
            true), 	// catalog name

            new KeyDescr((byte) 69,
            10,
            11,
            true),

            new KeyDescr((byte) 69,
            10,
            21,
            true)
        };

        // The views index keys VIEWS_COLUMNS entries 0 to 2. vdt's key and filter match these
        // against the catalog name, binds[1] and binds[0].
        DBMetaKeyed mki4 = new DBMetaKeyed(DBUserCatalog.idx,
            "",
            "n4096.ndx",// name
            512,	// block length
            39,		// record length
            0,
            0,
            null,
            1,
            kdv,
            session.indexMeta);
        // This is the only table description here that passes a DBMetaObject ("t7.dat", built with
        // DBUserCatalog.ido) where the others pass null. Its column entry 3 has width 65536.
        DBMetaVariable mkv = new DBMetaVariable(DBUserCatalog.id,
            "",
            "t7.tab",	// name
            512,		// block length
            53,		// record length
            5,
            53,
            new DBMetaObject(DBUserCatalog.ido, "", "t7.dat"),
            VIEWS_COLUMNS,
            new DBMeta[]{mki4},
            session.catMeta);

        view = mkv.makeTable(this, 0);
        // create linked list
        tab.link = attr;
        attr.link = alla;
        alla.link = type;
        type.link = ndxp;
        ndxp.link = keyp;
        keyp.link = ndxk;
        ndxk.link = keyk;
        keyk.link = ndxr;
        ndxr.link = ndxx;
        ndxx.link = ndxf;
        ndxf.link = view;
        // view.link must read head before the next line replaces it. Swapping the two lines would
        // link view back to tab, forming a loop, and drop the earlier list.
        view.link = head;
        head = tab;
        try {
            // open() is called only after every catalog table is in the list.
            open();
        } catch (DBException ti) {
            // Any DBException from open() is rethrown as a new DBException with code 144 and the
            // original's toString() text, so the tree builders below never run after a failed
            // open.
            throw new DBException(144, ti.toString());
        }

        // The builders run after open() because each passes a table's head field, as it stands at
        // that moment, into ExecIndex.
        tabMake();
        attrMake();
        ndxMake();
        viewMake();
    }

    /**
     * One-time build of the column and datatype lookup trees
     */
    protected void attrMake() {
        // catalog column matches the session catalog
        Interpretable[] s1 = new Interpretable[3];
        // In most test arrays, the compared value is at [0], the record field at [1] and compEq at
        // [2]. When a fourth slot is present, it holds a StackLogf from makeOp that links the test
        // to the previous array, so s1, s2 and l2 form one chain with l2 outermost.
        s1[2] = compEq;
        // StackBuffer(alla, ...) reads from the alla table rather than attr, so this chain serves
        // only allattr.
        s1[1] = new StackBuffer(alla,
            COLUMNS_COLUMNS[0], 1);
        // session.catalogName is read once, here, into a StackLiteral that the tree keeps.
        s1[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));

        // second column matches binds[1], combined with the test above
        Interpretable[] s2 = new Interpretable[4];
        s2[2] = compEq;
        s2[1] = new StackBuffer(alla,
            COLUMNS_COLUMNS[1], 1);
        // Every key in this class that takes binds places binds[1] before binds[0], matching the
        // order of the index parts, entry 1 and then entry 2.
        s2[0] = binds[1];
        s2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s1);

        Interpretable[] l2 = new Interpretable[4];
        l2[2] = compEq;
        l2[1] = new StackBuffer(alla,
            COLUMNS_COLUMNS[2], 1);
        l2[0] = binds[0];
        l2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s2);

        // catalog-level key into index
        Interpretable[] s6 = new Interpretable[3];
        // s6 supplies three values to alla's four-part index, matching kd1's first three parts
        // (entries 0 to 2).
        s6[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));
        s6[1] = binds[1];
        s6[2] = binds[0];

        // allattr outputs entries 3, 10, 4, 9, 5, 6 and 7. adt's list below is the same without
        // entry 3.
        Interpretable[] sc1 = new Interpretable[7];
        sc1[0] = new StackBuffer(alla,
            COLUMNS_COLUMNS[3], 1);
        sc1[1] = new StackBuffer(alla,
            COLUMNS_COLUMNS[10], 1);
        sc1[2] = new StackBuffer(alla,
            COLUMNS_COLUMNS[4], 1);
        sc1[3] = new StackBuffer(alla,
            COLUMNS_COLUMNS[9], 1);
        sc1[4] = new StackBuffer(alla,
            COLUMNS_COLUMNS[5], 1);
        sc1[5] = new StackBuffer(alla,
            COLUMNS_COLUMNS[6], 1);
        sc1[6] = new StackBuffer(alla,
            COLUMNS_COLUMNS[7], 1);

        // The ExecIndex takes the table, its head, the key values and the filter chain. ExecExec
        // pairs it with the output list.
        allattr = new ExecExec(new ExecIndex(alla,
            alla.head,
            s6,
            l2),
            sc1);

        // build trees for a single column search
        Interpretable[] as = new Interpretable[3];
        // The single-column tree repeats the chain above on attr and adds l3, which tests entry 3
        // against binds[2].
        as[2] = compEq;
        as[1] = new StackBuffer(attr,
            COLUMNS_COLUMNS[0], 1);
        as[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));

        Interpretable[] as2 = new Interpretable[4];
        as2[2] = compEq;
        as2[1] = new StackBuffer(attr,
            COLUMNS_COLUMNS[1], 1);
        as2[0] = binds[1];
        as2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(as);

        l2 = new Interpretable[4];
        l2[2] = compEq;
        l2[1] = new StackBuffer(attr,
            COLUMNS_COLUMNS[2], 1);
        l2[0] = binds[0];
        l2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(as2);

        Interpretable[] l3 = new Interpretable[4];
        l3[2] = compEq;
        l3[1] = new StackBuffer(attr,
            COLUMNS_COLUMNS[3], 1);
        // binds[2] is also the fourth value of s3, so the filter and the key both fix COLUMNS
        // entry 3, the last part of kd1.
        l3[0] = binds[2];
        l3[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(l2);

        // full unique key into the index
        Interpretable[] s3 = new Interpretable[4];
        s3[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));
        s3[1] = binds[1];
        s3[2] = binds[0];
        s3[3] = binds[2];

        Interpretable[] l4 = new Interpretable[6];
        l4[0] = new StackBuffer(attr,
            COLUMNS_COLUMNS[10], 1);
        l4[1] = new StackBuffer(attr,
            COLUMNS_COLUMNS[4], 1);
        l4[2] = new StackBuffer(attr,
            COLUMNS_COLUMNS[9], 1);
        l4[3] = new StackBuffer(attr,
            COLUMNS_COLUMNS[5], 1);
        l4[4] = new StackBuffer(attr,
            COLUMNS_COLUMNS[6], 1);
        l4[5] = new StackBuffer(attr,
            COLUMNS_COLUMNS[7], 1);

        // adt's key fills all four index parts, unlike allattr's.
        adt = new ExecExec(new ExecIndex(attr,
            attr.head,
            s3,
            l3),
            l4);

        // build trees for datatype search
        Interpretable[] ds = new Interpretable[3];
        // ddt has the same shape as adt, but over the type table: it tests DATATYPES entries 0 to
        // 3 and keys on the catalog name, binds[1], binds[0] and binds[2].
        ds[2] = compEq;
        ds[1] = new StackBuffer(type,
            DATATYPES_COLUMNS[0], 1);
        ds[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));

        Interpretable[] ds2 = new Interpretable[4];
        ds2[2] = compEq;
        ds2[1] = new StackBuffer(type,
            DATATYPES_COLUMNS[1], 1);
        ds2[0] = binds[1];
        ds2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(ds);

        Interpretable[] ds3 = new Interpretable[4];
        ds3[2] = compEq;
        ds3[1] = new StackBuffer(type,
            DATATYPES_COLUMNS[2], 1);
        ds3[0] = binds[0];
        ds3[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(ds2);

        Interpretable[] ds4 = new Interpretable[4];
        // ds4 puts the field at [0] and binds[2] at [1], the reverse of the other tests in this
        // class, with compEq still at [2].
        ds4[0] = new StackBuffer(type,
            DATATYPES_COLUMNS[3], 1);
        ds4[1] = binds[2];
        ds4[2] = compEq;
        ds4[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(ds3);

        Interpretable[] dk = new Interpretable[4];
        dk[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));
        dk[1] = binds[1];
        dk[2] = binds[0];
        dk[3] = binds[2];

        Interpretable[] dc = new Interpretable[5];
        // ddt outputs entries 4, 8, 6, 7 and 5. Entries 5 to 8 are the type-19, width-5 columns at
        // positions 81 to 96, and they are read out of position order.
        dc[0] = new StackBuffer(type,
            DATATYPES_COLUMNS[4], 1);
        dc[1] = new StackBuffer(type,
            DATATYPES_COLUMNS[8], 1);
        dc[2] = new StackBuffer(type,
            DATATYPES_COLUMNS[6], 1);
        dc[3] = new StackBuffer(type,
            DATATYPES_COLUMNS[7], 1);
        dc[4] = new StackBuffer(type,
            DATATYPES_COLUMNS[5], 1);

        ddt = new ExecExec(new ExecIndex(type,
            type.head,
            dk,
            ds4),
            dc);
    }

    /**
     * Fetches the table record with the given tag and pushes its fields
     * onto the stack.
     */
    protected boolean fetchTable(ValueStack vs, long attr_ndx) throws DBException {
        // A fetchBase result of 0 counts as success. On any other result nothing is pushed and
        // false is returned, so the value stack is left as it was.
        boolean ok = tab.fetchBase(attr_ndx, false) == 0;
        if (ok) {
            // The first twelve pushes repeat tdt's output order: entries 5, 4, 9 and 10, the tag,
            // then 8, 7, 6, 11, 12, 13 and 3. The positions are taken straight from
            // TABLES_COLUMNS, and the last two pushes, at positions 21 and 11, add entries 2 and
            // 1.
            vs.pushValue(tab.getValue((byte) 19, tab.getDisp(78), 5));
            vs.pushValue(tab.getValue((byte) 19, tab.getDisp(73), 5));
            // Width 132 matches TABLES_COLUMNS entry 9, (69, 132, 41), one of the two wider
            // type-69 entries along with entry 12.
            vs.pushValue(tab.getValue((byte) 69, tab.getDisp(41), 132));
            vs.pushValue(tab.getValue((byte) 17, tab.getDisp(93), 2));
            // The tag is pushed as type 20 with attr_ndx boxed as a Long, in the slot where tdt
            // uses StackTag(tab).
            vs.pushValue((byte) 20, new Long(attr_ndx));
            vs.pushValue(tab.getValue((byte) 69, tab.getDisp(31), 128));
            vs.pushValue(tab.getValue((byte) 19, tab.getDisp(88), 5));
            vs.pushValue(tab.getValue((byte) 19, tab.getDisp(83), 5));
            vs.pushValue(tab.getValue((byte) 69, tab.getDisp(51), 128));
            vs.pushValue(tab.getValue((byte) 69, tab.getDisp(61), 132));
            vs.pushValue(tab.getValue((byte) 17, tab.getDisp(95), 2));
            vs.pushValue(tab.getValue((byte) 17, tab.getDisp(71), 2));
            vs.pushValue(tab.getValue((byte) 69, tab.getDisp(21), 128));
            vs.pushValue(tab.getValue((byte) 69, tab.getDisp(11), 128));
        }
        return ok;
    }

    /**
     * Build the table lookup tree
     */
    protected void tabMake() {
        // catalog column matches the session catalog
        Interpretable[] s1 = new Interpretable[3];
        // The filter chain repeats the key's three comparisons on each record: entry 0 against the
        // catalog name, entry 1 against binds[1] and entry 2 against binds[0].
        s1[2] = compEq;
        s1[1] = new StackBuffer(tab, TABLES_COLUMNS[0], 1);
        s1[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));

        Interpretable[] s2 = new Interpretable[4];
        s2[2] = compEq;
        s2[1] = new StackBuffer(tab, TABLES_COLUMNS[1], 1);
        s2[0] = binds[1];
        s2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s1);

        Interpretable[] l2 = new Interpretable[4];
        l2[2] = compEq;
        l2[1] = new StackBuffer(tab, TABLES_COLUMNS[2], 1);
        l2[0] = binds[0];
        l2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s2);

        // catalog-level key into index
        Interpretable[] s6 = new Interpretable[3];
        s6[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));
        s6[1] = binds[1];
        s6[2] = binds[0];

        // tdt yields twelve fields per match, the same sequence fetchTable pushes for a single
        // record chosen by tag.
        Interpretable[] sc1 = new Interpretable[12];
        sc1[0] = new StackBuffer(tab, TABLES_COLUMNS[5], 1);
        sc1[1] = new StackBuffer(tab, TABLES_COLUMNS[4], 1);
        sc1[2] = new StackBuffer(tab, TABLES_COLUMNS[9], 1);
        sc1[3] = new StackBuffer(tab, TABLES_COLUMNS[10], 1);
        // Slot 4 holds the record's tag, the same slot where fetchTable pushes attr_ndx.
        sc1[4] = new StackTag(tab);
        sc1[5] = new StackBuffer(tab, TABLES_COLUMNS[8], 1);
        sc1[6] = new StackBuffer(tab, TABLES_COLUMNS[7], 1);
        sc1[7] = new StackBuffer(tab, TABLES_COLUMNS[6], 1);
        sc1[8] = new StackBuffer(tab, TABLES_COLUMNS[11], 1);
        sc1[9] = new StackBuffer(tab, TABLES_COLUMNS[12], 1);
        sc1[10] = new StackBuffer(tab, TABLES_COLUMNS[13], 1);
        sc1[11] = new StackBuffer(tab, TABLES_COLUMNS[3], 1);

        // tdt keys on the catalog name, binds[1] and binds[0] through the TABLES index (entries 0
        // to 2).
        tdt = new ExecExec(new ExecIndex(tab,
            tab.head,
            s6,
            l2),
            sc1);
    }

    /**
     * Builds vdt. The views table is keyed and filtered on VIEWS entries 0 to 2 (catalog name,
     * binds[1], binds[0]), and each match yields entries 3, 4 and 5, where entry 3 is the
     * width-65536 column.
     */
    protected void viewMake() {
        // catalog column matches the session catalog
        Interpretable[] s1 = new Interpretable[3];
        s1[2] = compEq;
        s1[1] = new StackBuffer(view,
            VIEWS_COLUMNS[0], 1);
        s1[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));

        Interpretable[] s2 = new Interpretable[4];
        s2[2] = compEq;
        s2[1] = new StackBuffer(view,
            VIEWS_COLUMNS[1], 1);
        s2[0] = binds[1];
        s2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s1);

        Interpretable[] l2 = new Interpretable[4];
        l2[2] = compEq;
        l2[1] = new StackBuffer(view,
            VIEWS_COLUMNS[2], 1);
        l2[0] = binds[0];
        l2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s2);

        // catalog-level key into index
        Interpretable[] s6 = new Interpretable[3];
        s6[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));
        s6[1] = binds[1];
        s6[2] = binds[0];

        Interpretable[] sc1 = new Interpretable[3];
        sc1[0] = new StackBuffer(view,
            VIEWS_COLUMNS[3], 1);
        sc1[1] = new StackBuffer(view,
            VIEWS_COLUMNS[4], 1);
        sc1[2] = new StackBuffer(view,
            VIEWS_COLUMNS[5], 1);

        vdt = new ExecExec(new ExecIndex(view,
            view.head,
            s6,
            l2),
            sc1);
    }

    /**
     * Builds five trees over t5.tab, two of them products with t6.tab. Each tree reads through its
     * own DBTable object, so no two trees share a record buffer.
     */
    protected void ndxMake() {
        // primary index lookup: catalog column matches the session catalog
        Interpretable[] s1 = new Interpretable[3];
        // pndx's first lookup matches INDEXES entries 3 to 5, the parts of mkr, against the
        // catalog name, binds[1] and binds[0].
        s1[2] = compEq;
        s1[1] = new StackBuffer(ndxp,
            INDEXES_COLUMNS[3], 1);
        s1[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));

        Interpretable[] s2 = new Interpretable[4];
        s2[2] = compEq;
        s2[1] = new StackBuffer(ndxp,
            INDEXES_COLUMNS[4], 1);
        s2[0] = binds[1];
        s2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s1);

        Interpretable[] l2 = new Interpretable[4];
        l2[2] = compEq;
        l2[1] = new StackBuffer(ndxp,
            INDEXES_COLUMNS[5], 1);
        l2[0] = binds[0];
        l2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s2);

        // catalog-level key into index
        Interpretable[] s6 = new Interpretable[3];
        s6[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));
        s6[1] = binds[1];
        s6[2] = binds[0];

        // joins the indexes' keys
        Interpretable[] s4c = new Interpretable[3];
        // The join chain compares entries 0 to 2 of the ndxp record with entries 0 to 2 of the
        // keyp record. s4e then adds the test that keyp entry 4 equals 1.
        s4c[0] = new StackBuffer(ndxp,
            INDEXES_COLUMNS[0], 1);
        s4c[1] = new StackBuffer(keyp,
            INDKEYS_COLUMNS[0], 1);
        s4c[2] = compEq;

        Interpretable[] s4b = new Interpretable[4];
        s4b[0] = new StackBuffer(ndxp,
            INDEXES_COLUMNS[1], 1);
        s4b[1] = new StackBuffer(keyp,
            INDKEYS_COLUMNS[1], 1);
        s4b[2] = compEq;
        s4b[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s4c);

        Interpretable[] s4d = new Interpretable[4];
        s4d[0] = new StackBuffer(ndxp,
            INDEXES_COLUMNS[2], 1);
        s4d[1] = new StackBuffer(keyp,
            INDKEYS_COLUMNS[2], 1);
        s4d[2] = compEq;
        s4d[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s4b);

        // only the first key of each index
        Interpretable[] s4e = new Interpretable[4];
        // The literal is type 19, the same type as INDKEYS entry 4, (19, 5, 41), and s4k below
        // uses the same value as its last key part.
        s4e[0] = new StackLiteral(
            new ValueDescr((byte) 19, new Long(1)));
        s4e[1] = new StackBuffer(keyp,
            INDKEYS_COLUMNS[4], 1);
        s4e[2] = compEq;
        s4e[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s4d);

        // s4k builds keyp's key from the current ndxp record's entries 0 to 2 plus 1. The keyp
        // lookup in s7a[1] therefore depends on the ndxp record that s7a[0] has reached, which is
        // why the order within s7a matters.
        Interpretable[] s4k = new Interpretable[4];
        s4k[0] = new StackBuffer(ndxp,
            INDEXES_COLUMNS[0], 1);
        s4k[1] = new StackBuffer(ndxp,
            INDEXES_COLUMNS[1], 1);
        s4k[2] = new StackBuffer(ndxp,
            INDEXES_COLUMNS[2], 1);
        s4k[3] = new StackLiteral(
            new ValueDescr((byte) 19, new Long(1)));

        Executable[] s7a = new Executable[2];
        s7a[0] = new ExecIndex(ndxp,
            ndxp.head,
            s6,
            l2);
        s7a[1] = new ExecIndex(keyp,
            keyp.head,
            s4k,
            s4e);

        // joins the product with the requested column
        Interpretable[] sj = new Interpretable[3];
        // sj is the product's join test. In pndx, binds[2] is compared with INDKEYS entry 3,
        // whereas kndx compares binds[2] with entry 4.
        sj[0] = binds[2];
        sj[1] = new StackBuffer(keyp,
            INDKEYS_COLUMNS[3], 1);
        sj[2] = compEq;

        Interpretable[] sc2 = new Interpretable[2];
        // pndx outputs INDEXES entries 2 and 9 from the ndxp record.
        sc2[0] = new StackBuffer(ndxp,
            INDEXES_COLUMNS[2], 1);
        sc2[1] = new StackBuffer(ndxp,
            INDEXES_COLUMNS[9], 1);

        pndx = new ExecExec(new ExecProd(s7a, sj, 0), sc2);

        // index keys lookup
        Interpretable[] s3c = new Interpretable[3];
        // kndx's keyk chain tests INDKEYS entries 0, 1, 2 and 4 against the catalog name,
        // binds[1], binds[0] and binds[2]. s3 keys on the same four values in kdk's order.
        s3c[2] = compEq;
        s3c[1] = new StackBuffer(keyk, INDKEYS_COLUMNS[0], 1);
        s3c[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));

        Interpretable[] s3b = new Interpretable[4];
        s3b[2] = compEq;
        s3b[1] = new StackBuffer(keyk, INDKEYS_COLUMNS[1], 1);
        s3b[0] = binds[1];
        s3b[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s3c);

        Interpretable[] s3a = new Interpretable[4];
        s3a[2] = compEq;
        s3a[1] = new StackBuffer(keyk, INDKEYS_COLUMNS[2], 1);
        s3a[0] = binds[0];
        s3a[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s3b);

        Interpretable[] s3d = new Interpretable[4];
        s3d[2] = compEq;
        s3d[1] = new StackBuffer(keyk, INDKEYS_COLUMNS[4], 1);
        s3d[0] = binds[2];
        s3d[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s3a);

        // catalog, user, index name, key number (unique key)
        Interpretable[] s3 = new Interpretable[4];
        s3[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));
        s3[1] = binds[1];
        s3[2] = binds[0];
        s3[3] = binds[2];

        Interpretable[] sk = new Interpretable[3];
        sk[2] = compEq;
        // The ndxk side is looked up through mkx by INDEXES entries 0 to 2, using the same catalog
        // name, binds[1] and binds[0]. Both halves of kndx are therefore fixed by the binds, and
        // neither reads the other's buffer.
        sk[1] = new StackBuffer(ndxk, INDEXES_COLUMNS[0], 1);
        sk[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));

        Interpretable[] sk1 = new Interpretable[4];
        sk1[2] = compEq;
        sk1[1] = new StackBuffer(ndxk, INDEXES_COLUMNS[1], 1);
        sk1[0] = binds[1];
        sk1[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(sk);

        Interpretable[] sk2 = new Interpretable[4];
        sk2[2] = compEq;
        sk2[1] = new StackBuffer(ndxk, INDEXES_COLUMNS[2], 1);
        sk2[0] = binds[0];
        sk2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(sk1);

        Interpretable[] sk3 = new Interpretable[3];
        sk3[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));
        sk3[1] = binds[1];
        sk3[2] = binds[0];

        Executable[] s3e = new Executable[2];
        s3e[0] = new ExecIndex(keyk, keyk.head, s3, s3d);
        s3e[1] = new ExecIndex(ndxk, ndxk.head, sk3, sk2);

        Interpretable[] sc1 = new Interpretable[3];
        sc1[0] = new StackBuffer(keyk, INDKEYS_COLUMNS[5], 1);
        sc1[1] = new StackBuffer(ndxk, INDEXES_COLUMNS[5], 1);
        sc1[2] = new StackBuffer(keyk, INDKEYS_COLUMNS[3], 1);

        // Unlike pndx, kndx passes null as the join test. Its output mixes INDKEYS entries 5 and 3
        // with INDEXES entry 5.
        kndx = new ExecExec(new ExecProd(s3e, null, 0), sc1);

        // indexes of a table
        Interpretable[] s5d = new Interpretable[3];
        s5d[2] = compEq;
        // rndx matches INDEXES entries 3 to 5 through mkr, like pndx's first lookup but without
        // t6.tab.
        s5d[1] = new StackBuffer(ndxr, INDEXES_COLUMNS[3], 1);
        s5d[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));

        Interpretable[] s5c = new Interpretable[4];
        s5c[2] = compEq;
        s5c[1] = new StackBuffer(ndxr, INDEXES_COLUMNS[4], 1);
        s5c[0] = binds[1];
        s5c[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s5d);

        Interpretable[] s5b = new Interpretable[4];
        s5b[2] = compEq;
        s5b[1] = new StackBuffer(ndxr, INDEXES_COLUMNS[5], 1);
        s5b[0] = binds[0];
        s5b[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s5c);

        // catalog-level key into index
        Interpretable[] s5 = new Interpretable[3];
        s5[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));
        s5[1] = binds[1];
        s5[2] = binds[0];

        sc1 = new Interpretable[4];
        sc1[0] = new StackBuffer(ndxr, INDEXES_COLUMNS[2], 1);
        sc1[1] = new StackBuffer(ndxr, INDEXES_COLUMNS[8], 1);
        sc1[2] = new StackBuffer(ndxr, INDEXES_COLUMNS[7], 1);
        // rndx outputs entries 2, 8 and 7, followed by the record tag.
        sc1[3] = new StackTag(ndxr);

        rndx = new ExecExec(new ExecIndex(ndxr,
            ndxr.head,
            s5,
            s5b),
            sc1);

        // index by name
        Interpretable[] s7d = new Interpretable[3];
        s7d[2] = compEq;
        // xndx matches INDEXES entries 0 to 2 through mkx, like kndx's ndxk side.
        s7d[1] = new StackBuffer(ndxx, INDEXES_COLUMNS[0], 1);
        s7d[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));

        Interpretable[] s7c = new Interpretable[4];
        s7c[2] = compEq;
        s7c[1] = new StackBuffer(ndxx, INDEXES_COLUMNS[1], 1);
        s7c[0] = binds[1];
        s7c[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s7d);

        Interpretable[] s7b = new Interpretable[4];
        s7b[2] = compEq;
        s7b[1] = new StackBuffer(ndxx, INDEXES_COLUMNS[2], 1);
        s7b[0] = binds[0];
        s7b[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(s7c);

        // catalog-level key into index
        Interpretable[] s7 = new Interpretable[3];
        s7[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));
        s7[1] = binds[1];
        s7[2] = binds[0];

        sc1 = new Interpretable[15];
        // xndx outputs fifteen values in this order: entries 12, 11, 14, 15, 9 and 10, the tag,
        // entry 13, two literal zeros, then entries 16, 17, 3, 4 and 5.
        sc1[0] = new StackBuffer(ndxx, INDEXES_COLUMNS[12], 1);
        sc1[1] = new StackBuffer(ndxx, INDEXES_COLUMNS[11], 1);
        sc1[2] = new StackBuffer(ndxx, INDEXES_COLUMNS[14], 1);
        sc1[3] = new StackBuffer(ndxx, INDEXES_COLUMNS[15], 1);
        sc1[4] = new StackBuffer(ndxx, INDEXES_COLUMNS[9], 1);
        sc1[5] = new StackBuffer(ndxx, INDEXES_COLUMNS[10], 1);
        sc1[6] = new StackTag(ndxx);
        sc1[7] = new StackBuffer(ndxx, INDEXES_COLUMNS[13], 1);
        // Slots 8 and 9 are type-17 literals with value 0, so they are the same for every record
        // and are not read from ndxx.
        sc1[8] = new StackLiteral(new ValueDescr((byte) 17, new Long(0)));
        sc1[9] = new StackLiteral(new ValueDescr((byte) 17, new Long(0)));
        sc1[10] = new StackBuffer(ndxx, INDEXES_COLUMNS[16], 1);
        sc1[11] = new StackBuffer(ndxx, INDEXES_COLUMNS[17], 1);
        sc1[12] = new StackBuffer(ndxx, INDEXES_COLUMNS[3], 1);
        sc1[13] = new StackBuffer(ndxx, INDEXES_COLUMNS[4], 1);
        sc1[14] = new StackBuffer(ndxx, INDEXES_COLUMNS[5], 1);

        xndx = new ExecExec(new ExecIndex(ndxx,
            ndxx.head,
            s7,
            s7b),
            sc1);

        // foreign keys referring to an index
        Interpretable[] si4 = new Interpretable[3];
        si4[2] = compEq;
        // fndx matches INDEXES entries 6 to 8, the parts of mkxf, against the catalog name,
        // binds[1] and binds[0].
        si4[1] = new StackBuffer(ndxf, INDEXES_COLUMNS[6], 1);
        si4[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));

        Interpretable[] si3 = new Interpretable[4];
        si3[2] = compEq;
        si3[1] = new StackBuffer(ndxf, INDEXES_COLUMNS[7], 1);
        si3[0] = binds[1];
        si3[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(si4);

        Interpretable[] si2 = new Interpretable[4];
        si2[2] = compEq;
        si2[1] = new StackBuffer(ndxf, INDEXES_COLUMNS[8], 1);
        si2[0] = binds[0];
        si2[3] = ((StackLogf) makeOp(new StackLogf(), 0)).set(si3);

        // key into the foreign index
        Interpretable[] si1 = new Interpretable[3];
        si1[0] = new StackLiteral(
            new ValueDescr((byte) 69, session.catalogName));
        si1[1] = binds[1];
        si1[2] = binds[0];

        sc1 = new Interpretable[5];
        // fndx outputs entries 2, 4, 5 and 10, plus the tag of each matching ndxf record.
        sc1[0] = new StackBuffer(ndxf, INDEXES_COLUMNS[2], 1);
        sc1[1] = new StackBuffer(ndxf, INDEXES_COLUMNS[4], 1);
        sc1[2] = new StackBuffer(ndxf, INDEXES_COLUMNS[5], 1);
        sc1[3] = new StackBuffer(ndxf, INDEXES_COLUMNS[10], 1);
        sc1[4] = new StackTag(ndxf);

        fndx = new ExecExec(new ExecIndex(ndxf,
            ndxf.head,
            si1,
            si2),
            sc1);
    }
}
