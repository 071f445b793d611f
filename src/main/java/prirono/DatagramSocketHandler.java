package prirono;

import prirono.syncexec2.ShutdownComponent;
import prirono.syncexec2.ShutdownTarget;

/**
 * Waits for a datagram socket to become ready and keeps it.
 */
final public class DatagramSocketHandler extends ConnectingSocket {
	
	/**
	 * Called with a fresh datagram socket: discards it if it is shut down, waits for it if
	 * it is not bound yet, and keeps it otherwise.
	 */
	final public void onSocketReady(SocksChannelBase newSocket) {
		if (newSocket.isShutDown()) {
			if (DebugControl.settings.socketSystem.all) Log.log(newSocket,
				"Fresh datagram socket shut down with status "+newSocket.getStatus(),15,"socksys");
			// A socket that is already shut down is released and never kept.
			discardChild((ShutdownTarget) newSocket,"result");
		} else if (!newSocket.isBound()) {
			// An unbound socket is retried through ConnectTask6 once it is bound. Until then
			// getSocket() still returns the previous value.
			newSocket.onBound(new ConnectTask6(this,newSocket));
		} else {
			socket = newSocket;
			adopt((ShutdownComponent)socket);
		}
	}
	
	final public SocksChannelBase getSocket() {
		return socket;
	}
	
	public DatagramSocketHandler(SocketSystem daemon, AbstractMessage context) {
		super(daemon,context);
		bindTarget = context;
	}
	
	private SocksChannelBase socket;
	private AbstractMessage bindTarget;
}
