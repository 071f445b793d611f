package prirono.playback;

import prirono.Log;
import prirono.LogSink;
import prirono.osa2.listeners.StreamingAuthenticator;

/**
 * The pull session's sink for authorization requests: each line it gets is the url the client
 * wants the player's authorization for, and is handed to the player's
 * {@link StreamingAuthenticator}, which answers with StreamPlayer.setAuthorization.
 */
public class AuthenticatorAdapter implements LogSink
{

	/*PKG*/final PullStreamPlayer owner;

	AuthenticatorAdapter(final PullStreamPlayer owner)
	{
		this.owner = owner;
	}

	@Override
	public void write(final String line)
	{
		// Read at the time of the request, so the current authenticator is asked.
		final StreamingAuthenticator authenticator = this.owner.authenticator;
		if (authenticator == null) {
			Log.log("Got authorization request for " + line + ", but no streaming authenticator was set.", 10,
					"stmpl");
			return;
		}
		Log.log("Asking the streaming authenticator to authorize " + line, 15, "stmpl");
		authenticator.authenticate(line);
	}

}
