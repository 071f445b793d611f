/*
 * Logs the call, then replaces the multi-stream info listener on the player's PullStreamPlayer
 * core when run; a null listener is stored as given, with no check.
 */
package prirono.playback;

import prirono.Log;
import prirono.osa2.listeners.MultiStreamInfoListener;

public class SetMultiStreamInfoListenerTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final MultiStreamInfoListener listener;

	SetMultiStreamInfoListenerTask(final StreamPlayer player, final MultiStreamInfoListener listener)
	{
		this.player = player;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		Log.log("setMultiStreamInfoListener called", 15, "stmplw");
		player.coreOf( player).multiStreamInfoListener = this.listener;
	}

}
