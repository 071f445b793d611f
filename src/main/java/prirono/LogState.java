package prirono;

/**
 * The state of a log shared by its owner and its sinks: where records go (console, file, server
 * sink and whether each is on), the mask, the formatter, and the identity the server sink sends.
 */
public final class LogState implements Endpoint {

	/**
	 * The platform name the log reports.
	 */
	public volatile String platform = "unknown";

	/**
	 * The log mask bits.
	 */
	public volatile long mask = 0L;

	/**
	 * A configuration string reported with the mask, or null.
	 */
	public volatile String configString = null;

	public volatile boolean console = false;

	public volatile boolean file = false;

	public volatile boolean server = false;

	private final Waitable lock = Waitable.create(this);

	private final LogFormatter stringTable = new LogFormatter();

	private LogHandler2 consoleSink = new EmptyListener();

	private LogHandler2 fileSink = new EmptyListener();

	private LogHandler2 serverSink = new EmptyListener();

	private ConnectOptions network = ConnectOptions.DIRECT;

	/**
	 * The start time in milliseconds times 1000 plus a random number below 1000.
	 */
	private final long uniqueId = System.currentTimeMillis() * 1000L + (long) (Math.random() * 1000);

	public LogFormatter getStringTable() {
		return stringTable;
	}

	public LogHandler2 consoleSink() {
		synchronized (lock) {
			return consoleSink;
		}
	}

	public LogHandler2 fileSink() {
		synchronized (lock) {
			return fileSink;
		}
	}

	public LogHandler2 serverSink() {
		synchronized (lock) {
			return serverSink;
		}
	}

	public void setConsoleSink(LogHandler2 sink) {
		synchronized (lock) {
			consoleSink = sink;
		}
	}

	public void setFileSink(LogHandler2 sink) {
		synchronized (lock) {
			fileSink = sink;
		}
	}

	public void setServerSink(LogHandler2 sink) {
		synchronized (lock) {
			serverSink = sink;
		}
	}

	/**
	 * The id of this log, fixed when it is made.
	 */
	public long timestamp() {
		return uniqueId;
	}

	public String name() {
		return platform;
	}

	/**
	 * The connect options the server sink sends through.
	 */
	public ConnectOptions address() {
		synchronized (lock) {
			return network;
		}
	}

	/**
	 * Takes a problem of the server sink; it is logged.
	 */
	public void report(NoLogServers problem) {
		Log.log(problem, "The log has no log servers", 12, "LogInst");
	}
}
