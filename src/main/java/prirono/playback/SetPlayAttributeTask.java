/*
 * Scheduled by StreamPlayer.setPlayAttribute; when run it logs the pair and stores it as a play
 * parameter on the player's core through putPlayParam.
 */
package prirono.playback;

import prirono.Log;

public class SetPlayAttributeTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final String name;
	private final String value;

	SetPlayAttributeTask(StreamPlayer player, String name, String value)
	{
		this.player = player;
		this.name = name;
		this.value = value;
	}

	@Override
	public void run()
	{
		Log.log("Setting play attribute " + this.name + " to " + this.value, 15, "stmplw");
		player.coreOf( player).putPlayParam(this.name, this.value);
	}
}
