/*
 * Connecting stream that wraps another one and runs as its completion callback. It then reads a
 * two-byte prefix from the base's socket before completing. PrefixReadTask uses the static helpers
 * to fail the request or complete it with a port.
 */
package prirono;

import prirono.syncexec2.FailureSource;
import prirono.syncexec2.ReadTask;

public final class PrefixedRequest extends ConnectingStream implements Runnable {

  private final ConnectingStream base;
  private final int prefixLength;

  PrefixedRequest(ConnectingStream m, PrefixSpec spec) {
    super(m.nodeInfo, spec);
    base = m;
    prefixLength = spec.prefixLength;
    // The base is both a child and observed through whenDone, so run happens only after it
    // finishes.
    addChild(m);
    m.whenDone(this);
  }

  public void run() {
    StreamSocket socket = (StreamSocket) base.getStream();
    // A base without a socket fails this request, with the base as the failure source.
    if (socket == null) {
      failWithSocket(base, "prefixbase");
      return;
    }
    ReadTask reader = new ReadTask(socket, 2);
    addChild(reader);
    // The prefix read is bounded by a 5000 timeout.
    reader.setTimeout(5000);
    reader.start();
    reader.whenDone(new PrefixReadTask(this, reader, socket));
  }

  static boolean failFrom(PrefixedRequest request, FailureSource source, String s) {
    request.failWithSocket(source, s);
    return true;
  }

  static int getPrefixLength(PrefixedRequest request) {
    return request.prefixLength;
  }

  static boolean complete(PrefixedRequest request, int port) {
    return request.complete(port);
  }

}
