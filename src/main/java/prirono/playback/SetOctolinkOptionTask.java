/*
 * Scheduled by StreamPlayer.setOctolinkOption; when run it logs the pair and stores it as a stream
 * parameter on the player's core through putStreamParam.
 */
package prirono.playback;

import prirono.Log;

public class SetOctolinkOptionTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final String name;
	private final String value;

	SetOctolinkOptionTask(final StreamPlayer player, final String name, final String value)
	{
		this.player = player;
		this.name = name;
		this.value = value;
	}

	@Override
	public void run()
	{
		Log.log("Setting octolink option " + this.name + " to " + this.value, 15, "stmplw");
		player.coreOf(player).putStreamParam(this.name, this.value);
	}
}
