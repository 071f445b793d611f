package prirono.playback;

/**
 * Undoes at the end of a play session what its start reported: its stream and source info is
 * cleared, and the listener is told if that changes anything.
 */
public class PlayStartHandler implements Runnable
{

	/*PKG*/final PlaySession owner;

	PlayStartHandler(final PlaySession owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		// The non-short-circuit | resets both trackers; the info is only reported while the play
		// session is still the current one.
		if (PlaySession.baseStreamStatusOf(this.owner).reset() | PlaySession.rateStatusOf(this.owner).reset()) {
			PlaySession.refreshStreamInfo(this.owner);
		}
		if (PlaySession.sourceStatusOf(this.owner).reset() | PlaySession.mcastStatusOf(this.owner).reset()) {
			PlaySession.refreshSourceInfo(this.owner);
		}
	}

}
