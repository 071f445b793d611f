package prirono.util;

import prirono.Log;
import prirono.syncexec2.ShutdownHandler2;
import prirono.syncexec2.SyncTSComponent;

/**
 * Overseas a single child process, and runs its close and kill tasks when
 * close() is called.
 */
public final class ChildProcess extends ShutdownHandler2
{
	private final Process process;
	private final long startTime;
	private final int exitCode;
	
	
	/**
	 * Constructs a child-process, and will wait for this process
	 * with the scheduledExecutor.
	 */
	public ChildProcess(SyncTSComponent scheduledExecutor, Process process, long startTime, int exitCode)
	{
		// The scheduledExecutor is handed to the base handler first, since register, schedule and
		// the executor used by close() all rely on it.
		super(scheduledExecutor);
		
		Log.log("Created child process "+process, 15, "pchild");
		
		this.process = process;
		this.startTime = startTime;
		this.exitCode = exitCode;
		
		// Registered before any task is scheduled so a process that ends at once still finds this
		// handler registered.
		register(this);
		
		schedule(waitTask);
		
		// The shutdown task is wrapped by the executor, so it runs there rather than on the thread
		// that waits for the process.
		RunnableFactory.waitForProcess(process, scheduledExecutor.wrap(shutdownTask));
	}
	
	
	/**
	 * Runs the close and kill tasks once; later calls do nothing.
	 */
	void close()
	{
		// The closed flag makes close() idempotent; a second call must not run the close and kill
		// tasks again.
		if(closed)
			return;
		
		closed = true;
		
		// The close task is queued before the kill task, and both run on the executor rather than
		// the caller's thread.
		executor.execute(closeTask);
		executor.execute(killTask);
		unregister(this);
	}
	
	
	private final Runnable killTask = new ShutdownCompletion(this);
	
	private boolean closed = false;
	
	private final Runnable closeTask = new ChildKillTask(this);
	
	
	private final Runnable waitTask = new ChildWaitTask(this);
	
	private final Runnable shutdownTask = new ChildShutdownTask(this);
	
	
	final static Process getProcess(ChildProcess child)
	{
		return child.process;
	}
	
	
	/**
	 * @return the exitCode
	 */
	final static int getExitCode(ChildProcess child)
	{
		return child.exitCode;
	}
	
	
	/**
	 * @return the startTime
	 */
	final static long getStartTime(ChildProcess child)
	{
		return child.startTime;
	}
	
	
	/**
	 * @return the killTask
	 */
	final static Runnable getKillTask(ChildProcess child)
	{
		return child.killTask;
	}
	
	
	/**
	 * @return the closed
	 */
	final static boolean isClosed(ChildProcess child)
	{
		return child.closed;
	}
	
	
	/**
	 * @return the closeTask
	 */
	final static Runnable getCloseTask(ChildProcess child)
	{
		return child.closeTask;
	}
	
	
	/**
	 * Delegates to check with the given max and reports its result unchanged.
	 */
	final static boolean checkAlive(ChildProcess child, int max)
	{
		return child.check(max);
	}
	
	/**
	 * The component the close and kill tasks run and are timed on.
	 */
	final SyncTSComponent executor = component;
	
	final SyncTSComponent scheduler = component;
	
	final SyncTSComponent timer = component;
	
	
	/**
	 * Keeps the shutdown of this handler from finishing until unregister.
	 */
	private void register(Object what)
	{
		addPreventor(what);
	}
	
	
	private void unregister(Object what)
	{
		removePreventor(what);
	}
	
	
	/**
	 * Runs the runnable when the shutdown of this handler starts.
	 */
	private void schedule(Runnable runnable)
	{
		addCompletionRunnable(runnable);
	}
	
	
	/**
	 * True once the shutdown of this handler has started.
	 */
	final boolean isStopping()
	{
		return isShutdown();
	}
	
	
	/**
	 * Ends this handler with the failure code unless its shutdown has started already; true if
	 * this call started it.
	 */
	private boolean check(int code)
	{
		if (isShutdown())
			return false;
		failWithStatus(code);
		return true;
	}
}
