/*
 * When run, logs that the stream is shut down after 30000 ms without an HTTP message, then passes
 * Results.TIMEOUT to HttpStream.tryWrite for that stream.
 */
package prirono;

import prirono.syncexec2.Results;

public class HttpIdleWatchdog implements Runnable {
   final HttpStream connection;

   HttpIdleWatchdog(HttpStream conn) {
      this.connection = conn;
   }

   public void run() {
      Log.log(new StringBuilder().append("We shutdown ").append(this.connection).append(" because no HTTP message has been received for ").append(30000L).append(" milliseconds").toString(), 10, "httpstream");
      HttpStream.tryWrite(this.connection, Results.TIMEOUT);
   }
}
