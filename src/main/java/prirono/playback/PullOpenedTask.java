package prirono.playback;

/**
 * Runs when the opener of a pull session is done.
 */
public class PullOpenedTask implements Runnable
{

	/*PKG*/final PullSession owner;

	PullOpenedTask(final PullSession owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		PullSession.opened(this.owner);
	}

}
