package prirono.syncexec2;

/**
 * abort() delivers Signal.ABORT.
 */
public abstract class AbstractShutdownHandler implements ShutdownNotifier {

	public final void abort() {
		finish(Signal.ABORT);
	}

	/**
	 * Delivers the signal the handler is shut down with; what that means is up to the subclass.
	 */
	public abstract void dispatch(Signal signal);

	/**
	 * An orderly shutdown: the normal signal is delivered.
	 */
	public void notifyShutdown() {
		dispatch(Signal.NORMAL);
	}

	public void finish(Signal signal) {
		dispatch(signal);
	}

	public void stop(Signal signal) {
		dispatch(signal);
	}
}
