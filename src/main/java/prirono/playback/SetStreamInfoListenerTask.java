/*
 * Scheduled by StreamPlayer.setStreamInfoListener; when run it logs and replaces the stream info
 * listener on the player's core, storing null as given.
 */
package prirono.playback;

import prirono.Log;
import prirono.osa2.listeners.StreamInfoListener;

public class SetStreamInfoListenerTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final StreamInfoListener listener;

	SetStreamInfoListenerTask(final StreamPlayer player, final StreamInfoListener listener)
	{
		this.player = player;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		Log.log("setMultiStreamInfoListener called", 15, "stmplw");
		player.coreOf( player).streamInfoListener = this.listener;
	}

}
