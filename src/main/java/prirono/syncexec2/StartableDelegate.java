/*
 * Final DelegatingSyncComponent around one Startable: start() and every forwarded Completable call
 * go to that same object.
 */
package prirono.syncexec2;

public final class StartableDelegate extends DelegatingSyncComponent implements Launchable {
	
	public StartableDelegate( Startable target) {
		this.delegate = target;
	}

	private final Startable delegate;

	public void start()
	{
		startable().start();
	}
	
	protected final Startable startable()
	{
		return delegate;
	}
	@Override
	protected Completable target() {
		return startable();
	}

}
