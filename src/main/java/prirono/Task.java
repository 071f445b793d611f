/*
 * Timed operation that sends one HTTP 1.0 request for its owning Http10ClientStreamSocket. The
 * constructor reads bodyLength bytes from the reader as the body, and none when bodyLength is 0 or
 * less. doStart builds either the owner's FIN request or a POST carrying that body, opens it
 * through the owner's URL and connector, and starts it with responseHandler while following its
 * status. The static helpers let other classes remove a child, shut down with a target's status,
 * or fail the task with an error code.
 */
package prirono;

import prirono.syncexec2.ChildCompletable;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.TimedOperation;
import prirono.util.DataReader;
import prirono.util.EndOfBufferException;

public final class Task extends TimedOperation {
	
	DigestAuthConnection request;
	private byte[] postBody;
	private boolean emptyBody;
	
	/**
	 * Taken once at construction and passed to startOperation in doStart.
	 */
	private final Runnable responseHandler = getShutdownRunnable();
	final Http10ClientStreamSocket owner;
	
	public Task(Http10ClientStreamSocket socket, DataReader dc, int bodyLength, boolean isFinOnly) throws EndOfBufferException {
		super(socket.getComponent());
		this.owner = socket;
		// EndOfBufferException from reading the body propagates out of the constructor. postBody
		// stays null when there is no body.
		if(bodyLength>0) postBody = dc.readBytes(bodyLength);
		this.emptyBody = isFinOnly;
	}
	
	@Override
	protected void doStart() {
		final HttpRequestHeader msg = emptyBody ? Http10ClientStreamSocket.getFinRequest(owner) : Http10ClientStreamSocket.buildPostRequestOf(owner, postBody);
		Log.log("Connect: "+this+", sending POST message with Content-Length "+msg.getContentLength(), 15, "http10cc");
		request = Http10ClientStreamSocket.getUrl(owner).openRequest(getSink(), owner.connector, msg);
		startOperation(this.request, responseHandler, followStatus(request));
		
	}
	
	static boolean notifyChildCompleted(Task task, ChildCompletable child) {
		return task.removeChild(child);
	}
	
	static boolean notifyTargetCompleted(Task task, ShutdownTarget target) {
		return task.shutdownWithStatusOf(target, "request");
	}
	
	static boolean failTask(Task task, int errorCode) {
		return task.shutdown(errorCode, prirono.syncexec2.Reasons.reasonFor(errorCode));
	}
	
	static Http10ClientStreamSocket getOwner(Task task) {
		return task.owner;
	}
	
}
