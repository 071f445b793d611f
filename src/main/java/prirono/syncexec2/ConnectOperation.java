/*
 * Sends one serialized HTTP request over a connection and reads the response with a
 * ResponseReader, under a timeout. doStart schedules a TIMEOUT shutdown, then starts an
 * OperationAttemptSequential that writes the request bytes. Its completion runs the reader and
 * then the runnable for status 40001, the status isPendingClose tests. cleanup may flush the
 * connection before the inherited cleanup releases registrations and cancels the scheduled
 * timeout.
 */
package prirono.syncexec2;

import prirono.ConnectionContext2;
import prirono.HttpRequestHeader;
import prirono.HttpResponseHeader;
import prirono.RequestOptions;
import prirono.util.OctoBuffer;

/** Connect
 */

public final class ConnectOperation extends MappedOperation {

	private final ConnectionContext2 connection;
	private final OctoBuffer buffer;
	private final boolean closeAfter;
	private final boolean retry;
	private ResponseReader transfer;
	private boolean done;

	private Runnable timeoutRunnable;
	private final RequestOptions options;

	public ConnectOperation(ConnectionContext2 connection, HttpRequestHeader request, boolean closeAfterEnd, boolean retry, RequestOptions options) {
		super(connection.getComponent());
		this.connection = connection;
		this.closeAfter = closeAfterEnd;
		this.retry = retry;
		this.options = options;
		done = false;
		this.buffer = request.toBytes();
	}

	/**
	 * Call only after doStart, which is where transfer is assigned.
	 */
	public HttpResponseHeader getResult() {
		return transfer.getResponse();
	}

	@Override
	protected void doStart() {
		timeoutRunnable = shutdownRunnable(Outcome.TIMEOUT);
		// Goes through scheduleRunnable, so the timeout is tracked and cancelled by cleanup if the
		// operation ends first.
		scheduleRunnable(10000, timeoutRunnable);
		RangeHandler handler = new RangeHandler(this);
		OperationAttemptSequential attempt = new OperationAttemptSequential(connection, buffer);

		// transfer is assigned inside this expression, so getResult reads the same reader that the
		// completion runs; 4 * 1024 * 1024 is 4194304.
		Runnable completion = wrapCompletion(transfer = new ResponseReader(connection, false, closeAfter, retry, 4 * 1024 * 1024, handler), statusRunnable(40001));
		startOperationWith(attempt, completion);
	}

	@Override
	protected void cleanup() {
		// Flushes unless the status is the pending-close one while done is unset.
		if (done || !isPendingClose()) {
			connection.flush();
		}
		super.cleanup();
	}

	static RequestOptions getOptions(ConnectOperation op) {
		return op.options;
	}

	static Runnable getTimeoutRunnable(ConnectOperation op) {
		return op.timeoutRunnable;
	}
}
