/*
 * Tracks one outgoing connect attempt as an operation that ends either with a connected socket or
 * with a failure reason. onConnected is the success path: it records the socket and completes with
 * 40001, unless the attempt has already ended or the socket has already shut down. The fail
 * methods log any success status they are handed and replace it with 40029 or FAILED. onResult
 * finishes with the delivered result and uses it to stop any recorded socket.
 */
package prirono;

public abstract class ConnectingSocket extends prirono.syncexec2.ForwardingScheduler implements prirono.syncexec2.Operation, prirono.syncexec2.ResultConsumer
{
    public final SocketSystem nodeInfo;

    private prirono.syncexec2.ShutdownComponent connectedSocket;

    protected ConfigNode pending;

    public final void start()
    {
    }

    public final void setPending(ConfigNode p_node)
    {
	this.pending= p_node;
    }

    public final void failWithStatus(int p_outcome)
    {
	if (!prirono.syncexec2.StatusCodes.isFailure(p_outcome)) {
	    Log.log(this+" t"+
				 "ries to fail with strange status: "+
				 prirono.syncexec2.StatusCodes.describe(p_outcome), 5, "socksys");
	    p_outcome= 40029;
	}
	failWithResult(prirono.syncexec2.Reasons.reasonFor(p_outcome));
    }

    public final void failWithResult(prirono.syncexec2.CompletionResult p_outcome)
    {
	if (p_outcome==prirono.syncexec2.Results.OK) {
	    Log.log(this+" t"+
				 "ries to fail with strange status: "+
				 p_outcome, 5, "socksys");
	    p_outcome= prirono.syncexec2.Results.FAILED;
	}
	finish(p_outcome);
    }

    public final void failWithSocket(prirono.syncexec2.ShutdownTarget p_outcome, String p_location)
    {
	// Only a socket that has shut down without success passes its own status on; any other socket
	// is logged, and the attempt completes with 40029.
	if (!p_outcome.isSuccessful() && p_outcome.isShutdown()) {
	    shutdownWithStatusOf(p_outcome, p_location);
	}
	else {
	    Log.log(this+" t"+
				 "ries to fail with strange status: "+
				 p_outcome.getResult(), 5, "socksys");
	    complete(40029);
	}
    }

    /**
     * True once the connect has completed with a socket.
     */
    public final boolean isConnected()
    {
	return isSuccessful();
    }

    /**
     * Why the connect failed, or null while it has not failed.
     */
    public final prirono.syncexec2.CompletionResult getError()
    {
	return isShutdown() && !isSuccessful() ? prirono.syncexec2.Reasons.reasonFromState(this) : null;
    }

    public final java.lang.Runnable failRunnable(prirono.syncexec2.CompletionResult p_outcome)
    {
	return new FailTask(this, p_outcome);
    }

    protected ConnectingSocket(SocketSystem p_node, ConfigNode p_pending)
    {
	super(p_node.component);
	nodeInfo= p_node;
	pending= p_pending;
    }

    protected final void onConnected(prirono.syncexec2.ShutdownComponent socket)
    {
	if (connectedSocket!=null) {
	    Assert.check(false, this+" completed twice: "+
			      socket+" then "+connectedSocket);
	}
	// An attempt that has already ended does not adopt a late socket; the socket is stopped and
	// the earlier outcome stands.
	if (isDone()) {
	    Log.log("Aborted con"+"nection attempt succeeded"+": stopping "+socket, 15, "socksys");
	    socket.stop();
	    return;
	}
	// A socket that is already shut down turns into a failure carrying that socket's status.
	if (socket.isShutdown()) {
	    failWithSocket(socket, "socket");
	    return;
	}

	// Kept so that onResult can stop this socket with the final result.
	connectedSocket= socket;

	if (nodeInfo.system.config.logEnabled) Log.log("Co"+"nnection c"+"ompleted: for "+pending+" use "+socket, 15, "socksys");
	complete(40001);
    }

    public final void onResult(prirono.syncexec2.Signal p_evt)
    {
        // Finish first, then stop the recorded socket with the same signal, then drop the
        // reference so this path stops it at most once.
        finish((prirono.syncexec2.CompletionResult) p_evt);
	if (connectedSocket!=null) connectedSocket.stopWith(p_evt);
	connectedSocket= null;
    }

    @Override
    public final String toString()
    {
        return "ConnectingSocket:"+pending;
    }
}
