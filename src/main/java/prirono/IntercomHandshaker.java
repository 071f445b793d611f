/*
 * Runs the intercom2 handshake with a peer as a SyncProcess, in one of two roles. The accepting
 * side is built with a transport: it listens, learns the peer from its hello and answers with its
 * own. The initiating side is built with a peer session and descriptor: it opens a connection to
 * the peer's addresses, and callback tasks use the static helpers to set the transport, listen and
 * send the hello. Both sides exchange an octosake key offer and signature, then a confirmation.
 * Once the peer's confirmation is verified, the transport is wrapped in an EncryptedTransport and
 * handed to a new IntercomMultiplexer.
 */
package prirono;

import prirono.syncexec2.SyncProcess;
import prirono.util.Codec;
import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.DataReader;
import prirono.util.Encoding;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;
import prirono.util.xml.XmlParser;

public final class IntercomHandshaker extends SyncProcess implements SocketListener2 {

  private final IntercomManager owner;
  private ErrorSink transport;
  private PeerDescriptor peer;
  private PeerSession peerSocket;
  private OctoSakeKey keyExchange;
  private XmlNode handshakeXml;
  private XmlNodeBase remoteXml;
  private ListenerWrapper sessionKeys;
  private String failureReason;
  private ErrorSink adopted;

  IntercomHandshaker(IntercomManager manager, ErrorSink sink) {
    super(manager.component);
    owner = manager;
    transport = sink;
  }

  IntercomHandshaker(IntercomManager manager, PeerSession session, PeerDescriptor descriptor) {
    super(session.component);
    owner = manager;
    peerSocket = session;
    peer = descriptor;
  }

  @Override
  protected void onStart() {
    owner.ensureStarted();
    // A transport marks the accepting role, so neither a peer session nor a descriptor may be set.
    if (transport != null) {
      if (peerSocket != null) {
        Assert.check(false, "prirono.socket3.intercom2.IntercomHandshaker.java(IntercomHandshaker.java:140)");
      }
      if (peer != null) {
        Assert.check(false, "prirono.socket3.intercom2.IntercomHandshaker.java(IntercomHandshaker.java:141)");
      }
      listen();
    } else {
      if (peer == null) {
        Assert.check(false, "prirono.socket3.intercom2.IntercomHandshaker.java(IntercomHandshaker.java:144)");
      }
      // A peer without any known address completes at once with 40003 and no connection is tried.
      if (peer.target.count() == 0) {
        Log.log("No address known for peer " + peer.superId, 12, "intercom2");
        complete(40003);
      } else {
        scheduleTimeout(10000);
        // The HandshakeSendTask callback runs when the connect attempt settles and drives the
        // transport and hello steps.
        PendingConnection ste = component.getSocketSystem().open(peer.target);
        ste.addCallback(new HandshakeSendTask(this, ste));
      }
    }
  }

  private void listen() {
    // The timeout is armed before the listener, so a peer that never sends still ends the
    // handshake.
    scheduleTimeout(10000);
    transport.setListener(this);
    adopt(transport);
  }

  /**
   * Builds a hello naming us (me) and the peer (you) and listing octosake as the protocol. It also
   * carries the encoded key offer (ican) and its signature (z). keyExchange is created here and
   * onHello's accept needs it, so the hello must precede accept on both sides.
   */
  private void sendHello() {
    handshakeXml = new XmlNode("intercom2-handshake");
    handshakeXml.setAttribute("me", owner.getSettings().localId);
    handshakeXml.setAttribute("you", peer.superId);
    XmlNode protocols = new XmlNode("protocols");
    handshakeXml.addChild(protocols);
    protocols.addChild(new XmlNode("octosake"));
    keyExchange = new OctoSakeKey(owner.getSettings().privateKey, 4);
    XmlNode sake = new XmlNode("octosake");
    handshakeXml.addChild(sake);
    OctoBuffer buffer = keyExchange.createOffer();
    sake.setAttribute("ican", Encoding.encode(buffer));
    // Rewinding lets the one buffer serve the offer, the signature and finally the serialized XML
    // that is sent.
    buffer.rewind();
    keyExchange.sign(buffer);
    sake.setAttribute("z", Encoding.encode(buffer));
    buffer.rewind();
    handshakeXml.writeTo(buffer);
    transport.send(buffer, true, buffer);
  }

  public boolean onPacket(DataBlock data, boolean bufferNeedsInit, OctoBuffer buffer) throws ContextException {
    try {
      // The phase follows from sessionKeys: before onHello sets them a packet is the peer's hello,
      // afterwards it is the confirmation.
      if (sessionKeys != null) {
        onConfirmation(data);
      } else {
        onHello(data);
      }
    } catch (ContextException e) {
      // Any ContextException fails the transport with its message and completes with 40041. The
      // reason is kept for statusText.
      failureReason = e.getMessage();
      Log.log(this + " failed: " + failureReason, 12, "intercom2");
      transport.fail("Intercom2 handshake failed: " + failureReason);
      complete(40041);
    }
    return false;
  }

