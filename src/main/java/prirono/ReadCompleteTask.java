/*
 * Runs after the pump has read the entity header and picks the first matching outcome. A failed
 * read is logged and the pump goes to tryFlush. With no entity, the request is attached, the
 * stream opened and end of input signalled. A terminated pump finishes the stream. Otherwise the
 * content length is recorded, headers are marked as sent, and the stream is bound to the owner's
 * target if one is set.
 */
package prirono;

import prirono.syncexec2.ShutdownTarget;

/*
    Runs when reading the entity header of an HTTP stream has completed.
*/
public class ReadCompleteTask implements Runnable {
  final HttpStream owner;
  ReadCompleteTask(HttpStream owner) {
    this.owner = owner;
  }
  public void run() {
    if (!HttpStream.getPump(owner).isSuccess()) {
      Log.log("Reading entity header failed with status "+HttpStream.getPump(owner).getStatus(), 10, "httpstream");
      HttpStream.tryFlush(owner, (ShutdownTarget) HttpStream.getPump(owner));
      return;
    } 
    if (HttpStream.getPump(owner).hasNoEntity()) {
      HttpStream.attachRequest(owner, HttpStream.getStream(owner));
      HttpStream.getStream(owner).open();
      HttpStreamSocket.signalFinReceived(HttpStream.getOwner(owner));
      return;
    } 
    if (HttpStream.getPump(owner).isTerminated()) {
      HttpStream.finish(owner);
      return;
    } 
    HttpStream.setContentLength(owner, HttpStream.getPump(owner).getContentLength());
    HttpStream.setHeadersSent(owner, true);
    if (HttpStream.getOwner(owner).target != null) {
      HttpStream.bindStream(owner, HttpStream.getStream(owner), HttpStream.getOwner(owner).target);
    } 
  } 
}
