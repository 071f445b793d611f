/*
 * Runnable that logs the request and calls startPlaySession on the player's core with the byte 5
 * and the stored media time.
 */
package prirono.playback;

import prirono.Log;

public class SeekMediaTimeTask implements Runnable {
	final StreamPlayer player;
	private final long mediaTime;
	
	SeekMediaTimeTask(final StreamPlayer player, final long mediaTime) {
		this.player = player;
		this.mediaTime = mediaTime;
	}

	public void run() {
		Log.log("playOndemandMediaTimePosition("+mediaTime+") called", 15, "stmplw");
		StreamPlayer.coreOf(player).startPlaySession((byte) 5, mediaTime);
	}
}
