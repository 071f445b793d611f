package prirono.playback;

import prirono.Log;

/**
 * Writes a last log line and shuts down the log.
 */
public class ShutdownLogTask implements Runnable
{

	/*PKG*/final CloseSystemTask owner;

	ShutdownLogTask(final CloseSystemTask owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void run()
	{
		// Logged before the flush so this line is written too.
		Log.log("Shutting down log.", 15, "oswrap");
		Log.flush();
	}

}
