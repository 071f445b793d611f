/*
 * A task that turns the delegate socket's state into a completion result and posts a callback
 * carrying it to the owner's component.
 */
package prirono;

public class XComponentSocketTask implements Runnable
{
	final WrappedSocket owner;

	XComponentSocketTask(WrappedSocket socket)
	{
		super();
		this.owner = socket;
	}

	public void run()
	{
		prirono.syncexec2.CompletionResult cause = prirono.syncexec2.Reasons
				.reasonFromStateText(WrappedSocket.getDelegate(this.owner),
						"xcomponent socket");
		this.owner.component.post(WrappedSocket
				.createCallback(this.owner, cause));
	}
}
