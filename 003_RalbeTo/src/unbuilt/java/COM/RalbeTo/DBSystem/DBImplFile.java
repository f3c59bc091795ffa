package COM.RalbeTo.DBSystem;

import java.io.File;

/**
 * Backs a table's rows with a file named by the DBMetaFile in the meta; the meta must be a
 * DBMetaFile or the constructor throws ClassCastException.
 */
public class DBImplFile extends File implements DBImpl
{
	protected DBMeta meta;
	protected int type; /* 1 when backed by a file, otherwise 2 */
	protected int mode;

/*
 *	Accessors
 */

	/**
	 * Return the path of the file as a string
	 *
	 * @return name
	 */
	public String getName() {return getPath();}
	public DBMeta getMeta() {return meta;}
	public File getFile() {return this;}
	public int getType() {return type;}

/*
 *	Constructors
 */

	public DBImplFile(File parent, DBMeta meta)
	{
		this(parent, meta, 0);
	}

	public DBImplFile(File parent, DBMeta meta, int mode) 
		{
		// The cast needs a DBMetaFile; any other DBMeta throws ClassCastException before the
		// fields are set.
		super(parent, ((DBMetaFile)meta).fileName); /* superclass is File */

/* save meta data for read and write methods */
		this.meta = meta;
		this.mode = mode;

/* now determine type */
		type = (this.meta.mergeMode(mode) & 1) != 0 ? 1 : 2;

		}
	public int getCols() {return (meta.cols).length;}

	public boolean delete()
	{
		// Only file-backed instances (type 1) remove anything on disk; type 2 always reports
		// false.
		return type == 1 && super.delete();
	}


	/**
	 * Compares object for equality.
	 *
	 * @param obj Object to compare with
	 * @return True if equal
	 */

	public boolean equals(Object obj)
	{
		// Two instances are equal only if File equality holds and the other object is a DBImpl of
		// the same type.
		if (!super.equals(obj)) {
			return false;
		}
		return (obj instanceof DBImpl && type == ((DBImpl)obj).getType());
	}
	public boolean exists()
	{
		// Type 2 has no backing file, so it always counts as existing.
		return type == 2 || super.exists();
	}
	/**
	 * Load the rows of the file into the table of the given meta data.
	 *
	 * @exception DBException
	 */
	public void load(DBStnt sess, DBMeta fromMeta)
	throws DBException
	{
/* table for inserting records */
		DBStnt stnt = new DBStntImpl(null);
		// The scratch statement shares the caller's session so locks and resources stay with that
		// session.
		stnt.session = sess.session;
		// The same column index ix is used on both tables, so both must follow the order of
		// fromMeta.cols.
		DBTable target = fromMeta.makeTable(stnt, 38);
/* table to scan */
		DBTable source = makeTable(stnt, 37, fromMeta);

		try
		{
			target.open(7);
			source.open(1);

	/* save column array and count to optimize loop */
			ColDescr[] from = fromMeta.cols;
			int count = from.length;
			boolean fetched = false;

	/* read loop */
			while(source.fetchNext(fetched) == 0 && target.appendBase(fetched) == 0)
			{
		/* move reference and data to insert buffer */
				target.putReference(source.getTag());
				for (int ix = 0; ix < count; ix++)
					target.putValue(from[ix].getValue(source), ix, 0);
				target.insertBase();
			};
		}
	/* delete objects in all cases (normal return and exceptions) */
		finally
		{
			// Runs on normal return and on exceptions, so neither table stays open.
			source.remove();
			target.remove();
		}
	}

	/**
	 * Make resources for instance.
	 *
	 * @param stnt Statement
	 * @return DBResource
	 * @exception DBException
	 */
	public DBResource makeResource(DBStnt stnt)
	throws DBException
	{
		return meta.makeResource(stnt, this, mode);
	}
	/**
	 * The base class gives no table; load and store then fail on null unless a subclass such as
	 * DBImplVariable overrides this.
	 */
	protected DBTable makeTable(DBStnt sess, int lockMask, DBMeta tableMeta) throws DBException
	{
		return null;
	}
	/**
	 * Save the rows of the table of the given meta data to the file.
	 *
	 * @exception DBException
	 */
	public void store(DBStnt sess, DBMeta toMeta)
	throws DBException
	{
/* table to read */
		DBStnt stnt = new DBStntImpl(null);
		stnt.session = sess.session;
		// Clears bits 8 to 15 of the scratch statement's lock mask before the source table is
		// made.
		stnt.lockMask &= ~0xff00;
		DBTable source = toMeta.makeTable(stnt, 38);
/* table used to write file */
		DBTable target = makeTable(stnt, 33, toMeta);

		try
		{
/* open read table first */
			source.open(1);
			target.open(7);

	/* save column array and count to optimize loop */
			ColDescr[] to = toMeta.cols;
			int count = to.length;
			boolean fetched = false;

	/* read loop */
			while(source.fetchNext(fetched) == 0 && target.appendBase(fetched) == 0)
			{
		/* move data to insert buffer */
				for (int ix = 0; ix < count; ix++)
					to[ix].putValue(target, source.getValue(to[ix].type, ix, 0));
				target.insertBase();
			};
		}
	/* delete objects in all cases (normal return and exceptions) */
		finally
		{
			target.remove();
			source.remove();
		}
	}

	/**
	 * Return the string representation of the DB file
	 * @return	out string representation
	 */
	public String toString ()
	{
		return super.getName();
	}
}
