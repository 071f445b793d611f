/*
 * Carries a display name, version and extra string from PrironoSystem.addPlayerNameAndVersion
 * through the component's scheduler; run later hands all three unchanged to the session owner's
 * addPlayerNameAndVersion.
 */
package prirono.playback;

public class AddPlayerNameAndVersionTask implements Runnable
{

	/*PKG*/final PrironoSystem system;
	private final String name;
	private final String version;
	private final String extra;

	AddPlayerNameAndVersionTask(final PrironoSystem system, final String name,
			final String version, final String extra)
	{
		this.system = system;
		this.name = name;
		this.version = version;
		this.extra = extra;
	}

	@Override
	public void run()
	{
		// extra carries the userAgentFlags argument of PrironoSystem.addPlayerNameAndVersion.
		this.system.core.addPlayerNameAndVersion(this.name, this.version, this.extra);
	}

}
