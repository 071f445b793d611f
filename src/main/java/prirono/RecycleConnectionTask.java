/*
 * Does nothing after shutdown; fails the stream from its carrier when a request is pending or the
 * stream is not recycled; otherwise it logs, turns off keep-alive and reconnects.
 */
package prirono;

public class RecycleConnectionTask implements Runnable
{
	final HttpUrlStream owner;

	RecycleConnectionTask(HttpUrlStream e)
	{
		owner = e;
	}

	public void run()
	{
		if (owner.isShutdown())
		{
			return;
		}
		if (HttpUrlStream.getPendingRequest(owner) != null ||
		     !owner.recycled)
		{
			HttpUrlStream.failFrom(owner, owner.carrier,
			                                       "conn");
		} else
		{
			Log.log(this + ": recycled connection shut down with " +
					owner.carrier.describeStatus(), 15,
					"HTTPstack");
			owner.keepAlive = false;
			// The mapper must be read before the carrier field is cleared, since it is reached
			// through the carrier.
			ComponentMapper mapper = owner.carrier.remote;
			owner.carrier = null; 
			HttpUrlStream.reconnect(owner, mapper);
		}
	}
}
