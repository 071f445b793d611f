/*
 * Scheduled by StreamPlayer.setUMetaDataListener; when run it logs the call and replaces the
 * metadata listener on the player's core, storing null as given.
 */
package prirono.playback;

import prirono.Log;
import prirono.osa2.listeners.UMetaDataListener;

public class SetUMetaDataListenerTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final UMetaDataListener listener;

	SetUMetaDataListenerTask(final StreamPlayer player, final UMetaDataListener listener)
	{
		this.player = player;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		Log.log("setUMetaDataListener called", 15, "stmplw");
		player.coreOf( player).uMetaDataListener = this.listener;
	}

}
