package prirono;


/**
 * Waits for a datagram socket to become ready and keeps it.
 */
final public class DatagramSocketHandler extends ConnectingSocket implements ChannelConnector {
	
	/**
	 * Called with a fresh datagram socket: discards it if it is shut down, waits for it if
	 * it is not bound yet, and keeps it otherwise.
	 */
	final public void onSocketReady(SocksChannelBase newSocket) {
		if (newSocket.isShutDown()) {
			if (nodeInfo.system.config.logEnabled) Log.log(newSocket,
				"Fresh datagram socket shut down with status "+newSocket.getStatus(),15,"socksys");
			// A socket that is already shut down is released and never kept.
			failWithSocket(newSocket,"result");
		} else if (!newSocket.isOpen()) {
			// An unbound socket is retried through ConnectTask6 once it is bound. Until then
			// getSocket() still returns the previous value.
			newSocket.setReadyHandler(new ConnectTask6(this,newSocket));
		} else {
			socket = newSocket;
			onConnected(socket);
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
