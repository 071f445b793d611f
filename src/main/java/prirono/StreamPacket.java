/*
 * Packet factory layered over a stream component. Connecting creates a session from the mapper and
 * reports the outcome through an ErrorResult, while listening returns a StreamPacketListener.
 * Sockets use a compact length codec and wrap the root and parent mappers, reusing this factory
 * when a mapper is its own. Equality and hashing depend only on the mapper.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.OctoBuffer;
import prirono.util.RunnableFactory;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class StreamPacket extends AbstractPacketFactory {

	public final ComponentMapper mapper;

	public StreamPacket( ComponentMapper specification ) {
		this( specification, null );
	}

	private StreamPacket( ComponentMapper specification,
			MapCollection mapTranslator )
	{
		super( mapTranslator );
		mapper = specification;
	}

	public StreamPacket translate( TransformContext mapTranslator ) {
		ComponentMapper transformed = mapTranslator.map( mapper );
		MapCollection translated = mapTranslator.computeMap( this );
		// Both parts are compared by reference, so an equal but newly built map still yields a new
		// factory.
		if ( ( transformed == mapper ) && ( translated == properties ) ) {
			return this;
		}

		return new StreamPacket( transformed, translated );
	}

	@Override
	public boolean isValidValue( Object obj ) {
		if ( !( obj instanceof StreamPacket ) ) {
			return false;
		}

		StreamPacket r = (StreamPacket) obj;
		// Only the mapper is compared and properties are ignored, consistent with hashCode.
		return mapper.equals( r.mapper );
	}

	@Override
	public int hashCode() {
		return mapper.hashCode() + 25555919;
	}

	@Override
	public ConfigNode getParent() {
		return mapper;
	}

	/** A packet factory over a stream is of the kind of the stream's address. */
	@Override
	public int getKind() {
		return mapper.getKind();
	}

	@Override
	public int getPriority() {
		// Always four above the mapper's priority, so a mapper of priority 3 gives 7.
		return 4 + mapper.getPriority();
	}

	public TextAppender renderTo( TextAppender sb ) {
		return mapper.renderTo( sb ).appendText( "[--]" );
	}

	@Override
	protected XmlNode fromMap( HashMap catalog ) {
		XmlNode node = new XmlNode( "streampacket", catalog );
		node.addChild( mapper.toXmlNode() );
		return node;
	}

	@Override
    public ErrorResult create( SocketSystem system, ConnectOptions sub,
			OctoBuffer initialData )
	{
		if ( system.system.config.logEnabled ) {
			Log.log( "Connect: " + this, 15, "socksys" );
		}

		if (initialData != null) {
			// Prepends the digest length as an int before the data is handed to the session.
			initialData.prependInt( initialData.digestLength() );
		}

		ErrorResult result = new ErrorResult( system, this );

		ConnectingStream step = mapper.createSession( system, sub, initialData );

		// The same wrapped runnable is both the result's cancel task and the one passed to the
		// connect result handler.
		final Runnable resultHandler = RunnableFactory.wrapDefault( step );
		result.setCancelTask( resultHandler );
		step.connectTo( new ConnectResultHandler( this, result, resultHandler ) );

		return result;
	}

	@Override
	public Delegate create( SocketSystem system ) {
		if ( system.system.config.logEnabled ) {
			Log.log( "Listen: " + this, 15, "socksys" );
		}

		return new StreamPacketListener( this, system );
	}

	private StreamPacketSocket createSocket( ConnectionContext2 cc ) {
		return new StreamPacketSocket( new CompactLengthCodec(), cc,
				wrap( cc.getRoot() ), wrap( cc.getParentContext() ) );
	}

	private AbstractPacketFactory wrap( ComponentMapper target ) {
		if ( target == mapper ) {
			return this;
		}

		return new StreamPacket( target );
	}

	@Override
	public AbstractPacketFactory withSettings( TransformContext context ) {
		return translate( context );
	}

	/**
	 * Static entry point that builds a socket through the owner's private createSocket.
	 */
	static StreamPacketSocket wrap( StreamPacket owner, ConnectionContext2 cc ) {
		return owner.createSocket( cc );
	}
}
