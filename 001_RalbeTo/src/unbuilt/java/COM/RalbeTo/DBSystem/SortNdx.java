/*
 * Sorts key/tag pairs externally through temporary pages of an index file, and can leave a b-tree
 * behind for binary search. Each build call with a nonzero tag stores one row into an in-memory
 * chunk. When the chunk fills, sort() orders it and writes it as a chain of key pages, and the
 * chain's head goes into a chained tag list. The closing build call with tag 0 merges those runs
 * up to mergeMax at a time, repeating until few enough remain; under INDEX or REPEATABLE it writes
 * one chain and builds index levels over it through index(). nextSort then yields rows by walking
 * that chain or by merging the remaining runs on the fly, with pages read once being reused
 * through freeList.
 */
package COM.RalbeTo.DBSystem;

public class SortNdx extends Keyed implements DBAccessor, Sortable, Loadable
{
    protected static DBIndirectClass sortKeyed = new DBIndirectClass(
        "COM.RalbeTo.DBSystem.SortKeyed2" ,
        8);
    static
    {
        // Falls back to SortKeyed1 when the SortKeyed2 class could not be obtained; start()
        // instantiates whichever one remains.
        if (sortKeyed.getIndirectClass() == null)
        {
            sortKeyed = new DBIndirectClass(
                "COM.RalbeTo.DBSystem.SortKeyed1" ,
                8);
        }
    }

    public Sortable   link = null;                  // Next in link chain

    DBTableVariable   tab;                          // Underlying table
    protected KeyedRec      key = null;                     // Load key/tag pairs into this
    protected DBMetaKeyed   meta = null;                    // Meta for this
    protected DBFileIndex   file = null;                    // Underlying file

    protected KeyedTag[]    entries;                        // List of key/tag pairs in chunk
    protected KeyedRec[]    merge;                          // Merge buffer
    protected int           entriesUsed;                    // Entries used in above (single chunk)

    protected int           keysUsed;                       // Keys stored in current page
    protected long          keysBegin;                      // First key page
    protected long          keysNext;                       // Next key page
    protected long          keysLast;                       // Last key page (identifying keys)
    protected int           blkLen;                         // Block length
    protected int           recLen;                         // Length of collected records
    protected int           preSize;                        // Size before keys and after block header
    protected int           pageRecs;                       // Keys per page
    protected int           recPtr;                         // Count rec's in current block while scanning
    protected long          curPtr;                         // Offset pointer of current key rec

    protected int           mergeMax;                       // Number of merge path(s) used
    protected byte[]        data;                           // Temporary page buffer
    protected byte[]        tagData;                        // Merge phase
    protected long          tagBegin;                       // Pointer to tag list from build() thru merge corrolation
    protected int           tagCount;                       // Count of tag list entries
    protected long          inputTag;                       // Current tag page during merge
    protected int           inputCount;                     // Tags remaining in tag list during merge
    protected int           inputSize;                      // Entries loaded in merge buffer
    protected int           inputNext;                      // Tags done in current page during merge
    protected int           mergerMax;                      // Tags that can be merged in a single pass
    protected int           mergeOffset;                    // Key currently being read from merge
    protected long          freeList = 0;                   // Free page list headed by this word (blk.lnk of page)

    protected long          topLevel;                       // Root page of temporary index
    protected int           mode;                           // Operation mode
    protected int           level;                          // Level collected to
    protected boolean       overflow;                       // Index recursion overflow

    /**
     * Flags from Sortable (DISTINCT, REPEATABLE, INDEX) given to start; build may add REPEATABLE
     * when there is at most one run.
     */
    protected int           sortMode;

    /**
     * True once build has produced a single final chain; nextSort then walks the stored base
     * chain, and nextKeyedRec keeps pages instead of freeing them.
     */
    protected boolean       indexed;
    /**
     * DISTINCT flag: merge() skips records that compare equal to the last one it returned.
     */
    protected boolean       distinct;
    /**
     * Low bit of the keyed mode; with INDEX, build returns 4 when it meets a duplicate key.
     */
    protected boolean       unique;

    protected SortKeyed     sort;

    public SortNdx()
    {
        super(null);
    }

