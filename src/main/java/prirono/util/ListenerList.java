/*
 * Holds listeners in insertion order and runs them on fireAll or run. A one-shot list drops its
 * set once fired; after that, addListener runs the new listener at once in the caller's thread and
 * removeListener does nothing.
 */
package prirono.util;

import prirono.Waitable;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.InsertionOrderSet;
import prirono.syncexec2.DisposableRunnable;

public final class ListenerList extends Waitable implements DisposableRunnable {

	private InsertionOrderSet listeners;
	private final boolean oneShot;

	public ListenerList(final boolean oneShot) {
		this.listeners = new InsertionOrderSet(4);
		this.oneShot = oneShot;
	}

	public ListenerList() {
	    this(false);
	}

	public void addListener(final DisposableRunnable op) {
		synchronized (this) {
			// Only a fired one-shot list has a null set; op then runs after the lock is left.
			if(!oneShot || listeners != null) {
			    listeners.add(op);
			    return;
			}
		}
		// We are a one shot and are already fired
		op.run();
	}

	public void removeListener(final DisposableRunnable op) {
		synchronized (this) {
			if (listeners != null) {
			    listeners.remove(op);
			}
		}
	}

	public DisposableRunnable addAndReturnUnregister(final DisposableRunnable op) {
            addListener(op);
            return wrapListener(op);
        }

	public void fireAll() {
		final CircularArrayList circular;
		synchronized (this) {

			if (listeners==null) {
				return;
			}

			// Snapshot the listeners; they are run outside the lock.
			circular = new CircularArrayList(listeners.keys(), false);
			// Nulling the set under the lock makes a second fireAll return early, so one-shot
			// listeners run at most once.
			if(oneShot) {
			    listeners = null;
			}
		}
		// Running the snapshot outside the lock lets listeners call back into this list and keeps
		// other threads from waiting on listener code.
		RunnableUtil.runAllIndexed(circular);
	}

	public void run() {
		fireAll();
	}

	@Override
	public String toString() {
	    synchronized (this) {
		    if (listeners==null) {
			return "Listener(" +super.toString()+ "," + oneShot + ",fired)";
		    } else {
			return "Listener(" + super.toString()+ "," + oneShot + ","+ listeners.size() + ")";

		    }
		}
	}

	public DisposableRunnable wrapListener(final DisposableRunnable op) {
            return new ListenerWrapper(this, op);
	}
}
