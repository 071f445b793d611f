package prirono.syncexec2;

import prirono.OctoThread;

/**
 * Typical shutdownhelper that forwards the actual execution to a thread of
 * its own.
 * 
 */
abstract public class BlockingOperation extends CancellableOperation
  {

	protected abstract CompletionResult createRequest();

	public BlockingOperation( SyncTSComponent component, String name) {
		super( component);
		this.name = name;
	}

	private String name;
	OctoThread operation;
	private Runnable timeoutRunnable;

	/**
	 * Ends the operation with the timeout outcome unless it is over within the given time.
	 */
	public final void setTimeout( int milliSeconds) {
		if( timeoutRunnable == null) {
			timeoutRunnable = shutdownRunnable( Outcome.TIMEOUT);
		}
		scheduleAfter( milliSeconds, timeoutRunnable);
	}

	@Override
	public final String toString()
	{
		StringBuilder b = new StringBuilder();
		b.append( "OpBlocking:");
		b.append( name);
		return b.toString();
	}

	@Override
	protected final void onStart() {
		// The preventor holds the shutdown open until the thread removes it.
		if( !addPreventor( this))
		{// already shut down
		 return;
		}
		operation = new TaskThread( this, name);
	    operation.start();
	}

}
