/*
 * Timed operation that listens on the configured bind address and starts an IntercomHandshaker
 * child for each event passed to onResult. Per-peer sessions are created on demand and cached in
 * channels. Listeners are bound per octoport in portListeners, and each listener is given a
 * remover for its own entry. On shutdown the port listeners are closed and every peer session is
 * failed with the current signal. ensureStarted registers the manager as Intercom2 on its first
 * call.
 */
package prirono;

import prirono.collections.util.Collection;
import prirono.collections.util.HashMap;
import prirono.syncexec2.ListenerCloser;
import prirono.syncexec2.Signal;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.Resource;
import prirono.util.RunnableFactory;

public final class IntercomManager extends TimedOperation implements ResultListener, Resource
{
	/**
	 * Guards reads of config through getSettings.
	 */
	private final Waitable lock = Waitable.create( this, "config" );
	
	IntercomConfig config;
	final ReconfigurableListener listener;
	final HashMap channels = new HashMap();
	AbstractPacketFactory identity;
	private final HashMap portListeners = new HashMap();
	private boolean started;
	
	public IntercomManager(SyncTSComponent owningComp, IntercomConfig config)
	{
		super( owningComp );		
		this.config = config;
		identity = config.openSocket();
		listener = new ReconfigurableListener( owningComp.getSocketSystem() );
		addChild( listener );
	}

	@Override
	protected void doStart()
	{
		listener.setReceiver( this );
		listener.listen( config.bind );
	}
	
	public IntercomConfig getSettings()
	{
		synchronized ( lock )
		{
			return config;
		}
	}
	
	public boolean hasChannel(String peer)
	{
		IntercomConfig i = getSettings();
		// A peer matches if it is configured or equals the local id.
		return i.peers.containsKey( peer ) || i.localId.equals( peer );
	}

	void bindPort(int octoport, SocketListener ccl)
	{
		if ( isShutdown() )
		{
			ccl.reject( this, "intercom2" );
			return;
		}
		// Masked to 16 bits, so 65537 and 1 map to the same key.
		Integer op = Integer.valueOf( octoport & 0xffff );
		// A second bind on a taken port fails with 40106 and leaves the first listener in place.
		if ( portListeners.containsKey( op ) )
			ccl.fail( 40106, new StringBuilder().append( "intercom2:" ).append( op ).append( " already bound" ).toString() );
		else
		{			
			portListeners.put( op, ccl );
			ccl.acceptsFrom( RunnableFactory.createRemover( portListeners, op ) );
		}
	}

	private void closeListeners()
	{
		SocketListener[] portEP = new SocketListener[portListeners.size()];
		portListeners.values( portEP );
		ListenerCloser.closeAll( portEP );
	}
	
	
	void deliverToPort(ErrorSink errorSink, int optoport)
	{		
		final SocketListener atomicChannel = (SocketListener)portListeners.get( optoport );
		// An unknown port is reported to the sink instead of being thrown.
		if ( atomicChannel == null )
			errorSink.error( new StringBuilder().append( "No listener on octoport " ).append( optoport ).toString() );
		else
			atomicChannel.deliver( errorSink );
	}

	boolean portAccepts(int octoport)
	{
		final SocketListener atomicChannel = (SocketListener)portListeners.get( octoport );
		if ( atomicChannel == null )
			return true;
		else
			return atomicChannel.isSatisfied();
	}
	
	PeerSession getOrCreateChannel(String peer)
	{
		PeerSession octoChannelSession = (PeerSession)channels.get( peer );
		if ( octoChannelSession == null )
		{
			// Only configured peers get a session; an unknown name returns null and nothing is
			// cached.
			if ( !config.peers.containsKey( peer ) )
				return null;
			octoChannelSession = new PeerConnector( this, peer );
			attachChild( octoChannelSession );
			channels.put( peer, octoChannelSession );
		}
		return octoChannelSession;
	}

	public void onResult(ErrorSink errorSink)
	{		
		IntercomHandshaker handshaker = new IntercomHandshaker(this, errorSink);
		attachChild( handshaker );
		handshaker.start();
	}
	
	private void shutdownChannelsExcept(Collection skipThese, Signal reason)
	{
		// Sessions are copied into an array first, and the loop runs over that snapshot.
		PeerSession toSend[] = new PeerSession[channels.size()];
		channels.values( toSend );		
		for ( PeerSession peerSession : toSend )
			if ( !skipThese.containsKey( peerSession.name ) )
				peerSession.failPending( reason );				
	}

	@Override
	protected void onShutdown()
	{
		closeListeners();
		// An empty skip set means every session is failed.
		shutdownChannelsExcept(Collection.EMPTY, currentSignal());		
		super.onShutdown();
	}
	
	void ensureStarted()
	{
		// started makes registration happen only once per manager.
		if ( !started )
		{
			started = true;
			Registration reg = new Registration( component, "intercom2" );
			attachChild( reg );
			reg.register( "Intercom2", this );
		}
	}
}
