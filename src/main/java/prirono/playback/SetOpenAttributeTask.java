/*
 * Scheduled by StreamPlayer.setOpenAttribute; when run it logs the pair and stores it as an
 * authentication parameter on the player's core through putAuthParam.
 */
package prirono.playback;

import prirono.Log;

public class SetOpenAttributeTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final String name;
	private final String value;

	SetOpenAttributeTask(final StreamPlayer player, final String name, final String value)
	{
		this.player = player;
		this.name = name;
		this.value = value;
	}

	@Override
	public void run()
	{
		Log.log("Setting open attribute " + this.name + " to " + this.value, 15, "stmplw");
		player.coreOf( player).putAuthParam(this.name, this.value);
	}
}
