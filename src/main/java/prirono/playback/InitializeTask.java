/*
 * Runnable that sets the getInfo flag on the player's core before calling initialize, so
 * initialize reads the value the caller chose.
 */
package prirono.playback;

import prirono.Log;

public class InitializeTask implements Runnable {
	final StreamPlayer player;
	private final boolean getInfo;
	
	InitializeTask(final StreamPlayer player, final boolean getInfo) {
		this.player = player;
		this.getInfo = getInfo;
	}

	public void run() {
		Log.log("User called initialize. with getInfo: "+getInfo, 15, "stmplw");
		StreamPlayer.coreOf(player).getInfo = getInfo;
		StreamPlayer.coreOf(player).initialize();
	}
}
