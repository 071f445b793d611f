package prirono;

import prirono.syncexec2.ChildCompletable;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.TimedOperation;
import prirono.util.DataReader;
import prirono.util.EndOfBufferException;

/**
 * One POST exchange for an Http10ClientStreamSocket, either with a body or as a fin-only request.
 */
public final class Task extends TimedOperation {
	
	DigestAuthConnection request;
	private byte[] postBody;
	private boolean emptyBody;
	
	private final Runnable responseHandler = new ConnectTask5(this);
	final Http10ClientStreamSocket owner;
	
	public Task(Http10ClientStreamSocket socket, DataReader dc, int bodyLength, boolean isFinOnly) throws EndOfBufferException {
		super(socket.getComponent());
		this.owner = socket;
		// The body is read from dc at construction. A length of 0 or below leaves postBody null.
		// Too few bytes throw EndOfBufferException.
		if(bodyLength>0) postBody = dc.readBytes(bodyLength);
		this.emptyBody = isFinOnly;
	}
	
	@Override
	protected void onStart() {
		// A fin-only task ignores any body and sends the fin request.
		final HttpRequestHeader msg = emptyBody ? Http10ClientStreamSocket.getFinRequest(owner) : Http10ClientStreamSocket.buildPostRequestOf(owner, postBody);
		Log.log((Object) ("Connect: "+this+", sending POST message with Content-Length "+msg.getContentLength()), 15, "http10cc");
		request = Http10ClientStreamSocket.getUrl(owner).openRequest(getSink(), owner.connector, msg);
		// Ties the request to this operation, with responseHandler and the request's completion.
		startOperation(this.request, responseHandler, completionOf((ShutdownTarget) request));
		
	}
	
	/**
	 * These static accessors let helper classes in this package reach protected members of Task.
	 */
	static boolean notifyChildCompleted(Task task, ChildCompletable child) {
		return task.childCompleted(child);
	}
	
	static boolean notifyTargetCompleted(Task task, ShutdownTarget target) {
		return task.targetCompleted(target);
	}
	
	static boolean failTask(Task task, int errorCode) {
		return task.failWith(errorCode);
	}
	
	static Http10ClientStreamSocket getOwner(Task task) {
		return task.owner;
	}
	
}
