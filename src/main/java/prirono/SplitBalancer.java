/*
 * Balances a SplitSocket's traffic over pipes held in owner.subSockets, creating a ConnectionTask2
 * for each route attempt. The active side opens new pipes itself. Each attempt creates a session
 * whose greeting is the nonce plus a sequence number, one pending setup per route. The passive
 * side instead broadcasts the wanted window over connected pipes and retries later. New pipes are
 * prepended and activated, and stopping closes each pipe.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.util.Hashes;
import prirono.util.MathUtil;
import prirono.util.OctoBuffer;
import prirono.util.TextAppender;
import prirono.util.TimeFormat;

public final class SplitBalancer extends ConnectionBalancer {

  final SplitSocket owner;
  final HashMap entryByKey = new HashMap();

  private int counter;

  byte[] nonceBytes;

  private int nextSeq = 1;

  /** Set on the responding side, which waits for the peer to open the connections. */
  boolean passive;

  SplitBalancer(SplitSocket sc) {
    super(sc.component, 4011, 4, "split3");
    owner = sc;
    for (RouteAttempt attempt : sc.streams) {
      attempt.task = new ConnectionTask2(attempt, this);
      // A route's PRIORITY property, when present, becomes the task's priority.
      Integer platform = (Integer)attempt.route.mapper.getProperty(NodeMatcher.PRIORITY);
      if (platform != null) {
        attempt.task.priority = platform.intValue();
      }
      connections2.put(attempt.route, attempt.task);
    }
  }

  @Override
  protected void onStart() {
    // The random seed is shifted left by two, making the counter a multiple of four.
    counter = MathUtil.random(1 << 30) << 2;
    // Starting requires exactly one sub-socket, which is activated.
    if (owner.subSockets.length != 1) {
      Assert.check(false, "prirono.socket3.stream.split.SplitBalancer.java(SplitBalancer.java:55)");
    }
    new PipeActivator(owner.subSockets[0]).activate();
  }

  @Override
  protected void onReset() {
    SplitSocket.unsupported();
  }

  @Override
  protected BlockBase newItem() {
    SplitSocket.unsupported();
    return new SplitBalancerState(this);
  }

  int nextId()  {
    // Once shut down this returns 0. Otherwise successive counter values are hashed and a zero
    // hash is skipped, so 0 is never a live id.
    if (isShutdown()) {
      return 0;
    }
    int n;
    do {
      n = Hashes.hash(++ counter);
    } while (n == 0);
    return n;
  }

  @Override
  public void dumpConnections(TextAppender out) {
    for (int i = 0; i < owner.subSockets.length; i ++) {
      SplitPipe pipe = owner.subSockets[i];
      out.appendText("\n\t");
      if (pipe.stream != null) {
        out.appendText(pipe.stream.statusText());
        out.appendText(" - ").appendObject(pipe.stream);
      } else {
        // A negative lastUsed marks a pipe that was never used.
        if (pipe.lastUsed < 0) {
          out.appendText("Unused");
        } else {
          out.appendText("Unused for ");
          TimeFormat.appendDuration(out, component.now() - pipe.lastUsed);
        }
        out.appendText(" - ").appendObject(pipe);
      }
      if (pipe.closedByPeer) {
        out.appendText(" (closed by peer)");
      }
    }
  }

  void needConnection(RouteAttempt attempt) {
    int ps = attempt.route.index;
    // An idle pipe of this attempt is reused first if it has no stream and was last used more than
    // 120000 before now.
    long cutoff = component.now() - 120000;
    for (int i = 0; i < owner.subSockets.length; i ++) {
      SplitPipe pipe = owner.subSockets[i];
      if ((pipe.attempt == attempt) && (pipe.stream == null) && (pipe.lastUsed < cutoff)) {
        new PipeActivator(pipe).activate();
        return;
      }
    }
    if (!passive) {
      // The active side opens a pipe via updateWindow. The passive side broadcasts the current
      // window and retries after 5000 with the captured value.
      updateWindow(attempt.window, ps);
    } else {
      int d = attempt.window;
      broadcastWindow(attempt.window, ps);
      scheduleRunnable(5000, new WindowRetryTask(this, attempt, d));
    }
  }

  private void broadcastWindow(int d, int ps) {
    SplitPipe[] pipeArray = owner.subSockets;
    for (int i = 0; i < pipeArray.length; i ++) {
      SplitPipe pipe = pipeArray[i];
      // Only connected pipes are told about the window.
      if (pipe.link.isConnected()) {
        pipe.sendWindow(d, ps);
      }
    }
  }

  void updateWindow(int delta, int ps) {
    // A route index outside owner.streams is ignored.
    if ((ps >= 0) && (ps < owner.streams.length)) {
      RouteAttempt attempt = owner.streams[ps];
      if (!passive) {
        if (nonceBytes == null) {
          Assert.check(false, "prirono.socket3.stream.split.SplitBalancer.java(SplitBalancer.java:167)");
        }
        // Example: with window 3, delta 2 returns at once, while delta 3 starts a setup numbered
        // nextSeq. A pending setup blocks any further one.
        if (attempt.setupPending || (delta < attempt.window)) {
          return;
        }
        attempt.setupPending = true; // serialize new connection attempts
        int sn = nextSeq ++;
        // The window takes the new sequence number.
        attempt.window = sn;
        // The greeting is the nonce followed by the varint sequence number. The five extra bytes
        // cover the varint.
        OctoBuffer buffer = new OctoBuffer(nonceBytes.length + 5);
        buffer.writeBytes(nonceBytes);
        buffer.writeVarInt(sn);
        ConnectingStream stream = attempt.route.mapper.createSession(component.getSocketSystem(), attempt.address, buffer);
        ConnectionCallback callback = new ConnectionCallback(this, attempt, sn, ps);
        stream.connectTo(new PayloadHandler(SplitSocket.GREETING, "split3!", callback));
      } else if (attempt.window < delta) {
        attempt.window = delta;
        attempt.task.wake();
      }
      return;
    }
  }

  PacketHandler createNonceHandler(byte[] nonce, RouteAttempt attempt) {
    NonceHandler nonceHandler = new NonceHandler(this, attempt);
    PayloadHandler handler = new PayloadHandler(nonce, "split3-nonce", nonceHandler);
    // The nonce handler requires at least four bytes and carries GREETING as its data.
    handler.minSize = 4;
    handler.data = SplitSocket.GREETING;
    return handler;
  }

  void addPipe(RouteAttempt attempt, int sn, OctoBuffer buffer, StreamSocket socket) {
    SplitPipe pipe = new SplitPipe(owner, attempt, sn, buffer, socket);
    Log.log("Created " + pipe, 15, "split3");
    // A new array is built with the pipe at index 0 and the old pipes shifted after it.
    SplitPipe[] nps = new SplitPipe[owner.subSockets.length + 1];
    nps[0] = pipe;
    System.arraycopy(owner.subSockets, 0, nps, 1, owner.subSockets.length);
    owner.subSockets = nps;
    pipe.start();
    new PipeActivator(pipe).activate();
  }

  @Override
  protected void onStop() {
    SplitPipe[] pipeArray = owner.subSockets;
    for (int i = 0; i < pipeArray.length; i ++) {
      // Every pipe is closed before the base class stops.
      pipeArray[i].close("Balancer shutting down");
    }
    super.onStop();
  }

  @Override
  public String toString() {
    return "SplitBalancer[" + owner + "]";
  }

  static void runLater(SplitBalancer balancer, Runnable runnable) {
    balancer.component.runSoon(runnable);
  }

  static void clearTimer(SplitBalancer balancer, Runnable timer) {
    balancer.cancelScheduled(timer);
  }

  static void broadcastWindow(SplitBalancer balancer, int delta, int ps) {
    balancer.broadcastWindow(delta, ps);
  }

}
