package prirono;

import java.io.IOException;

import prirono.syncexec2.BlockingOperation;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.StandardResults;

/**
 * Accepts an incoming connection request.
 */
final public class AcceptTask extends BlockingOperation {
	
	/**
	 * Accepts one connection from the server socket.
	 */
	@Override
	protected CompletionResult createRequest() {
		try {
			accepted = serverSocket.accept();
		} catch (IOException e) {
			Log.log(e, "While accepting on "+serverSocket,10,"osf2tcp");
			// The failure is reported as reason 40102 carrying the exception message.
			return Reasons.reasonWithText(40102,e.getMessage());
		}
		return StandardResults.SUCCESS;
	}
	
	/**
	 * Dispatches the accepted connection on success, or closes it otherwise.<p>
	 *
	 * While the listener is running, the wait for the next connection is renewed.
	 */
	@Override
	protected void onShutdownFinished() {
		if (isSucceeded()) {
			if (accepted != null) {
				// The socket is initialised before the listener receives it.
				SocketSystem.initTcpSockets(accepted);
				listener.handle(null,accepted);
			}
		} else {
			// A connection accepted before the failure is closed with the failure result.
			if (accepted != null) accepted.closeWith((CompletionResult) getResult());
			listener.childFailed(this,"accept");
		}
		// The wait for the next connection is renewed only while the listener runs, on success and
		// failure alike.
		if (listener.isRunning()) serverSocket.awaitAccept(completion);
	}
	
	AcceptTask(Acceptor listener,
			   ListeningSocket serverSocket,
			   Runnable completion,
			   String name)
	{
		super(listener.getComponent(), name);
		this.listener = listener;
		this.serverSocket = serverSocket;
		this.completion = completion;
		listener.attach(this, name, false);
	}
	
	final Acceptor listener;
	final ListeningSocket serverSocket;
	ConnectionContext2 accepted;
	final Runnable completion;
}