    public SortNdx(DBMetaKeyed meta , DBTableVariable tab)
    {
        super(meta.keyExp , meta.scount);
        this.tab = tab;
        this.meta = meta;
        mode = meta.keyedMode;
        unique = (mode & 1) != 0;
        recLen = tab.recLen;
        blkLen = tab.blkLen;
        preSize = 42;
        // Slots per page: the space after the 42-byte header is rounded down to a multiple of 8,
        // then divided by the record length; e.g. blkLen 4096 and recLen 40 give 4054/8*8 = 4048,
        // then 4048/40 = 101 slots.
        pageRecs = (blkLen - preSize) / 8 * 8 / recLen;
        data = new byte[blkLen];
        tagData = new byte[blkLen];
    }

    /**
     * Adds one key/tag pair to the page buffer, first writing the buffer out as a chain page if
     * all pageRecs slots are taken.
     */
    protected void appendKey(Bufferable key , long tag)
        throws DBException
    {
        if (keysUsed == pageRecs)
        {
            flushKey(true);
        }
        int loc = keysUsed * recLen + preSize;
        // Slot layout is marker byte 64, then the 8-byte tag, then the key columns from copy();
        // trimTail counts used slots by this marker.
        data[loc] = 64;
        Value.putLong(tag , data , loc + 1);
        copy(key , loc);
        keysUsed++;
    }

    /**
     * Records the head page of a finished run in the tag list. A tag page holds its entry count as
     * an int at preSize and the 8-byte entries from preSize + 4; full pages link to the next
     * through the long at offset 34. tab.page stays on the page being filled between calls.
     */
    protected void appendTag(long keysBegin)
        throws DBException
    {
        byte[] data;
        int tagUsed;
        // First run: the list starts on a fresh page with a zero count, and tagBegin remembers
        // that page for the merge.
        if (tagBegin == 0)
        {
            file.removePage(tab);
            tab.page = appendTemp();
            tagBegin = tab.page.blkPtr;
            Value.putInt(0 , tab.page.data , preSize);
        }
        data = tab.page.data;
        tagUsed = Value.getInt(data , preSize);
        int tagLoc = 4 + (tagUsed * 8);
        // Capacity in bytes is the page's record count at offset 1 times recLen; when another
        // 8-byte entry would not fit, a new page takes over with a zero count.
        int tagMax = Value.getInt(data , 1) * recLen;
        if (tagLoc + 8 > tagMax)
        {
            DBPage page = appendTemp();
            // Chain the new tag page to the current one
            Value.putLong(page.blkPtr , data , 34);
            tab.page.update();
            file.removePage(tab);
            tab.page = page;
            tagUsed = 0;
            tagLoc = 4;
            data = page.data;
        }
        Value.putLong(keysBegin , data , tagLoc + preSize);
        Value.putInt(tagUsed + 1 , data , preSize);
        tab.page.update();
        tagCount++;
    }

    /**
     * Hands out a temporary page, reusing the head of freeList when there is one and otherwise
     * appending. The slot area is zeroed so stale 64 markers cannot inflate trimTail's count.
     */
    protected DBPageVariable appendTemp()
        throws DBException
    {
        tab.stnt.checkBreak();
        DBPageVariable page;
        if (freeList > 0)
        {
            page = (DBPageVariable)file.newPage(freeList);
            freeList = Value.getLong(page.data , 34);
            Value.putLong(0 , page.data , 34);
            page.update();
        }
        else
        {
            page = file.appendTemp();
        }
        Value.clear(page.data , preSize , pageRecs * recLen);
        return page;
    }

    /**
     * Runs only while file is null: a DBImplVariable over the meta's data space goes to
     * DBSystem.attach with this accessor, along with the meta object's data space if there is one.
     */
    protected void attach(DBStnt stnt)
        throws DBException
    {
        if (file == null)
        {
            DBSystem.attach(stnt ,
                            new DBImplVariable(stnt ,
                                           stnt.session.getDataSpace(
                                           meta.fileDataSpace ,
                                           meta.id.typeTab) ,
                                           meta ,
                                           (meta.metaObject != null)
                                           ? stnt.session.getDataSpace(
                                           meta.metaObject.fileDataSpace ,
                                           meta.metaObject.id.typeTab) : null ,
                                               meta.metaObject) ,
                        this);
        }
    }

