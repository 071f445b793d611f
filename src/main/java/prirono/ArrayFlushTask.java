package prirono;

/**
 * Runs when a target bound to subports of a prefix dispatcher ends: its subports are released.
 */
public final class ArrayFlushTask implements Runnable {

	private final PrefixDispatcher dispatcher;

	private final int[] ports;

	ArrayFlushTask(PrefixDispatcher dispatcher, int[] ports) {
		this.dispatcher = dispatcher;
		this.ports = ports;
	}

	public void run() {
		for (int i = 0; i < ports.length; i++) {
			dispatcher.unregisterPrefix(ports[i]);
		}
	}
}
