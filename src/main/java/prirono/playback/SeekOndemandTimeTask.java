package prirono.playback;

import prirono.Log;

/**
 * Task of StreamPlayer.requestPlayOndemandTimePosition: plays on-demand content from a time
 * position.
 */
public class SeekOndemandTimeTask implements Runnable {
	final StreamPlayer player;
	private final long timePosition;

	SeekOndemandTimeTask(final StreamPlayer player, final long timePosition) {
		this.player = player;
		this.timePosition = timePosition;
	}

	public void run() {
		Log.log("playOndemandTimePosition("+timePosition+") called", 15, "stmplw");
		// Seek type 4 is an ondseek on the "ot" scale; SeekMediaTimeTask uses 5.
		StreamPlayer.coreOf(player).startPlaySession((byte) 4, timePosition);
	}
}
