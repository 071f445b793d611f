package prirono;

import prirono.util.BufferChain;

/**
 * Adapts a connection callback to a PacketHandler instance.
 */
public class ConnectionCallbackAdapter implements ConnectCallback {
	
	/**
	 * The PacketHandler we call back.
	 */
	private final PacketHandler handler;

	/**
	 * The parent channel.
	 */
	final SslStreamChannel channel;

	/**
	 * Create an instance taking on the handler specified.
	 * @param sslStreamChannel the parent channel
	 * @param handler the handler to call
	 */
	ConnectionCallbackAdapter(final SslStreamChannel sslStreamChannel, final PacketHandler handler) {
		this.channel = sslStreamChannel;
		this.handler = handler;
	}

	public boolean isReady() {
		return ConnectionComponent.isReady(this.handler);
	}

	/**
	 * Wraps the new context in a new channel derived from this one, with its buffer state reset,
	 * before the handler gets the input.
	 */
	public void connected(final BufferChain input, final ConnectionContext2 _newChannel) {
		SslStreamChannel newChannel = new SslStreamChannel(this.channel, _newChannel, null);
		newChannel.bufferState.reset();
		this.handler.handle((prirono.util.OctoBuffer) input, newChannel);
	}
}
