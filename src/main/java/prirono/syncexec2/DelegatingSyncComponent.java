/*
 * Abstract Completable that forwards getComponent, runnable add, register and remove, and
 * isShutdownComplete to the Completable from target(). That same object also serves as the
 * ShutdownDelegate's delegate. Subclasses supply only target(), which is called again on every
 * forward.
 */
package prirono.syncexec2;

public abstract class DelegatingSyncComponent extends
		ShutdownDelegate implements Completable {
	protected abstract Completable target();
	public final SyncTSComponent getComponent()
	{
		return target().getComponent();
	}

	public final boolean addRunnable(Runnable r) {
		return target().addRunnable( r);
	}

	public final boolean registerRunnable(Runnable r) {
		return target().registerRunnable( r);
	}

	public final boolean removeRunnable(Runnable r) {
		return target().removeRunnable(r);
	}
	@Override
	protected ShutdownComponent getDelegate() {
		return target();
	}

	public final boolean isShutdownComplete() {
		return target().isShutdownComplete();
	}

}
