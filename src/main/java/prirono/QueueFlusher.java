/*
 * Runnable that, when run, clears the owner stream's read handler by passing null.
 */
package prirono;

public class QueueFlusher implements Runnable {

	final HttpBodyStream owner;


	QueueFlusher(final HttpBodyStream newOwner)
	{
		this.owner = newOwner;
	}


	public void run()
	{
		HttpBodyStream.setReadHandler(this.owner, null);
	}
}
