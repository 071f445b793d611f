/*
 * A task that advances a time probe step by step: it starts the stream, sends the request once
 * connected, or reports a connection failure.
 */
package prirono;

public class TimeGetterTask implements Runnable
{
	final TimeProbe owner;

	TimeGetterTask(TimeProbe probe)
	{
		super();
		this.owner = probe;
	}

	public void run()
	{
		// A probe that is not alive has not started its stream yet.
		if (!owner.isAlive())
			TimeProbe.streamOf(owner).start();
		else if (TimeProbe.streamOf(owner).isSuccessful())
			TimeProbe.sendRequestFor(owner);
		else
		{
			Log.log("TCP connection to timeserver "
					+ this.owner.server
					+ " failed: "
					+ TimeProbe.streamOf(this.owner).describeStatus(), 12,
					"TimeGetter");
			TimeProbe.handleFailure(owner, TimeProbe.streamOf(owner),
					"connect");
		}
	}
}
