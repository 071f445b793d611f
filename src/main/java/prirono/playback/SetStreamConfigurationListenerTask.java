/*
 * Scheduled by StreamPlayer.setStreamConfigurationListener; when run it logs the call and replaces
 * the stream configuration listener on the player's core, storing null as given.
 */
package prirono.playback;

import prirono.Log;
import prirono.osa2.listeners.StreamConfigurationListener;

public class SetStreamConfigurationListenerTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final StreamConfigurationListener listener;

	SetStreamConfigurationListenerTask(final StreamPlayer player,
			final StreamConfigurationListener listener)
	{
		this.player = player;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		Log.log("setStreamConfigurationListener called", 15, "stmplw");
		player.coreOf( player).streamConfigurationListener = this.listener;
	}

}
