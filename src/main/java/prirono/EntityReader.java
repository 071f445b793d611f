/*
 * Completes an HTTP read by appending the remaining buffer to an unfinished body. It then finishes
 * the channel on success, or logs the status and fails with the response as reason.
 */
package prirono;

import prirono.syncexec2.ShutdownTarget;

public class EntityReader implements Runnable {
  final HttpReadChannel owner;

  public void run() {
    if (!HttpReadChannel.getBody(this.owner).isDone()) {
      HttpReadChannel.getBody(this.owner).append(HttpReadChannel.getBuffer(this.owner));
      HttpReadChannel.getBody(this.owner).flush();
    }

    if (HttpReadChannel.getResponse(this.owner).isSuccess())
      HttpReadChannel.finish(this.owner);
    else {
      Log.log("Reading entity failed with status " + HttpReadChannel.getResponse(this.owner).getStatus(), 10, "httpstream");
      HttpReadChannel.fail(this.owner, (ShutdownTarget) HttpReadChannel.getResponse(this.owner));
    }
  }

  EntityReader(HttpReadChannel owner1) {
    this.owner = owner1;
  }
}
