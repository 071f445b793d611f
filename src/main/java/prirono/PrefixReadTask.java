package prirono;

import prirono.syncexec2.ReadTask;

/**
 * Runs when the prefix answer of a counted prefixed connection has been read: the connection
 * then becomes the stream of the request, or the request fails when the answer did not come.
 */
public final class PrefixReadTask implements Runnable {
    final PrefixedRequest request;
    private final ReadTask reader;
    private final StreamSocket socket;

    PrefixReadTask(PrefixedRequest request, ReadTask reader, StreamSocket socket) {
        this.request = request;
        this.reader = reader;
        this.socket = socket;
    }

    public void run() {
        if (!reader.isSuccessful()) {
            PrefixedRequest.complete(request, reader.getStatusCode());
            return;
        }
        final int prefix = reader.getData().getUnsignedShort(0);
        if (PrefixedRequest.getPrefixLength(request) != 2) {
            Log.log("Unexpected prefix length for " + socket.getName(), 12, "socksys");
        }
        Log.log(socket.getName() + " answered with prefix " + prefix, 100, "socksys");
        request.attachStream(socket);
    }
}