    /**
     * A nonzero tag stores the row on the stack into the next chunk slot under that tag, after
     * spilling a full chunk as a sorted run. Tag zero finishes the sort and returns 0, or 4 when a
     * unique index finds a duplicate key.
     */
    public int build(ValueStack s , long pass)
        throws DBException
    {
        int r = 0;
        if (pass != 0)
        {
            if (entriesUsed == entries.length)
            {
                sort();
            }
            store(s , entries[entriesUsed] , count);
            entries[entriesUsed++].setTag(pass);
        }
        else
        {
            // entriesUsed is 0 here only if no row was ever built, because a full chunk is spilled
            // only when the next row arrives.
            boolean isEmpty = (entriesUsed == 0);
            if (entriesUsed > 0)
            {
                sort();
            }
            entries = null;
            indexed = false;
            file.removePage(tab);
            topLevel = 0;
            // With several runs, fewer merge paths than mergeMax are set up if there are fewer
            // runs than that.
            if (tagCount > 1)
            {
                if (tagCount < mergeMax)
                {
                    mergeMax = tagCount;
                }
                makeMerge(mergeMax);
                // Secondary passes: each output() merges up to merge.length runs into one new run,
                // and its head goes into a fresh tag list. E.g. 20 runs with 8 paths become 3 runs
                // (8, 8 and 4) before the final merge.
                while (tagCount > mergeMax)
                {
                    inputTag = tagBegin;
                    tagBegin = 0;
                    inputCount = tagCount;
                    tab.stnt.session.tracel(1 , 0 ,
                                            "secondary merge of " + inputCount);
                    tagCount = 0;
                    inputNext = 0;
                    while (inputNext < inputCount)
                    {
                        appendTag(output());
                    }
                    file.removePage(tab);
                }
                inputTag = tagBegin;
                inputCount = tagCount;
                inputNext = 0;
                tab.stnt.session.tracel(1 , 0 ,
                                        "primary merge of " + inputCount);
                // Without INDEX or REPEATABLE, the final merge is left for nextSort to do while
                // reading.
                if ((sortMode & (INDEX | REPEATABLE)) != 0)
                {
                    topLevel = output();
                }
            }
            else
            {
                // Zero or one run: REPEATABLE is forced so the result is read back as one stored
                // chain.
                if ((sortMode & (INDEX | REPEATABLE)) == 0)
                {
                    sortMode |= REPEATABLE;
                }
                // With one run, output() copies nothing and just returns that run's head page;
                // with no rows at all the file's root is used.
                if (!isEmpty && tagBegin != 0)
                {
                    inputTag = tagBegin;
                    inputCount = tagCount;
                    inputNext = 0;
                    tab.stnt.session.tracel(1 , 0 ,
                                            "primary' merge of " + inputCount);
                    topLevel = output();
                }
                else
                {
                    topLevel = file.getRoot();
                }
            }
            mode |= 0x1000;
            tab.stnt.session.tracel(1 , 0 ,
                                    "basic done: topLevel=" + topLevel +
                                    " keysLast=" + keysLast);
            // Trims the last key page to its used slot count and keeps the chain head as base;
            // under INDEX, index levels are then built above the chain.
            if ((sortMode & (INDEX | REPEATABLE)) != 0)
            {
                trimTail(keysLast);
                level = 1;
                long base = topLevel;
                indexed = true;
                if ((sortMode & INDEX) != 0)
                {
                    if (merge == null)
                    {
                        makeMerge(2);
                    }
                    KeyedRec last = new KeyedRec(this);
                    boolean isNew = true;
                    boolean dedup = true;
                    // Each outer pass walks the chain starting at topLevel and feeds every page to
                    // index(). When index() runs out of merge buffers it sets overflow, and the
                    // loop walks again from topLevel, which index() has moved to the highest page
                    // it opened.
                    do
                    {
                        overflow = false;
                        clearKeyedRec();
                        long next = topLevel;
                        do
                        {
                            nextKeyedRec(last , next);
                            // The uniqueness check runs only on the leaf pass. Every key in the
                            // page, up to the count at offset 1, is compared with the previous
                            // key, and a match under mask 0x22 (the mask merge() uses to drop
                            // duplicates) ends the build with 4.
                            if (dedup && unique)
                            {
                                int m = preSize +
                                    (Value.getInt(last.getData() , 1) *
                                     recLen);
                                for (int k = preSize; k < m; k += recLen)
                                {
                                    last.obtainKey(k);
                                    if (!isNew &&
                                        (compare(last , save , lcount) &
                                         0x22) != 0)
                                    {
                                        r = 4;
                                        break;
                                    }
                                    last.move(save);
                                    isNew = false;
                                }
                            }
                            // Byte 29 set means another page follows at this level; the long at
                            // offset 34 is its address.
                            next = (last.getData()[29] > 0)
                                ? Value.getLong(last.getData() , 34) : 0;
                            index(last , 0);
                            if (r != 0)
                            {
                                break;
                            }
                        }
                        while (next > 0);
                        dedup = false;
                    }
                    while (r == 0 && overflow);
                }
                // Stores the root page, the leaf chain head and the level count in the file header
                // for later reads.
                Value.putLong(topLevel , file.hdr , 532);
                Value.putLong(base , file.hdr , 540);
                Value.putInt(file.topLevel = level ,
                             file.hdr ,
                             512);
                file.cleanHdr();
                tab.stnt.session.tracel(1 , 0 ,
                                        "indexing done topLevel=" + topLevel +
                                        " base=" + base +
                                        " level=" + level +
                                        " err=" + r);
            }
        }
        return (r);
    }

