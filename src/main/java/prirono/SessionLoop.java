/*
 * When run, clears the owner's close-scheduled flag, then drains repeatedly while a transport
 * exists; pending writes are always drained, and otherwise the loop stops once drain returns
 * false.
 */
package prirono;

public class SessionLoop implements Runnable {

	final Http10ClientStreamSocket owner;


	SessionLoop(final Http10ClientStreamSocket newOwner)
	{
		this.owner = newOwner;
	}


	public void run()
	{
	    Http10ClientStreamSocket.setCloseScheduled(this.owner, false);
	    while(this.owner.transport != null) {
		if(this.owner.hasPendingWrites()) {
		    this.owner.drain(false, true);
		}
		else if(this.owner.drain(false, Http10ClientStreamSocket.checkConnected(this.owner)) == false) {
		    break;
		}
	    }
	}
}
