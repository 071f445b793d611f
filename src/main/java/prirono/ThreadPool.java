package prirono;

import prirono.collections.util.CircularArrayList;

/**
 * The reusable threads of one priority. An OctoThread that starts takes an idle thread from here,
 * or a new one when none is idle; the thread comes back once the OctoThread has run.
 */
public final class ThreadPool {

	private final int priority;

	private final CircularArrayList idle = new CircularArrayList();

	private final CircularArrayList all = new CircularArrayList();

	private final Waitable lock = Waitable.create(this);

	private int created = 0;

	public ThreadPool(int priority) {
		this.priority = priority;
	}

	/**
	 * Takes an idle thread, or starts a new one.
	 */
	public ReusableThread acquire() {
		synchronized (lock) {
			if (!idle.isEmpty()) {
				return (ReusableThread) idle.removeLast();
			}
			created++;
			ReusableThread thread = new ReusableThread(this, "Pooled OctoThread " + priority + "-" + created, priority);
			all.add(thread);
			thread.start();
			return thread;
		}
	}

	/**
	 * Puts a thread that finished its OctoThread back among the idle ones.
	 */
	void release(ReusableThread thread) {
		synchronized (lock) {
			idle.add(thread);
		}
	}

	/**
	 * Forgets a thread that ended after waiting idle too long; false if it was handed out
	 * meanwhile, in which case it must stay.
	 */
	boolean retire(ReusableThread thread) {
		synchronized (lock) {
			if (!idle.removeElement(thread)) return false;
			all.removeElement(thread);
			return true;
		}
	}

	/**
	 * Gets the stack of every thread of this pool.
	 */
	public String dumpThreads() {
		Object[] threads;
		synchronized (lock) {
			threads = all.keys();
		}
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < threads.length; i++) {
			ReusableThread thread = (ReusableThread) threads[i];
			buf.append(thread.getName()).append(":\n");
			buf.append(prirono.platform.PlatformInfo.getThreadDump(thread)).append("\n");
		}
		return buf.toString();
	}
}
