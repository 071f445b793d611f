/*
 * Creates a ProxyExaminer for the session's proxies, stores it on the session, starts it and
 * registers a ResultDeliveryTask for when it finishes; getOwner returns the session.
 */
package prirono;

public class ProxyStarterTask implements Runnable
{
	final ProxyExamSession owner;

	ProxyStarterTask(ProxyExamSession w)
	{
		owner = w;
	}


	public void run()
	{
		ProxyExaminer p = new ProxyExaminer(owner.component,
		                                         ProxyExamSession.getProxies(owner));
		ProxyExamSession.setExaminer(owner, p);
		p.start();
		p.whenDone(new ResultDeliveryTask(this, p));
	}

	 static ProxyExamSession getOwner(ProxyStarterTask task)
	{
		return task.owner;
	}
}