    public void clear()
    {
        key.clear();
    }

    /**
     * Zeroing each tag makes index() open a new page at every level on the next pass.
     */
    protected void clearKeyedRec()
    {
        for (int m = 0; m < merge.length; m++)
        {
            merge[m].setTag(0);
        }
    }

    public void close()
        throws DBException
    {
        tab.close();
    }

    /**
     * Writes the key columns into the slot at disp. Column types 2, 69 and 70 go through
     * tab.putLocator, and other types are written by Value.toBytes into col.len bytes.
     */
    protected void copy(Bufferable key , int disp)
        throws DBException
    {
        // Skip the slot marker byte and the tag
        disp += 1 + 8;
        for (int k = 0; k < count; k++)
        {
            ColDescr col = keyExp[k];
            Value v = key.getValue(col.type , col.disp , col.len , (k == 0));
            switch (col.type)
            {
                case 2:
                case 69:
                case 70:
                    tab.putLocator(v , data , disp);
                    break;
                default:
                    v.toBytes(data , disp , col.len);
                    break;
            }
            disp += col.len;
        }
    }

    /**
     * remove() nulls file, so attach must run again before the object file and table can be
     * deleted.
     */
    public void delete(DBStnt stnt)
        throws DBException
    {
        remove();
        attach(stnt);
        if (file.objFileName != null)
        {
            DBFile.delete(file.objFileName);
        }
        tab.delete();
        DBSystem.remove(this);
    }

    /**
     * Writes the buffer to chain page keysNext, allocating the chain head on the first flush. flag
     * true means more keys follow: the next page is allocated now and linked at offset 34, with
     * byte 29 set. false ends the chain with link 0 and records the page in keysLast for trimTail.
     * The buffer is then cleared and keysNext advances.
     */
    protected void flushKey(boolean flag)
        throws DBException
    {
        if (keysBegin == 0)
        {
            DBPage keyOne = appendTemp();
            keysBegin = keysNext = keyOne.blkPtr;
            file.removePage(keyOne);
        }
        long nextPtr;
        if (flag)
        {
            DBPage keyNext = appendTemp();
            nextPtr = keyNext.blkPtr;
            file.removePage(keyNext);
        }
        else
        {
            nextPtr = 0;
            keysLast = keysNext;
        }
        DBPage keyPage = (DBPageVariable)file.newPage(keysNext);
        keyPage.data[29] = (byte)(flag ? 1 : 0);
        Value.putLong(nextPtr , keyPage.data , 34);
        Value.move(keyPage.data , preSize , data , preSize , keysUsed * recLen);
        keyPage.update();
        file.removePage(keyPage);
        Value.clear(data , preSize , keysUsed * recLen);
        keysUsed = 0;
        keysNext = nextPtr;
    }

