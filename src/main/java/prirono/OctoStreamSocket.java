/*
 * Stream socket built on a datagram channel (dsocket). A Channel2 created by the local protocol
 * holds the stream state. Datagrams from the remote transport are decoded into BaseItem frames and
 * fed to that channel, and frames the channel emits are encoded and sent out through dsocket.
 * After each input, reschedule either completes the socket with a terminal channel state or arms
 * flushTimer when a reader, writer or waiting connect can proceed. To move to another component,
 * the private constructor builds a copy that shares the channel and buffers; the old instance
 * records the copy in movedTo and forwards later datagrams along that chain. Per-tag Touch2 timers
 * carry the channel's deadlines across a move and are cancelled on shutdown.
 */
package prirono;

import prirono.syncexec2.ChannelStates;
import prirono.syncexec2.DisposableRunnable;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.Trigger;
import prirono.syncexec2.TriggerOwner;
import prirono.util.ByteUtils;
import prirono.util.ContextException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class OctoStreamSocket extends AbstractStream
    implements PacketHandler3, PacketListener, 
    Binder, ConnectionContext, TriggerOwner {

  private final DisposableRunnable clientEnd;
  private final SocksChannelBase dsocket;
  private final Channel2 channel;
  private final ConnectionFactory3 packetCodec;
  private final OctostreamProtocol local;
  private final OctostreamProtocol remote;
  private final Context context;
  /**
   * Fixed at 10005 for a new socket; a moved copy takes the channel's availability instead. When
   * it is 10002, onShutdown resets the channel instead of letting it linger.
   */
  private final int state;
  private boolean eof = false; 
  
  /**
   * Indexed by tag. A slot's when is Long.MAX_VALUE once its deadline has been cancelled.
   */
  private Touch2[] touched;

  /**
   * Non-null once this instance has handed off to a copy. The copy may have moved again, so the
   * current socket is found by following the chain.
   */
  private OctoStreamSocket movedTo;

  /**
   * At most one waiting connect handler; it is finished and cleared on shutdown.
   */
  private ConnectingStream pendingListener;

  private final Runnable retryTask = new DsocketCompletionListener(this);
  
  OctoStreamSocket(SocksChannelBase dsocket,
      String localCid, 
      OctostreamProtocol local,
      OctostreamProtocol remote,
      DisposableRunnable clientEnd) {
    super(dsocket.component);
    this.local = local;
    this.remote = remote;
    this.clientEnd = clientEnd;
    this.context = component.getSocketSystem().system;
    state = 10005;
    touched = new Touch2[10];
    buffer = new OctoBuffer();
    outBuffer = new AddressedBuffer(null);
    Settings config = new Settings();
    config.setName(new StringBuilder().append("local:")
        .append(local)
        .append(" remote:")
        .append(remote)
        .toString());
    channel = local.protocol.createPacket(this,
                localCid, config,
                (short) (context.getProxySelector().getPriority() - 
                    local.transport.overhead()));
    packetCodec = local.protocol;
    long streamId = ByteUtils.random.nextLong();
    // The unsigned shift by five keeps the random start position non-negative.
    channel.setPosition(streamId >>> 5);
    this.dsocket = dsocket;
  }

  void attachHandler(ConnectingStream handler) {
    // Only one handler may wait at a time.
    if (pendingListener != null) {
      Assert.check(false,
          "prirono.socket3.stream.octostream.OctostreamSocket.java(OctostreamSocket.java:95)");
    }
    // A handler that arrives after shutdown is finished at once with the current signal instead of
    // being kept.
    if (isShutDown()) {
      handler.finish(currentSignal());      
    }
    else {
      handler.addEntry(this);
      pendingListener = handler;
    }
  }

  void markCompleted() {
    // Removes the retry runnable that finishMove registers on dsocket.
    if (retryTask != null) {
      dsocket.removeRunnable(retryTask);
    }
  }
  
  void flush3() {
    if (!isRunning()) {
      return;
    }
    channel.flush();
  }

  public boolean move(SyncTSComponent newCs,
      OctoBuffer bb, PacketHandler child) {
    component.assertWorkingThread();
    // Only sockets with a clientEnd can move, which matches canMove; any other socket is completed
    // with 40025.
    if (clientEnd == null) {
      Log.log(new StringBuilder().append("Attempt to move client-end ")
        .append(this)
        .toString(),
        5, "octostrm");
      complete(40025);
      return false;
    } else  if(isShutDown() || dsocket.isShutDown()) {
      Log.log(new StringBuilder().append("Cannot move closed socket ")
        .append(this)
        .toString(),
        15, "octostrm");
      return false;
    } else if (movedTo != null) {
      Log.log(new StringBuilder().append("Cannot move already-moved ")
        .append(this)
        .toString(),
        5, "octostrm");
      return false;
    }
    if (context.config.logEnabled) Log.log(this + ": moveComponent", 15, "octostrm");
    // Moving to the current component needs no copy; the child handles the buffer at once.
    if (component == newCs) {
      // moved to the same component!
      child.handle(bb, this);
      return true;
    }
    else {
      // movedTo is set before the callback is queued, so onResult forwards any datagram that
      // arrives in the meantime to the copy.
      movedTo = new OctoStreamSocket(this, newCs);
      if (newCs.invokeLater(new DeferredCallback(this, child, bb))) {
        // The old instance completes with 40036 once the new component has accepted the callback.
        complete(40036);
        return true;
      }
      // newCs has shut down!
      Log.log(new StringBuilder().append("Cannot move ")
      .append(this)
      .append(" to shut-down ")
      .append(newCs)
      .toString(),
      15, "octostrm");
    }
    // If the target component refused the callback, the copy is dropped; this socket still
    // completes with 40036 and returns false.
    movedTo = null;
    complete(40036);
    return false;
  }
  
  @Override
  public boolean canMove() {
    if (clientEnd != null) {
      return true;
    }
    return false;
  }

  /**
   * Shares channel, codec, endpoints and buffers with the old socket, but starts with empty touch
   * slots of the same length, which finishMove fills through transferTouches. old.checkMoved runs
   * before the caller stores this copy in old.movedTo, so it fails only if old had already moved.
   */
  private OctoStreamSocket(OctoStreamSocket old, SyncTSComponent dest) {
    super(dest);
    clientEnd = old.clientEnd;
    channel = old.channel;
    packetCodec = old.packetCodec;
    local = old.local;
    remote = old.remote;
    context = old.context;
    buffer = old.buffer;
    outBuffer = old.outBuffer;
    touched = new Touch2[old.touched.length];
    state = channel.available();
    old.checkMoved();
    // From here on, channel events go to the copy.
    channel.setListener(this);
    // Client-end sockets keep the same dsocket. Otherwise dsocket is reused when it already lives
    // in dest, or moved there with a MoveBinder; onShutdown checks that result for null.
    if (clientEnd != null) {
      dsocket = old.dsocket;
    } else {
      if (old.dsocket.component == dest) {
        // old dsocket is already in dest
        dsocket = old.dsocket;  
      } else {
        MoveBinder binder =
          new MoveBinder(this);
        synchronized (binder) {
          dsocket = old.dsocket.moveTo(dest, binder);
        }
      }
    }
  }
  
  /**
   * Unless there is a client end, rebinds dsocket to this instance and registers retryTask. If
   * still running, it then copies the argument's pending touch deadlines into this socket's empty
   * slots and re-evaluates the channel.
   */
  private void finishMove(OctoStreamSocket newSock) {
    if (clientEnd != null) {
      // cannot move client!
    } else {
      dsocket.setBinder(this);
      dsocket.addRunnable(retryTask);
    }
    checkMoved();
    if (isRunning()) {
      transferTouches(newSock, this);
      reschedule();
    }
  }
  
  /**
   * Asserts through Assert.check that this instance has not handed off to a copy.
   */
  private void checkMoved() {
    if (movedTo != null) {
      Assert.check(false,
       this + " in " + component + " has moved to " +
        movedTo.component);
    }
  }
  
  public SyncTSComponent getComponent2() {
    return component;
  }

  public ComponentMapper getRoot() {
    return local;
  }
  
  public ConfigNode getConfigNode() {
    return local;
  }
  
  public ComponentMapper getParentContext() {
    return remote;
  }

  public Object setOption(int x, Object value) {
    if (isShutDown()) {
      return null;
    }
    return channel.setOption(x, value);
  }
  
  /**
   * Returns -1 once shut down or after the channel has reported end of stream, 0 when nothing is
   * readable yet, and otherwise the count read. readUnsetFlag is set for any positive request,
   * even when nothing comes back.
   */
  public int read(OctoBuffer buffer, int numBytes) {
    if (isShutDown()) {
      return -1;
    }
    if (numBytes > 0) {
      readUnsetFlag = true;
    }
    if (eof) {
      return -1;
    }
    int readn;
    if (!channel.isReadable()) {
      return 0;
    }
    readn = channel.readBuffer(buffer, numBytes);
    // End of stream is latched, so later calls return -1 without touching the channel.
    eof |= readn == -1;
    return readn;
  }

  /**
   * Writes up to bytes from buf into the channel and returns the count taken. Returns 0 when shut
   * down, when buf is empty, when bytes is 0, or when the channel is not writable.
   */
  public int readBufferLimited(DataReader buf, int bytes) {
    if (isShutDown() || buf.isEmpty() || bytes == 0) {
      return 0;
    }
    writeUnsetFlag = true;
    if (!channel.isWritable()) {
      return 0;
    }
    return channel.writeBuffer(buf, bytes);
  }

  
  @Override
public int writeBytes(byte[] buffer, int from, int to) {
    // Follows the same rules for a byte array range; here to == 0 is the short-circuit case.
    if (isShutDown() || to == 0) {
      return 0;
    }
    writeUnsetFlag = true;
    if (!channel.isWritable()) {
      return 0;
    }
    return channel.writeBytes(buffer, from, to);
  }

  public void setListener(ConnectionContext2 l) {
    // A listener that is not a SessionContext is ignored, and the previous listener stays in
    // place.
    if (l instanceof SessionContext) {
      listener = (SessionContext) l;
    }
  }
  
  @Override
  protected void doClose() {
    channel.close();
  }

  public int available() {
    int st = channel.getState();
    // Non-positive channel states are reported as 1024.
    return st > 0 ? st : 1024;
  }
  
  @Override
  protected Object onClose(int opt, Object value) {
    return super.onClose(opt, value);
  }
  
  @Override
  protected void onShutdown() {
    // A lingering channel that has not moved tries to finish in the context component. It is reset
    // at once when dsocket is down or state is 10002. Otherwise it is closed and reopened, and if
    // it still lingers, a copy is made in context.component and finished there by
    // MoveCompletionTask. If dsocket could not be moved, the channel is reset and no copy is kept.
    if (movedTo == null && ChannelStates.isLingering(channel.available())) {
      if (dsocket.isShutDown() || state == 10002) {
        channel.reset();
      } else {
        channel.close();
        channel.open();
        if (ChannelStates.isLingering(channel.available())) {
          movedTo  = new OctoStreamSocket(this, context.component);
          if (movedTo.dsocket == null) {
            Log.log(new StringBuilder().append("Shutting down ")
              .append(this)
              .append(": cannot move dsocket ")
              .append(dsocket)
              .toString(),
              5, "socksys");
            channel.reset();
            movedTo = null;
          } else {
            context.component.invokeLater(new MoveCompletionTask(this));
          }
        }
      }
    }

    // Without a copy, this socket releases its transport: the client-end callback runs, or dsocket
    // is unbound and closed. With a copy, the transport is left to the copy.
    if (movedTo == null) {
      if (clientEnd != null) {
        clientEnd.run();
      } else {
        dsocket.setBinder(null);
        dsocket.close();
      }
    }
    onInterestChanged();
    // A waiting connect handler is finished with the shutdown signal and cleared, and then every
    // touch timer is cancelled.
    if (pendingListener != null) {
      pendingListener.finish(currentSignal());
      pendingListener = null;
    }
    cancelTouches();
  }

  @Override
  protected void onInterestChanged() {
    // Does nothing while a flush is already scheduled or after shutdown, so at most one flush is
    // pending.
    if (flushTimer.isScheduled() || isShutDown()) {
      return;
    }
    boolean wantFlush = 
      readHandler != null && channel.isReadable() || 
      writeHandler != null && channel.isWritable() ||
      pendingListener != null && channel.isOpen();
    if (wantFlush) {
      flushTimer.schedule();
    }
  }

  private void reschedule() {
    checkMoved();
    int newState = channel.available();
    // A terminal channel state becomes this socket's completion status.
    if (ChannelStates.isTerminal(newState)) {
      complete(newState);
    }
    else {
      onInterestChanged();
    }
  }

  public Binder getBinder() {
    return this;
  }

  public void onResult(ReceivedDatagram datagram) {
    // Datagrams that reach a moved socket are bound to the last socket in the movedTo chain.
    if (movedTo != null) {
      OctoStreamSocket tmp = movedTo;
      while (tmp.movedTo != null) {
        tmp = tmp.movedTo;
      }
      datagram.bind(tmp);
      return;
    }
    
    final OctoBuffer buf = datagram.getBuffer();
    // Only datagrams whose source equals the remote transport are accepted. From any other source
    // the datagram is dropped, and a non-empty one first has an emptied, dsocket-prepared buffer
    // passed to decode.
    if (!datagram.equals(remote.transport)) {
      if (!buf.isEmpty3()) {
        if (context.config.logEnabled) {
          Log.logSelf(new StringBuilder().append("Rejecting ")
            .append(datagram)
            .append(": Not our conversation partner")
            .toString(),
            null, 15, "octostrm");
        }
        buf.clear();
        dsocket.prepareBuffer(buf);
        datagram.decode(buf);
      }
      datagram.recycle();
      return;
    }
    
    // An empty payload from the partner is treated as a reset: the channel is reset and the socket
    // completes with 40024.
    if (buf.isEmpty3()) {
      if (context.config.logEnabled) {
        Log.log(new StringBuilder().append("Empty packet (generic RESET) received by ")
          .append(this)
          .toString(),
          15, "octostrm");
      }
      channel.reset();
      complete(40024);
      return;
    }

    // Once the channel is terminal, incoming datagrams have their emptied buffer passed to decode
    // and are then dropped.
    if (ChannelStates.isTerminal(channel.available())) {
      if (context.config.logEnabled) {
        Log.log(new StringBuilder().append("Rejecting ")
          .append(datagram)
          .append(": We have shut down")
          .toString(),
          15, "octostrm");
      }
      buf.clear();
      datagram.decode(buf);
      datagram.recycle();
      return;
    }
    
    final BaseItem item;
    // Frames that fail to parse are logged and dropped without affecting the channel.
    try {
      item = packetCodec.readFrame(buf,
          HostPort2.ANY, HostPort2.ANY);
    } catch (ContextException ex) {
      if (context.config.logEnabled) {
        Log.logSelf(new StringBuilder().append("Ignoring packet received by ")
          .append(this)
          .append(": ")
          .append(ex)
          .toString(),
          null, 15, "octostrm");
      }
      datagram.recycle();
      return;
    }
    // The datagram is recycled after parsing, before the item reaches the channel.
    datagram.recycle();
    channel.setHandler(item);
    reschedule();
  }

  void receivePacket(BaseItem item) {
    channel.setHandler(item);
    reschedule();
  }

  public long now() {
    return component.now();
  }

  public void packetReceived(final BaseItem item) {
    // Frames are sent directly unless the config asks for sending in another thread and this
    // socket is not in the context component; in that case sending is deferred to that component.
    if (!context.config.sendDatagramsInOtherThread || component == context.component) {
      sendInternal(item);
    }
    else {
      context.component.invokeLater(new DelegatingRunnable2(
          this, item));
    }
  }
  
  private void sendInternal(final BaseItem item) {
    // The single outgoing buffer is cleared and prepared again for every frame.
    buffer.clear();
    dsocket.prepareBuffer(buffer);
    packetCodec.writeFrame(item, buffer);
    dsocket.sendTo(outBuffer, buffer, 0, remote.transport);
  }
  
  private void touch2(int tag, long when) {
    if (ChannelStates.isTerminal(channel.available())) {
      Log.log(new StringBuilder().append("touch(").append(tag)
        .append(") called when scsi is shut down!").toString(), 5, "octostrm");
      return;
    }
    
    // Grows the slot array to tag + 2; for example, with ten slots, tag 12 gives a new length of
    // 14.
    if (tag >= touched.length) {
      Touch2[] temp = new Touch2[tag + 2];
      System.arraycopy(touched, 0,
          temp, 0, touched.length);
      touched = temp;
    }
    
    // One Touch2 per tag is reused, so rescheduling a tag records the new deadline in the same
    // slot.
    Touch2 slot = touched[tag];
    if (slot == null) {
      slot = touched[tag] = new Touch2(this, tag);
    }
    
    slot.when = when;
    component.schedule(when, 0, slot);
    
  }

  public void countsChanged(int tag, int timeout) {
    
    // A timeout of zero or less cancels the tag and marks its deadline as Long.MAX_VALUE so that a
    // move does not copy it. Otherwise the deadline is now plus timeout.
    if (timeout <= 0) {
      if (tag < touched.length && touched[tag] != null) {
        touched[tag].when = Long.MAX_VALUE;
        component.cancel(touched[tag]);
      }
      return;
    }
    
    touch2(tag, component.now() + timeout);
  }
  
  private static void transferTouches(OctoStreamSocket from, OctoStreamSocket to) {
    // The source must have at least as many slots (Assert.check) and is expected to have the same
    // number (Assert.verify).
    if (from.touched.length < to.touched.length) {
      Assert.check(false,
          "prirono.socket3.stream.octostream.OctostreamSocket.java(OctostreamSocket.java:600)");
    }
    if (from.touched.length != to.touched.length) {
      Assert.verify(false,
          "prirono.socket3.stream.octostream.OctostreamSocket.java(OctostreamSocket.java:601)");
    }
    for (int i = 0; i < to.touched.length; i++) {
      if (from.touched[i] != null) {
        long when = from.touched[i].when;
        // Only deadlines that were not cancelled are copied, and only into empty target slots.
        if (when != Long.MAX_VALUE && to.touched[i] == null) {
          to.touch2(i, when);
        }
      }
    }
  }
  
  private void cancelTouches() {
    // Cancels every existing slot but leaves the stored deadlines unchanged.
    for (int i = 0; i < touched.length; i++) {
      Touch2 slot = touched[i];
      if (slot != null) {
        component.cancel(slot);
      }
    }
  }

  @Override
  public String toString() {
    return new StringBuilder()
      .append(isShutDown() ? "shut-down " : "")
      .append("OctostreamSocket ")
      .append(local)
      .append(" --> ")
      .append(remote)
      .toString();
  }

  private SessionContext listener;

  /**
   * The single flush trigger, armed by onInterestChanged.
   */
  private final Trigger flushTimer =
    new ReleaseTask2(
      this, this);

  private final OctoBuffer buffer;

  private final AddressedBuffer outBuffer;

/**
 * The package-level static methods below expose private fields and methods to other classes in the
 * package.
 */
static DisposableRunnable getClientEnd(OctoStreamSocket arg0)
{
return arg0.clientEnd;
}

static SocksChannelBase getDsocket(OctoStreamSocket arg0)
{
return arg0.dsocket;
}

static boolean tryAttach(OctoStreamSocket arg0, ShutdownTarget arg1, String arg2)
{
return arg0.shutdownWithStatusOf(arg1, arg2);
}

static OctoStreamSocket getMovedTo(OctoStreamSocket arg0)
{
return arg0.movedTo;
}


static Runnable getRetryTask(OctoStreamSocket arg0)
{
return arg0.retryTask;
}

static ConnectingStream getPendingHandler(OctoStreamSocket arg0)
{
return arg0.pendingListener;
}

static Channel2 getScsi(OctoStreamSocket arg0)
{
return arg0.channel;
}


static void setPendingHandler(OctoStreamSocket arg0, ConnectingStream arg1)
{
arg0.pendingListener = arg1;
}



static void refresh(OctoStreamSocket arg0)
{
arg0.reschedule();
}


static void handoff(OctoStreamSocket arg0, OctoStreamSocket arg1)
{
arg0.finishMove(arg1);
}


static void sendFrom(OctoStreamSocket arg0, BaseItem arg1)
{
arg0.sendInternal(arg1);
}
}
