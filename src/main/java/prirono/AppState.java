package prirono;

/**
 * The state of the application as a whole: whether it is on its way out. That is known once the
 * Java runtime starts its shutdown, for example after System.exit.
 */
public final class AppState {

	private static volatile boolean exiting = false;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(new ExitMarker(), "AppState exit"));
	}

	private AppState() {
	}

	/**
	 * True once the application has begun to exit.
	 */
	public static boolean isExiting() {
		return exiting;
	}

	/** Notes that the runtime shuts down. */
	static final class ExitMarker implements Runnable {
		public void run() {
			exiting = true;
		}
	}
}
