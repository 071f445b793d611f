package prirono.syncexec2;

/**
 * Shuts the operation down with the given result: with the result's own code if it is a
 * completion result, otherwise with 40001.
 */
public final class DeliverRunnable implements Runnable
{
	final ShutdownHandler2 owner;
	private final Object result;

	DeliverRunnable( ShutdownHandler2 owner, Object result)
	{
		this.owner = owner;
		this.result = result;
	}

	public void run()
	{
		int code = 40001;
		if( result instanceof CompletionResult)
		{
			code = ((CompletionResult) result).getStatusCode();
		}
		owner.performShutdown( code, result);
	}

	@Override
	public String toString()
	{
		return "arDeliver(" + result + ") on " + owner;
	}
}
