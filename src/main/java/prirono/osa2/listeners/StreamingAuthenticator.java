package prirono.osa2.listeners;

/**
 * Implemented by the app for streams that need the player to authenticate: it is asked for the
 * authorization of a url and answers with
 * {@link prirono.playback.StreamPlayer#setAuthorization(String, String)}.
 */
public interface StreamingAuthenticator
{
	/**
	 * Called when the client asks for the authorization of the player.
	 * 
	 * @param url
	 *            the url that needs authorization.
	 */
	public void authenticate(String url);
}
