package prirono.playback;

import prirono.Log;

/**
 * Task of StreamPlayer.requestPlay: starts a play session without seek.
 */
public class PlayTask implements Runnable {
	final StreamPlayer player;

	PlayTask(final StreamPlayer player) {
		this.player = player;
	}

	public void run() {
		Log.log("requestPlay called", 15, "stmplw");
		// Seek type 1 sends no seek, so the client plays from where it sees fit (the live edge or
		// the start).
		StreamPlayer.coreOf(player).startPlaySession((byte) 1, -1);
	}
}
