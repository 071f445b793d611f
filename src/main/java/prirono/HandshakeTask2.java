package prirono;

import prirono.syncexec2.Reasons;
import prirono.util.AttributeParser;
import prirono.util.ContextException;
import prirono.util.DataReader;
import prirono.util.EndOfBufferException;
import prirono.util.RunnableFactory;

/** Finishes the HTTP stream handshake: reads the session ID and protocol version
from the response and attaches the resulting {@link Http11Stream}. */
public class HandshakeTask2 implements Runnable {
    
// Fields:

final HttpStreamTransport transport;
private final ConnectingStream stream;
private final HttpLoaderBase request;
private String sessionId;

// Constructors:

HandshakeTask2(final HttpStreamTransport h1, final ConnectingStream h2, final HttpLoaderBase h3) {
  transport = h1;
  stream = h2;
  request = h3;
}

// Runnable:

@Override public void run() {
  // The stream's finish is tied to the request in every branch; the incomplete-request branch
  // replaces it.
  stream.registerRunnable(RunnableFactory.fromNotifier(request));
  if (request.isSucceeded()) {
    final HttpResponseHeader response = request.getResponse();
    final int proto;
    if (response.getStatusCode() == 200) {
      final DataReader p = response.getBodyStream();
      try {
        sessionId = p.readText();
        // The text after the ID decides the version: nothing left means 1, otherwise the next byte,
        // read unsigned.
        proto = p.isEmpty()? 1: p.readUnsignedByte();
      } catch (final EndOfBufferException r) {
          Log.log(r, "SocketAddressHttpStream handshake error: received unexpected response entity:\n" + response.getBodyStream().readAhead(256).toText(), 10, "httpstream");
          stream.failWithStatus(40104);
          return;
      }
      if (sessionId == null || sessionId.length() == 0) {
        Log.log("Handshake was completed for " + transport + " but the ID received is not legal.", 10, "httpstream");
        stream.failWithStatus(40104);
        return;
      }
    } else {
      Log.log("Error in SocketAddressHttp11Stream handshake: Client received response " + response, 10, "httpstream");
      stream.failWithStatus(40104);
      return;
    }
    // Only versions 1 and 2 are accepted.
    if (proto < 1 || proto > 2) {
      Log.log("Found no common protocol version. Received: " + proto + ". We are: " + 2, 10, "httpstream");
      stream.failWithStatus(40104);
      return;
    }
      long standaloneId = 0;
    if (proto == 2){
          try {
              // Only version 2 carries a numeric ID inside the session ID; version 1 keeps id 0.
              standaloneId = AttributeParser.parseId(sessionId);
          } catch (ContextException ex) {
              Log.log("Handshake was completed for " + transport + " but the ID received is not legal.", 10, "httpstream");
              stream.failWithStatus(40104);
              return;
        }
    }
    // The session address is the transport's path followed by the session ID.
      int id = (int) (standaloneId & ~0L);
    // For example, path "/s" and ID "42" give "/s/42".
    final HttpAddress u1 = new HttpAddress(transport.endpoint.host, transport.endpoint.path + "/" + sessionId, transport.endpoint.port, transport.endpoint.secure);
    final Http11Stream r = new Http11Stream(request.getComponent(), transport, u1, proto, id);
    stream.attachStream(r);
  } else {
    // The request did not complete.
    stream.failWithResult(Reasons.reasonFromStateText(request, "httprequest"));
  }
}
}
