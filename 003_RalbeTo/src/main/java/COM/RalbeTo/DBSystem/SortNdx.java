/*
 * Sorts keyed records externally and can build an index over the result in a temporary index file.
 * After start, each build call stores one key in an in-memory array. Whenever the array fills,
 * sort orders it and writes it as a chained run of record pages, and the run's head page is
 * appended to a chain of tag pages. A build with tag zero ends input: runs are merged at most
 * mergeMax at a time until one last merge remains, which nextSort streams or which is written out
 * and, in INDEX mode, given upper levels by index. Temporary pages freed while merging are reused
 * through freeList.
 */
package COM.RalbeTo.DBSystem;

public class SortNdx extends Keyed
	implements DBAccessor, Sortable
{
    public Sortable link = null;
    DBTableVariable tab;
    protected KeyedRec key = null;
    protected DBMetaKeyed meta = null;
    protected DBFileIndex file = null;
    /**
     * In-memory run buffer filled by build; it holds pageRecs * factor keys, so one run spans up
     * to factor pages.
     */
    protected KeyedTag entries[];
    /**
     * Head records of the runs being merged; the live, ordered part is merge[mergeOffset] to
     * merge[mergeOffset + inputSize - 1]. During index building each slot holds the node being
     * filled at one level.
     */
    protected KeyedRec merge[];
    protected int entriesUsed;
    protected int keysUsed;
    /**
     * First and next page of the run being written, and the last page of the most recently
     * finished run; keysNext drops to zero when a run ends.
     */
    protected long keysBegin;
    protected long keysNext;
    protected long keysLast;
    protected int blkLen;
    protected int recLen;
    protected int preSize;
    protected int pageRecs;
    protected int recPtr;
    protected long curPtr;
    protected int mergeMax;
    protected byte data[];
    protected byte tagData[];
    /**
     * First tag page and number of run heads in the tag chain being written.
     */
    protected long tagBegin;
    protected int tagCount;
    /**
     * Reading side of a tag chain: the current tag page, the entries still unread counted from the
     * start of that page, and the next entry index.
     */
    protected long inputTag;
    protected int inputCount;
    protected int inputSize;
    protected int inputNext;
    protected int mergerMax;
    protected int mergeOffset;
    /**
     * Head of a stack of free temporary pages, linked through the long at offset 34 of each page.
     */
    protected long freeList = 0L;
    /**
     * Page where the final sorted data starts, or, after indexing, the topmost index node.
     */
    protected long topLevel;
    protected int mode;
    protected int level;
    protected boolean overflow;
    protected int sortMode;
    protected boolean indexed;
    protected boolean distinct;
    protected boolean unique;
    protected SortKeyed sort;

    protected static DBIndirectClass sortKeyed;
    static Class keyedClass; /* cached Class for type */

    static 
    {
        // Tries SortKeyed2, later built with a single Keyed argument; the fallback below takes
        // SortKeyed1 if getIndirectClass finds no class for it.
        sortKeyed = 
	    new DBIndirectClass
		("COM.RalbeTo.DBSystem.SortKeyed2",
		 new Class[] 
	     {
		 keyedClass != null ? keyedClass :
		 (keyedClass = classForName("COM.RalbeTo.DBSystem.Keyed"))
	     },
		 null, 8);
        if (sortKeyed.getIndirectClass() == null)
        {
            sortKeyed = 
		new DBIndirectClass
		    ("COM.RalbeTo.DBSystem.SortKeyed1",
		     new Class[] 
		 {
		     keyedClass != null ? keyedClass :
		     (keyedClass = classForName("COM.RalbeTo.DBSystem.Keyed"))
		 },
		     null, 8);
        }
    }

    public SortNdx(DBMetaKeyed meta, DBTableVariable tab)
    {
        super(meta.keyExp, meta.scount);
        this.tab = tab;
        this.meta = meta;
        mode = meta.keyedMode;
        // unique comes from the DISTINCT bit of the meta mode and makes an INDEX build return 4 on
        // duplicate keys.
        unique = (mode & Sortable.DISTINCT) != 0;
        recLen = tab.recLen;
        blkLen = tab.blkLen;
        // records in a page start after this header
        preSize = 42;
        // Usable bytes after the header are rounded down to a multiple of 8 before dividing by the
        // record length: with blkLen 4096 and recLen 40, (4096 - 42) / 8 * 8 = 4048 gives 101
        // records per page.
        pageRecs =(blkLen - preSize) / 8 * 8 / recLen;
        data = new byte[blkLen];
        tagData = new byte[blkLen];
    }

    /**
     * Adds one record to the output page buffer: byte 64 marks a used slot, which trimTail counts,
     * the row tag follows at +1 and the key columns at +9. A full buffer is first written as a
     * chained page.
     */
    protected void appendKey (Bufferable rec, long tag)
	throws DBException
    {
        if (keysUsed == pageRecs)
        {
            flushKey (true);
        }
        int pos = preSize + keysUsed * recLen;
        data[pos] = 64;
        Value.putLong (tag, data, pos + 1);
        copy (rec, pos);
        ++keysUsed;
    }
    
    /**
     * Appends a run's head page to the tag chain held in tab.page. Each tag page keeps an entry
     * count at preSize followed by 8-byte entries, so entry i sits at preSize + 4 + i * 8. When
     * the next entry would pass recLen times the int at offset 1, a fresh page is linked from the
     * full one through offset 34 and becomes current.
     */
    protected void appendTag (long tag)
	throws DBException
    {
        if (tagBegin == 0L)
        {
            // The first tag page of a chain replaces whatever page tab held.
            file.removePage(tab);
            tab.page = appendTemp();
            tagBegin = tab.page.blkPtr;
            Value.putInt(0, tab.page.data, preSize);
        }
        byte[] data = tab.page.data;
        int base = Value.getInt(data, preSize);
        int pos = 4 + base * 8;
        if (pos + 8 > recLen * Value.getInt (data, 1))
        {
            DBPage newPage = appendTemp();
            Value.putLong(newPage.blkPtr, data, 34);
            tab.page.update();
            file.removePage(tab);
            tab.page = newPage;
            base = 0;
            pos = 4;
            data = newPage.data;
        }

        Value.putLong(tag, data, pos + preSize);
        Value.putInt(base + 1, data, preSize);
        tab.page.update();
        tagCount += 1;
    }

    /**
     * Returns a blank temporary page, popping freeList before growing the file; the popped page's
     * link at offset 34 is zeroed. checkBreak is called on every allocation.
     */
    protected DBPageVariable appendTemp()
    	throws DBException
    {
        tab.stnt.checkBreak();
	DBPageVariable page;
        if (freeList > 0L)
        {
            page = (DBPageVariable)file.newPage(freeList);
            freeList = Value.getLong(page.data, 34);
            Value.putLong(0L, page.data, 34);
            page.update();
        } 
	else 
	{
            page = file.appendTemp ();
        }
        Value.clear(page.data, preSize, pageRecs * recLen);
        return page;
    }

    /**
     * Binds the index file only once, over the meta's data space and, when a meta object exists,
     * that object's data space too.
     */
    protected void attach(DBStnt stnt)
	throws DBException
    {
	if (file == null)
	{
	    DBSystem.attach(stnt,
			    new DBImplVariable(
				stnt.session.getDataSpace(
				    meta.fileDataSpace, meta.id .typeTab),
				meta,
				meta.metaObject != null ?
				    stnt.session.getDataSpace(
					meta.metaObject.fileDataSpace,
					meta.metaObject.id.typeTab) :
				    null, 
				meta.metaObject),
			    this);
	}
    }

    /**
     * Takes one key per call, or closes input when tag is zero; returns 0, or 4 when a unique
     * index meets a duplicate key. On close with several runs, passes merge mergeMax runs at a
     * time until no more than mergeMax remain, so 20 runs with mergeMax 8 become 3. The last merge
     * is written out only for REPEATABLE or INDEX; otherwise it is left ready for nextSort.
     */
    public int build(ValueStack vstack, long tag)
	throws DBException
    {
        int err = 0;
        if (tag != 0L)
        {
            // A full buffer is sorted and written as a run before this key is stored.
            if (entriesUsed == entries.length)
                sort();
            store(vstack, entries[entriesUsed], count);
            entries[entriesUsed ++].setTag(tag);
        } 
	else 
	{
            boolean emptyIndex = (entriesUsed == 0);
            if (entriesUsed > 0)
		sort();
            // indexed stays false through merging, so each run page is freed once it has been
            // read.
            entries = (KeyedTag[])null;
            indexed = false;
            file.removePage(tab);
            topLevel = 0L;
            if (tagCount > 1)
            {
                // mergeMax is capped at the run count so the merge array is no larger than needed.
                if (tagCount < mergeMax)
                    mergeMax = tagCount;
                makeMerge(mergeMax);
                while (tagCount > mergeMax)
                {
                    // Each pass reads the old tag chain from inputTag and writes the heads of the
                    // merged runs to a new chain that starts empty.
                    inputTag = tagBegin;
                    tagBegin = 0L;
                    inputCount = tagCount;
                    tab.stnt.session.tracel(1, 0, 
			"secondary merge of "+inputCount);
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
                tab.stnt.session.tracel(1, 0, 
			"primary merge of "+inputCount);
                // Without REPEATABLE or INDEX nothing is written here; inputTag, inputCount and
                // inputNext stay set for nextSort.
                if ((sortMode & (Sortable.REPEATABLE | Sortable.INDEX)) != 0)
                    topLevel = output();
            } else
            {
                if ((sortMode & (REPEATABLE | INDEX)) == 0)
                    sortMode |= REPEATABLE;
                // No keys, or no run written, leaves the file's existing root; a single run needs
                // no merging, and output returns its head directly.
                if (emptyIndex || tagBegin == 0L)
                { 
		    topLevel = file.getRoot ();
                } else 
		{
                    inputTag = tagBegin;
                    inputCount = tagCount;
                    inputNext = 0;
                    tab.stnt.session.tracel(1, 0, 
			    "primary' merge of "+inputCount);
                    topLevel = output();
                }
            }
            mode |= 0x1000;
	    tab.stnt.session.tracel(1, 0, 
		"basic done: topLevel="+topLevel+
		" keysLast="+keysLast);
            if ((sortMode & (REPEATABLE | INDEX)) != 0)
            {
                // The last page of the final run is cut to its used records; src keeps the first
                // data page, stored below as the index base.
                trimTail(keysLast);
                long src = topLevel;
                level = 1;
                indexed = true;
                if ((sortMode & INDEX) != 0)
                {
                    // The merge array from the merge phase, or a two-slot one, serves as one node
                    // buffer per level.
                    if (merge == null)
                        makeMerge(2);
                    boolean firstTime = true;
                    boolean lastRecFlag = true;
                    KeyedRec rec = new KeyedRec(this);
                    long chain;
                    do

                    {
                        // Each pass walks the page chain from topLevel into level 0. When index
                        // reports overflow, the pass repeats from the current topLevel, which
                        // index sets to each node page it starts.
                        overflow = false;
                        clearKeyedRec();
                        chain = topLevel;
                        do
                        {
                            nextKeyedRec(rec, chain);
                            // Duplicates are checked only in the first pass, over data pages: each
                            // key is compared with the previous one kept in save, across page
                            // boundaries, and a match sets err 4.
                            if (firstTime && unique)
                            {
                                int pos = preSize;
                                int nrecs = Value.getInt(rec.getData(), 1);
                                for (int limit = pos + nrecs * recLen; pos < limit; pos += recLen)
                                {
                                    rec.obtainKey( pos);
                                    if (!lastRecFlag && (compare(rec, save,	
						lcount) & 0x22) != 0)
                                    {
                                        err = 4;
                                        break;
                                    }
                                    rec.move(save);
                                    lastRecFlag = false;
                                }

                            }
                            // A non-zero byte 29 means another page follows, linked through offset
                            // 34.
                            chain = rec.getData()[29] > 0 ? 
					Value.getLong(
					    rec.getData(), 34) : 0L;
                            index(rec, 0);
                        } 
			while (err == 0 && chain > 0L);
                        firstTime = false;
                    } 
		    while (err == 0 && overflow);
                }
                // The header records the root node, the first data page and the number of levels.
                Value.putLong(topLevel, file.hdr, DBFileIndex.HDR_NDX_ROOT);
                Value.putLong(src, file.hdr, DBFileIndex.HDR_NDX_BASE);
                file.topLevel = level;
                Value.putInt(file.topLevel, file.hdr, DBFileIndex.HDR_NDX_TOP);
                file.cleanHdr();
		tab.stnt.session.tracel(1, 0, 
		    "indexing done topLevel="+topLevel+" base="+src+	
		    " level="+level+" err="+err);
            }
        }
        return err;
    }

    /**
     * A missing class becomes NoClassDefFoundError, so the failure surfaces during static
     * initialization.
     */
    static Class classForName(String className)
    {
	try
	{
	    return Class.forName(className);
	} 
	catch (ClassNotFoundException e)
	{
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }

    public void clear()
    {
        key.clear();
    }
    
    /**
     * Marks every level buffer as having no page yet, so index starts new nodes.
     */
    protected void clearKeyedRec()
    {
        for (int i = 0; i < merge.length; i ++)
        {
            merge[i].setTag(0L);
        }
    }

    public void close()
	throws DBException
    {
        tab.close();
    }

    /**
     * Writes rec's key columns after the marker byte and tag. Columns of types 2, 69 and 70 go
     * through tab.putLocator, and the others become bytes at their declared length; each column
     * advances pos by col.len.
     */
    protected void copy(Bufferable rec, int pos)
	throws DBException
    {
        pos += 9;
        for (int i = 0; i < count; i ++)
        {
            ColDescr col = keyExp[i];
            Value val = 
		rec.getValue(col.type, col.disp, 
			     col.len, i == 0);
            switch (col.type)
            {
	        case 2:
	        case 69:
	        case 70:
		    tab.putLocator(val, data, pos);
		    break;
	        default:
		    val.toBytes(data, pos, col.len);
		    break;
            }
            pos += col.len;
        }
    }
    
    /**
     * Re-attaches after remove cleared file, so the object file name can be read for deletion.
     */
    public void delete(DBStnt stnt)
	throws DBException
    {
        remove();
        attach(stnt);
        if (file.objFileName != null) DBFile.delete(file.objFileName);
        tab.delete();
        
        DBSystem.remove(this);
    }

    /**
     * Writes the buffered records to page keysNext. A chained flush allocates the following page
     * first, so its address can go to offset 34 and become the next keysNext. An unchained flush
     * ends the run: it stores zero there, remembers the page in keysLast and leaves keysNext zero.
     * The first flush of a run also allocates keysBegin.
     */
    protected void flushKey(boolean chained)
	throws DBException
    {
	long chainPtr = chained ? 1L : 0L;
        if (keysBegin == 0L)
        {
            DBPage page = appendTemp();
            keysBegin = keysNext = page.blkPtr;
            file.removePage(page);
        }
	if (chained) 
	{
	    DBPageVariable page = appendTemp();
	    chainPtr = page.blkPtr;
	    file.removePage(page);
	} 
	else 
	{
	    keysLast = keysNext;
	}
        DBPageVariable page = (DBPageVariable)file.newPage(keysNext);
        page.data[29] = (byte)(chained ? 1 : 0);
        Value.putLong(chainPtr, page.data, 34);
        Value.move(page.data, preSize, data, preSize, keysUsed * recLen);
        page.update();
        file.removePage(page);
        Value.clear(data, preSize, keysUsed * recLen);
        keysUsed = 0;
        keysNext = chainPtr;
    }
    
    /**
     * Pushes a page onto freeList by storing the old head in its offset 34.
     */
    protected void freeTemp(DBPageVariable page)
	throws DBException
    {
        Value.putLong(freeList, page.data, 34);
        freeList = page.blkPtr;
        page.update();
        file.removePage(page);
    }

    public DBAccessor getAccessor() 
    { 
	return (DBAccessor)tab; 
    }

    public int getDisp(int i)
    {
        return key.getDisp(i);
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
     * Copies tag page inputTag into tagData and returns its entry count; callers then read the
     * entries and the next-page link from tagData.
     */
    protected int getTagRec ()
	throws DBException
    {
        DBPageVariable page = (DBPageVariable)file.newPage(inputTag);
        page.fetch(0, tagData);
        file.removePage(page);
        return Value.getInt(tagData, preSize);
    }

    public Value getValue(byte vt, int i, int off)
    {
        return key.getValue(vt, i, off);
    }
    
    public Value getValue(byte vt, int i, int off, boolean adjust)
    {
        return key.getValue(vt, i, off, adjust);
    }

    /**
     * Enters the page in rec into the node being built at level, and recursion creates upper
     * levels on demand. A level's first node gets the level number one above the child's, held at
     * offset 30. A node is written when it is full or when the child is the last one (byte 29
     * zero), and writing it enters the node at level + 1. A last child is not added as an entry;
     * it is stored as the node's offset-34 pointer, and that node is trimmed.
     */
    protected void index(KeyedRec rec, int level)
	throws DBException
    {
        // Only merge.length - 1 levels fit in one pass; the loop in build restarts when this is
        // hit.
        if (level + 1 >= merge.length)
        {
            overflow = true;
        } 
	else 
	{
            byte flag = rec.getData()[29];
            byte[] data = merge[level].getData();
            // A child enters its parent with its last key: a lookup follows the first entry whose
            // key is not below the key it looks for.
            int last = preSize + (Value.getInt(rec.getData(), 1) - 1) * recLen;
            if (merge[level].getTag() > 0L)
            {
		// A second-level node skips a child that is not the last when that child's last key equals
		// the key held in save.
		int vt = Value.getInt(data, 30);
                if (vt == 2 && flag > 0)
                {
                    rec.obtainKey(last);
                    if ((compare(rec, save, lcount) & 0x22) != 0)
			return;
                    rec.move(save);
                }
            } 
	    else 
	    {
		int newLevel = 
		    Value.getInt(rec.getData(), 30) + 1;
		// A last page reaching an empty level is the only page there, so it is the root: level
		// records its depth and nothing more is built.
		if (flag <= 0) 
		{
		    this.level = newLevel - 1;
		    return;
		}
                DBPageVariable page = appendTemp();
                page.fetch(0, data);
                data[29] = (byte)1;
                Value.putInt(newLevel, data, 30);
                merge[level].setUsed(0);
                merge[level].setTag(topLevel = page.blkPtr);
                file.removePage(page);
                if (newLevel == 2)
                {
                    rec.obtainKey(last);
                    rec.move(save);
                }
            }
            int used = merge[level].getUsed();
            if (flag == 0 || used >= pageRecs)
            {
                data[29] = flag;
                long tag;
                if (flag > 0)
                {
                    if (level == 0)
                    {
                        KeyedRec rec1 = merge[merge.length - 1];
                        Value.move(rec1.getData(), 0, 
				   rec.getData(), 0, blkLen);
                        rec1.setTag(rec.getTag());
                        rec = rec1;
                    }
                    DBPage page = appendTemp();
                    tag = page.blkPtr;
                    file.removePage(page);
                } else 
		{
                    tag = rec.getTag();
                }
                Value.putLong(tag, data, 34);
                index(merge[level], level + 1);
                DBPageVariable page = 
		    (DBPageVariable)file.newPage(merge[level].getTag());
                // Copies from the flag byte onward, which covers the header fields past offset 29
                // plus the used entries.
                Value.move(page.data, 29, 
			   data, 29, 
			   preSize - 29 + used * recLen);
                if (flag == 0)
                {
                    trimTail(page, used);
                }
                page.update();
                file.removePage(page);
                used = 0;
                merge[level].setTag(tag);
            }
            if (flag > 0)
            {
                // The child's last record becomes its entry, and the stored tag is replaced by the
                // child's page address.
                int pos = preSize + used * recLen;
                Value.move(data, pos, rec.getData(), last, recLen);
                Value.putLong(rec.getTag(), data, pos + 1);
                pos += 9;
                // Locator columns are rewritten through tab.putLocator; a type byte of 0 carries
                // an object locator read from the bytes after it.
                for (int i = 0; i < keyExp.length; i ++)
                {
                    switch (keyExp[i].type)
                    {
                        case 2:
                        case 69:
                        case 70:
                        {
                            byte type = data[pos];
                            tab.putLocator(
				new ValueDescr(keyExp[i].type, type,
					       type == 0 ? 
					       new DBObjLocator(tab, data, pos + 1) :
					       null), 
				data, pos);
                            break;
                        }
			default:
			    break;
                    }
                    pos += keyExp[i].len;
                }
                merge[level].setUsed(used + 1);
            }
        }
    }

    public KeyDescr[] key() 
    { 
	return keyExp; 
    }
    
    /**
     * Fills merge with the first page of up to merge.length runs, starting at entry inputNext,
     * then orders them with the sort helper. Moving on to the next tag page frees the finished one
     * and rebases the counters: with 100 entries per page, inputNext 100 and inputCount 250 become
     * 0 and 150.
     */
    protected void loadKeyedRec()
	throws DBException
    {
        int nrecs = getTagRec();
        mergeOffset = 0;
        for (inputSize = 0; inputSize < merge.length && inputNext < inputCount;
	     inputSize ++, inputNext ++)
        {
            if (inputNext >= nrecs)
            {
                inputNext -= nrecs;
                inputCount -= nrecs;
                freeTemp((DBPageVariable)file.newPage(inputTag));
                inputTag = Value.getLong(tagData, 34);
                nrecs = getTagRec();
            }

            nextKeyedRec(merge[inputSize], 
			 Value.getLong(tagData, 
				       preSize + 4 + inputNext * 8 )); 
        }
        sort.sort( merge, inputSize);    
    }

    protected void makeMerge(int nrecs)
    {
        merge = new KeyedRec[nrecs];
        for (int i = 0; i < merge.length; i ++)
        {
            merge[i] = new KeyedRec(this);
        }
    }

    /**
     * Returns the front record of the merge window, or null when every run is spent. Except on the
     * first call, it advances the run that supplied the last record, within its page or along its
     * chain, and moves it back into order with shuffle. A spent run drops off the front as
     * mergeOffset moves. With distinct set, records equal to the one in save are skipped.
     */
    protected KeyedRec merge(boolean first)
	throws DBException
    {
        if (!first)
        {
            do
            {
                KeyedRec rec = merge[mergeOffset];

	      if (rec.next() || 
		  nextKeyedRec(rec, rec.getChain()))

                {  
                    shuffle(mergeOffset, inputSize);   	
                } 

		else     
		{
                    if (-- inputSize <= 0)
                    {
                        return null;
                    }
                    mergeOffset ++;
                }
            } 
	    
	    while (distinct && 
		     (compare(merge[mergeOffset], save, lcount) & 
		      0x22) != 0);
        }

      // remember the current record to skip duplicates

        if (distinct)
        {
            merge[mergeOffset].move(save);
        }
        return merge[mergeOffset];
    }

    /**
     * Loads page tag into rec and returns whether store accepted it; tag zero means the chain has
     * ended. Outside indexed mode each page is read only once, so it goes back to freeList at
     * once.
     */
    protected boolean nextKeyedRec(KeyedRec rec, long tag)
	throws DBException
    {
        boolean found = tag != 0L;
        if (found)
        {
            DBPageVariable page = (DBPageVariable)file.newPage(tag);
            found = rec.store(page);
            rec.setTag(tag);
            if (indexed)
            {
                file.removePage(page);
            } 
	    else 
	    {
                freeTemp(page);
            }
        }
        return found;
    }

    /**
     * The first call sets up reading. An indexed sort reads the single data chain from the file
     * base through a one-slot merge; otherwise the runs left by build are merged on the fly. The
     * current record becomes key for getValue and tag.
     */
    public boolean nextSort (boolean first)
	throws DBException
    {
        if (first)
        {
            if (indexed)
            {
                inputSize = 1;
                mergeOffset = 0;
                makeMerge(1);
                if (!nextKeyedRec(merge[0], file.getBase()))
                    return false;
            } else
            {
                loadKeyedRec();
            }
        }

        return (key = merge(first)) != null;
    }

    public void open(DBStnt stnt, int mode)
    	throws DBException
    {
        attach(stnt);
        // mode is forced to 3 when the table does not exist yet.
        if (!tab.exists())
            mode = 3;
        tab.open(mode);
    }
    
    /**
     * Produces one run from the next input runs and returns its head page. When only one run is
     * left, its head is passed on unchanged: with 9 runs and 4 slots, runs 0-3 and 4-7 are merged
     * and run 8 is reused. After the last entry the tag page is freed.
     */
    protected long output()
	throws DBException
    {
        long ptr;
        if (inputNext + 1 == inputCount)
        {
            getTagRec();
            ptr = Value.getLong(tagData, preSize + 4 + 
				inputNext++ * 8);
        } else
        {
            loadKeyedRec();
            boolean first = true;
            keysUsed = 0;
            keysBegin = 0L;
            for (KeyedRec rec; (rec = merge(first)) != null; first = false)
            {
                if (keysUsed == pageRecs)
                    flushKey(true);
                int off = preSize + (keysUsed ++) * recLen;
                rec.getRec(this.data, off);
            }

            flushKey(false);
            ptr = keysBegin;
        }
        if (inputNext == inputCount)
        {
            freeTemp((DBPageVariable)file.newPage(inputTag));
            inputTag = 0L;
        }
        return ptr;
    }
    
    public Sortable putLink(Sortable link)
    {
        Sortable old = this.link;
        this.link = link;
        return old;
    }
    
    public void putValue(Value val, int vt, int off)
    {
        key.putValue(val, vt, off);
    }
    
    public void putValue(Value val, int vt, int off, boolean adjust)
    {
        key.putValue(val, vt, off, adjust);
    }
    
    public void remove()
	throws DBException
    {
        // In INDEX mode free pages are handed back to the file one by one; otherwise the list is
        // dropped. Because file is cleared, attach must run again before reuse.
        if ( (sortMode & INDEX) != 0)
        {
            while (freeList > 0L)
            {
                DBPageVariable page = 
		    (DBPageVariable)file.newPage(freeList);
                freeList = 
		    Value.getLong(page.data, 34);
                file.freeTemp(page);
            }
        } 
	else 
	{
            freeList = 0L;
        }
        tab.remove();
        file = null;
        entries = (KeyedTag[])null;
        merge = (KeyedRec[])null;
    }
    
    public void setResource(DBResource file)
    {
        this.file = (DBFileIndex)file;
        tab.setResource (this.file);
    }

    // binary search for the new place of merge[i] among the following entries
    protected void shuffle(int i, int count)
    {
        int pos = i;
        int low = i + 1;
        int step = count - 1;
        KeyedRec rec = merge[i];
        // The search range is low to low + step - 1. When compare shows none of the bits 0x33 the
        // range moves past pos; otherwise it ends at pos. With i 0, count 3 and both tests
        // passing, pos goes to 2 and then 3, merge[1..2] shift left, and rec lands in slot 2.
        while (step > 0)
        {
            pos = low + step / 2;
            if ((compare(rec, merge[pos], lcount) & 0x33) == 0)
            {
                pos ++;
                step += low - pos;
                low = pos;
            }
            else
            {
                step = pos - low;
            }
        }
        if (-- pos > i)
        {
            System.arraycopy(merge, i + 1, merge, i, pos - i);
            merge[pos] = rec;
        }
    }
    
    public int size()
    {
        return lcount;
    }
    
    /**
     * Orders the buffered keys, writes them as one run, records its head in the tag chain and
     * empties the buffer.
     */
    protected void sort()
	throws DBException
    {
        keysUsed = 0;
        keysBegin = 0L;
        int i;
        sort.sort(entries, entriesUsed ); 
        for (i = 0; i < entriesUsed; i ++)
        {
            appendKey(entries[i], entries[i ].tag);
        }
        flushKey(false);
        appendTag(keysBegin);
        entriesUsed = 0;
    }
    
    public void start(DBStnt stnt, int sortMode)
    	throws DBException
    {
        sort = (SortKeyed)sortKeyed.makeInstance(
		     stnt.session, 
		     new Object[] 
		     {
			 this
		     }
						 );
        // factor sets both the number of pages per in-memory run and the merge width. It is
        // sortFactor divided by the block length, raised to sortMin: with 4096-byte blocks and
        // sortMin 8, any sortFactor under 32768 gives 8.
        int factor = DBSystem.sortFactor / tab.blkLen;
        if (factor < DBSystem.sortMin) factor = DBSystem.sortMin;
        stnt.session.tracel(1, 0, 
	    "start(" + sortMode + ") " + this + "  factor=" + factor +
	    " unique=" + unique + " sort=" + sort + " tab.file=" + tab.file);

	this.sortMode = sortMode;
        distinct = (this.sortMode & DISTINCT ) != 0;
        open(stnt, 3);
        entries = new KeyedTag[pageRecs * factor];
        for (int i = 0; i < entries.length; i ++)
        {
            entries[i] = new KeyedTag (count);
        }
        entriesUsed = 0;
        tagBegin = 0L;
        tagCount = 0;
        keysLast = 0L;
        // Clearing the page buffer leaves unused slots without the 64 marker.
        Value.clear(data, preSize, pageRecs * recLen);
        mergeMax = factor;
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
     * Counts records from the start of the page until a slot lacks the 64 marker, then trims the
     * page to that count.
     */
    protected void trimTail(long ptr)
	throws DBException
    {
        if (ptr > 0L)
        {
            DBPageVariable page = (DBPageVariable)file.newPage(ptr);
            int i = 0;
            while (i < pageRecs && page.data[preSize + i * recLen] == 64)
                i ++;
            trimTail(page, i);
            page.update();
            file.removePage(page);
        }
    }

    /**
     * Clears the chain flag. When fewer than pageRecs records remain, it stores the count at
     * offset 1, adds the unused bytes to the int at offset 17 and rechains the page: with pageRecs
     * 101, recLen 40 and 30 records, 2840 is added.
     */
    protected boolean trimTail(DBPageVariable page, int nrecs)
	throws DBException
    {
        boolean trimmed = nrecs < pageRecs;
        page.data[29] = 0;
        if (trimmed)
        {
            int recno = file.pageIndex(page);
            Value.putInt(nrecs, page.data, 1);
	    Value.putInt(Value.getInt(page.data, 17) + (pageRecs - nrecs) *
		 recLen, page.data, 17);
            file.rechain(page, recno);
        }
        return trimmed;
    }
}
