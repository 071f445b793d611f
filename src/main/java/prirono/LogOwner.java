/*
 * Asynchronous logger. log and submit filter records by the enabled flag, the per-thread level and
 * (for log) the per-tag level, then queue them in pending under entriesValue. A worker created in
 * startWorker takes them from there; finish drains pending in a loop and hands each record to the
 * console, file and server sinks enabled by applyConfig. The lifecycle value in monitor runs 0,
 * then 1 after configure, then 2 on shutdown, then 3 after markStopped, and a workerLock permit
 * lets shutdown wait up to 5000 ms for the end. Mask changes go through updateMask, which restarts
 * the sinks and queues a status record. A rate check in drainQueue discards whole batches while
 * throughput is too high.
 */
package prirono;

import java.io.File;

import prirono.collections.util.IIterator;
import prirono.util.AttributeParser;
import prirono.util.StringUtil;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

public final class LogOwner implements LogBackend {

	private final String name;

	/**
	 * Starts with no permits; markStopped adds one, and shutdown waits up to 5000 ms for it.
	 */
	private final prirono.util.CountingGate workerLock = new prirono.util.CountingGate(0);

	/**
	 * Lifecycle value: 0 before configure, 1 while running, 2 once shutdown is requested, 3 once
	 * stopped.
	 */
	private final prirono.util.SyncCounter monitor = new prirono.util.SyncCounter(0);

	/**
	 * Set by signal and consumed by drainQueue, which resets it and flushes all three sinks after
	 * that drain.
	 */
	private boolean closed = false;


	/**
	 * Set by the first setContext call only; configure and shutdown read it.
	 */
	private AbstractSettings context = null;

	private final LogHandler settingsStore = LogHandler.createDefault();

	private XmlNodeBase logConfig = null;

	protected final LogState state;

	private final Waitable settingsValue = Waitable.create(this, "settings");

	private final LogTime logSource;

	private final Waitable entriesValue = Waitable.create(this, "entries");

	/**
	 * Records waiting for the worker; every access is made under entriesValue.
	 */
	private final prirono.collections.util.CircularList pending = new prirono.collections.util.CircularList();

	/**
	 * Holds error entries (severity below 10) logged without the 0x4000 or 0x8000 bits; once it
	 * has no free space, new entries go to overflowQueue through replaceHead instead.
	 */
	private final prirono.collections.util.CircularArrayList entryQueue = new prirono.collections.util.CircularArrayList(5, true);

	private final prirono.collections.util.CircularArrayList overflowQueue = new prirono.collections.util.CircularArrayList(5, true);

	private final prirono.util.SyncBoolean spinLock = new prirono.util.SyncBoolean(true);

	private final File errorFile = new File("tmp-log.err");

	protected final prirono.util.LongCounter clock = new prirono.util.LongCounter();

	protected final prirono.util.LongCounter counter = new prirono.util.LongCounter();

	protected final prirono.util.LongCounter meter = new prirono.util.LongCounter();

	protected final prirono.util.IdPool counters = new prirono.util.IdPool();

	protected final Waitable devErrorsLock = Waitable.create("numDevErrorsLock");

	private final prirono.util.SyncBoolean enabledFlag = new prirono.util.SyncBoolean(true);

	/**
	 * Per-tag maximum level; a tag with no entry passes every level.
	 */
	private final prirono.collections.util.ObjectLongMap tagLevels = new prirono.collections.util.ObjectLongMap(Long.MAX_VALUE);

	private final Waitable tagLevelValue = Waitable.create(this, "tagLevel");

	/**
	 * Per-thread maximum level, keyed by thread name; a thread with no entry passes every level.
	 */
	private final prirono.collections.util.ObjectLongMap threadLevels = new prirono.collections.util.ObjectLongMap(Long.MAX_VALUE);

	private final Waitable threadLevelsValue = Waitable.create(this, "threadLevels");

	private final prirono.util.RateSampler rateLimiter = new prirono.util.RateSampler(Clock.SYSTEM, 32, 1000l, 10);