    /**
     * Pushes the page onto freeList, threading the old head through offset 34, for appendTemp to
     * reuse.
     */
    protected void freeTemp(DBPageVariable page)
        throws DBException
    {
        Value.putLong(freeList , page.data , 34);
        freeList = page.blkPtr;
        page.update();
        file.removePage(page);
    }

    public DBAccessor getAccessor()
    {
        return tab;
    }

    public int getDisp(int n)
    {
        return key.getDisp(n);
    }

    public Sortable getLink()
    {
        return link;
    }

    public DBMeta getMeta()
    {
        return meta;
    }

    public String getName()
    {
        return tab.getName();
    }

    public DBResource getResource()
    {
        return file;
    }

    /**
     * Reads the tag page at inputTag into tagData and returns its entry count.
     */
    protected int getTagRec()
        throws DBException
    {
        DBPage tagPage = (DBPageVariable)file.newPage(inputTag);
        tagPage.fetch(0 , tagData);
        file.removePage(tagPage);
        return Value.getInt(tagData , preSize);
    }

    public Value getValue(byte type , int disp , int len)
    {
        return key.getValue(type , disp , len);
    }

    public Value getValue(byte type , int disp , int len , boolean zipLong)
    {
        return key.getValue(type , disp , len , zipLong);
    }

    /**
     * Adds the page held in key as an entry of the index page being built at this level, and
     * recurses upward when that page closes. merge[level] holds the page under construction, and
     * its tag is that page's address (zero when none is open). Byte 29 of key's page says whether
     * more pages follow at its level, and the int at 30 is a page's level. When no merge buffer is
     * left for the level above, overflow asks build for another pass.
     */
    protected void index(KeyedRec key , int level)
        throws DBException
    {
        if ((level + 1) < merge.length)
        {
            byte more = key.getData()[29];
            byte[] data = merge[level].getData();
            if (merge[level].getTag() > 0)
            {
                // On the first level above the leaves, a leaf whose first key equals the previous
                // leaf's first key (kept in save) adds no entry.
                if (Value.getInt(data , 30) == 2 && more > 0)
                {
                    key.obtainKey(preSize);
                    if ((compare(key , save , lcount) & 0x22) != 0)
                    {
                        return;
                    }
                    key.move(save);
                }
            }
            else
            {
                // No page is open here: if the incoming page also ends its level, it is the root,
                // so level records the height and nothing more is built.
                int lev = Value.getInt(key.getData() , 30);
                ++lev;
                if (more <= 0)
                {
                    this.level = lev - 1;
                    return;
                }
                // Opens a new page one level up and sets topLevel to it, so topLevel follows the
                // most recently opened page.
                DBPage page = appendTemp();
                page.fetch(0 , data);
                data[29] = 1;
                Value.putInt(lev , data , 30);
                merge[level].setUsed(0);
                merge[level].setTag(this.topLevel = page.blkPtr);
                file.removePage(page);
                if (lev == 2)
                {
                    key.obtainKey(preSize);
                    key.move(save);
                }
            }
            int used = merge[level].getUsed();
            long chain;
            // The open page closes when the incoming page is the last of its level or no slot is
            // left.
            if (more == 0 || used >= pageRecs)
            {
                data[29] = more;
                DBPageVariable page;
                if (more > 0)
                {
                    if (level == 0)
                    {
                        KeyedRec temp = merge[merge.length - 1];
                        Value.move(temp.getData() , 0 , key.getData() , 0 , blkLen);
                        temp.setTag(key.getTag());
                        key = temp;
                    }
                    DBPage aux = appendTemp();
                    chain = aux.blkPtr;
                    file.removePage(aux);
                }
                else
                {
                    chain = key.getTag();
                }
                Value.putLong(chain , data , 34);
                // The closed page becomes an entry one level up before its bytes from offset 29
                // (flag, level, link, slots) are written; the last page of a level is trimmed to
                // its used count.
                index(merge[level] , level + 1);
                page = (DBPageVariable)file.newPage(merge[level].getTag());
                Value.move(page.data , 29 , data , 29 ,
                           preSize - 29 + (used * recLen));
                if (more == 0)
                {
                    trimTail(page , used);
                }
                page.update();
                file.removePage(page);
                used = 0;
                merge[level].setTag(chain);
            }
            // The entry is the incoming page's first slot with the tag replaced by that page's
            // address, so a key leads to its child page. disp starts at the marker, so ++disp
            // reaches the tag and adding 8 reaches the keys.
            if (more > 0)
            {
                int disp = preSize + (used * recLen);
                Value.move(data , disp , key.getData() , preSize , recLen);
                Value.putLong(key.getTag() , data , ++disp);
                disp += 8;
                // Locator columns are rewritten through tab.putLocator, using a locator read back
                // from the copied bytes when their flag byte is 0.
                for (int k = 0; k < keyExp.length; k++)
                {
                    switch (keyExp[k].type)
                    {
                        case 2:
                        case 69:
                        case 70:
                        {
                            byte f = data[disp];
                            tab.putLocator(new ValueDescr(
                                keyExp[k].type ,
                                f ,
                                (f == 0) ? new DBObjLocator(tab , data , disp + 1) : null) ,
                                           data , disp);
                        }
                        default:
                            break;
                    }
                    disp += keyExp[k].len;
                }
                merge[level].setUsed(used + 1);
            }
        }
        else
        {
            overflow = true;
        }
    }

