package prirono;

import prirono.syncexec2.Trigger;
import prirono.syncexec2.TriggerOwner;

/**
 * Flush trigger of a stream socket: hands the socket to a waiting connect once the channel is
 * open, and calls the read and write handlers for the directions the channel is ready for.
 */
final class ReleaseTask2 extends Trigger {

    final OctoStreamSocket owner;

    ReleaseTask2(OctoStreamSocket owner, TriggerOwner context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void fire() {
        final Channel2 scsi = OctoStreamSocket.getScsi(owner);
        final ConnectingStream pending = OctoStreamSocket.getPendingHandler(owner);
        // The connect is completed only once, so the handler is cleared before it gets the stream.
        if (pending != null && scsi.isOpen()) {
            OctoStreamSocket.setPendingHandler(owner, null);
            pending.attachStream(owner);
        }
        owner.invokeInterests(scsi.isReadable(), scsi.isWritable());
    }

    @Override
    public String toString() {
        return "Flush of " + owner;
    }
}
