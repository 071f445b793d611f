/*
 * Pending outgoing stream connection that hands its stream to waiters once it is established. A
 * connection result arrives through handle, which passes an open socket on to attachStream and
 * fails on a closed one. An optional connect header is pushed into the socket first, and
 * CompletionHook finishes the attach after any leftover is sent. connectTo answers a waiter at
 * once with the stream or with a NullChannel carrying the shutdown reason; otherwise it registers
 * a ReleaseTask to answer later.
 */
package prirono;

import prirono.syncexec2.Channel;
import prirono.syncexec2.OperationAttemptSequential;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public class ConnectingStream extends ConnectingSocket implements ExtendedContext
{
	/**
	 * Set by attachStream or setStream; null until then.
	 */
	private ConnectionContext2 stream;
	private DataReader connectHeader;
	
	public ConnectingStream(SocketSystem sockSys, ComponentMapper route)
	{
		super(sockSys, route);		
	}
	public ConnectingStream(SocketSystem sockSys, ComponentMapper route, DataReader header)
	{
		super(sockSys, route);
		connectHeader = header;
	}

	public static ConnectingStream create(SocketSystem system, ComponentMapper route, int exitCode)
	{		
		ConnectingStream termEndpoint = new ConnectingStream(system, route);
		termEndpoint.failWithStatus( exitCode );
		return termEndpoint;
	}
	
	public final void connectTo(ExtendedContext connectionWaiter)
	{
		if ( isSuccessful() )
			connectionWaiter.handle( null, stream );
		else if (isShutdown())
			connectionWaiter.handle( null, new NullChannel(component, prirono.syncexec2.Reasons.reasonFromState(this)) );
		else
			registerRunnable( new ReleaseTask( this, connectionWaiter ) );
	}
	
	public final void attachStream(ConnectionContext2 socket)
	{
		if ( connectHeader != null )
		{
			while ( !connectHeader.isEmpty() && socket.readBuffer( connectHeader ) > 0 ) ;
			// Leftover header on an open socket is sent by a sequential operation, and storing the
			// stream and calling onConnected wait for its completion hook. On a closed socket the
			// leftover is dropped and the stream is attached right away.
			if (!connectHeader.isEmpty() && socket.isOpen() )
			{
				// send the rest of the header before handing the stream on
				final OperationAttemptSequential seq = new OperationAttemptSequential( socket, (OctoBuffer) connectHeader );
				seq.start();
				seq.onComplete( new CompletionHook( this, seq, socket ) );
				return;				
			}
		}
		stream = socket;
		onConnected( socket );
	}
	
	public final void handle(OctoBuffer buffer, ConnectionContext2 stream)
	{
		if ( buffer != null )
			Assert.check( false, "prirono.socket3.stream.ConnectingStream.java(ConnectingStream.java:108)" );
		if ( stream.isOpen() )
			attachStream( stream );
		else
			failWithSocket( stream, "created" );
	}
	
	public final ConnectionContext2 getStream()
	{
		return stream;
	}

	public final ComponentMapper getRoute()
	{
		return (ComponentMapper)pending;
	}

	static void setStream(ConnectingStream connectingStream, ConnectionContext2 socket)
	{
		connectingStream.stream = socket;
	}

	static void connect(ConnectingStream connectingStream, Channel channel)
	{
		connectingStream.onConnected( channel );
	}

	static ConfigNode getRouteOf(ConnectingStream connectingStream)
	{
		return connectingStream.pending;
	}

	static ConnectionContext2 getStreamOf(ConnectingStream connectingStream)
	{
		return connectingStream.stream;
	}
	
}
