/*
 * After a LookupOperation ends, this either stores the results as the selector's addresses,
 * shuffles the array getAddresses returns, logs it and lets the selector proceed, or logs the
 * lookup status and fails the selector with 40121.
 */
package prirono;

public class DnsLookupTask implements Runnable
{
	final ProxyExamServerSelector owner;
	private final prirono.syncexec2.LookupOperation lookup;
	private final String host;

	DnsLookupTask(ProxyExamServerSelector q, prirono.syncexec2.LookupOperation d, String h)
	{
		owner = q;
		lookup = d;
		host = h;
	}


	public void run()
	{
		if(lookup.isSuccess())
		{


			ProxyExamServerSelector.setAddresses(owner, lookup.getResults());

			prirono.util.ArrayUtil.shuffle(ProxyExamServerSelector.getAddresses(owner));
			Log.log("DNS " + host + " => " + prirono.util.StringUtil.arrayToString(
					ProxyExamServerSelector.getAddresses(owner)), 15,
					"pe.SerSel");
			ProxyExamServerSelector.proceed(owner);
		} else
		{
			Log.log("DNS lookup of " + host + " failed with reason " +
					lookup.status(), 10, "pe.SerSel");
			ProxyExamServerSelector.fail(owner, 40121);
		}
	}
}
