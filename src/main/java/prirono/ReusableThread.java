package prirono;

/**
 * A pooled Java thread that runs one OctoThread after another. Between them it waits idle; a thread
 * idle for a minute ends and leaves its pool.
 */
public final class ReusableThread extends Thread {

	private static final long IDLE_TIMEOUT = 60000L;

	private final ThreadPool pool;

	private final Waitable lock = Waitable.create(this);

	private LogBase task = null;

	private boolean ended = false;

	ReusableThread(ThreadPool pool, String name, int priority) {
		super(name);
		this.pool = pool;
		setDaemon(true);
		setPriority(priority);
	}

	/**
	 * Gets the OctoThread running on this thread, or null while idle.
	 */
	public LogBase getTask() {
		synchronized (lock) {
			return task;
		}
	}

	/**
	 * Hands an OctoThread to this thread to run under the given name; false if the thread has ended
	 * meanwhile and cannot take it.
	 */
	public boolean assign(LogBase octoThread, String name) {
		synchronized (lock) {
			if (ended || task != null) return false;
			task = octoThread;
			setName(name);
			lock.notifyAllWaiters();
			return true;
		}
	}

	public void run() {
		for (;;) {
			LogBase current;
			synchronized (lock) {
				if (task == null) {
					long deadline = System.currentTimeMillis() + IDLE_TIMEOUT;
					while (task == null) {
						long left = deadline - System.currentTimeMillis();
						if (left <= 0) break;
						lock.waitFor(left);
					}
					if (task == null && pool.retire(this)) {
						ended = true;
						return;
					}
				}
				current = task;
			}
			if (current == null) continue;
			try {
				current.run();
			} catch (Throwable t) {
				current.uncaughtException(t);
			}
			current.markSleeping();
			synchronized (lock) {
				task = null;
			}
			pool.release(this);
		}
	}
}
