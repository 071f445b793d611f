package prirono;

import java.io.IOException;

import prirono.syncexec2.OperationFactory;
import prirono.syncexec2.SyncOperation;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;

/**
 * Creates sockets which delegate to an underlying AbstractSocketFactory.
 */
public final class TcpSocketFactory implements StreamFactory, OperationFactory {

	/** 
	 * The abstract socket factory.
	 */
	final AbstractSocketFactory factory;

	/**
	 * Create a new socket factory.
	 * @param factory the factory we create a delegating socket factory for. 
	 */
	public TcpSocketFactory(final AbstractSocketFactory factory) {
		this.factory = factory;
	}
	
	/**
	 * Returns null if the selector cannot be created; selectorOf then gives null too, and callers
	 * report 40102.
	 */
	public SyncOperation createOperation(final SyncTSComponent component) {
		try {
			return new TcpSelector(this, component);
		} catch (IOException e) {
			Log.log(e, "Cannot create selector", 10, "osf2tcp");
			return null;
		}
	}

	/**
	 * Returns the selector for the given socket system.
	 * @param socketSystem the system to get the selector for
	 * @return the selector; null in case of an error
	 */
	private TcpSelector selectorOf(final SocketSystem socketSystem) {
		return (TcpSelector) socketSystem.component.getOperation(this);
	}
	
	/**
	 * Always returns the acceptor. If there is no selector it has already failed; otherwise it
	 * completes from the listener task.
	 */
	public Listener listen(final SocketSystem socketSystem, final TcpAddress2 address) {
		TcpSelector selector = selectorOf(socketSystem);
		Acceptor result = new Acceptor(socketSystem, address);
		if (selector == null) {
			result.fail(40102, "Cannot initialize socket system");
		} else {
			TcpListenerComponent task = new TcpListenerComponent(this,
					socketSystem.component, "Listen " + address.endpoint, result, selector, address);
			selector.dispatcher.submit(task);
		}
		return result;
	}
	
	public void connect(final HostPort2 local, final boolean reuse, final TcpAddress2 address,
			final ConnectingStream stream) {
		TcpSelector selector = selectorOf(stream.nodeInfo);
		if (selector == null) {
			stream.failWithStatus(40102);
			return;
		}
		ConnectTask task = new ConnectTask(this,
				selector.getComponent(), "Connect " + address.endpoint,
						local, selector, reuse, address, stream);
		// The task is attached to the stream before it is submitted, so the stream can reach the
		// task while it runs.
		stream.addEntry(task);
		selector.dispatcher.submit(task);
	}

	/**
	 * Always returns null.
	 */
	public ConnectingStream connectWith(final SocketSystem c, final HostPort host, final DataReader buffer) {
		return null;
	}

	@Override
	public String toString() {
		return "TCPSocketFactory from " + this.factory;
	}
}
