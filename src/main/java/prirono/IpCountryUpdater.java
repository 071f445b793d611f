/*
 * Loads or refreshes the IP country database and then signals waiting threads. A null path loads
 * bundled resources, an empty path loads nothing, and a file path is reloaded only when its
 * modification time or that of IPSpecial.csv differs from the recorded one.
 */
package prirono;

import java.io.File;

public class IpCountryUpdater implements ThrowingAction
{
	
	IpCountryUpdater()
	{
	}
	
	private void loadDatabase()
	{
		boolean reload = false;
		File database = null;
		File special = null;
		if( IpCountryDatabase.getVersion() == null )
		{
			Log.log("The IpDatabaseFile is not specified. Loading as java resources", 10, "IPCountry");
		}
		else if( IpCountryDatabase.getVersion().length() == 0 )
		{
			return;
		}
		else
		{
			database = new File(IpCountryDatabase.getVersion());
			// IPSpecial.csv is looked for beside the database file, or in the working directory if
			// the path has no parent.
			special = new File(database.getParent() == null ? "IPSpecial.csv" : database.getParent() + File.separator + "IPSpecial.csv");
			if( database.exists() && database.lastModified() != IpCountryDatabase.getFileTimestamp() )
				reload = true;
			if( special.exists() && special.lastModified() != IpCountryDatabase.getCvsTimestamp() )
				reload = true;
		}
		// Also loads when nothing has been loaded yet, even if no timestamp changed.
		if( reload || IpCountryDatabase.getFileDatabase() == null )
			IpCountryDatabase.setDatabases(database, "prirono/resources/IPCountry.csv", special, "prirono/resources/IPSpecial.csv");
		if( IpCountryDatabase.getFileDatabase() == null )
			Assert.check(false, "No IPCountry database found");
	}
	
	public void invoke()
	{
		try
		{
			long time = System.currentTimeMillis();
			loadDatabase();
			Log.log("IPCountry updated. It took " + (System.currentTimeMillis() - time) + " ms.", 20, "IPCountry");
		}
		finally
		{
			IpCountryDatabase.setLastUpdate( System.currentTimeMillis() );
			synchronized( IpCountryDatabase.getCvsLock() )
			{
				IpCountryDatabase.getCvsLock().getAndSetValue(true);
				IpCountryDatabase.getCvsLock().notifyAllWaiters();
				// The loaded flag is set inside the lock's monitor together with the notification,
				// and only when the database has entries.
				IpCountryDatabase.setLoaded( IpCountryDatabase.getFileDatabase() != null && IpCountryDatabase.getFileDatabase().entryCount() > 0 );
			}
			IpCountryDatabase.getFileLock().getAndSetValue(false);
			IpCountryDatabase.logger.run();
		}
		
	}

}
