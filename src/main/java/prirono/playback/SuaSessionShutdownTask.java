package prirono.playback;

import prirono.Log;

/**
 * Logs that the SuaSession has completed its shutdown.
 */
public class SuaSessionShutdownTask implements Runnable
{

	/*PKG*/final AbstractSession owner;

	SuaSessionShutdownTask(final AbstractSession owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public void run()
	{
		// Only logs, under the session's own tag. No state is changed.
		Log.log("SuaSession completed shutdown.", 15, AbstractSession.logTagOf(this.owner));
	}

}
