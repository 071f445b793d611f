package prirono;

/**
 * The reply that a dispatched HTTP request sent: its status code and reason phrase.
 */
public final class SentMessage {

    final DispatchedHttp request;
    final int code;
    final String line;

    SentMessage(DispatchedHttp request, int code, String line) {
        this.request = request;
        this.code = code;
        this.line = line;
    }

    @Override
    public String toString() {
        return "Sent " + code + " " + line + " for " + request;
    }
}
