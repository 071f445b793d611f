package prirono;

/**
 * Runs when the protocol header of a read response has been read: a close message ends the
 * channel; otherwise the body is read as a stream of the length the header gives.
 */
public final class ReadHeaderTask implements Runnable {
    final HttpReadChannel channel;

    ReadHeaderTask(HttpReadChannel channel) {
        this.channel = channel;
    }

    public void run() {
        final ProtocolHeaderReader reader = HttpReadChannel.getHeaderReader(channel);
        if (!reader.isSuccessful()) {
            HttpReadChannel.shutdownWith(channel, reader.getStatusCode());
            return;
        }
        if (reader.getClose()) {
            HttpReadChannel.shutdownWith(channel, 40001);
            return;
        }
        final HttpBodyStream body = new HttpBodyStream(channel.getComponent(),
            HttpReadChannel.getStream(channel), reader.getContentLength());
        HttpReadChannel.setBody(channel, body);
        HttpReadChannel.watchChildOf(channel, body);
        body.addRunnable(HttpReadChannel.getBodyTask(channel));
        body.start();
    }
}
