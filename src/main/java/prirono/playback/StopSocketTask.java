/*
 * Stops the session owner's socket when run, only if a socket exists and reports itself running;
 * otherwise nothing happens and nothing is logged.
 */
package prirono.playback;

import prirono.Log;

public class StopSocketTask implements Runnable
{

	/*PKG*/final SessionOwner core;

	StopSocketTask(final SessionOwner core)
	{
		this.core = core;
	}

	@Override
	public void run()
	{
		if (SessionOwner.socketOf( this.core) != null
				&& SessionOwner.socketOf( this.core).isRunning()) {
			Log.log("Stopping socket.", 15, "osys");
			SessionOwner.socketOf( this.core).stop();
		}
	}
}
