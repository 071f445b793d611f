/*
 * Runs when an HttpStream's header reader finishes and picks the next step. A failed read fails
 * the stream, and a connection-close or bodiless response detaches the output listener and closes
 * the output. Otherwise a body stream sized by the content length is started as a child.
 */
package prirono;

import prirono.syncexec2.ChildCompletable;
import prirono.syncexec2.Completable;

public class HttpHeaderReader implements Runnable {
  final HttpStream owner;

  HttpHeaderReader(HttpStream owner) {
    this.owner=owner;
  }

  public void run() {
    if(!HttpStream.getHeaderReader(owner).isSuccess()) {
      Log.log("Reading entity header failed with status " + HttpStream.getHeaderReader(owner).getStatus(),10,"httpstream");
      HttpStream.failWith(owner,(Completable)HttpStream.getHeaderReader(owner));
    }else if(HttpStream.getHeaderReader(owner).isConnectionClose()) {
      HttpStream.getOutput(owner).detach(HttpStream.getOutputListener(owner));
      HttpStream.getOutput(owner).close();
      Http11Stream.release(HttpStream.getRequest(owner));
    }else if(HttpStream.getHeaderReader(owner).hasNoBody()) {
      HttpStream.getOutput(owner).detach(HttpStream.getOutputListener(owner));
      HttpStream.getOutput(owner).close();
    }else {
      HttpStream.setBodyStream(owner,new HttpBodyStream(owner.component,HttpStream.getOutput(owner),HttpStream.getHeaderReader(owner).getContentLength()));
      HttpStream.getBodyStream(owner).onDone(HttpStream.getBodyCallback(owner));
      HttpStream.attachChild(owner,(ChildCompletable)HttpStream.getBodyStream(owner));
      HttpStream.getBodyStream(owner).start();
      // The request deadline, when set, is applied only after the body stream has started.
      if(HttpStream.getRequest(owner).deadline != null) {
        HttpStream.getBodyStream(owner).setDeadline(HttpStream.getRequest(owner).deadline);
      }
    }
  }
}
