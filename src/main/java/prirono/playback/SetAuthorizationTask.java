package prirono.playback;

import prirono.Log;

/**
 * Task of StreamPlayer.setAuthorization: passes the credentials to the core on the component
 * thread.
 */
public class SetAuthorizationTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final String authInfo;
	private final String authHash;

	SetAuthorizationTask(final StreamPlayer player, final String authInfo, final String authHash)
	{
		this.player = player;
		this.authInfo = authInfo;
		this.authHash = authHash;
	}

	@Override
	public void run()
	{
		// The credentials themselves are not logged.
		Log.log("setAuthorization called", 15, "stmplw");
		StreamPlayer.coreOf(this.player).setAuthorization(this.authInfo, this.authHash);
	}
}
