/*
 * When run, logs that no HTTP message arrived within 40000 ms and finishes the write channel with
 * a timeout status.
 */
package prirono;

import prirono.syncexec2.ExitStatus;

public class HttpIdleTimeoutTask implements Runnable {
    final Http11WriteChannel channel;

    HttpIdleTimeoutTask(Http11WriteChannel ch) {
        this.channel = ch;
    }

    public void run() {
        Log.log("We shutdown " + this.channel
                + " because no HTTP message has been received for "
                + 40000L + " milliseconds", 10, "httpstream");
        this.channel.finish( ExitStatus.TIMEOUT );
    }
}
