package prirono.syncexec2;

/**
 * abort() delivers Signal.ABORT.
 */
public abstract class AbstractShutdownHandler implements ShutdownNotifier {

	public final void abort() {
		finish(Signal.ABORT);
	}

}
