package prirono.playback;

import prirono.osa2.listeners.ProgressListener;

/**
 * Task that sets the core's progress listener at the time the task runs, not when it is created.
 */
public class SetProgressListenerTask2 implements Runnable {
	final StreamSuperClass owner;
	private final ProgressListener listener;
	
	SetProgressListenerTask2(final StreamSuperClass owner, final ProgressListener listener) {
		this.owner = owner;
		this.listener = listener;
	}

	public void run() {
		/* Replace with possibly null listener, thus disabling any existing listener. */
		owner.getCore().progressListener = listener;
	}
}
