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
    // A transport is given for an incoming handshake, with no peer or session. An outgoing one has
    // a peer and dials it.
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
      if (peer.address.isEmpty()) {
        Log.log((Object)("No address known for peer " + peer.name), 12, "intercom2");
        // A peer with no known address ends the handshake at once with code 40003.
        complete(40003);
      } else {
        setTimeout(10000);
        PendingConnection ste = component.getSocketSystem().open(peer.address);
        track(ste, new HandshakeSendTask(this, ste), "handshake sender");
      }
    }
  }

  private void listen() {
    setTimeout(10000);
    transport.setListener(this);
    adopt(transport);
  }

  private void sendHello() {
    handshakeXml = new XmlNode("intercom2-handshake");
    handshakeXml.setAttribute("me", owner.localNode.name);
    handshakeXml.setAttribute("you", peer.name);
    XmlNode protocols = new XmlNode("protocols");
    handshakeXml.addChild(protocols);
    protocols.addChild(new XmlNode("octosake"));
    // The offer is signed with the local key, and the handshake XML is written after the offer and
    // signature attributes.
    keyExchange = new OctoSakeKey(owner.localNode.key, 4);
    XmlNode sake = new XmlNode("octosake");
    handshakeXml.addChild(sake);
    OctoBuffer buffer = keyExchange.createOffer();
    sake.setAttribute("ican", Encoding.encode(buffer));
    // The same buffer is rewound and reused for the signature and then the XML, so each encode
    // must finish before the rewind.
    buffer.rewind();
    keyExchange.sign(buffer);
    sake.setAttribute("z", Encoding.encode(buffer));
    buffer.rewind();
    handshakeXml.writeTo(buffer);
    transport.send(buffer, true, buffer);
  }

  public boolean onPacket(DataBlock data, boolean bufferNeedsInit, OctoBuffer buffer) throws ContextException {
    try {
      // The first packet is the hello; once session keys exist, the next one must be the
      // confirmation.
      if (sessionKeys != null) {
        onConfirmation(data);
      } else {
        onHello((DataReader)data);
      }
    } catch (ContextException e) {
      failureReason = e.getMessage();
      Log.log((Object)(this + " failed: " + failureReason), 12, "intercom2");
      transport.fail("Intercom2 handshake failed: " + failureReason);
      complete(40041);
    }
    return false;
  }

  private void onHello(DataReader reader) throws ContextException {
    remoteXml = XmlParser.parse(reader);
    if (!remoteXml.child("protocols").hasChild("octosake")) {
      throw new ContextException("No matching protocols");
    }
    String you = remoteXml.getAttribute("you");
    // The peer must address us by our exact local name.
    if (!you.equals(owner.localNode.name)) {
      throw new ContextException("We're " + owner.localNode.name + ", not " + you);
    }
    String nick = remoteXml.getAttribute("me");
    if (peer != null) {
      if (!nick.equals(peer.name)) {
        throw new ContextException("Expected to speak to " + peer.name + " but got " + nick);
      }
    } else {
      peer = owner.localNode.lookupPeer(nick);
      peerSocket = owner.sessionFor(nick);
      if ((peer != null) && (peerSocket != null)) {
        sendHello();
      } else {
        throw new ContextException("Unknown peer " + nick);
      }
    }
    XmlNodeBase sake = remoteXml.child("octosake");
    byte[] iOctKey = Codec.readBytes(sake, "ican");
    byte[] signature = Codec.readBytes(sake, "z");
    sessionKeys = keyExchange.accept(iOctKey, peer.publicKey, signature);
    OctoBuffer buffer = new OctoBuffer();
    sessionKeys.writeConfirmation(buffer);
    transport.send(buffer, true, buffer);
  }

  private void onConfirmation(DataBlock data) throws ContextException {
    sessionKeys.verify(data);
    // The handshake drops the raw transport before wrapping it, so only the encrypted multiplexer
    // listens afterwards.
    transport.removeListener(this);
    release(transport);
    EncryptedTransport secured = new EncryptedTransport(transport, sessionKeys);
    IntercomMultiplexer multiplexer = new IntercomMultiplexer(peerSocket, secured);
    peerSocket.setMultiplexer(multiplexer);
    complete(40001);
  }

  @Override
  public String statusText() {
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
      return "Intercom2 handshake with " + peer.name;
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
