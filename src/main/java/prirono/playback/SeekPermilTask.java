/*
 * Runnable that logs the request and calls startPlaySession on the player's core with the byte 6
 * and the stored permil value.
 */
package prirono.playback;

import prirono.Log;

public class SeekPermilTask implements Runnable {
	final StreamPlayer player;
	private final int permil;
	
	SeekPermilTask(final StreamPlayer player, final int permil) {
		this.player = player;
		this.permil = permil;
	}

	public void run() {
		Log.log("playOndemandPermilPosition("+permil+") called", 15, "stmplw");
		StreamPlayer.coreOf(player).startPlaySession((byte) 6, permil);
	}
}
