/*
 * Datagram channel that shares an OctogramDispatcher2 with other channels and is identified by the
 * port of its OctogramEndpoint. Before the dispatcher's listener sends outgoing data, two short
 * fields are put in front of it. Incoming addresses are read back from the short just before the
 * payload offset, plus the listener's own address in the bytes below that. The constructor
 * registers with the dispatcher and onClose unregisters, guarded by the registered flag, and
 * moveTo rebuilds the channel in another component.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

public final class MovedSocket extends SocksChannelBase {
  
  @Override
  public AbstractMessage getEndpoint() {
    return address;
  }

  final OctogramEndpoint address;

  /**
   * Set only at the end of the constructor, so a close that happens during construction skips the
   * thread check in onClose.
   */
  boolean started;
  final OctogramDispatcher2 dispatcher;
  final int remoteId;
  /**
   * True while this instance holds the dispatcher registration for remoteId.
   */
  boolean registered;
  
  MovedSocket(SyncTSComponent childContext,
      OctogramEndpoint address, OctogramDispatcher2 dispatcher,
      boolean validator) {
    super(childContext, address);
    this.address = address;
    this.dispatcher = dispatcher;
    this.remoteId = address.port;
    // Registration is skipped only when validator is true and the dispatcher is already shut down;
    // in that case the socket depends on the dispatcher instead. A refused registration terminates
    // the socket with 40106.
    if (!validator || !dispatcher.isShutDown()) {
      if (dispatcher.register(remoteId, this, validator)) {
        registered = true;
      }
      else {
        terminate(40106);
      }
    }
    else {
      dependOn(dispatcher, "dispatcher");
    }
    started = true;
  }

  @Override
  protected AbstractMessage encodeBody(
      OctoBuffer b, int offset, Object header) {
    // At least four bytes must come before offset: the port short at offset-2, and the listener's
    // data ending at offset-4.
    if (offset < 4) {
      Assert.check(false,
          "prirono.socket3.datagram.SocketAddressOctogram.java(SocketAddressOctogram.java:282)");
    }
    return new OctogramEndpoint(b.getShortAt(offset - 2),
        (Host) dispatcher.listener.encodeBody(b, offset - 4, header));
  }

  @Override
  protected int decodeLength(
      OctoBuffer b, int offset, Object header) {
    if (offset < 4) {
      Assert.check(false,
          "prirono.socket3.datagram.SocketAddressOctogram.java(SocketAddressOctogram.java:288)");
    }
    // Combines the listener's value for the bytes below offset-4 with the port short. This splits
    // the header the same way encodeBody does.
    return OctogramEndpoint.combineHash(dispatcher.listener.decodeLength(b, offset - 4, header),
        b.getShortAt(offset - 2));
  }
  
  @Override
  protected boolean matches(
      AbstractMessage t, OctoBuffer b, int offset, Object header) {
    final OctogramEndpoint endpoint;
    if (t instanceof OctogramEndpoint) {
      endpoint = (OctogramEndpoint) t;
    }
    else {
      return false;
    }
    // With fewer than four header bytes before offset, returns false without reading anything.
    if (offset >= 4 && endpoint.port == b.getShortAt(offset-2) &&
        dispatcher.listener.matches(endpoint.target, b, offset - 4, header)) {
      return true;
    }
    return false;
  }

  @Override
  public boolean sendTo(
      AddressedBuffer out,
      OctoBuffer b, int from, AbstractMessage target)
      {
    if (target instanceof OctogramEndpoint) {
      OctogramEndpoint endpoint = (OctogramEndpoint) target;
      // Prepends happen in reverse order, so the buffer ends up as remoteId, then port, then
      // payload.
      b.prependShort(endpoint.port);
      b.prependShort(remoteId);
      boolean sent =
            dispatcher.listener.sendTo(
                out, b, from, endpoint.target);
      // Removes the four prepended bytes again, whether or not the send succeeded.
      b.skip(4);
    return sent;      
    }
    else {
      Log.log(new StringBuilder().append("Cannot send from ")
        .append(getEndpoint())
        .append(" to ")
        .append(target)
        .toString(),
        5, "socksys");
      return false;
    }
  }

  @Override
  public SocksChannelBase moveTo(SyncTSComponent componentContext, Binder movedTo) {
    // Must be called on this socket's component thread.
    component.checkThread();
    if (!isRunning()) {
      Log.log(new StringBuilder().append("Cannot move ")
        .append(this).append(": our status is ")
        .append(getStatus())
        .toString(),
        15, "socksys");
      return null;
    }
    // The replacement is built with validator true, so if the dispatcher has shut down it depends
    // on the dispatcher instead of registering.
    SocksChannelBase socket = new MovedSocket(componentContext, address, dispatcher, true);
    socket.setBinder(movedTo);
    // Cleared before terminate so that onClose does not unregister remoteId, which the replacement
    // now uses.
    registered = false;
    terminate(40036);
    return socket;
  }
  
  @Override
  protected Object onClose(int state, Object data) {
    if (started) {
      component.checkThread();
    }
    if (registered) {
      dispatcher.unregister(remoteId, this);
    }
    return super.onClose(state, data);
  }
  
  @Override
  public int getDelay(long virtualTime) {
    // Without a listener, a fixed delay of 1000 is returned.
    if (dispatcher.listener == null)
      return 1000;
    return dispatcher.listener.getDelay(virtualTime);
  }
  
  @Override
  public ConfigNode getAddress() {
    return getEndpoint();
  }
}
