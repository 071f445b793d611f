/*
 * Runnable that sets its socket operation's callback to null when run.
 */
package prirono.syncexec2;


public class ClearCallbackRunnable implements Runnable {
	
	final SocketOperation owner;
	
	ClearCallbackRunnable(SocketOperation owner) {
		this.owner = owner;
	}

	public void run(){
		owner.setCallback( null);
	}
}
