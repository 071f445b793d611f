package prirono;

/** Passes events on to a {@link SocketAddressPacket}. */
public class ForwardingListener implements ResultListener {
/**
 * Events are passed through unchanged.
 */
final SocketAddressPacket packet;

// Constructors:

    ForwardingListener(final SocketAddressPacket o) { packet = o; }

// ResultListener:

@Override public void onResult(final ErrorSink o) { packet.setResult(o); }
}
