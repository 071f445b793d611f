/*
 * Transport that reaches a peer through an HTTP endpoint. createSession builds a POST to /init/
 * plus the wall-clock milliseconds and opens it through the endpoint. It hands the loader's
 * completion to HandshakeTask2 together with the ConnectingStream it returns. createBase listens
 * on the endpoint path plus /init. withProperties builds a new transport only when the endpoint or
 * property map changes, and equality, hash, priority, kind and rendering all derive from the
 * endpoint.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.OctoBuffer;
import prirono.util.RunnableFactory;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

public final class HttpStreamTransport extends ComponentMapper
{
	public final HttpAddress endpoint;
	/**
	 * Fixed prefix written at the start of every init request body; getInitPayload returns this
	 * same array.
	 */
	private static final byte[] initPayload = {0x6e, (byte)0x9f, 0x0d, 0x27, 0x05, 0x25, 0x2e, 0x37, 0x63};
	
	public HttpStreamTransport(HttpAddress httpAddress)
	{
		this(httpAddress, null);
	}
	
	protected HttpStreamTransport(HttpAddress httpAddress, MapCollection prop1)
	{
		super(prop1);
		endpoint = httpAddress;
	}

	@Override
	public ConnectingStream createSession(SocketSystem sockSys, ConnectOptions options, OctoBuffer payload)
	{
		if ( sockSys.system.config.logEnabled )
			Log.log( new StringBuilder().append( "Connect: " ).append( this ).toString(), 15, "socksys" );
    	// This stream is both the return value and the one HandshakeTask2 receives with the
    	// loader.
    	ConnectingStream result = new ConnectingStream( sockSys, this );    	    	
    	final HttpRequestHeader myRequest = new HttpRequestHeader();
		myRequest.setMethod( "POST" );
		myRequest.setHeader( HeaderName.CACHE_CONTROL, "no-cache" );
		myRequest.setFile( new StringBuilder().append( "/init/" ).append( SystemClock3.wallClockMillis() ).toString() );		
		myRequest.setProtocol( "HTTP/1.1" );
		myRequest.setContentType( "application/octet-stream" );
		final OctoBuffer buf = new OctoBuffer();
		buf.writeBytes( initPayload );
		// After the fixed prefix, a single byte 2 is written; the payload step is skipped when
		// payload is null.
		buf.writeByte( 2 );
		if ( payload != null )
			buf.readTo( payload );
		myRequest.setBodyStream( buf );		
		HttpLoaderBase httpLoader = endpoint.open( sockSys, options, myRequest );
		result.registerRunnable( RunnableFactory.wrap( httpLoader ) );
		httpLoader.onComplete( new HandshakeTask2( this, result, httpLoader ) );
		httpLoader.start();
		return result;
	}

	@Override
	public Listener createBase(SocketSystem system)
	{
		if ( system.system.config.logEnabled )
			Log.log( new StringBuilder().append( "Listen: " ).append( this ).toString(), 15, "socksys" );    	
		HttpAddress listenAddress = endpoint.open( new StringBuilder().append( endpoint.endpoint ).append( "/init" ).toString() );
		HttpListener result = new HttpListener( this, system, listenAddress);
		result.register( listenAddress.listen( system, result ), "base-http", true );
		return result;
	}

	@Override
	public ComponentMapper withProperties(TransformContext termPart)
	{
		HttpAddress httpBaseTcp2 = termPart.transform( endpoint );
		MapCollection newProp = termPart.computeMap( this );
		// Returns this when neither the transformed endpoint nor the map changed, compared by
		// reference, so an unchanged configuration keeps the same object.
		if ( httpBaseTcp2 == endpoint && newProp == properties )
			return this;
		return new HttpStreamTransport( httpBaseTcp2, newProp );
	}

	@Override
	protected boolean isValidValue(Object b)
	{
		// Equality ignores properties; only the endpoints are compared.
		if ( !( b instanceof HttpStreamTransport ) )
			return false;
		HttpStreamTransport bb = (HttpStreamTransport)b;
		return endpoint.equals( bb.endpoint );
	}

	@Override
	public int hashCode()
	{
		// XOR with a nonzero constant keeps this hash different from the endpoint's own hash.
		return endpoint.hashCode() ^ 0x121917;
	}

	@Override
	public ConfigNode getParent()
	{
		return endpoint;
	}
	
	@Override
	public int getPriority()
	{
		// Ranks 100 above the endpoint it wraps.
		return endpoint.getPriority() + 100;
	}

	public TextAppender renderTo(TextAppender charBuffer)
	{
		return endpoint.describe( charBuffer ).appendText( ":httpstream" );
	}

	@Override
	protected XmlNode fromMap(HashMap context)
	{
		XmlNode result = new XmlNode( "httpstream", context );
		XmlNode sub = endpoint.toXmlNode();
		// The test is true only if the endpoint is itself an HttpStreamTransport. In that case its
		// attributes and children are merged into this node; otherwise its node is nested as a
		// child.
		if ( isValidValue( endpoint ) )
		{
			result.putAllAttributes( sub.getAttributes2() );
			result.addAllChildren( sub.getChildList() );
		}
		else
			result.addChild( sub );
		return result;
	}

	@Override
	public int getKind()
	{
		return endpoint.getKind();
	}

	@Override
	public ConfigNode withParameter(TransformContext context)
	{
		return withProperties( context );
	}

	static byte[] getInitPayload()
	{
		return initPayload;
	}
}
