package prirono;

import prirono.platform.PlatformInfo;
import prirono.collections.util.HashMap;
import prirono.platform2.Platform;
import prirono.util.CharArrayBuilder;
import prirono.util.IdCounter;

/**
 * OctoThreads provide an execution context within a thread, thread pooling
 * and task queueing.
 *
 */
public class LogBase {

	public void uncaughtException(Throwable t) { uncaughtHandler.uncaughtException(this,t); }

	final void markSleeping() {
		synchronized (monitor) {
			runner.setName("Sleeping OctoThread");
			state = SLEEPING;
			monitor.notifyAllWaiters();
		}
	}

	public LogBase(String name,int priority) {

		// Priority must be 1..10, matching the pool array.
		if (priority < 1 || priority > 10) Assert.verify(false,"Thread priority out of range: " + priority);

		// A unique suffix keeps names of same-named threads distinct, e.g. "io" becomes "io-3".
		idSuffix = "-"+idGenerator.next(1);
		this.name = name+idSuffix;
		this.priority = priority;

		Thread cur = Thread.currentThread();
		// The context is inherited from the creating OctoThread, or named after the foreign Java
		// thread.
		LogBase parent = lookup(cur);
		if (parent != null) {
			context = parent.getContext();
		} else {
			String curName = cur.getName();
			context = new Tag2(curName);
		}

	}

	/**
	 * Sets the logical name for the context this will be run on.
	 *
	 */
	public final void setContextName(String cntName) {
		synchronized (monitor) {
			context = new Tag2(cntName);
			if (runner != null)
				runner.setName(threadName());
		}
	}

	/**
	 * Gets the logical name of the context this thread is on.
	 *
	 */
	public final String getContextName() {
		synchronized (monitor) {
			return context.name;
		}
	}

	public final Tag2 getContext() {
		synchronized (monitor) {
			return context;
		}
	}

	public LogBase(String name) { this(name,DEFAULT_PRIORITY); }

	/**
	 * Creates the OctoThread. By default, it gets assigned context by whatever
	 * thread it's created on.
	 *
	 * @param name     Name of the thread.
	 * @param priority Priority of the execution threads used to run the task.
	 * @param task     The task that will be run.
	 */
	public LogBase(String name,int priority, ThrowingAction task) { this(name,priority); this.task = task; }

	public LogBase(String name, ThrowingAction task) { this(name); this.task = task; }

	/**
	 * Start a new Octo Thread.
	 *
	 * @throws IllegalThreadStateException If the thread is already running/marked to be run.
	 */
	public final void start() {

		synchronized (monitor) {
			// A thread starts once; a second start throws.
			if (state != WAITING) throw new IllegalThreadStateException();
			state = RUNNING;
			do {
				// Pools may hand out a thread that refuses the assignment, so acquiring repeats
				// until one accepts.
				runner = priorityPools[priority].acquire();
			} while (runner.assign(this,threadName()) == false);
		}
	}

	/**
	 * Fetch the OctoThread currently executing on a thread, if any.
	 * First checks for a reusable thread, and if that's not the case,
	 * checks the 'threadsByThread' map.
	 *
	 */
	private static LogBase lookup(Thread cur) {

		if (cur instanceof ReusableThread) {
			return ((ReusableThread)cur).getTask();
		} else {
			synchronized (threadsLock) {
				LogBase parent = (LogBase)threadsByThread.get(cur);
				if (parent != null) { return parent; }
			}
		}
		// A foreign thread with no context
		return null;
	}

	public static LogBase current() { return lookup(Thread.currentThread()); }

	/**
	 * Wait the specified time for the OctoThread to go to the sleeping state.
	 *
	 * @param timeout max time to wait for the thread to go into the sleeping state, in milliseconds.
	 *        Pass 0 to wait indefinitely.
	 */
	public final void awaitSleeping(long timeout) {

		if (timeout == 0) {
			awaitSleepState();
		} else {
			synchronized (monitor) {
				// A single timed wait; it may return before SLEEPING is reached.
				if (state != SLEEPING) monitor.waitFor(timeout);
			}
		}
	}

	/**
	 * Wait for the OctoThread to enter the SLEEPING state.
	 */
	public final void awaitSleepState() {
		synchronized (monitor) {
			while (state != SLEEPING) monitor.waitForever();
		}
	}

	private String threadName() {

		// Thread name is "context/name" when a context name exists.
		if (context == null || context.name == null) { return name; }
		return context.name+"/"+name;
	}

	public final String getName() { synchronized (monitor) { return name; } }

	public static void sleep(long timeMs) {
		if (timeMs < 0) Assert.check(false,"Negative sleep parameter");
		// Zero returns without sleeping; the value is cast to int for the sleeper.
		if (timeMs == 0) return;
		Platform.getInstance().sleepFor((int)timeMs);
	}

	public static void yieldSlices(int slices) {
		if (slices < 0) Assert.check(false,"prirono.lang.OctoThread.java(OctoThread.java:411)");
		else if (slices > 0) Platform.getInstance().sleepFor(slices);
	}

	public final String getStackTrace() {
		synchronized (monitor) { if (state != RUNNING) return "NOT RUNNING";
		// Before a runner is assigned, the dump comes from the pending thread.
		if (runner==null) return PlatformInfo.getThreadDump(pendingThread);
		return PlatformInfo.getThreadDump(runner); }
	}

	public void run() throws Throwable { task.invoke(); }

	/**
	 * Get the name of the current logical context. If it could not be
	 * found, just return "defbr".
	 */
	public static String currentName() {
		LogBase parent = current();
		if (parent != null)
			return parent.getContextName();
		return "defbr";
	}

	/**
	 * Get the name of the current Thread. If it could not be found, just return the name of the current Java thread.
	 *
	 * @return The name of the current Thread.
	 */
	public static String currentThreadName() {
		Thread cur = Thread.currentThread();
		LogBase parent = lookup(cur);
		if (parent != null) return parent.getName();
		return cur.getName();
	}

	/**
	 * Gets a thread dump of all thread pools.
	 *
	 */
	public static String dumpThreads() {
		CharArrayBuilder buf = new CharArrayBuilder();
		for (ThreadPool r: priorityPools) if (r != null) buf.append(r.dumpThreads());
		return buf.toString();
	}

	@Override
	public final String toString() { return "OctoThread "+name; }

	private final int priority;
	private String name;
	private final String idSuffix;
	private final Waitable monitor = Waitable.create(this);

	private int state = WAITING;
	private ReusableThread runner;
	private Tag2 context;
	private Thread pendingThread = null;

	private ThrowingAction task;


	// thread states
	private static final int WAITING = 0;
	private static final int RUNNING = 1;
	private static final int SLEEPING = 2;

	// Make threads on this priority by default
	private static final int DEFAULT_PRIORITY = 5;

	static final IdCounter idGenerator = new IdCounter();

	// One pool per thread priority, indexed 1..10
	private final static ThreadPool[] priorityPools = new ThreadPool[11];

	static {
		// Index 0 is left null; dumpThreads skips it.
		for (int ii = 1; ii <= 10; ii++) priorityPools[ii] = new ThreadPool(ii);
	}

	// A list of OctoThread objects run on non-OctoThreads.

	private final static HashMap threadsByThread = new HashMap();
	private final static Waitable threadsLock = Waitable.create("javaToOctoThread");

	private static ThreadExceptionHandler uncaughtHandler = new ThreadExceptionHandler();
}
