package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.ByteUtils;

/**
 * The socket layer of one component: the shared system, the parent socket system and the state
 * kept for this component.
 */
public final class SocketSystem {

	public final SyncTSComponent component;

	public final Context system;
	public final SocketSystem parent;

	public final ShortKeyGenerator rng;
	private ThrottleControl tcpSocketsCounter;
	private final Runnable timeoutTask = new TimeoutTask(this);

	public TimerService getTimer() { return this.system.proxyManager; }

	public ProxyConfig getRouteTable() { return system.getProxySelector(); }

	/**
	 * Connects through the first packet address that has a route. If there is none, the returned
	 * result holds an error.
	 */
	public ErrorResult connectFirst(final AddressSet addresses) {
		// Returns on the first packet address with a route; addresses that are not packet
		// addresses, or have no route, are skipped.
		final ProxyConfig routeTable = getRouteTable();
		final ConfigNode[] entities = addresses.getEntries();
		for (final ConfigNode addr : entities) {
			if (addr instanceof AbstractPacketFactory) {
				final ConnectOptions log = routeTable.resolveRoute(addr);
				if (log != null) {
					return ((AbstractPacketFactory)addr).create(this,log);
				}
			}
		}
		// Error code 40027 is the same one used for a missing route in TcpAddress2.
		return ErrorResult.withCode(this,NullPacket.NULL_PACKET,40027);
	}

	/**
	 * Opens a packet connection to the first of the addresses that has a route.
	 */
	public PendingConnection open(final AddressSet addresses) {
		return new PendingConnection(connectFirst(addresses));
	}

	public HttpConnectionPool buffers;

	/** Returns the connection pool, creating it on first use. */
	public HttpConnectionPool getBufferPool() {
		// Created lazily and without synchronization.
		if (buffers == null) { buffers = new HttpConnectionPool(this.component); }
		return buffers;
	}

	/**
	 * Creates the socket system of a component. The system's own component gets the root socket
	 * system; any other component shares the root's key generator.
	 */
	public SocketSystem(final Context system, final SyncTSComponent parent) { super();

		if (parent == null) {
			Assert.check(false, "prirono.socket3.SocketSystem.java(SocketSystem.java:331)");
		}
		if (system == null) {
			Assert.check(false, "prirono.socket3.SocketSystem.java(SocketSystem.java:332)");
		}

		this.component = parent;
		this.system = system;
		// The root system is its own parent and owns the key generator; every other system shares
		// the root's generator, so all keys come from a single source.
		if (parent == system.component) {
			this.parent = this;
			rng = new ShortKeyGenerator(ByteUtils.random);
		} else {
			this.parent = system.component.getSocketSystem();
			rng = this.parent.rng;
		}
	}

	/***********************************************************************************
	 * Counts an open TCP socket of the task's component and registers the task that
	 * belongs to it.
	 *************************************************************************************/
	public static void initTcpSockets(final ConnectionContext2 task) {
		final SyncTSComponent con = task.getComponent();
		final SocketSystem system = con.getSocketSystem();
		// The counter is created on first use for each socket system.
		if (system.tcpSocketsCounter == null) {
			system.tcpSocketsCounter = con.getExposedState().boundedCounter("tcpSockets",4294967300L, 0L);
		}
		system.tcpSocketsCounter.consume(1L);
		// The shared timeout task is added as a finalizer on every call, so each counted socket
		// adds one.
		task.addFinalizer(system.timeoutTask);
	}

	static ThrottleControl getTcpSockets(final SocketSystem impl) { return impl.tcpSocketsCounter; }

}
