/*
 * When run, logs the ProxyConnector's server and status under the tag pe.CToPES.
 */
package prirono;

public class ShutdownLogTask implements Runnable
{
	final ProxyConnector owner;

	ShutdownLogTask(ProxyConnector m)
	{
		owner = m;
	}

	public void run()
	{
		Log.log("CTPES(comp, proxies, " + owner.server +
				") shut down: " + owner.status(), 15,
				"pe.CToPES");
	}
}
