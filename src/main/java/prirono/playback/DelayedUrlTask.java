package prirono.playback;

import prirono.Log;

/**
 * A url the client gave a play session before the listen info was resolved; it is delivered
 * once it is.
 */
public class DelayedUrlTask implements Runnable
{

	/*PKG*/final PlaySession owner;
	private final String playerUrl;
	private final long duration;
	private final long offset;
	private final boolean playAfter;

	DelayedUrlTask(final PlaySession owner, final String playerUrl, final long duration, final long offset,
		final boolean playAfter)
	{
		this.owner = owner;
		this.playerUrl = playerUrl;
		this.duration = duration;
		this.offset = offset;
		this.playAfter = playAfter;
	}

	@Override
	public void run()
	{
		// A play session that ended meanwhile gets no url.
		if (this.owner.isShutdown()) {
			Log.log("Dropping delayed url of a closed play session: " + this.playerUrl, 15, this.owner.logName());
			return;
		}
		Log.log("Listeninfo is resolved, delivering the delayed url.", 15, this.owner.logName());
		PlaySession.pullSessionOf(this.owner).deliverUrl(this.playerUrl, this.duration, this.offset, this.playAfter);
	}

}
