package prirono;

/**
 * Runs when the body of a read response has been read to its end: the next read request is
 * started, unless the body failed, which ends the channel.
 */
public final class ReadBodyTask implements Runnable {
    final HttpReadChannel channel;

    ReadBodyTask(HttpReadChannel channel) {
        this.channel = channel;
    }

    public void run() {
        final HttpBodyStream body = HttpReadChannel.getBody(channel);
        if (body != null && !body.isSuccessful()) {
            HttpReadChannel.shutdownWith(channel, body.getStatusCode());
            return;
        }
        HttpReadChannel.startNext(channel);
    }
}
