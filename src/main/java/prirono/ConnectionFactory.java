package prirono;

/**
 * Creates sockets for a socket system.
 */
public interface ConnectionFactory {
    /**
     * Create a new socket.
     * @param system A socket system that manages this socket.
     * @param address A destination endpoint.
     * @return a newly created UdpSocketBase object.
     */
	public UdpSocketBase create(SocketSystem system, UdpEndpoint address);
	/**
	 * Create a new socket.
	 * @param system A socket system that manages this socket.
	 * @param address A destination address.
	 * @return a newly created UdpSocketBase object.
	 */
	public UdpSocketBase create(SocketSystem system, Address address);
}