    /**
     * Does the same setup as the two-argument constructor for instances made without arguments;
     * parm holds the DBMetaKeyed and then the table.
     */
    public void init(Object[] parm)
    {
        meta = (DBMetaKeyed)parm[0];
        mode = meta.keyedMode;
        super.init(new Object[] {meta.keyExp , new Integer(meta.scount)});
        tab = (DBTableVariable)parm[1];
        unique = (mode & 1) != 0;
        recLen = tab.recLen;
        blkLen = tab.blkLen;
        preSize = 42;
        pageRecs = (blkLen - preSize) / 8 * 8 / recLen;
        data = new byte[blkLen];
        tagData = new byte[blkLen];
    }

    public KeyDescr[] key()
    {
        return keyExp;
    }

    /**
     * Fills the merge buffers with the first page of each pending run, starting at inputNext and
     * taking at most merge.length runs, then sorts the buffers by current key. inputNext indexes
     * the current tag page; once it passes that page's count, inputNext and inputCount both drop
     * by that count, the used tag page is freed and the next one is read.
     */
    protected void loadKeyedRec()
        throws DBException
    {
        int tagCount = getTagRec();
        mergeOffset = 0;
        inputSize = 0;
        while (inputSize < merge.length && inputNext < inputCount)
        {
            if (inputNext >= tagCount)
            {
                inputNext -= tagCount;
                inputCount -= tagCount;
                freeTemp((DBPageVariable)file.newPage(inputTag));
                inputTag = Value.getLong(tagData , 34);
                tagCount = getTagRec();
            }
            long pos = Value.getLong(tagData , preSize + 4 + (inputNext * 8));
            nextKeyedRec(merge[inputSize] , pos);
            inputSize++;
            inputNext++;
        }
        sort.sort(merge , inputSize);
    }

    protected void makeMerge(int n)
    {
        merge = new KeyedRec[n];
        for (int k = 0; k < merge.length; k++)
        {
            merge[k] = new KeyedRec(this);
        }
    }

    /**
     * Returns the next record in order, or null once every run is exhausted. merge[mergeOffset]
     * through merge[mergeOffset + inputSize - 1] stay sorted by current key, so the head is the
     * smallest. Each later call advances the head within its page or onto the next chain page. An
     * exhausted run drops off the front, and otherwise shuffle() moves the head to its place.
     * Under DISTINCT, records matching save are skipped and each returned record is saved.
     */
    protected KeyedRec merge(boolean first)
        throws DBException
    {
        if (!first)
        {
            do
            {
                KeyedRec last = merge[mergeOffset];
                if (!last.next() && !nextKeyedRec(last , last.getChain()))
                {
                    if (--inputSize <= 0)
                    {
                        return null;
                    }
                    mergeOffset++;
                }
                else
                {
                    shuffle(mergeOffset , inputSize);
                }
            }
            while (distinct &&
                   (compare(merge[mergeOffset] , save , lcount) & 0x22) != 0);
        }
        if (distinct)
        {
            merge[mergeOffset].move(save);
        }
        return merge[mergeOffset];
    }