	/**
	 * True when the previous drain discarded its batch, so the throttle notice goes out only when
	 * a throttled run begins.
	 */
	private boolean throttled = false;

	/**
	 * Starts at -20000 so that the first throttle notice passes the 20000 ms spacing test for any
	 * non-negative wall clock.
	 */
	private long lastCheck = -20000l;

	/**
	 * Read from the "ratelimit" attribute. A negative value turns off both the pending cap and
	 * batch dropping. Otherwise offerRecord stops accepting once more than rateLimitMs*40 records
	 * are pending, which is 80000 at the default of 2000.
	 */
	private long rateLimitMs = 2000l;

	private boolean forceConsole = false;

	private NoOpJcHandler consoleLog = null;

	private EmptyCallback fileLog = null;


	/**
	 * Short window of 3000 ms that detects repeats; spamFilter keeps keys that repeated for 300000
	 * ms.
	 */
	private final prirono.collections.util.TimeoutHashMap tagSpamFilter = new prirono.collections.util.TimeoutHashMap(Clock.SYSTEM, 3000L, true);

	private final Waitable spamTimesValue = Waitable.create(this, "spamTimes");

	private final prirono.collections.util.TimeoutHashMap spamFilter = new prirono.collections.util.TimeoutHashMap(Clock.SYSTEM, 300000L, false);

	private final prirono.syncexec2.Action flusher = new FlushAction(this);

	public LogOwner() {
		this.name = "NORMAL LogInstance";
		this.state = new LogState();

		this.logSource = new LogTime("LogInstance " + this.name);
	}

	public boolean isEnabled() {
		return this.enabledFlag.getValue();
	}

	/**
	 * Computes (old | setBits) & ~clearBits under settingsValue, so clearing wins over setting:
	 * old 0b0101 with set 0b0010 and clear 0b0100 gives 0b0011. Returns the old mask. An unchanged
	 * mask returns early with no side effects.
	 */
	public long updateMask(final long setBits, final long clearBits) {
		long l1 = 0l;
		long l2 = 0l;

		if (this.state == null) {
			return 0l;
		}

		final long oldMask;
		final long newMask;

		synchronized (this.settingsValue) {
			oldMask = this.state.mask;

			newMask = (oldMask | setBits) & ~clearBits;
			if (oldMask == newMask) {
				return oldMask;
			}

			this.state.mask = newMask;
		}

		// Only reached when the mask really changed; setting bit 0x100000 also queues the stored
		// config string.
		if ((setBits & 0x100000L) != 0l) {
			emitBuffered();
		}

		// Each change calls shutdown on all three sinks and then queues status code 10 with the
		// new mask as decimal text.
		this.state.serverSink().shutdown();
		this.state.fileSink().shutdown();
		this.state.consoleSink().shutdown();

		offerRecord(new StatusCode(this.logSource, 10, new StringBuilder().append(newMask).toString()));

		return oldMask;
	}

	public long getMask() {
		return this.state.mask;
	}

	/**
	 * Does nothing when no config string is stored; otherwise queues it as status code 11 and
	 * calls shutdown on the sinks.
	 */
	private void emitBuffered() {
		final String str = this.state.configString;
		if (str == null) {
			return;
		}
		offerRecord(new StatusCode(this.logSource, 11, str));

		this.state.serverSink().shutdown();
		this.state.fileSink().shutdown();
		this.state.consoleSink().shutdown();
	}

	/**
	 * The config string is hidden unless mask bit 0x100000 is set.
	 */
	public String getConfigString() {
		if ((getMask() & 0x100000L) == 0L) {
			return null;
		}
		return this.state.configString;
	}

	/**
	 * Only the low 7 bits are kept, giving 0 to 127; 0x85 stores 5. A value of 100 or more removes
	 * the override, so the thread logs at every level again.
	 */
	public void setThreadLevel(final int level) {
		final int i = level & 0x7F;

		final String str = LogBase.currentThreadName();
		synchronized (this.threadLevelsValue) {
			if (i >= 100) {
				this.threadLevels.remove(str);
			} else {
				this.threadLevels.put(str, i);
			}
		}
	}

