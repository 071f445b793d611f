package prirono;

import prirono.collections.util.ReferenceCounter;
import prirono.syncexec2.CancellableOperation;
import prirono.syncexec2.Disposable;
import prirono.syncexec2.DisposeHandle;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.BackoffSequence;
import prirono.util.ExpSequence;
import prirono.util.ListenerList;
import prirono.util.RunnableFactory;
import prirono.util.StringUtil;
import prirono.util.TimeFormat;

/**
 * Schedules proxy examinations with a backoff depending on the counted failures.
 */
public final class ProxyExaminationScheduler extends CancellableOperation {
	/**
	 * The proxy manager this scheduler works for.
	 */
	private ProxyExaminer3 owner;

	/**
	 * The listeners of this scheduler.
	 */
	public final ListenerList sharedTracker = new ListenerList();

	/**
	 * The currently active policy.
	 */
	public LongPair2 currentPolicy;

	/**
	 * The current message tracker.
	 */
	private final ReferenceCounter tracker;

	/**
	 * The backoff sequences; one for each error category.
	 */
	private BackoffSequence[] backoffs;

	/**
	 * The error counters; one for each backoff error category.
	 */
	private ReferenceCounter[] counters;

	/**
	 * The current proxy configuration.
	 */
	private ProxyConfig proxyConfig;

	/**
	 * The base time for the backoff.
	 */
	private long baseTime;

	/**
	 * The runnable used to check the current state.
	 */
	private final Runnable checkTask;

	/**
	 * The runnable running the examination.
	 */
	private final Runnable examineTask;

	/**
	 * Resets the statistics.
	 */
	private final Runnable resetTask;

	/**
	 * Called when the proxy list is updated.
	 */
	private final Runnable listenerTask;

	/**
	 * Registers a request; the returned handle removes it again when disposed.
	 * @param component the component of the returned handle
	 * @param type the type of the request
	 * @param name the name of the request
	 * @return the handle
	 */
	public Disposable addRequest(final SyncTSComponent component, final int type, final String name) {
		// The add runs on this scheduler's component. Disposing the handle runs the remove there
		// too, so adds and removes happen on the same thread.
		this.component.execute(new RequestAddedTask(this, name, type));
		DisposeHandle handle = new DisposeHandle(component);
		handle.setOnDispose(this.component.wrap(new RequestRemovedTask(this, name, type)));
		return handle;
	}

	/**
	 * Creates a new scheduler.
	 * @param parent the parent
	 * @param newOwner the owner
	 * @param factory the factory creating the worker thread
	 */
	ProxyExaminationScheduler(final SyncTSComponent parent, final ProxyExaminer3 newOwner,
        	final ComponentFactory2 factory) {
		super(parent);
		this.currentPolicy = LongPair2.NONE;
		this.tracker = new ReferenceCounter();
		this.checkTask = new ProxyCheckTask(this);
		this.examineTask = new ProxyExamineTask(this);
		this.resetTask = new ProxyResetTask(this);
		this.listenerTask = new ProxyListChangeTask(this);
		this.proxyConfig = null;
		this.owner = newOwner;
		// The config is read from the owner now; setProxyConfig replaces it later.
		this.proxyConfig = newOwner.currentState().result;

		// The worker's callback is wrapped to run on the parent component, and the worker is
		// stopped when this operation is disposed.
		HttpStream2 selector = factory.create(parent.wrap(new ProxyScanCallback(this)));

		// Stop the worker when this operation is disposed
		addCompletionRunnable(RunnableFactory.stopperFor(selector));

		selector.start();

		// Wait for changes to proxy list
		addCompletionRunnable(this.owner.timer.addAndReturnUnregister(parent
				.wrap(this.listenerTask)));

		// There are two error categories, index 0 and 1, each paired with the backoff at the same
		// index.
		this.counters = new ReferenceCounter[2];
		for (int i = 0; i < 2; i++) {
			this.counters[i] = new ReferenceCounter();
		}

		this.backoffs = new BackoffSequence[2];

		// Short-term and long-term backoff
		this.backoffs[0] = ExpSequence.ofRatio(5000, 60000, 20, 10);
		this.backoffs[1] = ExpSequence.ofRatio(120000, 600000, 6, 10);

		// The first check runs at once during construction, so the worker and listener must
		// already be set up.
		this.checkTask.run();
	}

