/*
 * Each run advances the UDP operation's attempt count. When the count reaches the length of
 * retryDelays, it subtracts the port count from pending and fails the operation with 40001 once
 * pending is zero or less. Otherwise it schedules the retry task again and resends to every port
 * that has a socket and is not yet connected.
 */
package prirono;

public class RetrySendTask implements Runnable
{
	final UdpExamOperation owner;

	RetrySendTask(UdpExamOperation v)
	{
		owner = v;
	}

	public void run()
	{
		if(owner.isShutdown())
		{
			if (UdpExamOperation.isDebug())
			{
				Log.log("retrySend is shutdown (" + owner.status() +
						"), returning", 15, "pe.UdpExO");
			}
			return;
		}
		int attempt = UdpExamOperation.getAttempt(owner) + 1;
		UdpExamOperation.setAttempt(owner, attempt);
		// The check comes before indexing, so retryDelays[attempt] stays in range.
		if (attempt == UdpExamOperation.retryDelays().length)
		{
			int pending = UdpExamOperation.getPending(owner) - UdpExamOperation.getPorts(owner).
			               length;
			UdpExamOperation.setPending(owner, pending);
			if (pending <= 0)
			{
			    if (UdpExamOperation.isDebug())
			    {
			    	Log.log("There was at least one udp port that we could not connect to.",
			    			15, "pe.UdpExO");
			    }
				UdpExamOperation.fail(owner, 40001);
			}
			return;
		}
		// retryDelays hold running totals, so the wait is the gap between neighbours; for {0, 500,
		// 1500}, attempt 1 waits 500 and attempt 2 waits 1000.
		final int nextDelay = UdpExamOperation.retryDelays()[UdpExamOperation.getAttempt(owner)] -
		                UdpExamOperation.retryDelays()[UdpExamOperation.getAttempt(owner) - 1];
		Log.log("Scheduling next retrySend in " + nextDelay + " ms.",
				15, "pe.UdpExO");
		UdpExamOperation.schedule(owner, nextDelay,
				                     UdpExamOperation.getRetryTask(owner));
		for (int i = 0; i < UdpExamOperation.getPorts(owner).length;
		         ++i)
		{
			if (UdpExamOperation.getSockets(owner)[i] == null
			     || UdpExamOperation.getConnected(owner)[i])
			{
				continue;
			}
			UdpExamOperation.sendTo(owner, i);
		}
	}
}
