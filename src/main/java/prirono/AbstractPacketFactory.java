/*
 * Abstract configuration node that builds connection objects for a SocketSystem: subclasses supply
 * the Delegate and ErrorResult builders and a settings-transformed copy of themselves. createWith
 * attaches an optional listener to a fresh Delegate, and the two-argument create passes a null
 * buffer to the three-argument one. The protected helpers build a SocketAddressPacket or
 * ListenDelegator, and each first checks that the given component is not the system's own.
 * withParameter routes the ConfigNode transform to withSettings.
 */
package prirono;

import prirono.collections.util.MapCollection;
import prirono.syncexec2.SyncTSComponent;

public abstract class AbstractPacketFactory extends ConfigNode {
	/**
	 * One static instance created when the class loads and shared by every caller.
	 */
	public static final ProtocolFactory DEFAULT_PROTOCOL = new NqWrapperFactory();

	protected AbstractPacketFactory(final MapCollection collection) {
		super(collection);
	}

	/**
	 * With a null listener the delegate is returned without a handler attached.
	 */
	public final Delegate createWith(final SocketSystem system, final ResultListener listener) {
		final Delegate delegate = create(system);
		if (listener != null) {
			delegate.handle(listener);
		}
		return delegate;
	}

	public abstract Delegate create(SocketSystem system);

	public abstract ErrorResult create(SocketSystem system, ConnectOptions options, prirono.util.OctoBuffer buffer);

	/**
	 * Implementations of the three-argument create must accept a null buffer, because this
	 * overload always passes one.
	 */
	public final ErrorResult create(final SocketSystem system, final ConnectOptions options) {
		return create(system, options, null);
	}

	public abstract AbstractPacketFactory withSettings(TransformContext context);

	/**
	 * Final and empty, so no subclass can add its own packet address checks.
	 */
	@Override
	public final void checkPacketAddresses() {
	}

	public StreamAddress newCodec() {
		return new StreamAddress(this);
	}

	/**
	 * The component must differ from system.component; when they are the same, Assert.check is
	 * called with false, and the packet is built only if that call returns.
	 */
	protected final ErrorResult createPacket(final SocketSystem system, final ConnectOptions options, final prirono.util.OctoBuffer buffer, final SyncTSComponent component) {
		if (system.component == component) {
			Assert.check(false, "prirono.socket3.packet.SocketAddressPacket.java(SocketAddressPacket.java:91)");
		}
		return new SocketAddressPacket(this, system, component, options, buffer);
	}

	/**
	 * Applies the same component rule as createPacket before building a ListenDelegator.
	 */
	protected final Delegate createAddressPacket(final SocketSystem system, final SyncTSComponent component) {
		if (system.component == component) {
			Assert.check(false, "prirono.socket3.packet.SocketAddressPacket.java(SocketAddressPacket.java:160)");
		}
		return new ListenDelegator(this, system, component);
	}

	/**
	 * Any subclass transform of this node goes through withSettings.
	 */
	@Override
	public ConfigNode withParameter(final TransformContext context) {
		return withSettings(context);
	}
}
