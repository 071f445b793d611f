/*
 * Arms a scheduler callback for a ControlledTask. If that callback fires successfully while this
 * object is still the task's active operation and the task is running, the task is reset. The
 * constructor asserts that the task has no pending or active operation. An already shut-down
 * handle makes run execute at once on the task's component. The reset installs a fresh ProxyReset
 * and restarts the task.
 */
package prirono;

import prirono.syncexec2.ChildCompletable;

public final class ProxyReset implements Runnable {
	final LongPair2 proxyHandle;

	final ChildCompletable handle;

	final ControlledTask owner;

	ProxyReset(ControlledTask o) {
		owner = o;

		if (ControlledTask.getPendingOp(owner) != null) {
			Assert
					.check(
							false,
							"prirono.proxy3.pmcontrol.ButtonClicked2.java(ButtonClicked2.java:109)");
		}
		if (ControlledTask.getActiveOp(owner) != null) {
			Assert
					.check(
							false,
							"prirono.proxy3.pmcontrol.ButtonClicked2.java(ButtonClicked2.java:110)");
		}
		proxyHandle = ControlledTask.getScheduler(owner).nextStamp();
		handle = ControlledTask.getScheduler(owner).scheduleCallback(owner.component, proxyHandle.first);
		if (handle.isShutdown()) {
			owner.component.execute(this);
		} else {
			ControlledTask.tryStart(owner, handle);
			handle.addRunnable(this);
		}
	}

	public void run() {
		// The active-op check makes a stale instance do nothing after reset or replacement.
		if (ControlledTask.getActiveOp(owner) == this && handle.isSuccessful()) {
			if (owner.isRunning()) {
				Log.log(ControlledTask.getPayload(owner)
						+ ": Resetting due to spontaneous proxy activity",
						15, ControlledTask.getLabel(owner));
				// The active op is cleared before the new ProxyReset is built, because its
				// constructor asserts that none is set.
				ControlledTask.setActiveOp(owner, null);
				ControlledTask.setActiveOp(owner, new ProxyReset(owner));
				owner.onStart();
			}
		}
	}

	/**
	 * Clearing the active op first means a later run on this instance fails its identity check.
	 */
	void reset() {
		ControlledTask.setActiveOp(owner, null);
		handle.stop();
	}

}
