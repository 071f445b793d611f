package prirono;

import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.Signal;
import prirono.syncexec2.SyncTSComponent;

/**
 * A connect to an HTTP address that may pass through an authenticating proxy: it ends with the
 * connected stream, which is its handler, or fails.
 */
public class DigestAuthConnection extends ShutdownableComponent implements prirono.syncexec2.Operation {

	private HttpAddress address;

	private ConnectionContext2 handler = null;

	public DigestAuthConnection(SyncTSComponent component, HttpAddress address) {
		super(component);
		this.address = address;
	}

	/**
	 * Ends the connect with the connected stream; null or a failed stream fails it.
	 */
	public void setHandler(ConnectionContext2 stream) {
		if (isShutdown()) return;
		this.handler = stream;
		if (stream == null) {
			failWithStatus(40017);
		} else if (stream.isFailed()) {
			shutdownWithStatusOf(stream, "connect");
		} else {
			finish(Signal.OK);
		}
	}

	/**
	 * The connected stream, or null.
	 */
	public ConnectionContext2 getHandler() {
		return handler;
	}

	/**
	 * Sets the address actually connected to, e.g. a resolved one.
	 */
	public void setAddress(HttpAddress address) {
		this.address = address;
	}

	public HttpAddress getAddress() {
		return address;
	}

	public void fail(int code) {
		failWithStatus(code);
	}

	/**
	 * Fails with the outcome of another operation.
	 */
	public void relayFailure(ShutdownTarget operation, String phase) {
		shutdownWithStatusOf(operation, phase);
	}

	/**
	 * Runs the task when the connect ends.
	 */
	public void setOnResult(Runnable task) {
		whenDone(task);
	}

	/**
	 * The connect runs from when the address makes it; starting adds nothing.
	 */
	public final void start() {
	}

	public String toString() {
		return "HTTP connect to " + address;
	}
}