	/**
	 * Schedules the next examination according to the error counters.
	 */
	private void runExamination() {

		// Check the strategy
		for (int i = 0; i < this.counters.length; i++) {
			if (!this.counters[i].isEmpty()) {
				// The periodic check is stopped while an examination is pending.
				unregisterRunnable(this.checkTask);
				long waitTime = this.baseTime
						+ this.backoffs[i].getTimeoutMillis();
				Log
						.log("Will make a proxy examination in time "
								+ TimeFormat.formatCompact(waitTime
										- this.component.currentTimeMillis()) + " due to "
								+ StringUtil.format(this.counters[i]
										.getCounts()), 15, "pxy.back");
				scheduleAt(waitTime, this.examineTask);
				return;
			}
		}

		// All counters are empty
		if (this.component.isScheduled(this.examineTask)) {
			Log
					.log("We have success now; so we will no longer make proxy examinations",
							15, "pxy.back");
			unregisterRunnable(this.examineTask);
		}
		// Come back every two minutes to check
		scheduleAfter(120000L, this.checkTask);
	}

	/**
	 * Applies the current policy of the owner.
	 */
	private void applyPolicy() {
		addChild(this.owner
				.examine(this.component, this.currentPolicy, null));
	}

	static ReferenceCounter[] getCounters(final ProxyExaminationScheduler scheduler) {
		return scheduler.counters;
	}

	static BackoffSequence[] getBackoffs(final ProxyExaminationScheduler scheduler) {
		return scheduler.backoffs;
	}

	static void setBaseTime(final ProxyExaminationScheduler scheduler, final long baseTime) {
		scheduler.baseTime = baseTime;
	}

	static void runExamination(final ProxyExaminationScheduler scheduler) {
		scheduler.runExamination();
	}

	static ProxyExaminer3 getOwner(final ProxyExaminationScheduler scheduler) {
		return scheduler.owner;
	}

	static void applyPolicy(final ProxyExaminationScheduler scheduler) {
		scheduler.applyPolicy();
	}

	static Runnable getExamineTask(final ProxyExaminationScheduler scheduler) {
		return scheduler.examineTask;
	}

	static boolean isScheduled(final ProxyExaminationScheduler scheduler, final Runnable runnable) {
		return scheduler.component.isScheduled(runnable);
	}

	static ProxyConfig getProxyConfig(final ProxyExaminationScheduler scheduler) {
		return scheduler.proxyConfig;
	}

	static void setProxyConfig(final ProxyExaminationScheduler scheduler, final ProxyConfig proxyConfig) {
		scheduler.proxyConfig = proxyConfig;
	}

	static void runTask(final ProxyExaminationScheduler scheduler, final Runnable runnable) {
		scheduler.component.execute(runnable);
	}

	static ReferenceCounter getTracker(final ProxyExaminationScheduler scheduler) {
		return scheduler.tracker;
	}

	static Runnable getResetTask(final ProxyExaminationScheduler scheduler) {
		return scheduler.resetTask;
	}

	static void scheduleAt(final ProxyExaminationScheduler scheduler, final long time, final Runnable runnable) {
		scheduler.scheduleAt(time, runnable);
	}

	/**
	 * Fired when a proxy examination starts because connections failed: connectors waiting on
	 * their sources then connect them themselves.
	 */
	final ReadyEvent timeoutEvent = new ReadyEvent();

	/**
	 * The retry policy in force; the target of the last tracked policy applied.
	 */
	private Object policy;

	static Object getPolicy(final ProxyExaminationScheduler scheduler) {
		return scheduler.policy;
	}

	static void setPolicy(final ProxyExaminationScheduler scheduler, final Object policy) {
		scheduler.policy = policy;
	}

	/**
	 * Applies the current policy and then tells the given listeners, the background systems, to
	 * retry their operations.
	 */
	static void applyPolicy(final ProxyExaminationScheduler scheduler, final ListenerList listeners) {
		scheduler.applyPolicy();
		listeners.fireAll();
	}
}
