package prirono.playback;

/**
 * Opens the push session of a new pusher on its component: a pusher has no initialize of its
 * own, so it starts pushing as soon as it is created.
 */
public class PushStartTask implements Runnable {
	final PushStreamPlayer core;

	PushStartTask(final PushStreamPlayer core) {
		this.core = core;
	}

	public void run() {
		core.initialize();
	}
}
