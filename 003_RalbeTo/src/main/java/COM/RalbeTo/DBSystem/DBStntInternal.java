package COM.RalbeTo.DBSystem;

/**
 * The name the file implementations (DBImplFile, DBCacheFile) use for the lock-free internal
 * statement DBStntImpl.
 */
class DBStntInternal extends DBStntImpl
{
	public DBStntInternal(DBSession session)
	{
		// Nothing is added to DBStntImpl; only the name differs.
		super(session);
	}
}
