package prirono.playback;

import prirono.Log;

/**
 * Task of StreamPlayer.requestPlayLiveTimePosition: plays live from a time position.
 */
public class SeekLiveTimeTask implements Runnable {
	final StreamPlayer player;
	private final long timePosition;

	SeekLiveTimeTask(final StreamPlayer player, final long timePosition) {
		this.player = player;
		this.timePosition = timePosition;
	}

	public void run() {
		Log.log("playLiveTimePosition("+timePosition+") called", 15, "stmplw");
		// Seek type 3 is a liveseek with starttime.
		StreamPlayer.coreOf(player).startPlaySession((byte) 3, timePosition);
	}
}
