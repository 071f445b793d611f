package prirono;

import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.Signal;

/**
 * The result of connecting an octogram endpoint: it ends with the socket connected through a
 * datagram dispatcher, or fails with a code.
 */
public final class ConnectResult extends ShutdownableComponent implements SocketCallback {

	final SocketSystem system;

	final OctogramEndpoint endpoint;

	private SocksChannelBase socket = null;

	public ConnectResult(SocketSystem system, OctogramEndpoint endpoint) {
		super(system.component);
		this.system = system;
		this.endpoint = endpoint;
	}

	public void fail(int code) {
		failWithStatus(code);
	}

	/**
	 * Ends the result with the connected socket.
	 */
	public void succeed(SocksChannelBase connected) {
		if (isShutdown()) return;
		this.socket = connected;
		finish(Signal.OK);
	}

	/**
	 * The connected socket, or null.
	 */
	public SocksChannelBase getSocket() {
		return socket;
	}

	public String toString() {
		return "connect result for " + endpoint;
	}
}
