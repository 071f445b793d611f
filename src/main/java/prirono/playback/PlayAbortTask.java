package prirono.playback;

import prirono.Log;

/**
 * Task of StreamPlayer.requestPlayAbort: stops the current play session.
 */
public class PlayAbortTask implements Runnable {
	final StreamPlayer player;

	PlayAbortTask(final StreamPlayer player) {
		this.player = player;
	}

	public void run() {
		Log.log("requestPlayAbort called", 15, "stmplw");
		StreamPlayer.coreOf(player).playAbort();
	}
}