    /**
     * Loads the page at next into key and tags key with that address; a zero address returns
     * false. Temporary run pages go to freeList once read, but an indexed chain keeps its pages.
     */
    protected boolean nextKeyedRec(KeyedRec key , long next)
        throws DBException
    {
        boolean r = next != 0;
        if (r)
        {
            DBPageVariable page = (DBPageVariable)file.newPage(next);
            r = key.store(page);
            key.setTag(next);
            if (indexed)
            {
                file.removePage(page);
            }
            else
            {
                freeTemp(page);
            }
        }
        return r;
    }

    /**
     * pass true starts reading. An indexed sort reads one chain from the file's base page into a
     * single buffer, and otherwise the first page of each remaining run is loaded. Every call then
     * takes the next record from merge().
     */
    public boolean nextSort(boolean pass)
        throws DBException
    {
        if (pass)
        {
            if (indexed)
            {
                inputSize = 1;
                mergeOffset = 0;
                makeMerge(1);
                mergeOffset = 0;
                if (!nextKeyedRec(merge[mergeOffset] , file.getBase()))
                {
                    return false;
                }
            }
            else
            {
                loadKeyedRec();
            }
        }
        key = merge(pass);
        return key != null;
    }

    /**
     * A table that does not exist yet is opened with mode 3, whatever mode was asked for.
     */
    public void open(DBStnt stnt , int mode)
        throws DBException
    {
        attach(stnt);
        if (!tab.exists())
        {
            mode = 3;
        }
        tab.open(mode);
    }

    /**
     * Merges up to merge.length listed runs into one new key chain and returns its head page. When
     * only one run remains, it is not copied: its head address is read and returned. After the
     * last listed run, the final tag page is freed.
     */
    protected long output()
        throws DBException
    {
        long r;
        if (inputNext + 1 != inputCount)
        {
            loadKeyedRec();
            keysBegin = keysUsed = 0;
            boolean pass = true;
            for (KeyedRec k; (k = merge(pass)) != null; pass = false)
            {
                if (keysUsed == pageRecs)
                {
                    flushKey(true);
                }
                k.getRec(data , keysUsed++ * recLen + preSize);
            }
            flushKey(false);
            r = keysBegin;
        }
        else
        {
            getTagRec();
            r = Value.getLong(tagData , preSize + 4 + (inputNext++ * 8));
        }
        if (inputNext == inputCount)
        {
            freeTemp((DBPageVariable)file.newPage(inputTag));
            inputTag = 0;
        }
        return r;
    }

    public Sortable putLink(Sortable link)
    {
        Sortable r = this.link;
        this.link = link;
        return r;
    }

    public void putValue(Value v , int disp , int len)
    {
        key.putValue(v , disp , len);
    }

    public void putValue(Value v , int disp , int len , boolean flag)
    {
        key.putValue(v , disp , len , flag);
    }

    /**
     * Under INDEX, pages still on freeList are handed back to the file; otherwise the list is only
     * forgotten.
     */
    public void remove()
        throws DBException
    {
        if ((sortMode & INDEX) != 0)
        {
            while (freeList > 0)
            {
                DBPageVariable page = (DBPageVariable)file.newPage(freeList);
                freeList = Value.getLong(page.data , 34);
                file.freeTemp(page);
            }
        }
        else
        {
            freeList = 0;
        }
        tab.remove();
        file = null;
        entries = null;
        merge = null;
    }

    public void setResource(DBResource r)
    {
        file = (DBFileIndex)r;
        tab.setResource(file);
    }

