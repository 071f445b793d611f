package prirono;

import prirono.syncexec2.Reasons;

/**
 * Runs when an HTTP/1.1 write channel has had no request for 40 seconds: the channel ends with a
 * timeout.
 */
public class IdleTimeoutTask implements Runnable {

    final Http11WriteChannel channel;

    IdleTimeoutTask(Http11WriteChannel channel) {
        this.channel = channel;
    }

    public void run() {
        if (this.channel.isShutdown()) {
            return;
        }
        Log.log(this.channel + " got no request for 40 seconds", 15, "httpstream");
        this.channel.finish(Reasons.reasonWithText(40105, "no HTTP request for 40 seconds"));
    }
}