	/**
	 * Callers pass levels that are already masked; the check passes when the thread's stored level
	 * is at least the masked level.
	 */
	public boolean isLevelEnabled(final int level) {
		final String str = LogBase.currentThreadName();
		synchronized (this.threadLevelsValue) {
			final long l = this.threadLevels.get(str);
			if (this.threadLevels.isMissingValue(l)) {
				return true;
			}
			return l >= (level & 0x7F);
		}
	}

	private boolean isTagEnabled(final String tag, final int level) {
		synchronized (this.tagLevelValue) {
			final long l = this.tagLevels.get(tag);
			if (this.tagLevels.isMissingValue(l)) {
				return true;
			}
			return level <= l;
		}
	}

	/**
	 * Requires context to be set, since logSource.start and getConfig use it. Without a <log>
	 * child it parses the legacy "logNORMAL" attribute into settingsStore, if that attribute
	 * exists, and then builds the XML from settingsStore.
	 */
	private void configure() {
		this.logSource.start(this.context);

		this.state.platform = "android-sdk";

		final XmlNodeBase settings = this.context.getConfig();
		XmlNodeBase logNode = settings.findChild("log", null);
		if (logNode == null) {
			final String str1 = AttributeParser.getAttribute(settings, "logNORMAL", null);
			if (str1 != null) {
				Log.log("Using old string setup to setup log logNORMAL", 138, "LogInst");
				this.settingsStore.parse(str1);
			}
		}
		if (logNode == null) {
			logNode = this.settingsStore.toXml();
		}

		applyConfig(logNode);

		// Moves 0 to 1 only, so a shutdown already recorded as 2 is not overwritten.
		synchronized (this.monitor) {
			if (this.monitor.getValue() == 0) {
				this.monitor.getAndSetValue(1);
			}
		}
	}

	/**
	 * The mask attribute defaults to the settingsStore mask and is applied with no clear bits, so
	 * configuration can only add bits. Every <server> child is tried; when none is enabled,
	 * flusher runs instead.
	 */
	private void applyConfig(final XmlNodeBase config) {
		this.logConfig = config;

		updateMask(AttributeParser.getLongAttribute(config, "mask", this.settingsStore.mask.longValue()), 0l);

		this.rateLimitMs = AttributeParser.getIntAttribute(config, "ratelimit", 2000);

		final XmlNodeBase consoleNode = config.findChild("console", null);
		configureConsole(this.logSource, consoleNode);

		final XmlNodeBase fileNode = config.findChild("file", null);
		configureFile(this.logSource, fileNode);

		boolean r = false;
		for (final IIterator iterator = config.getChildrenNamed("server").iterator(); iterator.hasNext();) {
			final XmlNodeBase serverNode = (XmlNodeBase) iterator.next();
			r |= configureServer(this.logSource, serverNode);
		}
		if (!r) {
			this.flusher.perform();
		}
	}

	/**
	 * When output is disabled, start is called on the existing console sink and the console flag
	 * is cleared, so dispatchToSinks skips it.
	 */
	private void configureConsole(final LogTime source, XmlNodeBase node) {
		if ((node == null) && (this.forceConsole)) {
			node = new XmlNode("console");
		}
		// Console output also needs SystemClock3.monotonic; forceConsole makes a missing node
		// count as enabled.
		if ((node != null) && (SystemClock3.monotonic)) {
			// forceConsole overrides an enabled="false" attribute.
			final boolean bool = (this.forceConsole) || (AttributeParser.getBooleanAttribute(node, "enabled", true));
			if (!bool) {
				this.state.consoleSink().start();
				this.state.console = false;
				return;
			}
			final ConsoleLogSink sink = new ConsoleLogSink(this.state.getStringTable(), node);
			this.state.setConsoleSink(sink);

			this.state.console = bool;
		} else {
			this.state.consoleSink().start();
			this.state.console = false;
		}
	}

