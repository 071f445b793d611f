/*
 * Base for stream players and pushers that keeps a status byte and a StatusChangedListener under a
 * private lock, so any thread may read or change them. Subclasses supply the StreamCore whose
 * component runs the progress, problem and close tasks scheduled here.
 */
package prirono.playback;

import prirono.osa2.listeners.ProblemListener;
import prirono.osa2.listeners.ProgressListener;
import prirono.osa2.listeners.StatusChangedListener;

public abstract class StreamSuperClass
{
	public static final byte STATUS_UNINITIALIZED = 0;
	public static final byte STATUS_INITIALIZING = 1;
	public static final byte STATUS_READY = 2;
	public static final byte STATUS_CLOSED = 5;

	private final Object lock;
	private byte status = STATUS_UNINITIALIZED;
	private StatusChangedListener statusListener;

	protected StreamSuperClass()
	{
		this.lock = new Object();
	}

	protected abstract StreamCore getCore();

	protected final void setStatus(final byte newStatus)
	{
		// An expected value of -1 means no condition, so the status changes whenever it differs
		// from newStatus.
		setStatusAndNotify((byte) -1, newStatus);
	}

	protected final void setStatusAndNotify(final byte expected, final byte newStatus)
	{
		updateStatus(expected, newStatus);
	}

	private void updateStatus(final byte expected, final byte newStatus)
	{
		StatusChangedListener cl = null;
		byte old = -1;
		synchronized (this.lock) {
			// Works as compare-and-set: with expected 1 and current status 2, the status stays 2
			// and no listener is called.
			if (expected == -1 || expected == this.status) {
				if (this.status != newStatus) {
					old = this.status;
					this.status = newStatus;
					cl = this.statusListener;
				}
			}
		}

		// The listener is captured under the lock but called outside it. old stays -1 when nothing
		// changed, so setting the current status again sends no event.
		if (cl != null && old != -1) {
			cl.statusChanged(old, newStatus);
		}
	}

	public final void setStatusChangedListener(StatusChangedListener statusListener)
	{
		setStatusListener(statusListener);
	}

	private void setStatusListener(StatusChangedListener statusListener)
	{
		synchronized (this.lock) {
			this.statusListener = statusListener;
		}
	}

	public byte getStatus()
	{
		synchronized (this.lock) {
			return this.status;
		}
	}

	public final void setProgressListener(ProgressListener progressListener)
	{
		this.getCore().component.scheduleFromAnyThread(new SetProgressListenerTask2(this,
																					progressListener));
	}

	protected void setProblemListener(ProblemListener problemListener)
	{
		this.getCore().component.scheduleFromAnyThread(new SetProblemListenerTask2(this,
																					problemListener));
	}

	public final void close(final Runnable callback)
	{
		this.getCore().component.scheduleFromAnyThread(new CloseTask(this, callback));
	}
}
