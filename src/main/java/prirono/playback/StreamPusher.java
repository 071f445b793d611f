package prirono.playback;

/**
 * Objects of this class can be used to push certain stream.
 * 
 * @see PrironoSystem
 */
public final class StreamPusher extends StreamSuperClass
{
	private final PushStreamPlayer core;

	@Override
	protected StreamCore getCore()
	{
		return this.core;
	}

	private final String name;

	protected StreamPusher(final String octolink, final String machineId, final String host, final PrironoSystem sys)
	{
		this.core = new PushStreamPlayer(sys.core, octolink, machineId, host, this);
		// The "STMPUSH-" prefix tells pushers from players in toString. The core id keeps pushers
		// on the same link distinct.
		this.name = "STMPUSH-" + this.core.id + "-" + octolink;
		this.core.component.scheduleFromAnyThread(new PushStartTask(this.core));
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
