package prirono;

/**
 * A selectable channel: it is registered with a selector (its registration is returned), can be
 * switched to non-blocking mode, tells the peer it is connected to, and closes; running it as an
 * action closes it.
 */
public abstract interface Selector2 extends Action
{
	public abstract TaskHandle register(AbstractCollectionProvider target);
	public abstract void configureBlocking(boolean blocking);
	public abstract HostPort2 getRemoteAddress();
	public abstract void close();
	public abstract void run();
}
