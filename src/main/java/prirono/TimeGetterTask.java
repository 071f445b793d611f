package prirono;

public class TimeGetterTask implements Runnable
{
	final TimeProbe owner;

	TimeGetterTask(TimeProbe probe)
	{
		super();
		this.owner = probe;
	}

	/**
	 * Not alive means the stream is not opened yet. Alive but unconnected is reported as a failed
	 * connect.
	 */
	public void run()
	{
		if (!owner.isAlive())
			TimeProbe.getStream(owner).open(TimeProbe.getOwner(owner));
		else if (TimeProbe.getStream(owner).isConnected())
			TimeProbe.startRequest(owner);
		else
		{
			EventLog.log((Object) ("TCP connection to timeserver "
					+ this.owner.server
					+ " failed: "
					+ TimeProbe.getStream(this.owner).getError()), 12,
					"TimeGetter");
			TimeProbe.handleFailure(owner, TimeProbe.getStream(owner),
					"connect");
		}
	}
}
