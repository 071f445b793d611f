/*
 * Multiplexes subconnections over one transport to a peer. Each packet starts with a 16-bit word:
 * values below 0xff00 are subconnection ids, and the rest are control codes. The control codes are
 * open 0xff2b, message 0xff2d, close 0xff30, ping 0xff3f and ping reply 0xff21, with 0xffff
 * reporting an unknown code. Local ids are even, and incoming ids are flipped with ^1 before
 * lookup. A ping timer sends a ping after a random idle interval and finishes with TIMED_OUT if
 * nothing arrives within 10000 of it. Any incoming packet resets that deadline.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.syncexec2.Failure;
import prirono.syncexec2.Failures;
import prirono.syncexec2.ShutdownableComponent;
import prirono.syncexec2.Signal;
import prirono.util.ByteUtils;
import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class IntercomMultiplexer extends ShutdownableComponent implements SocketListener2 {

  final PeerSession owner;
  final ErrorSink transport;

  /**
   * Room for the two-byte op word plus whatever the transport prepends.
   */
  final int headerSize;

  final HashMap connections = new HashMap();

  final BufferPool packetFactory = BufferPool.fromComponent(component);

  /**
   * Steps by 2 so local ids stay even, and wraps at 65280 (0xff00) so an id never reads as a
   * control code.
   */
  private int nextConnId = 0;
  private int pingInterval;
  private long pingDeadline;
  private boolean pingPending;
  private final Runnable pingTask = new DispatchTask(this);

  long lastActivity = Long.MIN_VALUE;

  public IntercomMultiplexer(PeerSession session, ErrorSink sink) {
    super(session.getComponent());
    owner = session;
    transport = sink;
    headerSize = 2 + sink.headerLength();
    // The multiplexer ends when its transport closes.
    sink.register(shutdownRunnable(Signal.CLOSE));
    sink.setListener(this);
    startPing();
  }

  boolean send(OctoBuffer iOct) {
    boolean doSend = transport.send(iOct, true, iOct);
    return packetFactory.releaseIf(iOct, doSend);
  }

  boolean forward(int op, DataReader obs, boolean bufferNeedsInit, OctoBuffer iOct) {
    // A caller-supplied buffer is reused by prepending the op in place. Otherwise the payload is
    // copied into a pooled buffer with header room, and false is returned.
    if (iOct != null) {
      iOct.prependShort(op);
      return transport.send(iOct, bufferNeedsInit, iOct);
    } else {
      iOct = packetFactory.allocateFor(obs, headerSize);
      iOct.prependShort(op);
      send(iOct);
      return false;
    }
  }

  public boolean onPacket(DataBlock d, boolean bufferNeedsInit, OctoBuffer iOct) throws ContextException {
    // Every packet, of any kind, counts as proof the peer is alive.
    resetPingDeadline();
    int pkt = d.readUnsignedShort();
    if (pkt < 0xff00) {
      // Example: a packet starting with 7 is delivered to the connection stored under 6. Packets
      // for unknown ids are dropped.
      IntercomSubconnection conn = getConnection(pkt ^ 1);
      if (conn == null) {
        return false;
      }
      return conn.deliver(d, bufferNeedsInit, iOct);
    }
    switch (pkt) {
      case 0xff21: // ping reply
      case 0xffff:
        return false;
      case 0xff2b: {
        // remote opens a connection
        Integer conId = new Integer(d.readUnsignedShort() ^ 1);
        if (isOwnId(conId)) {
          throw new ContextException(conId + " is one of my conids");
        }
        if (connections.containsKey(conId)) {
          throw new ContextException("double open of " + conId);
        }
        short serv = d.readShort();
        IntercomSubconnection conn = new IntercomSubconnection(this, conId, serv);
        boolean r = false;
        // Bytes after the open header are delivered as the connection's first data.
        if (!d.isEmpty()) {
          r = conn.deliver(d, bufferNeedsInit, iOct);
        }
        owner.applyConfig(conn, serv);
        // If configuration closed the new connection without sending a close, a 0xff30 with its
        // remote id is sent so the peer learns of it.
        if (conn.isClosed() && !conn.closeSent) {
          iOct = packetFactory.allocate(headerSize + 2);
          iOct.writeShort(0xff30);
          iOct.writeShort(conn.remoteId);
          send(iOct);
        }
        return r;
      }
      case 0xff2d: {
        IntercomSubconnection conn = getConnection(d.readUnsignedShort() ^ 1);
        if (conn != null) {
          conn.onMessage(d);
        }
        return false;
      }
      case 0xff30: {
        IntercomSubconnection conn = getConnection(d.readUnsignedShort() ^ 1);
        if (conn != null) {
          conn.onRemoteClose();
        }
        return false;
      }
      case 0xff3f:
        // ping; answer with a ping reply
        return forward(0xff21, d, bufferNeedsInit, iOct);
      default: {
        // unknown packet!
        iOct = packetFactory.allocate(headerSize + 4);
        iOct.writeShort(0xffff);
        iOct.writeShort(pkt);
        send(iOct);
        return false;
      }
    }
  }

  static boolean isOwnId(Integer conId) {
    if ((conId.intValue() & 1) == 0) {
      return true;
    } else {
      return false;
    }
  }

  private IntercomSubconnection getConnection(int lId) {
    return (IntercomSubconnection)connections.get(lId);
  }

  Integer nextId() {
    // The first 50 collisions just move on sequentially, and later ones jump to a random even
    // start below 65280. After 100 tries the transport fails, the multiplexer aborts and null is
    // returned. Example: nextConnId 65278 is returned and wraps to 0.
    for (int i = 0; i < 100; i ++) {
      Integer possible = nextConnId;
      nextConnId += 2;
      if (nextConnId >= 65280) {
        nextConnId = 0;
      }
      if (connections.containsKey(possible)) {
        if (i < 50) {
          continue;
        }
        nextConnId = ByteUtils.random.nextInt(65280) & ~1;
        continue;
      }
      return possible;
    }
    Log.log(this + " seems to have connection ID congestion; abort us", 12, "intercom2");
    transport.fail("connection ID congestion");
    stop(Signal.ABORT);
    return null;
  }

  void sendConnectionMessage(int conid, String nick) {
    // Sized for the header, the two-byte conid and the nick's length.
    OctoBuffer iOct = packetFactory.allocate(headerSize + 2 + nick.length());
    iOct.writeShort(0xff2d);
    iOct.writeShort(conid);
    iOct.writeString(nick);
    send(iOct);
  }

  private void startPing() {
    resetPingInterval();
    resetPingDeadline();
    component.scheduleAt(pingDeadline, 120000, pingTask);
  }

  private void resetPingInterval() {
    // Gives an idle interval from 60000 to 179999.
    pingInterval = 60000 + ByteUtils.random.nextInt(120000);
  }

  private void resetPingDeadline() {
    pingPending = false;
    pingDeadline = component.now() + pingInterval;
  }

  private void checkPing() {
    long now = component.now();
    if (isFinished()) {
      return;
    }
    // Traffic has pushed the deadline forward since scheduling, so the check is only rescheduled.
    if (now < pingDeadline) {
      component.scheduleAt(pingDeadline, 1000, pingTask);
    } else if (pingPending) {
      Log.log(this + " times out -- remote didn't respond to ping", 12, "intercom2");
      finish(Failures.TIMED_OUT);
    } else {
      // A fresh random interval is drawn, to be used once any packet resets the deadline.
      resetPingInterval();
      OctoBuffer iOct = packetFactory.allocate(100);
      iOct.writeShort(0xff3f);
      send(iOct);
      pingPending = true;
      pingDeadline = now + 10000L;
      component.schedule(10000L, pingTask);
    }
  }

  /**
   * Ends the multiplexer and its transport for the reason given.
   */
  public void abort(Signal reason) {
    transport.fail("multiplexer aborted: " + reason);
    stop(reason);
  }

  void shutdown(Failure err) {
    transport.fail("multiplexer shutdown: " + err);
    finish(err);
  }

  @Override
  protected void onStop() {
    // Stopping cancels the ping timer so checkPing no longer runs.
    component.cancel(pingTask);
  }

  static void runPingCheck(IntercomMultiplexer multiplexer) {
    multiplexer.checkPing();
  }

}
