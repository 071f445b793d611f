/*
 * A task that starts a connection attempt on the proxy test's connection and reports completion
 * through a notifier bound to this attempt.
 */
package prirono;

public class StartTask3 implements Runnable
{
	final HttpProxyTest owner;

	StartTask3(HttpProxyTest test)
	{
		super();
		this.owner = test;
	}

	public void run()
	{
		prirono.syncexec2.ConnectAttempt conn = new prirono.syncexec2.ConnectAttempt(
				HttpProxyTest.getConnection(this.owner), false, true, true);
		HttpProxyTest.connectWith(this.owner, conn,
				new CompletionNotifier(this, conn));
	}
}
