package prirono;

import prirono.syncexec2.ComponentNode;
import prirono.syncexec2.ScheduledAction;

/**
 * Scheduled whenever an HttpStreamSocket wakes up: it calls the read handler, and the write
 * handler when a request waits for data.
 */
public class DataPump extends ScheduledAction {

    final HttpStreamSocket socket;

    DataPump(HttpStreamSocket socket, ComponentNode parent) {
        super(parent);
        this.socket = socket;
    }

    @Override
    protected void perform() {
        final Http11WriteChannel writer = HttpStreamSocket.writerOf(this.socket);
        this.socket.invokeInterests(true, writer != null && writer.isWaitingForData());
    }
}
