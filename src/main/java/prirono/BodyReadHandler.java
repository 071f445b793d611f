package prirono;

import prirono.syncexec2.ReadOperation;
import prirono.util.OctoBuffer;

/**
 * Runs when the read of a request body is over. The read ends well with endCode (40001 when the
 * length was known, 40103 when the body runs to the end of the connection); the body is then set
 * on the request and the listener gets the request. A body without length that filled the whole
 * read is larger than allowed (413); any other end is answered with 400.
 */
public final class BodyReadHandler implements Runnable {

    final DispatchedHttp owner;
    private final ReadOperation read;
    private final int endCode;
    private final OctoBuffer sink;
    private final ValueListener listener;

    BodyReadHandler(DispatchedHttp owner, ReadOperation read, int endCode, OctoBuffer sink, ValueListener listener) {
        this.owner = owner;
        this.read = read;
        this.endCode = endCode;
        this.sink = sink;
        this.listener = listener;
    }

    public void run() {
        final HttpRequestHeader request = DispatchedHttp.requestOf(owner);
        if (request == null || owner.isStopped()) {
            // Replied or aborted meanwhile.
            return;
        }
        final int code = read.getStatusCode();
        if (code == endCode) {
            request.setBodyStream(sink);
            listener.onValue(owner);
        } else if (code == 40001) {
            Log.log("Request body of " + owner + " is larger than " + listener + " allowed", 10, "disHTTPreq");
            owner.rejectWithCode(413);
        } else {
            Log.log("Reading the request body of " + owner + " failed: " + read.describeStatus(), 10, "disHTTPreq");
            owner.reject(400, "Incomplete request body");
        }
    }
}
