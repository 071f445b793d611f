package prirono;

/**
 * Runs when the response header of a read request has arrived: the protocol header that starts
 * the body is read next.
 */
public final class StartTask2 implements Runnable {
    final HttpReadChannel channel;

    StartTask2(HttpReadChannel channel) {
        this.channel = channel;
    }

    public void run() {
        final StreamComponent stream = HttpReadChannel.getStream(channel);
        final HttpResponseHeader response = stream.getResponseHeader();
        final int status = response.getStatusCode();
        if (status < 200 || status >= 300) {
            Log.log("Read request " + stream + " answered with status " + status, 12, "httpstream");
            HttpReadChannel.shutdownWith(channel, 40102);
            return;
        }
        final ProtocolHeaderReader reader = new ProtocolHeaderReader(
            Http11Stream.rateLimiterOf(HttpReadChannel.getOwner(channel)), stream, stream.getLength());
        HttpReadChannel.setHeaderReader(channel, reader);
        HttpReadChannel.watchChildOf(channel, reader);
        reader.addRunnable(HttpReadChannel.getHeaderTask(channel));
        reader.start();
    }
}
