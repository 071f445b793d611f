package prirono;

import prirono.syncexec2.EventTask;

/**
 * Handles the events of an HTTP/1.1 stream socket: once the write channel has ended, it is taken
 * off the stream and stopped; once the stream itself has ended, the read channel is stopped too.
 * Detaching ends the handling.
 */
public final class StreamEventTask implements EventTask {
    final Http11Stream owner;
    private final Http11Stream source;
    private boolean detached = false;
    private boolean outputStopped = false;
    private boolean inputStopped = false;

    StreamEventTask(Http11Stream owner, Http11Stream source) {
        this.owner = owner;
        this.source = source;
    }

    public void run() {
        if (detached) return;
        if (!outputStopped && Http11Stream.outputWriterOf(owner).isShutdown()) {
            outputStopped = true;
            Http11Stream.stopOutputOf(owner);
        }
        if (!inputStopped && source.isShutdown()) {
            inputStopped = true;
            Http11Stream.stopInputOf(owner);
        }
    }

    public void detach() {
        detached = true;
    }

    @Override
    public String toString() {
        return "event handler of " + owner;
    }
}
