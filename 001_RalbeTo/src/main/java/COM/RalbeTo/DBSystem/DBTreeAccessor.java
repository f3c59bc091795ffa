/*
 * Maintains a keyed index held in a DBTreeResource and runs a cursor over it. Lookups and inserts
 * descend from the tree's top node, level by level, until they reach a level-1 leaf. Reads work on
 * a private copy of one leaf's entries in list. offset and item mark the current entry, and next
 * is the node asked to refill list once it is used up. save and saveKey hold the key being sought.
 * init must run first, because it creates list. setKey then builds saveKey. A tree must be
 * attached before find, add or first.
 */
package COM.RalbeTo.DBSystem;

import java.io.PrintWriter;

/**
 * Index accessor.
 */

public class DBTreeAccessor extends KeyedAccess implements Loadable, Sortable {
	protected DBTreeResource tree = null;
/**
 * accessor is a per-instance number used only by toString; cow counts entries visited by check for
 * the level being scanned.
 */
private long accessor, cow;
	/**
	 * Fixed at 31 slots by init; setNode copies up to count entries into it without growing it.
	 */
	protected DBTreeKey[] list = null;
	protected int length = 0;
	protected int offset = 0; // index of the current entry in list
	protected int disp = 0; // column position for sequential getValue/putValue
	protected DBTreeKey item;
	protected DBTreeNode current;
	protected DBTreeNode next = null;
	protected DBMetaKeyed meta;
	protected DBTreeKey saveKey;
	protected Sortable link = null;

public int add(Bufferable data, long tag)
throws DBException
	{
	// Copying only the first count key columns keeps later changes to the key from touching the
	// caller's data.
	ValueBuffer key = new ValueBuffer(count);	// avoid original being changed
	move(key, data, count);

	DBTreeKey key1 = new DBTreeKey(key);
	DBTreeNode node;

	key1.setTag(tag);
	for(node = tree.find(this,key1,count);node.getLevel() > 1;node = node.find(this,key1,count))
		;
	int error = 0;

	try	{
		// insertLeaf returns null when the leaf absorbed the key; otherwise the returned key must
		// be inserted one level up, which the loop below repeats until some level returns null.
		key1 = node.insertLeaf(this,key1);
		}
	catch (DBException e) {
		error = e.getException();
		return error;
		}
	for (int level = 2; key1 != null; level++) {
		// A null node means the tree took the key itself, so propagation stops; otherwise the code
		// descends to exactly this level before inserting.
		DBTreeNode node1 = tree.insertNode(this,key1,next,level);

		if (node1 != null) {
			for(;node1.getLevel() > level;node1 = node1.find(this,key1,count))
				;
			key1 = node1.insertNode(this,key1,next);
			}
		else key1 = null;
		}
	return 0;
	}

public int build(ValueStack value, long tag)
throws DBException
	{
	int status = 0;

	// A zero tag adds nothing and reports success.
	if (tag != 0) {
		store(value, save, count);
		status = add(save, tag);
		}
	return status;
	}

/**
 * Checks each level top-down, from a node's first child downward. Each child's last key is
 * compared with its parent key, and keys are checked to run in order across the linked nodes of a
 * level. Returns the entry count of the leaf level.
 */
public long check(PrintWriter out)
	{
	out.println("checking " + tree);

	if (tree == null)
		return 0;

	long leaves = 0;
	DBTreeNode leadingNode = null;
	DBTreeNode node1;
	DBTreeNode firstNode = tree.top;

	while (firstNode != null) {
		node1 = firstNode;
		DBTreeNode trace = node1;
		int level = node1.getLevel();

		if ((level == 1) && (node1 != tree.first))
			out.println("lev 1 start (" + node1 + ") not 'first' " + tree.first);
		firstNode = null;
		if (leadingNode == null) {
			firstNode = (node1.length > 0) && (level != 1) ? node1.list[0].getNode() : null;
			if (node1.link)
				out.println("top node has link");
			check(out,node1,null);
			}
		else {
			DBTreeNode node = null;
			DBTreeKey key = null;
			DBTreeNode node2;

			// cow restarts for each lower level, so after the level-1 pass it holds the leaf entry
			// count.
			cow = 0;
			do {
				for (int i = 0; i < leadingNode.length; i++) {
					node2 = leadingNode.list[i].getNode();
					if (node2.length > 0)
						if ((compareKey(leadingNode.list[i].getBufferable(), node2.list[node2.length - 1].getBufferable(), count) & 0x22) == 0)
							out.println("parent key mismatch [" + i + "] " + leadingNode);
					if (node != null) {
						if (firstNode == null)
							firstNode = node;
						key = check(out,node,key);
						// Nodes reached only through the link chain, not as a child of the parent,
						// are checked too.
						while (node.link && (node.next != node2))
							key = check(out,node = node.next,key);
						}
					node = node2;
					}
				if (leadingNode.link)
					leadingNode = leadingNode.next;
				else {
					if (node != null) {
						if (firstNode == null)
							firstNode = node;
						key = check(out,node,key);
						while (node.link)
							key = check(out,node = node.next,key);
						}
					leadingNode = null;
					}
				}
			while (leadingNode != null);
			}

		if (level == 1) {			// on last leaf -- wind up
			leaves += cow;
			break;
			}

		leadingNode = node1;
		}
	return leaves;
	}

/**
 * Reports any entry that does not follow lastChecked and returns the last entry checked, so the
 * sequence carries on across sibling nodes.
 */
private DBTreeKey check(PrintWriter out, DBTreeNode node, DBTreeKey lastChecked)
	{
	for (int i = 0; i < node.length; i++) {
		if (lastChecked != null)
			if ((compareKey(lastChecked.getBufferable(), node.list[i].getBufferable(), count) & 0x33) == 0)
				out.println("node key out of sequence [" + i + "] " + node);
		lastChecked = node.list[i];
		cow += 1;
		}
	return lastChecked;
	}

