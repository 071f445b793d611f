/*
 * Runnable that runs the owning IntercomMultiplexer's ping check each time it runs.
 */
package prirono;

public class DispatchTask implements Runnable
{
	final IntercomMultiplexer owner;

	DispatchTask(IntercomMultiplexer i)
	{
		owner = i;
	}

	public void run()
	{
		IntercomMultiplexer.runPingCheck(owner);
	}
}
