/*
 * Scheduled by StreamPlayer.setListener; when run it logs the call and replaces the main player
 * listener on the player's core, storing null as given.
 */
package prirono.playback;

import prirono.Log;
import prirono.osa2.listeners.StreamPlayerListener;

public class SetStreamPlayerListenerTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final StreamPlayerListener listener;

	SetStreamPlayerListenerTask(final StreamPlayer player, final StreamPlayerListener listener)
	{
		this.player = player;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		Log.log("setListener called", 15, "stmplw");
		player.coreOf( player).playerListener = this.listener;
	}

}
