package prirono.playback;

import prirono.syncexec2.CancellableOperation;

/**
 * Base of the stream cores: keeps a core registered with the SessionOwner that gives it its XML
 * sessions, from its first initialize until the core shuts down.
 */
public abstract class StreamCoreHost extends CancellableOperation
{
	/**
	 * The system core this stream core belongs to.
	 */
	protected final SessionOwner playerBase;

	private boolean hosted = false;

	protected StreamCoreHost(final SessionOwner playerBase)
	{
		super(playerBase.component);
		this.playerBase = playerBase;
	}

	/**
	 * Registers the core once, on the component thread; the registration is removed when this
	 * host shuts down.
	 */
	final void host(final StreamCore core)
	{
		if (this.hosted) {
			return;
		}
		this.hosted = true;
		this.playerBase.attachListener(core);
		addRunnable(new DetachListenerTask(this, core));
	}

	static SessionOwner sessionOf(final StreamCoreHost host)
	{
		return host.playerBase;
	}
}