    /**
     * Moves merge[begin], whose key has just advanced, to its place among len sorted entries by
     * binary search over the rest; a zero compare result under mask 0x33 moves the search past p.
     * Example with keys 5,2,4,9: p hits 4, so lo becomes begin+3 with 1 entry left; p then hits 9
     * and the search ends. The 2 and 4 shift down and 5 lands at begin+2, giving 2,4,5,9.
     */
    protected void shuffle(int begin , int len)
    {
        int lo = begin;
        int cur = lo + 1;
        len--;
        KeyedRec temp = merge[begin];
        // Binary search for the new position of the first entry
        while (len > 0)
        {
            int p = cur + (len / 2);
            if ((compare(temp , merge[p] , lcount) & 0x33) == 0)
            {
                len += cur - (p + 1);
                cur = lo = p + 1;
            }
            else
            {
                len = p - cur;
            }
        }
        int diff = lo - 1 - begin;
        if (diff > 0)
        {
            System.arraycopy(merge , begin + 1 , merge , begin , diff);
            merge[lo - 1] = temp;
        }
    }

    public int size()
    {
        return lcount;
    }

    /**
     * Sorts the filled chunk, writes it as one key chain and appends its head to the tag list,
     * leaving the chunk empty for more rows.
     */
    protected void sort()
        throws DBException
    {
        keysUsed = 0;
        keysBegin = 0;
        sort.sort(entries , entriesUsed);
        for (int k = 0; k < entriesUsed; k++)
        {
            appendKey(entries[k] , entries[k].tag);
        }
        flushKey(false);
        appendTag(keysBegin);
        entriesUsed = 0;
    }

    /**
     * Prepares a new sort. The chunk gets pageRecs slots for each of pageCount pages, where
     * pageCount is DBSystem.sortFactor divided by the block length, but at least DBSystem.sortMin.
     * The same count limits how many runs one merge pass reads.
     */
    public void start(DBStnt stnt , int sortMode)
        throws DBException
    {
        sort = (SortKeyed)sortKeyed.makeInstance(stnt.session ,
                                                 new Object[] {this});
        int pageCount = DBSystem.sortFactor / tab.blkLen;
        if (pageCount < DBSystem.sortMin)
        {
            pageCount = DBSystem.sortMin;
        }
        stnt.session.tracel(1 , 0 , "start(" + sortMode + ") " + this +
                            "  factor=" + pageCount +
                            " unique=" + unique +
                            " sort=" + sort + " tab.file=" + tab.file);
        this.sortMode = sortMode;
        distinct = (this.sortMode & DISTINCT) != 0;
        open(stnt , 3);
        entries = new KeyedTag[pageRecs * pageCount];
        for (int k = 0; k < entries.length; k++)
        {
            entries[k] = new KeyedTag(count);
        }
        entriesUsed = 0;
        tagBegin = 0;
        tagCount = 0;
        keysLast = 0;
        Value.clear(data , preSize , pageRecs * recLen);
        mergeMax = pageCount;
    }

    /**
     * The extra arguments are ignored.
     */
    public void start(DBStnt stnt , int sortMode , long meta ,
                      DBResource res)
        throws DBException
    {
        start(stnt , sortMode);
    }

    public void stop()
        throws DBException
    {
        remove();
    }

    public long tag()
    {
        return key.getKeyTag();
    }

    public String toString()
    {
        return "SortNdx:" + getName();
    }

    /**
     * Counts the leading slots marked 64 on the page at pos and trims the page to that count; a
     * zero pos does nothing.
     */
    protected void trimTail(long pos)
        throws DBException
    {
        if (pos > 0)
        {
            DBPageVariable page = (DBPageVariable)file.newPage(pos);
            int n = 0;
            while (n < pageRecs && page.data[preSize + n * recLen] == 64)
            {
                n++;
            }
            trimTail(page , n);
            page.update();
            file.removePage(page);
        }
    }

    /**
     * Clears the page's more-pages flag. When fewer than pageRecs slots are used, it stores n as
     * the record count at offset 1, adds the unused slots' bytes to the int at offset 17 and has
     * the file rechain the page. Returns whether the page was trimmed.
     */
    protected boolean trimTail(DBPageVariable page , int n)
        throws DBException
    {
        boolean r = n < pageRecs;
        page.data[29] = 0;
        if (r)
        {
            int pageNumber = file.pageIndex(page);
            Value.putInt(n , page.data , 1);
            Value.putInt(Value.getInt(page.data , 17) + ((pageRecs - n) * recLen) ,
                         page.data , 17);
            file.rechain(page , pageNumber);
        }
        return r;
    }
}
