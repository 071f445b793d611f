package prirono;

/**
 * Runs when the handle listening on an address closes: while the handle is still the one kept
 * for the address, the listener is told and listens on the address again.
 */
public final class AddressWatcher extends ListenerWatchdogTask {

	AddressWatcher(ReconfigurableListener listener, ConfigNode address, ConnectionHandle handle) {
		super(listener, address, handle);
	}
}
