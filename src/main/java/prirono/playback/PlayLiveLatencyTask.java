package prirono.playback;

import prirono.Log;

/**
 * Task of StreamPlayer.requestPlayLiveWithLatency: plays live, latency behind real time.
 */
public class PlayLiveLatencyTask implements Runnable {
	final StreamPlayer player;
	private final long latency;

	PlayLiveLatencyTask(final StreamPlayer player, final long latency) {
		this.player = player;
		this.latency = latency;
	}

	public void run() {
		Log.log("playLiveWithLatency("+latency+") called", 15, "stmplw");
		// Seek type 2 is a liveseek with extralatency.
		StreamPlayer.coreOf(player).startPlaySession((byte) 2, latency);
	}
}
