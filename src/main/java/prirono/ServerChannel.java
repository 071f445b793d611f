package prirono;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

/**
 * Wraps a listening NIO server socket as a stream source. openStream accepts one pending
 * connection per call and wraps it as an NioSocket. The socket's bind, reuse-address and
 * local-address calls are exposed in this package's endpoint types.
 */
public final class ServerChannel extends SelectableChannelWrapper implements StreamSource {
	ServerSocketChannel channel;

	ServerChannel(ServerSocketChannel channel) {
		this.channel = channel;
	}
	
	public ConnectionRequest openStream() throws IOException {
		SocketChannel ch = channel.accept();
		// In non-blocking mode accept yields null when no connection is waiting, so null here
		// means nothing to accept yet.
		if (ch == null)
			return null;
		return new NioSocket(ch, true);
	}

	@Override
	AbstractSelectableChannel getChannel() {
		return channel;
	}
	
	public void bind(HostPort2 local) throws IOException {
		// A null endpoint binds to an automatically chosen address and port.
		channel.socket().bind(local == null ? null : SocketAddresses.toSocketAddress(local));
	}

	public void setReuseAddress(boolean reuse) {
		try {
			channel.socket().setReuseAddress(reuse);
		} catch (IOException e) {
			// Failure is only logged; callers are not told.
			Log.log("When setting reuseAddress: " + e, null, 138, "nio");
		}
	}

	public HostPort2 getAddress() {
		return SocketAddresses.toEndpoint(channel.socket().getLocalSocketAddress());
	}

	/**
	 * A listening channel has no peer.
	 */
	public HostPort2 getRemoteAddress() {
		return null;
	}
}
