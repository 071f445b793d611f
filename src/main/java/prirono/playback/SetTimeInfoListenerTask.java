/*
 * Scheduled by StreamPlayer.requestTimeInfoOnNewFrame; when run it logs and replaces the per-frame
 * time info listener on the player's core, storing null as given.
 */
package prirono.playback;

import prirono.Log;
import prirono.osa2.listeners.TimeInfoListener;

public class SetTimeInfoListenerTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final TimeInfoListener listener;

	SetTimeInfoListenerTask(final StreamPlayer player, final TimeInfoListener listener)
	{
		this.player = player;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		Log.log("requestTimeInfoOnNewFrame called", 15, "stmplw");
		StreamPlayer.coreOf(this.player).timeInfoListener = this.listener;
	}

}
