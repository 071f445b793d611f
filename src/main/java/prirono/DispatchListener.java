package prirono;

import prirono.collections.util.HashMap;
import prirono.syncexec2.ShutdownableComponent;

/**
 * Dispatches the octostreams of one datagram address: it listens on the address, keeps the streams
 * by their remote host, tells its listener when it is ready and goes idle once it has no streams.
 */
public final class DispatchListener extends ShutdownableComponent implements Runnable {

	final SocketSystem system;

	/**
	 * The address listened on.
	 */
	final Host key;

	/**
	 * The datagram socket listened on.
	 */
	final SocksChannelBase transport;

	/**
	 * The socket system that knows the dispatchers by the identity of their transport, or null.
	 */
	final Context manager;

	/**
	 * The octostream sockets by their remote host.
	 */
	final HashMap streams = new HashMap();

	private ReconnectingSocket listener;

	private boolean active = false;

	DispatchListener(SocketSystem system, Host key, ReconnectingSocket listener, Context manager) {
		super(system.component);
		this.system = system;
		this.key = key;
		this.listener = listener;
		this.manager = manager;
		this.transport = key.create(system);
		attachChild(transport);
		run();
	}

	/**
	 * Registers the dispatcher on its component.
	 */
	public void run() {
		system.component.addImmediate(new RegisterRunnable(this));
	}

	static void setListener(DispatchListener dispatcher, ReconnectingSocket listener) {
		dispatcher.listener = listener;
	}

	static ReconnectingSocket getListener(DispatchListener dispatcher) {
		return dispatcher.listener;
	}

	/**
	 * Marks the dispatcher as taking streams.
	 */
	static void activate(DispatchListener dispatcher) {
		dispatcher.active = true;
	}

	/**
	 * Once no stream is left, the dispatcher lingers in the system's table for reuse by the next
	 * socket to the same address.
	 */
	static void checkIdle(DispatchListener dispatcher) {
		if (!dispatcher.streams.isEmpty() || !dispatcher.active) return;
		dispatcher.active = false;
		Context root = dispatcher.system.system;
		synchronized (root.datagramLock) {
			if (!root.datagramStreams.containsKey(dispatcher.key)) {
				root.datagramStreams.put(dispatcher.key, dispatcher);
			}
		}
	}

	public String toString() {
		return "octostream dispatcher at " + key;
	}
}
