package prirono;

import prirono.syncexec2.SyncTSComponent;

/** Listens at an address by handing the work to a delegate created by that address. */
public final class ListenDelegator extends SocketListener implements ResultListener {

// Fields:

Delegate delegate;

/**
 * Created once so that every bound delegate reports through the same objects.
 */
private final Runnable readyHandler = new CoreCompleteTask(this);

private final ResultListener listener = new SocketAcceptCallback(this);

final AbstractPacketFactory localAddress;

private final SyncTSComponent component;

// Constructors:

ListenDelegator(final AbstractPacketFactory address, final SocketSystem system, final SyncTSComponent c) {
  super(system.component, address);
  localAddress = address;
  component = c;
  // If the component is already shut down, the listener fails with a code at once and is not
  // registered.
  if (!c.invoke(new ShutdownAction(this))) {
    Log.log("Listen at " + address + " failed because " + c + " is shut down", 12, "socksys");
    failWithCode(40045);
  }
}

// ListenDelegator methods:

private void bindDelegate() {
  // Called by start, not by the constructor; the delegate comes from the local address.
  delegate = localAddress.create(component.getSocketSystem());
  // A delegate that is itself a ListenDelegator fails the assertion, which guards against endless
  // delegation.
  if (delegate instanceof ListenDelegator)
    Assert.check(false, "prirono.socket3.packet.SocketAddressPacket.java(SocketAddressPacket.java:180)");

  delegate.setReadyHandler(readyHandler);
  delegate.setReceiver(listener);
}

// TransformerAdapter methods:
    
@Override protected void onClose() {
  // Closing only schedules a flush on the component; it does not close the delegate here.
  component.invoke(new FlushTask4(this));
}
    
@Override public String toString() {
  return "ListenDelegator(" + localAddress + ") in " + owner;
}

/**
 * Takes a socket accepted by the delegate, once moved to this listener's component, and delivers
 * it to the receiver.
 */
public void onResult(final ErrorSink connection) {
  deliver(connection);
}

// Statics:

static void start(final ListenDelegator delegator) {
  delegator.bindDelegate();
}
}
