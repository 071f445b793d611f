package prirono;

import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;

/**
 * The sending side of the server end of an HTTP/1.0 stream connection; it can be shut down from
 * outside with a reason, such as a timeout after a long idle time.
 */
public class Http10Sender extends TimedOperation {

    public Http10Sender(SyncTSComponent component) {
        super(component);
    }

    static void shutdown(Http10Sender sender, CompletionResult reason) {
        sender.finish(reason);
    }

    @Override
    public String toString() {
        return "HTTP/1.0 sender (" + describeStatus() + ")";
    }
}
