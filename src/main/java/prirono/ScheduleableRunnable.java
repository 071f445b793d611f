package prirono;

import prirono.syncexec2.AbstractShutdownHandler;
import prirono.syncexec2.Signal;
import prirono.syncexec2.SyncTSComponent;

/**
 * A runnable which may be scheduled on a SyncTSComponent; scheduling stops once the shutdown
 * signal has been received.
 */
public class ScheduleableRunnable extends AbstractShutdownHandler implements Runnable {

	/**
	 * Create a new task attached to the stated component.
	 * @param component the component we run the runnable on
	 * @param runnable the runnable to call when the task is to run
	 */
	public ScheduleableRunnable(final SyncTSComponent component, final Runnable runnable) {
		super();
		this.component = component;
		this.task = runnable;
	}

	/**
	 * Must be called on the component thread. Cancelling when nothing is scheduled does nothing;
	 * otherwise the component must confirm it removed the timer.
	 */
	public final void cancel() {
		component.checkThread();
		if (isTimerActive) {
			isTimerActive = false;
			Assert
					.check(component.cancel(this),
							"prirono.lang.runnable.ScheduleableRunnable.java(ScheduleableRunnable.java:52)");
		}
	}

	/**
	 * Schedules this task for the stated delay.
	 * @param delay the delay to run at
	 */
	public final void schedule(final long delay) {
		// After shutdown, schedule calls are ignored.
		if (cancelled) {
			return;
		}
		component.schedule(delay, this);
		isTimerActive = true;
	}

	/**
	 * Only reschedules the task if it is currently scheduled later than the stated delay.
	 * @param delay the delay to run at
	 * @return true if we rescheduled
	 */
	public boolean rescheduleIfEarlier(final long delay) {
		if (cancelled) {
			return false;
		}
		// Reschedules only when the pending time is later than now plus delay. An unscheduled task
		// is handled by however getScheduledTime reports it.
		if (component.getScheduledTime(this) > component.currentTimeMillis() + delay) {
			component.schedule(delay, this);
			isTimerActive = true;
			return true;
		}
		return false;
	}

	public final void run() {
		// The flag is cleared before the task runs, so the task can schedule itself again.
		Assert.require(isTimerActive, "prirono.lang.runnable.ScheduleableRunnable.java(ScheduleableRunnable.java:134)");
		isTimerActive = false;
		task.run();
	}

	/**
	 * cancelled is set first, so later schedule calls are ignored, even ones made while cancel
	 * runs.
	 */
	public final void onSignal(final Signal signal) {
		cancelled = true;
		cancel();
	}

	@Override
	public final String toString() {
		return "ScheduleableRunnable(" + task + ")";
	}

	/**
	 * The task we forward to.
	 */
	private final Runnable task;
	/**
	 * The component we work on.
	 */
	private final SyncTSComponent component;
	/**
	 * True iff an active timer is scheduled.
	 */
	private boolean isTimerActive;

	/**
	 * True iff the shutdown signal has been received.
	 */
	private boolean cancelled;

	/**
	 * The signal the runnable is shut down with goes to onSignal.
	 */
	public final void dispatch(final Signal signal) {
		onSignal(signal);
	}
}
