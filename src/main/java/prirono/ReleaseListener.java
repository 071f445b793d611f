package prirono;

/**
 * A callback which releases the object it receives.
 */
public class ReleaseListener implements ResultCallback {

	/**
	 * Creates new instance.
	 */
	ReleaseListener() {
	}

	/**
	 * Releases every object it receives, with no check.
	 */
	public void accept(final HttpRequest p) {
		p.onAbort(prirono.syncexec2.Signal.ABORT);
	}
}