	/**
	 * Turns file output off first, so a missing or disabled node leaves it off.
	 */
	private void configureFile(final LogTime source, final XmlNodeBase node) {
		this.state.fileSink().start();
		this.state.file = false;
		if (node == null) {
			return;
		}
		final boolean bool = AttributeParser.getBooleanAttribute(node, "enabled", true);
		if (!bool) {
			return;
		}
		final FileSink sink = new FileSink(this.state.getStringTable(), this.state.platform, this.name, source, this.settingsStore, node);
		this.state.setFileSink(sink);

		this.state.file = bool;
	}

	/**
	 * Unlike console and file, enabled defaults to false here, so a <server> node needs an
	 * explicit true. Each enabled node replaces the state's server sink, so the last enabled node
	 * is the one kept in state.
	 */
	private boolean configureServer(final LogTime source, final XmlNodeBase node) {
		if (node == null) {
			return false;
		}

		final boolean bool = AttributeParser.getBooleanAttribute(node, "enabled", false);
		if (!bool) {
			return false;
		}
		final HttpLogSender sender = new HttpLogSender(this.context, this.state, source, node);
		this.state.setServerSink(sender);
		sender.start();

		this.state.server = bool;

		return true;
	}

	/**
	 * configure reads settingsStore, so merged values take effect only if they are merged before
	 * configure runs.
	 */
	public void setSettings(final LogHandler handler) {
		synchronized (this.monitor) {
			this.settingsStore.merge(handler);
		}
	}

	/**
	 * A null context calls Assert.check with false. Only the first context is accepted, and a
	 * later call logs and returns, so at most one worker is ever started.
	 */
	public void setContext(final AbstractSettings newContext) {
		if (newContext == null) {
			Assert.check(false, "OctoContext is null");
		}
		synchronized (this.monitor) {
			if (this.context != null) {
				Log.log("Context is already set", 138, "LogInst");
				return;
			}
			this.context = newContext;
		}
		startWorker();
	}

	/**
	 * Wakes any shutdown caller that is waiting on workerLock.
	 */
	private void markStopped() {
		synchronized (this.monitor) {
			this.monitor.getAndSetValue(3);
			this.workerLock.addPermit();
		}
	}

	/**
	 * Returns at once when already stopped (3). When another shutdown is in progress (2), it only
	 * waits up to 5000 ms. Otherwise it sets 2 and queues status code 4. With no context and
	 * logging disabled in settings, it flushes and stops without starting a worker; with no
	 * context but logging enabled, it starts one with the default config. It then signals the
	 * worker and waits up to 5000 ms.
	 */
	public void shutdown() {
		int i;
		synchronized (this.monitor) {
			i = this.monitor.getValue();
			if (i == 3) {
				return;
			}

			this.monitor.getAndSetValue(2);
		}
		if (i == 2) {
			this.workerLock.awaitPermitWithin(5000l);
			return;
		}
		Log.log("Shutdown NORMAL log called", 15, "LogInst");
		submit(new StatusCode(this.logSource, 4));

		synchronized (this.monitor) {
			if (this.context == null) {
				if (!this.settingsStore.isEnabled()) {
					this.flusher.perform();
					markStopped();
					return;
				}
				Log.log("No OctoContext provided before shutdown", 10, "LogInst");

				setContext(ConfigFactory.getDefault());
			}
		}
		signal();

		Log.log("Waits for shutdown to complete",
				20,
				"LogInst");

		this.workerLock.awaitPermitWithin(5000l);
	}

	/**
	 * Wakes a worker blocked in drainQueue even when pending is empty, and requests a sink flush.
	 */
	public void signal() {
		synchronized (this.entriesValue) {
			this.closed = true;

			this.entriesValue.notifyAllWaiters();
		}
	}

