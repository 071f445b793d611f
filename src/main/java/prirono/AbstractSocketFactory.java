package prirono;

import java.io.IOException;

/**
 * A factory for sockets.
 */
public abstract class AbstractSocketFactory {
	/**
	 * The default lock.
	 */
	public static final BufferPool2 DEFAULT_LOCK = new BufferPool2();

	/**
	 * Opens a stream.
	 * @return the created stream
	 * @throws IOException if the stream could not be created
	 */
	public final AbstractCollectionProvider openSelector() throws IOException {
		// TCP no-delay is on by default.
		return newSelector(true);
	}

	/**
	 * Opens a stream.
	 * @param noDelay true if we want TCP no delay
	 * @return the created stream
	 * @throws IOException if the stream could not be created
	 */
	public abstract AbstractCollectionProvider newSelector(boolean noDelay) throws IOException;

	/**
	 * Creates a new socket.
	 * @return a new socket
	 * @throws IOException if a socket could not be created
	 */
	public abstract StreamSource newServerSocket() throws IOException;

	/**
	 * Creates a TCP listener.
	 * @return the listener created
	 * @throws IOException if a socket could not be created
	 */
	public abstract ConnectionRequest newSocket()
			throws IOException;

	/**
	 * Binds a new socket to the local address specified.
	 * @param local the local address
	 * @param extra the number of extra sockets; cannot be non-zero unless reuseAddress is true
	 * @param reuseAddress true if socket addresses can be reused
	 * @return the socket
	 * @throws IOException if a socket could not be created
	 */
	public final StreamSource openSocketWithExtras(final HostPort2 local, final int extra, final boolean reuseAddress)
			throws IOException {
		// Extra sockets need reuseAddress true; the assert fires before any socket is created.
		if (!reuseAddress && extra != 0) {
			Assert.check(false, "Must reuse address when we have non-zero extra sockets");
		}
		StreamSource res = newServerSocket();
		try {
			// Reuse must be set before bind to apply to this bind.
			res.setReuseAddress(reuseAddress);
			res.bind(local);
		} catch (IOException e) {
			res.close();
			throw e;
		}
		return res;
	}

	/**
	 * Binds a new socket to the local address specified.
	 * @param local the local address
	 * @param reuseAddress true if socket addresses can be reused
	 * @return the socket
	 * @throws IOException if a socket could not be created
	 */
	public final StreamSource openSocket(final HostPort2 local, final boolean reuseAddress)
			throws IOException {
		return openSocketWithExtras(local, 0, reuseAddress);
	}

	/**
	 * Binds a new server socket to the local address specified.
	 * @param reuseAddress true if socket addresses can be reused
	 * @param local the local address
	 * @return the socket
	 * @throws IOException if a socket could not be created
	 */
	public final ConnectionRequest openServerSocket(final boolean reuseAddress, final HostPort2 local)
			throws IOException {
		ConnectionRequest res = newSocket();
		try {
			res.setReuseAddress3(reuseAddress);
			res.bind3(local);
		} catch (IOException e) {
			res.close();
			throw e;
		}
		return res;
	}

	@Override
	public abstract String toString();
}
