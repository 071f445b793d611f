package prirono.playback;

/**
 * The readiness callback of a pull session: told by its state check, with the auth id of the
 * open, once the open is complete and the session runs.
 */
public class PullReadyCallback
{

	/*PKG*/final PullSession owner;

	PullReadyCallback(final PullSession owner)
	{
		this.owner = owner;
	}

	void onReady(final String authId)
	{
		PullSession.ready(this.owner, authId);
	}

}
