package prirono;

/**
 * Runs when a read request has ended: a failed request ends the channel with its status.
 */
public final class RequestDoneTask implements Runnable {
    final HttpReadChannel channel;

    RequestDoneTask(HttpReadChannel channel) {
        this.channel = channel;
    }

    public void run() {
        final StreamComponent stream = HttpReadChannel.getStream(channel);
        if (stream != null && !stream.isSuccessful()) {
            Log.log("Read request " + stream + " failed: " + stream.describeStatus(), 12, "httpstream");
            HttpReadChannel.shutdownWith(channel, stream.getStatusCode());
        }
    }
}
