package prirono.playback;

import prirono.Log;
import prirono.osa2.listeners.StreamingAuthenticator;

/**
 * Sets the authenticator of a stream player on its component.
 */
public class SetStreamingAuthenticatorTask implements Runnable
{

	/*PKG*/final StreamPlayer player;
	private final StreamingAuthenticator authenticator;

	SetStreamingAuthenticatorTask(final StreamPlayer player, final StreamingAuthenticator authenticator)
	{
		this.player = player;
		this.authenticator = authenticator;
	}

	@Override
	public void run()
	{
		Log.log("setStreamingAuthenticator called", 15, "stmplw");
		// Replaces the previous authenticator. A pull session opened later forwards the client's
		// authorization requests only if one is set.
		StreamPlayer.coreOf(this.player).authenticator = this.authenticator;
	}
}
