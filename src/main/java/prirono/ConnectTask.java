/*
 * Opens a TCP channel through a selector and starts a connect to the target endpoint, then hands
 * the outcome to a ConnectingStream once the operation shuts down. createRequest opens the
 * channel, bound to address when one is given, and records whether the connect finished at once.
 * onShutdownFinished then attaches the connected channel, waits for a pending connect, or aborts
 * the channel and fails the stream.
 */
package prirono;

import java.io.IOException;

import prirono.syncexec2.BlockingOperation;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.Results;
import prirono.syncexec2.SyncTSComponent;

public class ConnectTask extends BlockingOperation
{
    final TcpSocketFactory factory;
    private final HostPort2 address;
    private final TcpSelector selector;
    private final boolean direct;
    private final TcpAddress2 target;

    private final ConnectingStream connecting;
    TcpSocketChannel connection;
    boolean connected;

    ConnectTask(TcpSocketFactory p_factory, SyncTSComponent p_target,
		String p_description, HostPort2 p_address, TcpSelector p_selector,
		boolean p_direct, TcpAddress2 p_spec, ConnectingStream p_connecting)
    {
	super(p_target, p_description);
	factory= p_factory;
	address= p_address;
	selector= p_selector;
	direct= p_direct;
	target= p_spec;
	connecting= p_connecting;
    }

    @Override
    protected CompletionResult createRequest()
    {
	try {
	    // Without a local address the channel is left unbound; otherwise it is bound first, with
	    // direct passed along.
	    if (address==null) {
		connection= selector.openChannel();
	    }
	    else {
		connection= selector.openBoundChannel(direct, address);
	    }
	}catch(IOException e) {
	    Log.log(e, "Caught while connecting to "+target, 15, "osf2tcp");
	    return Reasons.reasonWithText
		(40102, e.getMessage());
	}
	try {
	    connected= connection.connectTo(target.endpoint);
	    return Results.OK;
	}
	catch(IOException e) {
	    // A failed connect gives 40100, while a failed open above gives 40102.
	    return Reasons.reasonWithText
		(40100, e.getMessage());
	}
    }

    @Override
    protected void onShutdownFinished()
    {
	// connected is true only when connectTo finished at once; a pending connect still counts as
	// success and takes the next branch.
	if (isSucceeded() && connected) {
	    SocketSystem.initTcpSockets(connection);
	    connecting.attachStream(connection);
	}
	else if (isSucceeded()) {
	    // Connect still pending: wait for it to finish
	    DispatchTask3 lhs= new DispatchTask3(this, connecting);
            // The same DispatchTask3 is registered on the stream and handed to the task that runs
            // when the connect finishes.
            connecting.registerRunnable(lhs);
	    connection.onConnect(new ChannelConnectedTask(this, connecting, lhs));
	}
	else {
	    // connection is null when opening the channel failed, so there is nothing to abort.
	    if (connection!=null)
		connection.abort
		    ((CompletionResult) getResult());
	    connecting.failWithSocket(this, "connecter");
	}
    }
}