  private void onHello(DataReader reader) throws ContextException {
    remoteXml = XmlParser.parse(reader);
    // A hello is rejected unless it lists octosake and its "you" attribute equals our local id.
    if (!remoteXml.child("protocols").hasChild("octosake")) {
      throw new ContextException("No matching protocols");
    }
    String you = remoteXml.getAttribute("you");
    if (!you.equals(owner.getSettings().localId)) {
      throw new ContextException("We're " + owner.getSettings().localId + ", not " + you);
    }
    String nick = remoteXml.getAttribute("me");
    // The initiator only checks that the sender is the expected peer. The acceptor looks the
    // sender up and must find both its settings and a channel before replying with its own hello.
    if (peer != null) {
      if (!nick.equals(peer.superId)) {
        throw new ContextException("Expected to speak to " + peer.superId + " but got " + nick);
      }
    } else {
      peer = owner.getSettings().getPeer(nick);
      peerSocket = owner.getOrCreateChannel(nick);
      if ((peer != null) && (peerSocket != null)) {
        sendHello();
      } else {
        throw new ContextException("Unknown peer " + nick);
      }
    }
    XmlNodeBase sake = remoteXml.child("octosake");
    byte[] iOctKey = Codec.readBytes(sake, "ican");
    byte[] signature = Codec.readBytes(sake, "z");
    // The peer's offer is checked against its configured public key and signature, yielding the
    // session keys. Their confirmation is sent back.
    sessionKeys = keyExchange.accept(iOctKey, peer.publicKey, signature);
    OctoBuffer buffer = new OctoBuffer();
    sessionKeys.writeConfirmation(buffer);
    transport.send(buffer, true, buffer);
  }

  private void onConfirmation(DataBlock data) throws ContextException {
    // A ContextException from verify reaches onPacket's handler and fails the handshake.
    sessionKeys.verify(data);
    // The listener is removed and the transport released before the multiplexer takes it over.
    // Without this, its later close would complete this handshake with 40036.
    transport.removeListener(this);
    release(transport);
    EncryptedTransport secured = new EncryptedTransport(transport, sessionKeys);
    IntercomMultiplexer multiplexer = new IntercomMultiplexer(peerSocket, secured);
    peerSocket.shutdown(multiplexer);
    complete(40001);
  }

  @Override
  public String statusText() {
    // The failure reason replaces the status only once the handshake has finished.
    if ((failureReason != null) && isFinished()) {
      return failureReason;
    }
    return super.statusText();
  }

  @Override
  public String toString() {
    if (peer == null) {
      return "Intercom2 handshake on " + transport;
    } else {
      return "Intercom2 handshake with " + peer.superId;
    }
  }

  /**
   * Takes the transport as this handshake's own: the handshake ends when it closes, until it is
   * released.
   */
  private void adopt(ErrorSink sink) {
    adopted = sink;
    sink.register(new TransportCloseTask(this, sink));
  }

  /**
   * Gives up the transport, so its closing no longer ends the handshake.
   */
  private void release(ErrorSink sink) {
    if (adopted == sink) {
      adopted = null;
    }
  }

  static void transportClosed(IntercomHandshaker handshaker, ErrorSink sink) {
    // Closes of a transport that was released, or that arrive after the handshake finished, are
    // ignored, so the handshake never completes twice.
    if (handshaker.adopted != sink || handshaker.isFinished()) {
      return;
    }
    handshaker.adopted = null;
    Log.log(handshaker + " lost its transport", 12, "intercom2");
    handshaker.complete(40036);
  }

  /**
   * Takes the connection a connect attempt gave as the transport; a result that is no packet
   * socket, as after a failed attempt, leaves none.
   */
  static void handleResult(IntercomHandshaker handshaker, Base result) {
    // Any non-ErrorSink result, including null, leaves the transport null, which verifyPeer treats
    // as unreachable.
    handshaker.transport = result instanceof ErrorSink ? (ErrorSink) result : null;
  }

  /**
   * Listens on the transport the connect gave; without one the peer is unreachable and the
   * handshake ends.
   */
  static void verifyPeer(IntercomHandshaker handshaker) {
    if (handshaker.transport == null) {
      Log.log(handshaker + " could not connect", 12, "intercom2");
      handshaker.complete(40003);
      return;
    }
    handshaker.listen();
  }

  /**
   * Sends the hello once the connection is there, unless the handshake has ended meanwhile.
   */
  static void complete(IntercomHandshaker handshaker) {
    // This static complete sends the hello; it is distinct from the inherited complete(int) that
    // ends the process.
    if (!handshaker.isFinished()) {
      handshaker.sendHello();
    }
  }

  static void setTransport(IntercomHandshaker handshaker, ErrorSink sink) {
    handshaker.transport = sink;
  }

  static void sendHello(IntercomHandshaker handshaker) {
    handshaker.sendHello();
  }

  static void listen(IntercomHandshaker handshaker) {
    handshaker.listen();
  }

}
