/*
 * Runnable that enqueues on the component a failure runnable for the operation's socket, tagged
 * socket, unless the socket operation is already done.
 */
package prirono.syncexec2;

public class SocketFailureCheck implements Runnable {
	final SocketOperation owner;
	
	SocketFailureCheck(SocketOperation owner) {
		this.owner = owner;
	}

	public void run() {
			if( !SocketOperation.isDone(owner))
			{
				owner.component.enqueue(SocketOperation.failureRunnable(owner, SocketOperation.getSocket(owner), "socket"));
			}
	}
}
