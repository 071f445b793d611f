/*
 * Configuration node for an intercom endpoint that can listen or connect. Both create methods
 * require a superserver manager and then branch. Work for another component is handed over through
 * createAddressPacket or createPacket. Connecting to our own host links two in-memory ends and
 * moves one of them into the manager's component. Everything else goes to IntercomEndpoint or
 * IntercomConnector. Tainted addresses can listen but are refused for connecting.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.ContextException;
import prirono.util.OctoBuffer;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/*
    Address of an intercom peer, written as "intercom:host:port". Port 88888 is used for the local end of a connection within the same superserver.
*/
public final class IntercomAddress2 extends AbstractPacketFactory {
	public final String host;
	public final int port;
	public final boolean tainted;
	public IntercomAddress2(String address) throws ContextException {
		this(new HostPort(address));
	}
	public IntercomAddress2(HostPort host) {
		this(host.getHost(), host.getPort());
	}
	public IntercomAddress2(String host, int port) {
		this(host, port, null, false);
	}
	public IntercomAddress2(String host, int port, MapCollection delegateKey, boolean tainted) {
		super(delegateKey);
		this.host = host.intern();
		// Every port except the 88888 marker is narrowed to a 16-bit short; the marker does not
		// fit in 16 bits and is kept as is.
		if (port != 88888)
			this.port = (short)port;
		else
			this.port = port;
		this.tainted = tainted;
	} 
	public IntercomAddress2 withParameter(TransformContext newScope) {
		MapCollection delegateKey = newScope.computeMap(this);
		// Parsed as (tainted and not the default filter) or builder scope: a builder scope always
		// taints, and the default filter clears an existing taint.
		boolean newTainted = tainted && (newScope != TransformContext.DEFAULT_FILTER) || AddressListParser.isBuilder(newScope);
		// With an unchanged map and taint, this same instance is returned.
		if (delegateKey == this.properties && newTainted == tainted)
			return this;
		return new IntercomAddress2(host, port, delegateKey, newTainted);
	}
	/**
	 * Compares host and port only; taint and properties are ignored, matching hashCode.
	 */
	public boolean isValidValue(Object target) {
		if ((target instanceof IntercomAddress2) == false)
			return false;
		IntercomAddress2 tt = (IntercomAddress2)target;
		if ((host.equals(tt.host) == false) || (port != tt.port))
			return false;
		return true;
	} 
	public int hashCode() {
		// Example: port 80 contributes 80<<16 = 5242880, XORed into the host hash.
		return host.hashCode()^(port<<16);
	}
	public ConfigNode getParent() {
		return null;
	}
	public int getKind() {
		return 8;
	}
	public int getPriority() {
		return tainted ? 10000 : 0;
	} 
	public TextAppender renderTo(TextAppender to) {
		to.appendText("intercom:").appendText(formatAddress());
		return to;
	} 
	public StreamAddress newCodec() {
		return new IntercomAddress(this);
	} 
	protected XmlNode fromMap(HashMap arguments) {
		arguments.put("peer", formatAddress());
		return new XmlNode("intercom", arguments);
	}
	String formatAddress() {
		return host+":"+port;
	} 
	public Delegate create(SocketSystem system) {
		IntercomManager manager = system.system.pending;
		if (manager == null)
			return SocketListener.listen(system.component, this, "Not in a superserver", 40027);
		// Listening is only allowed on the superserver's own id; error 40106 reports that id.
		if (!manager.getSettings().localId.equals(host))
			return SocketListener.listen(system.component, this, "We're "+manager.getSettings().localId, 40106);
		// When the manager runs in another component, the listen is handed over to it.
		if (manager.component != system.component)
			return createAddressPacket(system, manager.component);
		manager.ensureStarted();
		if (system.system.config.logEnabled)
			Log.log("Listen: "+this, 15, "intercom2");
		return new IntercomEndpoint(this, system.component, this, manager);
	}
	public ErrorResult create(SocketSystem system, ConnectOptions options, OctoBuffer header) {
		if (tainted) {
			Log.log("Cannot connect to tainted intercom address "+this, 12, "intercom2");
			return ErrorResult.withCode(system, this, 40109);
		} 
		IntercomManager manager = system.system.pending;
		if (manager == null) {
			Log.log("Cannot connect "+this+"because we're not in a superserver", 12, "intercom2");
			return ErrorResult.withCode(system, this, 40027);
		} 
		if (host.equals(manager.getSettings().localId)) { // Connecting to our own superserver: link both ends locally
			// pipe[0] stays here as the caller's end; pipe[1] is the far end, labelled with the
			// 88888 local port.
			ErrorSink[] pipe = RetryOwner.createPair(system.component, new IntercomAddress2(host, 88888), this);
			ErrorSink adapter = pipe[0];
			// The initial header goes through our end before the result handler is installed.
			if (header != null)
				adapter.send(header, true, header);
			ErrorResult result = new ErrorResult(system, this);
			RegisterAndDispatch masterTask = new RegisterAndDispatch(this, adapter, result);
			result.addCancelHandler(masterTask);
			adapter.setHandler(masterTask);
			// If the far end cannot move to the manager's component, the result fails with 40045
			// but is still returned.
			if (!pipe[1].moveTo(manager.component, new WrappedTask(this, manager, adapter, masterTask)))
				result.fail(40045);
			return result;
		}
		if (manager.component != system.component) {
			return createPacket(system, options, header, manager.component);
		} 
		manager.ensureStarted();
		if (system.system.config.logEnabled)
			Log.log("Connect: "+this, 15, "intercom2");
		ConnectAttempt attempt = new IntercomConnector(this, system, this, port, header, manager);
		attempt.start3();
		return attempt;
	}
	public AbstractPacketFactory withSettings(TransformContext newScope) {
		return withParameter(newScope);
	}
}