	/**
	 * The first record for a key within 3000 ms is logged normally. A repeat inside that window,
	 * where tagSpamFilter.put finds an existing entry, is dropped and the key is recorded in
	 * spamFilter. A later logged record whose key is still in spamFilter gets a "NoSpamMsg"
	 * prefix.
	 */
	public void logWithSpamFilter(final Object source, String message, final int level, final String tag, final Object spamKey) {
		synchronized (this.spamTimesValue) {
			if (this.tagSpamFilter.put(spamKey, "") != null) {
				this.spamFilter.put(spamKey, "");
				return;
			}
			if (this.spamFilter.get(spamKey) != null) {
				if (message == null) {
					message = "NoSpamMsg";
				} else {
					message = "NoSpamMsg:" + message;
				}
			}
		}
		log(source, message, level, tag);
	}

	/**
	 * Each sink receives records only while applyConfig has left its flag set.
	 */
	private void dispatchToSinks(final Metrics entry) {
		if (this.state.console) {
			this.state.consoleSink().submit(entry);
		}
		if (this.state.file) {
			this.state.fileSink().submit(entry);
		}
		if (this.state.server) {
			this.state.serverSink().submit(entry);
		}
	}

	/**
	 * Each record takes the next clock value as its sequence. Level bit 0x1000 switches the time
	 * source to TimeSource.DEFAULT. Thread name, name and tag are cut to their first line.
	 */
	private LogEntry newRecord(final Object source, final String message, final int level, final String tag) {
		final long l = this.clock.addAndGet(1);

		final TimeSource timeSource;
		if ((level & 0x1000) == 0) {
			timeSource = this.logSource;
		} else {
			timeSource = TimeSource.DEFAULT;
		}
		return new LogEntry(timeSource, l, StringUtil.firstLine(LogBase.currentThreadName()), StringUtil.firstLine(LogBase.currentName()), source, StringUtil.firstLine(tag), message, level, null);
	}

	/**
	 * Severity is the low 7 bits, and anything above 100 is dropped. For example, level 0x85 is
	 * severity 5 with bit 0x80 set, so it gets a StackCapture. Severity below 10 without bits
	 * 0x4000 or 0x8000 sets mask bit 1024, increments the counters and keeps a copy in entryQueue
	 * or overflowQueue.
	 */
	public void log(final Object source, final String message, final int level, final String tag) {
		final int i = level & 0x7F;
		if ((!isEnabled()) || (!isTagEnabled(tag, i)) || (!isLevelEnabled(i)) || (i > 100)) {
			return;
		}

		final LogEntry entry = newRecord(source, message, level, tag);

		if (((i < 10) && (entry.throwable == null)) || ((level & 0x80) == 128)) {
			entry.throwable = new StackCapture();
		}

		long l = 0l;
		if ((i < 10) && ((level & 0x4000) == 0) && ((level & 0x8000) == 0)) {
			updateMask(1024L, 0l);

			l = this.meter.addAndGet(1);
			this.counter.addAndGet(1);
			final int b = LogUtil.maskedBits(level);
			synchronized (this.devErrorsLock) {
				this.counters.allocate(b, 1l, 0l);
			}

			synchronized (this.entriesValue) {
				if (this.entryQueue.freeSpace() > 0) {
					this.entryQueue.add(entry);
				} else {
					this.overflowQueue.replaceHead(entry);
				}
			}
		}

		offerRecord(entry);
		// Only the first counted error, where meter reaches 1, gets toString and adjustTime(0)
		// after it has been queued.
		if (l == 1l) {
			entry.toString();
			entry.adjustTime(0l);
		}
	}

	/**
	 * Same level filters as log, with no tag check, spam filter or error counting.
	 */
	public void submit(final Metrics entry) {
		final int i = entry.getFlags() & 0x7F;
		if ((i > 100) || (!isEnabled()) || (!isLevelEnabled(i))) {
			return;
		}
		offerRecord(entry);
	}

