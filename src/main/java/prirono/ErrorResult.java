package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.Signal;

/**
 * The result of connecting a packet address: it ends with the connected packet socket, or fails
 * with a code. Cancelling it runs its cancel handlers.
 */
public class ErrorResult extends ShutdownableComponent {

	final SocketSystem system;

	/**
	 * The packet address connected to.
	 */
	final AbstractPacketFactory address;

	private ErrorSink sink = null;

	private Runnable cancelTask = null;

	private final CircularArrayList cancelHandlers = new CircularArrayList(2);

	public ErrorResult(SocketSystem system, AbstractPacketFactory address) {
		super(system.component);
		this.system = system;
		this.address = address;
	}

	/**
	 * Makes a result that has failed with the code.
	 */
	public static ErrorResult withCode(SocketSystem system, AbstractPacketFactory address, int code) {
		ErrorResult result = new ErrorResult(system, address);
		result.fail(code);
		return result;
	}

	/**
	 * Fails the result with the code.
	 */
	public void fail(int code) {
		failWithStatus(code);
	}

	/**
	 * Fails the result with the outcome of another operation.
	 */
	public void failFrom(ShutdownTarget target, String phase) {
		shutdownWithStatusOf(target, phase);
	}

	/**
	 * Ends the result with the outcome of another operation, e.g. a socket that was to be
	 * connected; the same as failFrom.
	 */
	public void report(ShutdownTarget target, String phase) {
		shutdownWithStatusOf(target, phase);
	}

	/**
	 * Ends the result successfully with the connected packet socket.
	 */
	public void setResult(ErrorSink socket) {
		if (isShutdown()) return;
		this.sink = socket;
		finish(Signal.OK);
	}

	/**
	 * The connected packet socket, or null while pending or after a failure.
	 */
	public ErrorSink getSink() {
		return sink;
	}

	/**
	 * Runs the task when the result ends.
	 */
	public void register(Runnable task) {
		whenDone(task);
	}

	/**
	 * Sets the task run when the result is cancelled.
	 */
	public void setCancelTask(Runnable task) {
		this.cancelTask = task;
	}

	public void addCancelHandler(Runnable handler) {
		cancelHandlers.add(handler);
	}

	public void removeCancelHandler(Runnable handler) {
		cancelHandlers.removeElement(handler);
	}

	/**
	 * Signals the result; a cancel runs the cancel task and handlers before the result ends with
	 * the signal.
	 */
	public void signal(Signal signal) {
		if (isShutdown()) return;
		if (signal == Signal.CANCEL) {
			if (cancelTask != null) cancelTask.run();
			Object[] handlers = cancelHandlers.keys();
			cancelHandlers.clear();
			for (int i = 0; i < handlers.length; i++) {
				((Runnable) handlers[i]).run();
			}
		}
		finish(signal);
	}

	public String toString() {
		return "connect result for " + address;
	}
}
