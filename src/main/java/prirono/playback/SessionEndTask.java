package prirono.playback;

/**
 * Runs when an XML session of a stream core has ended.
 */
public class SessionEndTask implements Runnable
{

	/*PKG*/final StreamCore owner;
	private final AbstractSession session;

	SessionEndTask(final StreamCore owner, final AbstractSession session)
	{
		this.owner = owner;
		this.session = session;
	}

	@Override
	public void run()
	{
		StreamCore.sessionEnded(this.owner, this.session);
	}

}
