package prirono.playback;

/**
 * Runs when the opener of a push session is done.
 */
public class PushOpenedTask implements Runnable
{

	/*PKG*/final PushSession owner;

	PushOpenedTask(final PushSession owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		PushSession.opened(this.owner);
	}

}