	static Class cachedTreeResourceClass;

	static Class classForName(String name)
	{
	try	{
		return Class.forName(name);
		}
	catch	(ClassNotFoundException e)	{
		throw (new NoClassDefFoundError(e.getMessage()));
		}
	}
public DBTreeAccessor()
	{
	super(null);
	}

/**
 * The accessor of a cache index, as DBMetaKeyed loads it by name.
 */
public DBTreeAccessor(DBMetaKeyed meta)
	{
	this();
	init(new Object[]{meta});
	}

public void clear()
	{
	}

public void close()
throws DBException
	{
	}

/**
 * Starts at 2 and keeps the largest per-column result while columns compare with only bits 0x22
 * set. The first column with other bits returns at once, flipped for a descending column by xor
 * with 80 (any 0x70 bit) or else 5.
 */
public int compareKey(Bufferable key1, Bufferable key2, int count)
	{
	int comp = 2;

	for (int i = 0; i < count; i++) {
		ColDescr col = keyExp[i];
		int key = key1.getValue(col.type, i, 0)
					.compare(key2.getValue(col.type, i, 0));

		if ((key & ~0x22) != 0)
			return keyExp[i].asc ? key : key ^ (
					((key & 0x70) != 0) ? 80 :
						5);

		if (key > comp)
			comp = key;
		}
	return comp;
	}

public void delete(DBStnt stnt)
	{
	}

/**
 * Returns 1 for an entry whose tag is 0, so callers can skip it. A null table returns 0 without
 * reading.
 */
protected int fetch(DBTable resource, boolean updt)
throws DBException
	{
	long item = tag();

	if (item == 0)
		return 1;
	return (resource == null) ? 0 : resource.fetchBase(item,updt);
	}

protected int find(int count)
throws DBException
	{
	DBTreeNode node;

	for(node = tree.find(this,saveKey,count); node.getLevel() > 1; node = node.find(this,saveKey,count))
		;
	int comp = node.position(this,saveKey,count);

	// On result 0 or 3 the cursor moves to slot 0 of list.
	if ((comp == 0) || (comp == 3)) {
		DBTreeKey[] list = this.list;

		item = list[offset = 0];
		}
	return comp;
	}

/**
 * Binary search for the first entry whose comparison has no 0x11 bits. Example: limit 4, with
 * entries 0 and 1 below the key. Probe 2 gives low 2; probe 1 gives high 2 and low 0; the result
 * is 2. It returns -1 when every entry is below.
 */
public int find(DBTreeKey lookup,int count, DBTreeKey[] list, int limit)
	{
	Bufferable value = lookup.getBufferable();
	int middle, high = 0, low = limit;

	while (low > 0) {
		middle = low / 2;
		if ((compareKey(list[high + middle].getBufferable(), value, count) & 0x11) != 0) {
			high +=middle + 1;
			low -= middle + 1;
			}
		else
			low = middle;
		}
	return (high < limit) ? high : -1;
	}

public int find(boolean raw, int count)
throws DBException
	{
	return find(count);
	}

/**
 * Advances past entries with tag 0, and past entries whose tag equals a nonzero tag, stopping on
 * another tag. Leaving the lcount-column key prefix gives status 3.
 */
public boolean findOther(long tag)
throws DBException
	{
	int status = find(false,count);

	while ((status == 0)
		&& ((tag() == 0)
		|| ((tag != 0) && (tag == tag()))) ) {
		if ((status = next(false)) == 0)
			if ((compareKey(saveKey.getBufferable(), item.getBufferable(), lcount) & ~0x22) != 0)
				status = 3;
		}
	return status == 0;
	}

public int first(DBTable resource, boolean updt)
throws DBException
	{
	int status = 0;
	
	if (tree.first().next(this)) {
		// offset is set to -1 so that next(resource, updt) moves to slot 0.
		offset = -1;
		status = next(resource, updt);
		}
	else
		status = 2;
	return status;
	}

public int forUpdate(Bufferable key, long tag)
throws DBException
	{
	int comp;
	DBTreeNode node;

	move(save, key, count);
	saveKey.setTag(tag);
	for(node = tree.find(this,saveKey,count);
		node.getLevel() > 1;
		node = node.find(this,saveKey,count))
		;
	// current is kept only for an exact hit; purge() depends on it together with saveKey.
	comp = node.scan(this,saveKey);
	current = (comp == 0) ? node : null;

	return comp;
	}

public int getDisp(int column)
	{
	return meta.getDisp(column);
	}

public int getKey(ValueStack data, DBTable resource, boolean updt)
throws DBException
	{
	int comp;

	store(data, save, lcount);
	// An entry with tag 0 makes fetch return 1, so the cursor moves on to the next entry.
	if (((comp = find(false,lcount)) == 0) || (comp == 3)) {
		if ((comp = fetch(resource,updt)) == 1)
			comp = next(resource,updt);
		// An entry past the key prefix is 3, as in KeyedNdx.getKey.
		if ((comp == 0) && ((compare(save, this, lcount) & ~0x22) != 0))
			comp = 3;
		}
	return comp;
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
	return meta.getName();
	}

public DBResource getResource()
	{
	return tree;
	}

public Value getValue(byte type, int num, int size)
	{
	return item.getBufferable().getValue(type, num, size);
	}

/**
 * When first is true, disp resets to column 0; each later call reads the next column in turn.
 */
public Value getValue(byte type, int num, int size, boolean first)
	{
	if (first)
		disp = 0;
	return item.getBufferable().getValue(type, disp++, size);
	}
public void init(Object[] args)
	{
	meta = (DBMetaKeyed)args[0];
	super.init(new Object[]{meta.keyExp, new Integer(meta.scount), new Integer(meta.keyedMode & 0xfffff)});

	mode |= 0x2000;
	list = new DBTreeKey[31];
	// Locking on the DBTreeResource class object serializes increments of the shared accessorz
	// counter.
	synchronized	(
		(cachedTreeResourceClass == null)
			? cachedTreeResourceClass = classForName("COM.RalbeTo.DBSystem.DBTreeResource")
			: cachedTreeResourceClass) {
		accessor = ++DBTreeResource.accessorz;
		}
	}

public KeyDescr[] key()
	{
	return keyExp;
	}

public int next(DBTable tab, boolean updt)
throws DBException
	{
	int comp = next(false);

	// Entries for which fetch returns 1 are skipped; any other result ends the loop.
	while (comp == 0) {
		if ((comp = fetch(tab,updt)) != 1)
			break;
		comp = next(false);
		}
	return comp;
	}

public int next(boolean raw)
	{
	// Past the end of list, the node in next refills list. When there is no next node or it has no
	// entries, the cursor ends with item null and result 2.
	if (++offset >= length) {
		if ((next == null) || !next.next(this)) {
			item = null;
			return 2;
			}
		offset = 0;
		}
	item = list[offset];
	return 0;
	}

public boolean nextSort(boolean initial)
throws DBException
	{
	int comp = 0;

	if (initial) {
		if (tree.first().next(this))
			offset = -1;
		else
			comp = 2;
		}

	return (comp == 0) && (next(false) == 0);
	}

public void open(DBStnt stnt, int mode)
throws DBException
	{
	if (tree == null) {
		DBImplVariable dat = new DBImplVariable(stnt,
				stnt.session.getDataSpace(meta.fileDataSpace,meta.id.typeTab),
				meta,
				(meta.metaObject != null) ? stnt.session.getDataSpace(meta.metaObject.fileDataSpace,meta.metaObject.id.typeTab) : null,
				meta.metaObject,
				2);

		DBSystem.attach(stnt,dat,this);
		}
	}

/**
 * Uses the same search as find, but match keeps the comparison from the last probe that was not
 * below, which is the returned slot. The result is 1-based, negative when that comparison is not
 * equal, and 0 past the end.
 */
public int position(DBTreeKey lookup, int count, DBTreeKey[] list, int limit)
	{
	Bufferable value = lookup.getBufferable();
	int middle, high = 0, low = limit;
	int comp, match = 0;

	while (low > 0) {
		middle = low / 2;
		comp = compareKey(list[high + middle].getBufferable(), value, count);
		if ((comp & 0x11) != 0) {
			high +=middle + 1;
			low -= middle + 1;
			}
		else {
			low = middle;
			match = comp;
			}
		}
	return (high++ < limit) ? 
		(match & 0x22) == 0 ? -high : high : 0;
	}

public int purge()
	{
	// Returns 1 when no exact forUpdate hit is held or the node's purge fails.
	return (current == null) || !current.purge(this,saveKey) ? 1 : 0;
	}

public int purge(Bufferable key, long tag)
throws DBException
	{
	int comp = forUpdate(key, tag);

	if (comp == 0)
		return purge();
	return comp;
	}

public Sortable putLink(Sortable newLink)
	{
	Sortable oldLink = link;

	link = newLink;

	return oldLink;
	}

public void putValue(Value pack, int column, int index)
	{
	item.getBufferable().putValue(pack, column, index);
	}

public void putValue(Value pack, int column, int index, boolean first)
	{
	if (first)
		disp = 0;
	item.getBufferable().putValue(pack, disp++, index);
	}

public void remove()
throws DBException
	{
	DBSystem.remove(this);
	}

public void setKey(KeyDescr[] ke)
	{
	super.setKey(ke);
	// saveKey wraps save, so every move or store into save changes the key that lookups use.
	saveKey = new DBTreeKey(save);
	}

public void setNode(DBTreeNode next)
	{
	this.next = next;
	}

/**
 * count must not exceed the 31 slots of list.
 */
public void setNode(DBTreeNode next, DBTreeKey[] list, int offset, int count)
	{
	this.next = next;
	DBTreeKey[] newList = this.list;

	this.length = count;
	System.arraycopy(list, offset, newList, 0, count);
	this.offset = 0;
	}

public void setResource(DBResource resource)
	{
	tree = (DBTreeResource) resource;
	}
public int size()
	{
	return lcount;
	}

public void start(DBStnt stnt, int mode)
throws DBException
	{
	// Opens with mode 3 whatever mode is passed, then empties the tree.
	open(stnt,3);
	tree.clear();
	}

/*
	Start tree accessor from index file (references an index)
*/

public void start(DBStnt stnt, int mode, long ndx, DBResource reference)
throws DBException
	{
	start(stnt,mode);
	DBCacheFile data = (DBCacheFile) stnt.session.catalog.ndxResource;
	DBCacheRow row = data.fetch(ndx);

	// ndx is 1-based, so the row is replaced at element ndx - 1.
	data.rows.setElementAt(new DBCacheRowTree(tree,row,data), (int) (ndx - 1));
	tree.setReferenceResource(reference);
	((DBCacheFile) reference).createIndex(this);
	}

public void stop()
throws DBException
	{
	close();
	}

public long tag()
	{
	return item.getTag();
	}

public String toString()
	{
	return "TreeAccessor<" + ((tree == null) ? "#" : String.valueOf(tree.resource)) + "." + accessor + ">";
	}
}
