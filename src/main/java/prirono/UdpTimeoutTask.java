/*
 * Logs a UDP exam timeout when the status is 40105. The message depends on whether the pending
 * count still equals the number of ports.
 */
package prirono;

public class UdpTimeoutTask implements Runnable
{
	final UdpExamOperation owner;
	UdpTimeoutTask(UdpExamOperation udpOp)
	{
		owner = udpOp;
	}
	public void run()
	{
		if ( owner.getStatusCode() == 40105 )
			Log.log( UdpExamOperation.getPending( owner ) == UdpExamOperation.getPorts( owner ).length ? "Timed out while waiting for first successfull UDP port" : "UDP payload operation timed out.",
					10, "pe.UdpExO" );
	}
}
