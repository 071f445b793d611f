package prirono;

import prirono.collections.util.MapCollection;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.CharArrayBuilder;
import prirono.util.OctoBuffer;

/**
 * A configuration node that creates listeners and connecting
 * streams for a socket system.
 */
public abstract class ComponentMapper extends ConfigNode {

	protected ComponentMapper(MapCollection attributes) {
		super(attributes);
	}

	/**
	 * Creates a listener without a handler.
	 */
	public abstract Listener createBase(final SocketSystem system);

	/**
	 * Same as the three-argument form with no payload.
	 */
	public final ConnectingStream createSession(final SocketSystem system, final ConnectOptions options) {
		return createSession(system, options, null);
	}

	public abstract ConnectingStream createSession(final SocketSystem system, final ConnectOptions options, final OctoBuffer payload);

	/**
	 * Creates a listener and sets the given handler on it.
	 * @param system The socket system.
	 * @param handler A handler to set, or null for none.
	 * @return The newly created listener.
	 */
	public final Listener createWithContext(final SocketSystem system, final PacketHandler handler) {
		// The handler is set only when not null, so a null handler leaves the listener's own
		// setting.
		final Listener result = createBase(system);
		if(handler != null) {
			result.setListener(handler);
		}
		return (result);
	}

	/**
	 * Creates a stream using the socket system of the given
	 * component and the options its route table resolves for
	 * this node.
	 */
	public final ConnectingStream createSession(final SyncTSComponent component) {
		// Options come from the route table resolved for this node, so routing follows the
		// component's socket system.
		final SocketSystem socketSystem = component.getSocketSystem();
		return createSession(socketSystem, socketSystem.getRouteTable().resolve(this), null);
	}

	/**
	 * Returns a mapper with the given properties applied.
	 */
	public abstract ComponentMapper withProperties(final TransformContext overlay);

	/**
	 * The bracketed description is built but discarded; the result is toString.
	 */
	public String describe() {
		final CharArrayBuilder result = new CharArrayBuilder();
		result.addChar('[');
		renderTo(result);
		result.addChar(']');
		return toString();
	}

	@Override
	public ConfigNode withParameter(TransformContext properties) {
	    return withProperties(properties);
	}

	/**
	 * @return true if some part of the address (e.g. the port) is left open; a listener on such
	 * an address learns the real one when it is bound.
	 */
	public boolean isWildcard() {
		return false;
	}
}
