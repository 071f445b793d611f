/*
 * Read listener of a socket operation. Once the operation is shut down, done or stopped, cancel()
 * removes the listener. Otherwise it reads up to 32768 bytes, flags data as read if any arrived,
 * and fires the operation's signal.
 */
package prirono.syncexec2;

import prirono.Cancellable;

public class ShutdownCheck implements Cancellable {
	
	ShutdownCheck( SocketOperation op) {
		owner = op;
	}
	
	final SocketOperation owner;

	public void cancel()
	{
		if( owner.isShutdown() || SocketOperation.isDone(owner) || SocketOperation.isStopped(owner))
		{
			SocketOperation.getSocket(owner).removeReadListener( this);
			return;
		}
		// see if there is stuff to read.
		if( SocketOperation.read(owner, 32768) > 0)
		{
			SocketOperation.setDataRead(owner,true);
		}
		SocketOperation.getSignal(owner).fire();
	}

}
