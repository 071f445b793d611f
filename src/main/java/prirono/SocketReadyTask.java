package prirono;

/**
 * Task to run when the inner connection is completed. It hands the resulting stream to the client or reports the failure.
 *
 */
public class SocketReadyTask implements Runnable {

    final SplitStream owner;


    private final prirono.syncexec2.ShutdownCore dex;


    private final PayloadHandler client;


    private final ErrorResult wrap;

    /**
     * The result holder yields the inner connection; the client gets its stream only if that
     * stream is still open.
     */
    SocketReadyTask(final SplitStream owner_, final prirono.syncexec2.ShutdownCore dex_, final PayloadHandler client_,
            final ErrorResult wrap_) {
        this.owner = owner_;
        this.dex = dex_;
        this.client = client_;
        this.wrap = wrap_;
    }

    public void run() {
        if (dex.isSuccess()) {
            final ConnectionContext2 stream = ((ConnectingStream) dex.getResult()).getStream();

            if (stream.isOpen()) {
                client.handle(null, stream);
            } else {
                // A connect that succeeded but left a closed stream is reported separately from an
                // inner failure.
                wrap.report(stream, "socket1");
            }
        } else {
            wrap.report(dex, "inner");
        }
    }
}
