package prirono.playback;

import prirono.Log;

/**
 * Runs a callback of a play session when the play session closes.
 */
public class SessionRunnable implements Runnable
{

	/*PKG*/final PlaySession owner;
	private final Runnable callback;

	SessionRunnable(final PlaySession owner, final Runnable callback)
	{
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		Log.log("Play session closed.", 15, this.owner.logName());
		this.callback.run();
	}

}
