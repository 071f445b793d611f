package prirono;

/**
 * The log behind the static Log calls: takes records, settings and the context, and shuts down.
 */
public interface LogBackend {

	void log(Object source, String message, int level, String tag);

	void logWithSpamFilter(Object source, String message, int level, String tag, Object spamKey);

	void setSettings(LogHandler handler);

	void setContext(AbstractSettings context);

	void shutdown();

	void setThreadLevel(int level);

	long getMask();

	String getConfigString();
}
