/*
 * Runnable that, when run, calls checkFlag on its owning probe with 40100.
 */
package prirono;

public class TcpProbeCheck implements Runnable {

	final PureTcpProbe owner;


	TcpProbeCheck(final PureTcpProbe owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		PureTcpProbe.checkFlag(owner, 40100);
	}
}
