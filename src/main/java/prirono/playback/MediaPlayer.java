package prirono.playback;

/**
 * A media player the app can play urls with, as added to the system by its name and version
 * (e.g. {@link PrironoSystem#MEDIA_PLAYER_ANDROID_NATIVE}). A pull session plays with the first
 * one.
 */
public final class MediaPlayer
{
	/**
	 * Name of the player; the pull session reports it as the player id.
	 */
	public final String name;

	/**
	 * Version of the player, may be null.
	 */
	public final String version;

	/**
	 * User agent flags of the player, may be null.
	 */
	public final String userAgentFlags;

	MediaPlayer(final String name, final String version, final String userAgentFlags)
	{
		this.name = name;
		this.version = version;
		this.userAgentFlags = userAgentFlags;
	}

}
