package prirono;

/**
 * The byte counts of the server end of an HTTP/1.0 stream connection: what was read from the
 * requests and written into the responses.
 */
public class Http10Socket {

    private long bytesRead;
    private long bytesWritten;

    /**
     * Counts bytes read from a request body.
     */
    final void countRead(int n) {
        if (n > 0) {
            bytesRead += n;
        }
    }

    /**
     * Counts bytes written into a response.
     */
    final void countWritten(int n) {
        if (n > 0) {
            bytesWritten += n;
        }
    }

    static long getBytesRead(Http10Socket socket) {
        return socket.bytesRead;
    }

    static long getBytesWritten(Http10Socket socket) {
        return socket.bytesWritten;
    }

    @Override
    public String toString() {
        return "HTTP/1.0 server socket";
    }
}