	/**
	 * Notifies only when pending goes from empty to one record, since the worker waits only while
	 * pending is empty.
	 */
	private void offerRecord(final Metrics entry) {
		synchronized (this.entriesValue) {
			if ((this.rateLimitMs >= 0l) && (this.pending.size() > this.rateLimitMs * 40L)) {
				return;
			}
			this.pending.add(entry);
			if (this.pending.size() == 1) {
				this.entriesValue.notifyAllWaiters();
			}
		}
	}

	/**
	 * Under the lock it consumes the flush request and blocks only when there is no flush, nothing
	 * is pending and the state is 1 (running). The batch size is fixed at that moment; later
	 * records wait for the next call. Records in a dropped batch are still removed from pending.
	 */
	private void drainQueue() {
		boolean dropEntries = false;
		int n = 0;
		final boolean flushRequested;
		final int count;
		synchronized (this.entriesValue) {
			flushRequested = this.closed;
			this.closed = false;
			if ((!flushRequested) && (this.pending.size() == 0)) {
				if (this.monitor.getValue() == 1) {
					this.entriesValue.waitForever();
				}
			}
			count = this.pending.size();
		}
		if ((this.rateLimitMs >= 0l) && (this.monitor.getValue() == 1)) {
			this.rateLimiter.recordValue(count);
			// Dropping starts when the sampled rate exceeds rateLimitMs or the batch exceeds
			// rateLimitMs*40. Status code 6 goes straight to the sinks at most once every 20000
			// ms.
			dropEntries = (this.rateLimiter.getRate() > this.rateLimitMs) || (count > this.rateLimitMs * 40L);
			if ((dropEntries) && (!this.throttled)) {
				final long previous = this.lastCheck;
				this.lastCheck = SystemClock3.wallClockMillis();
				if (this.lastCheck - previous >= 20000l) {
					dispatchToSinks(new StatusCode(this.logSource, 6));
				}
			}
			this.throttled = dropEntries;
		}

		for (int j = n; j < count; j++) {
			final Metrics entry;
			synchronized (this.entriesValue) {
				entry = (Metrics) this.pending.removeFirst();
			}
			if (dropEntries) {
				continue;
			}
			dispatchToSinks(entry);
		}
		if ((flushRequested) && (this.state != null)) {
			this.state.serverSink().flush();
			this.state.consoleSink().flush();
			this.state.fileSink().flush();
		}
	}

	private void startWorker() {
		final LogInstance worker = new LogInstance(this, this.name, 5);

		worker.start();
	}

	/**
	 * Drains until shutdown sets state 2, then drains once more to pick up records queued during
	 * shutdown, including status 4 and the flush request. The final record bypasses pending and
	 * goes straight to the sinks, after which start is called on each sink.
	 */
	private void finish() {
		Log.log(new StringBuilder().append("Log NORMAL status after init:\n To Console: ").append(this.state.console).append("\n").append(" To File: ").append(this.state.file).append("\n").append(" To Server: ").append(this.state.server).append("\n").append(" Mask: ").append(this.state.mask).append("\n").toString(),
				15,
				"LogInst");

		while (this.monitor.getValue() != 2) {
			drainQueue();
		}
		drainQueue();

		dispatchToSinks(newRecord("NORMAL log is shutdown", null, 15, "LogInst"));
		if (this.state != null) {
			this.state.serverSink().start();
			this.state.fileSink().start();
			this.state.consoleSink().start();
		}
	}

	/**
	 * Package-level accessors that let other classes reach private fields and the lifecycle steps.
	 */
	static prirono.util.SyncBoolean getSpinLock(final LogOwner owner) {
		return owner.spinLock;
	}

	static File getErrorFile(final LogOwner owner) {
		return owner.errorFile;
	}

	static void markStoppedOf(final LogOwner owner) {
		owner.markStopped();
	}

	static void configureOf(final LogOwner owner) {
		owner.configure();
	}

	static void finishOf(final LogOwner owner) {
		owner.finish();
	}
}
