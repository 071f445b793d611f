package prirono;

/**
 * The static entry to logging. Every call is handed to the single log backend (a LogOwner), which
 * queues the record and has its worker write it to the console, file and server sinks once
 * addFilter has given it its settings. The level is the low 7 bits of the int (5 error, 10
 * warning, 12 problem, 15 info, 20 debug, 100 unimportant); the upper bits are flags.
 */
public final class Log {

	private static final String DEFAULT_TAG = "log";

	private static final LogBackend backend = new LogOwner();

	private Log() {
	}

	/**
	 * Logs an object (usually the message text) at a level under a tag.
	 */
	public static void log(Object message, int level, String tag) {
		backend.log(message, null, level, tag);
	}

	/**
	 * Logs an object (a throwable, a message or the object concerned) with a description.
	 */
	public static void log(Object source, String description, int level, String tag) {
		backend.log(source, description, level, tag);
	}

	/**
	 * Logs a throwable with a description; its stack trace goes with the record.
	 */
	public static void log(Throwable source, String description, int level, String tag) {
		backend.log(source, description, level, tag);
	}

	public static void logThrowable(Throwable source, String description, int level, String tag) {
		backend.log(source, description, level, tag);
	}

	public static void logError(Throwable source, String description, int level, String tag) {
		backend.log(source, description, level, tag);
	}

	public static void logSelf(Object message, int level, String tag) {
		backend.log(message, null, level, tag);
	}

	public static void logSelf(Object message, String description, int level, String tag) {
		backend.log(message, description, level, tag);
	}

	public static void logDetail(Object message, String description, int level, String tag) {
		backend.log(message, description, level, tag);
	}

	public static void logTrace(Object message, int level, String tag) {
		backend.log(message, null, level, tag);
	}

	/**
	 * Logs a message with a headline, e.g. the problem it causes, above it.
	 */
	public static void logFlagged(Object message, String headline, int level, String tag) {
		backend.log(message, headline, level, tag);
	}

	public static void logFlagged(Object message, int level, String tag) {
		backend.log(message, null, level, tag);
	}

	public static void logFlagged(Object message, int level) {
		backend.log(message, null, level, DEFAULT_TAG);
	}

	/**
	 * Logs with a spam filter: a second message with the same key within 3 s is dropped.
	 */
	public static void logKeyed(Object message, int level, String tag, Object spamKey) {
		backend.logWithSpamFilter(message, null, level, tag, spamKey);
	}

	public static void logWithData(Object message, int level, String tag, Object spamKey) {
		backend.logWithSpamFilter(message, null, level, tag, spamKey);
	}

	public static void logWithData(Object message, String description, int level, String tag, Object spamKey) {
		backend.logWithSpamFilter(message, description, level, tag, spamKey);
	}

	/**
	 * Gives the log its settings (console, file, server, path); call before addFilter.
	 */
	public static void addHandler(LogHandler handler) {
		backend.setSettings(handler);
	}

	/**
	 * Gives the log the context whose settings and time it uses, and starts writing out.
	 */
	public static void addFilter(AbstractSettings context) {
		backend.setContext(context);
	}

	/**
	 * Writes out every queued record and shuts the log down; waits at most 5 s.
	 */
	public static void flush() {
		backend.shutdown();
	}

	/**
	 * Sets the highest level logged from the calling thread.
	 */
	public static void setLevel(int level) {
		backend.setThreadLevel(level);
	}

	/**
	 * Gets the log mask bits, 0 when none is set.
	 */
	public static long getTimestamp() {
		return backend.getMask();
	}

	/**
	 * Gets the log configuration string, or null when the mask does not ask for it.
	 */
	public static String getLog() {
		return backend.getConfigString();
	}
}
