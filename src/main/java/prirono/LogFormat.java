package prirono;

/**
 * The layout in which log batches are serialized for the log servers. The entries write
 * themselves in it; current() is the layout this build writes.
 */
public final class LogFormat {

	private static final LogFormat CURRENT = new LogFormat();

	private LogFormat() {
	}

	/**
	 * The layout this build writes.
	 */
	public static LogFormat current() {
		return CURRENT;
	}
}
