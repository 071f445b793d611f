/*
 * Models a TCP endpoint with a reuse-address flag: it renders itself as text and xml, listens on
 * the endpoint after NAT translation, and connects either directly or through an HTTP proxy
 * tunnel. createSession chooses the path: a null route fails with code 40027, an httpProxy route
 * goes to connectViaProxy, and any other route goes to connectDirect, which checks the port and
 * then runs the delivery task at once or through the context's limiter.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.OctoBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**************************************************************************************************************
 * Represents a TCP endpoint. The connection is made a) directly, or b) through an HTTP proxy.
 **************************************************************************************************************/
public final class TcpAddress2 extends ComponentMapper {

	public final HostPort2 endpoint;
	public final boolean reuseAddr;

/**
 * Creates an address for the specified endpoint.
 **/
	public TcpAddress2(final HostPort2 endpoint) {
		this(endpoint,false);
	}

	public TcpAddress2(final HostPort2 endpoint, final boolean reuseAddr) {
		super(null);
		if (endpoint == null) {
			Assert.check(false, "prirono.socket3.stream.tcp.SocketAddressTCP.java(SocketAddressTCP.java:56)");
		}
		this.endpoint = endpoint;
		this.reuseAddr = reuseAddr;
	}

	private TcpAddress2(final TcpAddress2 entity, final boolean reuseAddr, final MapCollection attr) {
		super(attr);
		this.endpoint = entity.endpoint;
		this.reuseAddr = reuseAddr;
	}

	@Override public ComponentMapper withProperties(final TransformContext ctx) {
		final MapCollection props = ctx.computeMap(this);
		// In SECONDARY form the reuse flag is always dropped, so a reuseAddr=true address yields a
		// reuseAddr=false copy even when the property map is unchanged.
		if (ctx == TransformContext.SECONDARY && reuseAddr) { return new TcpAddress2(this,false,props); }
		// Otherwise a new instance is made only when computeMap returned a different map object;
		// this is an identity comparison, so an unchanged map gives back this.
		return props != properties ? new TcpAddress2(this,reuseAddr,props) : this;
	}

	@Override public boolean isValidValue(final Object target) {
		// Matches by endpoint alone; the reuse flag and the properties are not compared.
		return target instanceof TcpAddress2 && this.endpoint.isSameAs(((TcpAddress2)target).endpoint);
	}

	@Override public ConfigNode getParent() { return null; }

	@Override public boolean isWildcard() { return endpoint.getPort() == 0; }

	@Override public int getKind() { return 2; }

	@Override public HostPort2 getLeafType() { return endpoint; }

	@Override public int getPriority() { return 40 + 20; }

	@Override public int hashCode() { return endpoint.hashCode() ^ 0x9fe28a62; }

	public TextAppender renderTo(final TextAppender dest) {
		return dest.appendText("TCP:").appendText(endpoint.toString());
	}

   @Override public String describe() {
		if (this.endpoint.getPort() == 80) {
			return "http://" + endpoint.getHostString();
		} else {
			return "http://" + endpoint;
		}
   }

	/** Returns the xml form of this address. */
	@Override protected XmlNode fromMap(final HashMap attrs) {
		return this.applyXml(new XmlNode("tcp",attrs));
	}

   @Override public void writeXml(final ConfigNode parent, final XmlNode target) {
      // When the parent accepts this address as a value, the endpoint and the flagged properties
      // are written straight into @target; otherwise the superclass writes the node.
      if (parent.isValidValue(this)) {
         this.applyXml(target);
         copyFlagged(target.getAttributes2());
      } else {
         super.writeXml(parent,target);
      }
   }

	private XmlNode applyXml(final XmlNode node) {
		// The endpoint is written as one ipp attribute; reuseAddr is written only when true, so a
		// missing attribute means false.
		node.setAttribute("ipp",endpoint.toString());
		if (reuseAddr) { node.setAttribute("reuseAddr","true"); }
		return node;
	}

	/** Listens on the endpoint, after mapping it through the settings. */
	@Override public Listener createBase(final SocketSystem system) {

	   if (system.system.config.logEnabled) {
	       Log.log("Listen: " + this, 15, "socksys");
	    }

	    TcpAddress2 forReal = this;
	    // An identity check decides the outcome: if translate hands back a different object, a new
	    // address with that endpoint and the same reuse flag is listened on.
	    final HostPort2 def = system.system.config.natConfig.translate(this.endpoint);
	    if (def != this.endpoint) {
	       forReal = new TcpAddress2(def,this.reuseAddr);
	    }

	    final Listener result = system.system.factory.listen(system,forReal);
	    // The filter wraps the untranslated address, while the socket listens on the translated
	    // one.
	    return IpFilteredListener.wrapWithIpFilter(this,result);
	}

	/** Connects to the endpoint. */
	@Override public ConnectingStream createSession(final SocketSystem cb,
                                                   final ConnectOptions log, final OctoBuffer buffers) {

      if (cb.system.config.logEnabled) {
         Log.log("Connect: " + this + " with " + log,15,"socksys");
      }

	   //
	   // Without a route the connection fails.
	   //
	   if (log == null) {
	      final ConnectingStream conn = ConnectingStream.create(cb, this, 40027);
	      return conn;
	   }

	   //
	   // The route goes through a proxy.
	   //
	   if (log.httpProxy) {
		   return connectViaProxy(cb,this,this.endpoint.toString(),log,buffers);
	   }

      // The route wants a direct connection.
      return TcpAddress2.connectDirect(cb,this,log,buffers);
	}

   private static ConnectingStream connectDirect(final SocketSystem ctx,
                                                 final TcpAddress2 addr,
	                                              final ConnectOptions log,
	                                              final OctoBuffer buffers) {
      final ConnectingStream result = new ConnectingStream(ctx,addr,buffers);

      /* We only have [0-ffff] ports */
      if ((addr.endpoint.getPort() & (~0xffff)) != 0) {
         // Any bit above the low 16 puts the port outside 0..65535, as with 70000 or -1; the
         // stream is returned already failed with status 40003.
         Log.log("Cannot connect to " + addr + ": bad port number",15,"socksys");
         result.failWithStatus(40003);
         return result;
      }

      final Runnable w = new DeliveryTask(ctx,result,log,addr);
      // Without a limiter the delivery task runs synchronously before this returns; with one, the
      // limiter decides when the task runs for this stream.
      if (ctx.system.limiter == null) { w.run(); } else { ctx.system.limiter.submit(result,w); }
      return result;
   }

   /***
    * Connects through an HTTP proxy with a CONNECT request to @address.
    */
	public static ConnectingStream connectViaProxy(final SocketSystem cb, final ComponentMapper constructionProcess,
			final String address, final ConnectOptions options, final OctoBuffer buffers) {

      // Callers must pass options whose httpProxy flag is set.
      Assert.check(options.httpProxy, "prirono.socket3.stream.tcp.SocketAddressTCP.java(SocketAddressTCP.java:227)");

	   final ConnectingStream result = new ConnectingStream(cb, constructionProcess, buffers);
	   final HttpUrlStream proxyStream = new HttpUrlStream(cb, options,
	                                                               new HttpRequestHeader("CONNECT",address,"HTTP/1.1"));
	   result.addNamedEntry(proxyStream, "proxy-tunnel");

	   // onConnect is set before start, so the ProxyConnectTask, which holds the result stream and
	   // the target address, is in place however soon the proxy connects.
	   proxyStream.onConnect = new ProxyConnectTask(proxyStream, result, address);
	   proxyStream.start();
	   return result;
	}

}
